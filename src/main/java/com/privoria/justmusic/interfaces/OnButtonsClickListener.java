/*
 * Five no-argument player control callbacks: start, stop, close, back and next.
 */
package com.privoria.justmusic.interfaces;

public interface OnButtonsClickListener {
    public void startPlay();

    public void stopPlay();

    public void close();

    public void back();

    public void next();
}
