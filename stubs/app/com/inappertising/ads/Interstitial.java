// Stand-in for com.inappertising.ads.Interstitial of the inappertising ad SDK (served by no
// registry). Plain: no interstitial is ever available. get() keeps the latest interstitial;
// SDKManager.preloadFullscreenAd / showFullscreenAd answer its listener with the failure callbacks.
package com.inappertising.ads;

import android.app.Activity;

import com.elrorio.adsdk.core.model.AdParameters;
import com.inappertising.ads.ad.models.InterstitialAd;

public class Interstitial {

    public enum ErrorCode {
        NO_FILL
    }

    public interface InterstitialListener {

        void onAdReady(InterstitialAd interstitialAd);

        void onAdReadyFailed(ErrorCode errorCode);

        void onAdClick(InterstitialAd interstitialAd);

        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdLoadFailed(ErrorCode errorCode);

        void onDismiss(InterstitialAd interstitialAd);
    }

    private static Interstitial current;

    private InterstitialListener listener;

    private Interstitial() {
    }

    public static synchronized Interstitial get(Activity activity, AdParameters parameters) {
        current = new Interstitial();
        return current;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /** The listener of the latest interstitial, or null. */
    static synchronized InterstitialListener currentListener() {
        return current == null ? null : current.listener;
    }
}
