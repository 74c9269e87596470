/*
 * Adds hidePanel to every OnAdapterClickListener callback, so one implementer handles both.
 */
package com.privoria.justmusic.interfaces;

public interface PlayerFragmentListener extends OnAdapterClickListener {
    void hidePanel();

}
