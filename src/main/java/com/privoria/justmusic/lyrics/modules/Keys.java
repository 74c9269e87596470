package com.privoria.justmusic.lyrics.modules;

/**
 * These are compile-time String constants that callers inline, so changing one needs those callers
 * recompiled.
 */
public class Keys {
    // genius.com client ID
    public static final String GENIUS = "YOUR_GENIUS_CLIENT_ID";

    // Last.fm API key
    public static final String lastFM = "YOUR_LASTFM_API_KEY";

}
