/*
 * Resolves the publisher and affiliate ids in a fixed order: a value saved in the private
 * credentials preferences, then the matching manifest metadata entry, then the literal "default"
 * after a debug log. putPub and putAff save values that later get calls prefer over the manifest.
 */
package com.elrorio.adsdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrorio.adsdk.util.ads.D;
import com.elrorio.adsdk.util.res.ResourceHelper;

public class AppCredentials {
    public static final String SP_CREDENTIALS = "credentials_preferences";
    private static final String TAG = "AppCredentials";

    public static String getPub(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SP_CREDENTIALS, Context.MODE_PRIVATE);
        String pub = prefs.getString("pub", "");
        // An empty stored string counts as unset, so after putPub(context, "") the manifest value
        // is used again.
        if (TextUtils.isEmpty(pub)) {
            pub = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.PUBLISHER_ID");
            if (pub == null) {
                D.d(TAG, "com.elrorio.adsdk.PUBLISHER_ID value must be set in manifest!");
                // Returning "default" instead of null means these ids never fail the builder's
                // null check.
                pub = "default";
            }
        }

        return pub;
    }

    public static String getAff(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SP_CREDENTIALS, Context.MODE_PRIVATE);
        String aff = prefs.getString("aff", "");
        if (TextUtils.isEmpty(aff)) {
            aff = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.AFFILIATE_ID");
            if (aff == null) {
                D.d(TAG, "com.elrorio.adsdk.AFFILIATE_ID value must be set in manifest!");
                aff = "default";
            }
        }

        return aff;
    }

    public static void putAff(Context context, String aff) {
        SharedPreferences prefs = context.getSharedPreferences(SP_CREDENTIALS, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getAff already sees the new value.
        prefs.edit().putString("aff", aff).apply();
    }

    public static void putPub(Context context, String pub){
        SharedPreferences prefs = context.getSharedPreferences(SP_CREDENTIALS, Context.MODE_PRIVATE);
        prefs.edit().putString("pub", pub).apply();
    }
}
