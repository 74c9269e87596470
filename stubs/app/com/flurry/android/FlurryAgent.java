// Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK (served by no registry):
// the members the app calls. Plain: nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
