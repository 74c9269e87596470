/*
 * Extends the player callbacks with a title and artist metadata update, plus init.
 */
package com.privoria.justmusic.interfaces;

public interface MediaPlayerListener extends MusicPlayerListener {
    public void metadataUpdated(String title, String artist);

    public void init();
}
