/*
 * Fetches one song's lyrics on its own thread. run skips the request when artist or title is
 * empty; otherwise download builds the query, reads the whole reply and takes the lyrics field
 * from its JSON. A non-200 status, an exception or an empty field all end as a null text, and run
 * then posts one callback through a main-looper Handler, so callers need no thread handling.
 */
package com.privoria.justmusic.lyrics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.lyrics.modules.Keys;
import com.privoria.justmusic.lyrics.modules.Lyrics;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the lyrics provider (the lyrics_url setting) for the lyrics of one song and calls back once
 * on the main thread. The Lyrics passed back has a null text when nothing was found or the request
 * failed.
 */
public class DownloadThread extends Thread {

    /**
     * Used for both the connect timeout and the read timeout, so a stalled server frees the thread
     * instead of holding it without limit.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Lyrics.Callback callback;
    private final String artist;
    private final String title;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadThread(Lyrics.Callback callback, String artist, String title) {
        this.callback = callback;
        this.artist = artist;
        this.title = title;
    }

    @Override
    public void run() {
        String text = null;
        if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(title)) {
            try {
                text = download();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final Lyrics lyrics = new Lyrics(text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLyricsDownloaded(lyrics);
            }
        });
    }

    /**
     * GET lyrics_url?artist=A&title=T&client_id=K: 200 with {"lyrics":"..."}, or another status
     * when the song is unknown.
     */
    private String download() throws Exception {
        // Each value is URL-encoded, so a title like "Rock & Roll" is sent as Rock+%26+Roll and
        // cannot split into an extra parameter.
        String address = JustMusicApplication.getContext().getString(R.string.lyrics_url)
                + "?artist=" + URLEncoder.encode(artist, "UTF-8")
                + "&title=" + URLEncoder.encode(title, "UTF-8")
                + "&client_id=" + URLEncoder.encode(Keys.GENIUS, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded only once it is complete, so a multi-byte character split across
            // two 4096-byte chunks stays intact. An empty field becomes null, like a missing one.
            String lyrics = new JSONObject(out.toString("UTF-8")).optString("lyrics", null);
            return TextUtils.isEmpty(lyrics) ? null : lyrics;
        } finally {
            connection.disconnect();
        }
    }
}
