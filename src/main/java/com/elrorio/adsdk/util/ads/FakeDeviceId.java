package com.elrorio.adsdk.util.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrorio.adsdk.util.Constants;

import java.util.UUID;

/**
 * The device id used until (or instead of) the advertising id: a random UUID made on the first
 * call, kept in the SDK's global preferences and in memory, so every call returns the same one.
 */
public class FakeDeviceId {

    private static final String KEY = "fake_device_id";

    private static String deviceId;

    private FakeDeviceId() {
    }

    public static synchronized String get(Context context) {
        if (deviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREF_GLOBAL,
                    Context.MODE_PRIVATE);
            deviceId = prefs.getString(KEY, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, deviceId).apply();
            }
        }
        return deviceId;
    }
}
