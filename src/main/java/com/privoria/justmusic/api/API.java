package com.privoria.justmusic.api;

import android.content.Context;

import java.net.URLEncoder;

/**
 * Synchronous calls to the music service that are not song lists. Run them off the main thread.
 */
public class API {

    private final Context context;

    public API(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends a support message or suggestion. True when the service accepted it; false when it
     * refused it or could not be reached.
     */
    public boolean sendMessage(String email, String name, String message) {
        try {
            String form = "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8");
            RequestTask.call(context, "message", null, form);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
