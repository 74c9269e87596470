// Stand-in for com.tapjoy.TapjoyConnect of the (legacy) Tapjoy SDK (served by no registry): the
// member the app calls. Plain: no connection is made.
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }
}
