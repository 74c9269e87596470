// Stand-in for com.gameanalytics.sdk.GAPlatform of the GameAnalytics SDK (served by no registry):
// the member the app calls. Plain: nothing is recorded.
package com.gameanalytics.sdk;

import android.app.Activity;

public final class GAPlatform {

    private GAPlatform() {
    }

    public static void initializeWithActivity(Activity activity) {
    }
}
