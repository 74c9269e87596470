package com.privoria.justmusic.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.privoria.justmusic.R;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Scans the music folder of external storage, sub-folders included, on a background thread.
 * The sounds found go to MusicPlayerHelper, every scanned folder is made visible in the folder
 * map (a folder hidden before stays hidden), and then the listener is told.
 */
public class MusicSearch {

    private static final String[] EXTENSIONS = {".mp3", ".m4a", ".ogg", ".flac", ".wav", ".wma"};

    private static volatile boolean finished;
    private static OnSearchListener listener;

    private final Context context;

    public MusicSearch(Context context) {
        this.context = context;
    }

    public static void setListener(OnSearchListener listener) {
        MusicSearch.listener = listener;
    }

    public static boolean isFinished() {
        return finished;
    }

    public void execute() {
        finished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Sound> sounds = new ArrayList<>();
                List<String> folders = new ArrayList<>();
                scan(new File(Environment.getExternalStorageDirectory(), "Music"), sounds, folders);
                MusicPlayerHelper.setSoundFiles(sounds);
                showFolders(folders);
                finished = true;
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        }).start();
    }

    /**
     * Walks the folder in name order. Files jaudiotagger cannot read are left out.
     */
    private void scan(File dir, List<Sound> sounds, List<String> folders) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, sounds, folders);
            } else if (isAudio(file.getName())) {
                try {
                    sounds.add(read(file));
                    if (!folders.contains(dir.getName())) {
                        folders.add(dir.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file without a tag, or with an empty field, gets the unknown artist or album and its
     * file name (without the extension) as the title.
     */
    private Sound read(File file) throws Exception {
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTag();
        String artist = tag == null ? "" : tag.getFirst(FieldKey.ARTIST);
        String title = tag == null ? "" : tag.getFirst(FieldKey.TITLE);
        String album = tag == null ? "" : tag.getFirst(FieldKey.ALBUM);
        if (TextUtils.isEmpty(artist)) {
            artist = context.getString(R.string.unknownArtist);
        }
        if (TextUtils.isEmpty(album)) {
            album = context.getString(R.string.unknownAlbum);
        }
        if (TextUtils.isEmpty(title)) {
            String name = file.getName();
            title = name.substring(0, name.lastIndexOf('.'));
        }
        return new Sound(artist, title, album, audioFile.getAudioHeader().getTrackLength(),
                file.getAbsolutePath());
    }

    /**
     * Keys are folder names, as SongsFragment and ArtistAdapter look them up.
     */
    private static void showFolders(List<String> folders) {
        JSONObject data;
        try {
            data = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (Exception e) {
            data = new JSONObject();
        }
        try {
            for (String folder : folders) {
                if (!data.has(folder)) {
                    data.put(folder, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedHelper.getSharedPreferences().setShowFolders(data.toString());
    }

    public interface OnSearchListener {
        void onSuccess();
    }
}
