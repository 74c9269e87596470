package com.privoria.justmusic.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.interfaces.MediaPlayerListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The sliding player panel of MainActivity. It is the service's slide listener: when the tags of
 * the current song are edited, it tells the SongUpdated listener so the song lists are refreshed.
 */
public class SlidingLayout extends SlidingUpPanelLayout implements MediaPlayerListener {

    /**
     * How long to wait before trying again to register with a service that is not bound yet.
     */
    private static final long REGISTER_RETRY_MS = 500;

    private static SongUpdated songUpdatedListener;

    private final Runnable register = new Runnable() {
        @Override
        public void run() {
            // The service is reachable only once JustMusicApplication has been connected to it.
            if (JustMusicApplication.getSevice() != null) {
                JustMusicApplication.getSevice().setSlideListener(SlidingLayout.this);
            } else {
                postDelayed(this, REGISTER_RETRY_MS);
            }
        }
    };

    public SlidingLayout(Context context) {
        super(context);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setSongUpdatedListener(SongUpdated listener) {
        songUpdatedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(register);
        super.onDetachedFromWindow();
    }

    @Override
    public void metadataUpdated(String title, String artist) {
        if (songUpdatedListener != null) {
            songUpdatedListener.songUpdated();
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void onStateChanged() {
    }

    @Override
    public void onTrackChanged() {
    }

    @Override
    public void prepare() {
    }

    public interface SongUpdated {
        void songUpdated();
    }
}
