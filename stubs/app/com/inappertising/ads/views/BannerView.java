// Stand-in for com.inappertising.ads.views.BannerView of the inappertising ad SDK (served by no
// registry): the banner view placed in a layout. Plain: it has no ads, so loadAd answers
// Listener.onAdLoadFailed, posted to the main thread (callers may set the listener right after
// loadAd). Each request is logged under the tag "BannerView".
package com.inappertising.ads.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.elrorio.adsdk.core.model.AdParameters;

public class BannerView extends View {

    public interface Listener {

        void onAdLoaded();

        void onAdLoadFailed();
    }

    private static final String TAG = "BannerView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(AdParameters parameters) {
        Log.d(TAG, "banner requested (" + parameters.getSize().getWidth() + "x"
                + parameters.getSize().getHeight() + "): none available");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFailed();
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
