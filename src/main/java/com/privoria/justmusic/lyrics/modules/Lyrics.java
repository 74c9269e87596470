package com.privoria.justmusic.lyrics.modules;

/**
 * The lyrics of one song as the provider returned them. The text may hold HTML line breaks, and is
 * null when the provider did not know the song.
 */
public class Lyrics {

    private final String text;

    public Lyrics(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Told once per download, on the main thread.
     */
    public interface Callback {
        void onLyricsDownloaded(Lyrics lyrics);
    }
}
