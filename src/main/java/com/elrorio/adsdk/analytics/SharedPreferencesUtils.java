package com.elrorio.adsdk.analytics;

import android.content.SharedPreferences;

import com.elrorio.adsdk.util.ads.Log;

/**
 * Helpers for values that SharedPreferences cannot store directly: doubles, and strings with a
 * save time.
 */
public class SharedPreferencesUtils {

    /*
     * Preferences
     */

    public static double getDouble(SharedPreferences preferences, String key, double defaultVal) {
        // Doubles are stored as strings. A missing key hands null to Double.valueOf, which throws
        // a NullPointerException. That case and unparsable text both yield defaultVal.
        try {
            return Double.valueOf(preferences.getString(key, null));
        } catch (NumberFormatException e) {
            Log.d("SharedPreferencesUtils: NumberFormatException ", e.getMessage());
        } catch (NullPointerException e) {
            Log.d("SharedPreferencesUtils: NullPointerException ", e.getMessage());
        }

        return defaultVal;
    }

    public static void putDouble(SharedPreferences preferences, String key, double value) {
        // Double.toString round-trips exactly through Double.valueOf in getDouble. commit() writes
        // synchronously.
        preferences.edit().putString(key, Double.toString(value)).commit();
    }

    /**
     * Save string in shared preferences. This method rewrite last value for prefName
     */
    public static void putString(final SharedPreferences spref, String prefName, String value) {
        // The save time goes under a companion key built from a fixed prefix plus prefName.
        // getString must build the same key.
        String keyForExpireTime = "com.elrorio.adsdk.ads.util.SharedPreferencesUtils.EXPIRE_TIME." + prefName;
        SharedPreferences.Editor editor = spref.edit();
        editor.putString(prefName, value);
        editor.putLong(keyForExpireTime, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Get String value from shared preferences by name(prefName). String will return only if it was put
     * no more than expireTimeMills ago.
     *
     * @param defaultString   Value which method return if value doesn't exist or is expired.
     */
    public static String getString(final SharedPreferences spref, String prefName, String defaultString, long expireTimeMills) {
        String keyForExpireTime = "com.elrorio.adsdk.ads.util.SharedPreferencesUtils.EXPIRE_TIME." + prefName;
        long putTime = spref.getLong(keyForExpireTime, 0L);
        if (Math.abs(System.currentTimeMillis() - expireTimeMills) > putTime) {
            return defaultString;
        }


        // Also returns defaultString when prefName was never stored.
        return spref.getString(prefName, defaultString);
    }
}
