package com.privoria.justmusic.utils;

import android.content.Context;

import com.privoria.justmusic.R;

/**
 * Configuration of the music service: its address (the api_url setting) and the access token
 * that the last TOKENS request got, kept in a private preference file between launches.
 */
public class KeyLoader {

    private static final String PREFS = "KeyLoader";
    private static final String TOKEN = "TOKEN";

    private static String apiUrl;
    private static String token;

    /**
     * Reads the service address and the stored token. Runs at application start.
     */
    public static void loadConfig(Context context) {
        Context app = context.getApplicationContext();
        apiUrl = app.getString(R.string.api_url);
        token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
    }

    /**
     * The service address, ending with "/".
     */
    public static String getApiUrl(Context context) {
        if (apiUrl == null) {
            loadConfig(context);
        }
        return apiUrl;
    }

    /**
     * The current access token, or null before the first TOKENS request.
     */
    public static String getToken(Context context) {
        if (apiUrl == null) {
            loadConfig(context);
        }
        return token;
    }

    /**
     * Keeps a new token for the following requests and for the next launch.
     */
    public static void setToken(Context context, String value) {
        token = value;
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(TOKEN, value).apply();
    }
}
