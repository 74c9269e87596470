package com.privoria.justmusic.downloader;

import com.privoria.justmusic.db.tables.Sound;

/**
 * Result of a song download, reported on the main thread.
 */
public interface DownloaderListener {
    /**
     * The song was saved; sound is the stored "downloaded" copy (same idSound as the list's).
     */
    void onSuccess(Sound sound);

    /**
     * The download failed; name is "artist - title".
     */
    void onError(String name);
}
