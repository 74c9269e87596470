/*
 * Runs each download on its own background thread. run builds the target names and streams the URL
 * into a .part file through save. It then renames that file into place, stores the database row
 * and bumps the counter, and posts the result through the main-looper handler. Any exception on
 * that path posts onError instead of onSuccess.
 */
package com.privoria.justmusic.downloader;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online song on a background thread into Music/JustMusic on external storage,
 * stores it as a "downloaded" Sound whose url is the saved file, counts the download and reports
 * to the listener on the main thread.
 */
public class Downloader extends Thread {

    /**
     * Resolved against the external storage root, so files land in <root>/Music/JustMusic.
     */
    private static final String FOLDER = "Music/JustMusic";

    private final Sound sound;
    private final DownloaderListener listener;
    /**
     * Bound to the main looper so that listener calls made from this thread run where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Downloader(Sound sound, DownloaderListener listener) {
        super("Downloader");
        this.sound = sound;
        this.listener = listener;
    }

    @Override
    public void run() {
        final String name = sound.getArtist() + " - " + sound.getTitle();
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        // Characters that file systems reject become underscores, for example artist "A/B" and
        // title "C:D" give "A_B - C_D.mp3".
        File file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
        // The bytes go to this side file first, so a download cut off midway never sits under the
        // final .mp3 name.
        File part = new File(dir, file.getName() + ".part");
        try {
            // An existing folder passes the isDirectory check; mkdirs is only tried, and only
            // fails the download, when the folder is missing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            save(sound.getUrl(), part);
            // Only a fully written file is renamed; a failed rename is handled like any other
            // error.
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
            // The copy keeps the online id, artist, title, duration and lyrics, but its url is the
            // local absolute path, which is what marks it as playable offline.
            final Sound saved = new Sound(sound.getIdSound(), sound.getArtist(), sound.getTitle(),
                    sound.getDuration(), file.getAbsolutePath(), sound.getLyrics());
            saved.setAlbum(sound.getAlbum());
            HelperFactory.getHelper().getSoundDao().create(saved);
            SharedHelper.getSharedPreferences().setDownloadsCount();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(saved);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever part of the file was written before the failure.
            part.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(name);
                }
            });
        }
    }

    private static void save(String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 s and the read timeout between reads is 30 s; either one
        // raises an IOException that run turns into onError.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 fails before an output file is opened, so no empty .part
            // file is left from this step.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the n
                // bytes actually read each time.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // The outer finally releases the connection even when the status check throws.
            connection.disconnect();
        }
    }
}
