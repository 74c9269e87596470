/*
 * Three no-argument callbacks: state change, track change and prepare.
 */
package com.privoria.justmusic.interfaces;

public interface MusicPlayerListener {
    public void onStateChanged();

    public void onTrackChanged();

    public void prepare();
}
