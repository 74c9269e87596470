package com.privoria.justmusic.utils;

import android.content.Context;
import android.content.Intent;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.db.tables.Sound;

/**
 * Publishes the now-playing track the way the stock music player does, so Bluetooth (AVRCP)
 * devices and other listeners can show it.
 */
public class BluetoothSenderUtils {

    private static final String META_CHANGED = "com.android.music.metachanged";

    /**
     * Throws when sound is null; the caller ignores failures.
     */
    public static void bluetoothNotifyChange(Context context, Sound sound, int position, int listSize) {
        Intent intent = new Intent(META_CHANGED);
        intent.putExtra("id", (long) sound.getIdSound());
        intent.putExtra("artist", sound.getArtist());
        intent.putExtra("album", sound.getAlbum());
        intent.putExtra("track", sound.getTitle());
        intent.putExtra("duration", (long) sound.getDuration() * 1000);
        intent.putExtra("position", (long) position);
        intent.putExtra("ListSize", (long) listSize);
        intent.putExtra("playing", JustMusicApplication.getSevice() != null
                && JustMusicApplication.getSevice().isPlaying());
        context.sendBroadcast(intent);
    }
}
