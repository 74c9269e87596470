/*
 * Keeps one static list of sounds shared by all callers, hands playlists to the bound player
 * service, and applies tag edits. play copies the given list into the service and starts it at a
 * position. soundUpdate writes non-empty title, artist and album values into the in-memory entries
 * whose URL matches, and into the database rows for that file.
 */
package com.privoria.justmusic.mediaplayer;

import android.text.TextUtils;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerHelper {

    private static List<Sound> files;

    public static List<Sound> getSoundFiles() {
        // When no list is set, a new empty list is returned and not stored, so adding to it
        // changes nothing here.
        return files == null ? new ArrayList<Sound>() : files;
    }

    public static void setSoundFiles(List<Sound> soundsList) {
        // Stores the reference itself, so later changes by the caller show up in getSoundFiles.
        files = soundsList;
    }

    /**
     * Gives the player a copy of the list and plays it from position, as a tap on a list row does.
     * False while the player service is not bound yet.
     */
    public static boolean play(List<Sound> sounds, int position) {
        MediaPlayerService service = JustMusicApplication.getSevice();
        if (service == null) {
            return false;
        }
        // Copies the list, so later edits to the caller's list leave the service's queue alone.
        service.setSounds(new ArrayList<>(sounds));
        service.setInitPosition(position);
        // A failed init is only printed; the method still returns true.
        try {
            service.init();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void soundUpdate(String file, String album, String title, String artist) {

        // With no list set, the database rows are left untouched as well.
        if (files != null) {
            try {
                for (int i = 0; i < files.size(); i++) {
                    // Every matching entry is edited, duplicates included; a null or empty value
                    // keeps the old field.
                    if (files.get(i).getUrl().equals(file)) {
                        if (!TextUtils.isEmpty(artist))
                            files.get(i).setArtist(artist);
                        if (!TextUtils.isEmpty(title))
                            files.get(i).setTitle(title);
                        if (!TextUtils.isEmpty(album))
                            files.get(i).setAlbum(album);
                    }
                }
            } catch (Exception e) {
            }
            // Runs even if the in-memory pass threw, since that exception is swallowed.
            try {
                // Each stored row for the file is updated separately; an SQLException ends the
                // loop and leaves the remaining rows as they were.
                List<Sound> storedSounds = HelperFactory.getHelper().getSoundDao().getSoundsFile(file);
                for (Sound f : storedSounds) {
                    if (!TextUtils.isEmpty(artist))
                        f.setArtist(artist);
                    if (!TextUtils.isEmpty(title))
                        f.setTitle(title);
                    if (!TextUtils.isEmpty(album))
                        f.setAlbum(album);
                    HelperFactory.getHelper().getSoundDao().update(f);
                }
            } catch (SQLException e) {
            }
        }

    }

}
