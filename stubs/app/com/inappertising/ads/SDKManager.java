// Stand-in for com.inappertising.ads.SDKManager, the entry point of the inappertising ad SDK
// (served by no registry). Plain: it has no ads. A fullscreen ad request is answered on the main
// thread through the latest Interstitial's listener (onAdReadyFailed / onAdLoadFailed with
// NO_FILL); the app wall shows nothing. Each request is logged under the tag "SDKManager".
package com.inappertising.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elrorio.adsdk.core.model.AdParameters;

public class SDKManager {

    private static final String TAG = "SDKManager";

    private static SDKManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SDKManager() {
    }

    public static synchronized SDKManager get() {
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    public void init(Activity activity) {
    }

    public void loadAppWallConfig(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void preloadFullscreenAd(Activity activity) {
        Log.d(TAG, "fullscreen ad requested: none available");
        final Interstitial.InterstitialListener listener = Interstitial.currentListener();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdReadyFailed(Interstitial.ErrorCode.NO_FILL);
                }
            });
        }
    }

    public void showFullscreenAd(Activity activity) {
        Log.d(TAG, "fullscreen ad shown: none available");
        final Interstitial.InterstitialListener listener = Interstitial.currentListener();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoadFailed(Interstitial.ErrorCode.NO_FILL);
                }
            });
        }
    }

    /**
     * The flags and parameters are ignored: there are no offers, so nothing is shown.
     */
    public void showAppWall(Activity activity, boolean flag, AdParameters parameters, boolean otherFlag) {
        Log.d(TAG, "app wall requested: no offers");
    }
}
