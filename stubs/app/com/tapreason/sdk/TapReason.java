// Stand-in for com.tapreason.sdk.TapReason of the TapReason SDK (served by no registry): the
// members the app calls. Plain: no prompts, no network.
package com.tapreason.sdk;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class TapReason {

    private TapReason() {
    }

    public static void init(String appId, String appSecret, WeakReference<Context> context, String appName) {
    }

    public static void register(Activity activity) {
    }

    public static void unRegister(Activity activity) {
    }
}
