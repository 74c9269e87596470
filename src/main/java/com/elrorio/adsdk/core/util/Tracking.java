/*
 * Process-wide singleton that forwards tracking calls to an EventTracker when one could be created
 * and drops them otherwise. It also stores the parameters and package name of the latest install
 * as JSON in a shared preferences file. Every forwarding method checks trackService first, so
 * callers need no guard of their own.
 */
package com.elrorio.adsdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elrorio.adsdk.analytics.EventTracker;
import com.elrorio.adsdk.core.model.AdParameters;
import com.elrorio.adsdk.util.ads.D;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class Tracking {
    public static final String APP_INSTALL_PARAMS = "adParametersDrawerContentView";
    public static final String APP_INSTALL_PACKAGE = "packageNameDrawerContentView";

    private static final String TAG = "Tracking";
    /**
     * Created on the first call to get; the Context passed on any later call is ignored.
     */
    private static Tracking instance;
    /**
     * Typed as Object and left null when EventTracker could not be created; each use casts it
     * after a null check.
     */
    private Object trackService;
    private Context context;

    public static synchronized Tracking get(Context context) {
        if (instance == null) {
            instance = new Tracking(context);
        }

        return instance;
    }

    private Tracking(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity passed
        // in.
        this.context = context.getApplicationContext();
        //try to instantiate trackService if possible
        try {
            // Catching Throwable also covers Errors raised while loading or initialising
            // EventTracker, leaving trackService null and turning every tracking call into a
            // no-op.
            trackService = EventTracker.getInstance(context);
        } catch (Throwable e) {
            D.d(TAG, "No track service found");
        }
    }

    /**
     * Each call overwrites the previously stored parameters and package name, so only the latest
     * pending install is kept; apply() writes to disk asynchronously.
     */
    public void prepareInstallEvent(AdParameters adParameters, String packageName) {
        SharedPreferences preferences = context.getSharedPreferences("com.elrorio.adsdk.mediation.Ads.GlobalSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson gson = new GsonBuilder().create();
        // Gson with default settings omits null fields from the JSON.
        String data = gson.toJson(adParameters);

        editor.putString(APP_INSTALL_PARAMS, data);
        editor.putString(APP_INSTALL_PACKAGE, packageName);
        editor.apply();
    }

    public enum EventType {
        CLICK,
        IMPRESSION,
        INSTALL,
        ADPATH_CONV,
        TARGET_URL
    }

    public void sendEvent(EventType event, Map<String, String> params) {
        if (null != trackService) {
            EventTracker.Event trackerEvent = null;
            // Maps each of the five EventType constants to the EventTracker.Event of the same
            // name, so callers only depend on this class's enum.
            switch (event) {
                case ADPATH_CONV:
                    trackerEvent = EventTracker.Event.ADPATH_CONV;
                    break;
                case CLICK:
                    trackerEvent = EventTracker.Event.CLICK;
                    break;
                case IMPRESSION:
                    trackerEvent = EventTracker.Event.IMPRESSION;
                    break;
                case TARGET_URL:
                    trackerEvent = EventTracker.Event.TARGET_URL;
                    break;
                case INSTALL:
                    trackerEvent = EventTracker.Event.INSTALL;
                    break;
            }
            ((EventTracker) trackService).sendEvent(trackerEvent, params);
        }
    }

    /**
     * Passes the action and URL map straight through with no mapping.
     */
    public void sendEvent(String action, Map<String, String> urls) {
        if (null != trackService) {
            ((EventTracker) trackService).sendEvent(action, urls);
        }
    }

    /**
     * Lifecycle calls are forwarded with the Activity and do nothing when no tracker exists.
     */
    public void activityStart(Activity context) {
        if (null != trackService) {
            ((EventTracker) trackService).activityStart(context);
        }
    }

    public void activityStop(Activity context) {
        if (null != trackService) {
            ((EventTracker) trackService).activityStop(context);
        }
    }
}
