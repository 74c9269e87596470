// Stand-in for com.gameanalytics.sdk.GameAnalytics of the GameAnalytics SDK (served by no
// registry): the member the app calls. Plain: nothing is recorded or sent.
package com.gameanalytics.sdk;

public final class GameAnalytics {

    private GameAnalytics() {
    }

    public static void initializeWithGameKey(String gameKey, String secretKey) {
    }
}
