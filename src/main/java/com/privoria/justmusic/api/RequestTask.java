package com.privoria.justmusic.api;

import android.content.Context;

import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.utils.KeyLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the music service, run on a background thread. The listener (may be null) is
 * called on that thread; after cancel() it is not called for the running request. execute() may
 * be called again on the same instance, each call making a new request.
 *
 * Results: SEARCH, POPULAR and GENRE give songs, passed through the stored filters (bitrate when
 * enabled, Russian songs when switched off, shortest song duration); COVER gives one Sound whose
 * url is an image URL or ""; LYRICS and VERSION give one Sound whose url holds the service's
 * JSON answer; TOKENS stores a new access token and gives an empty list.
 */
public class RequestTask {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    public enum Types {TOKENS, VERSION, SEARCH, POPULAR, GENRE, LYRICS, COVER}

    public interface OnTaskListener {
        void onSuccess(List<Sound> sounds);

        void onError();
    }

    private final Context context;
    private final Types type;
    private final OnTaskListener listener;
    private String query = "";
    private int genre = -1;
    private volatile Run current;

    public RequestTask(Context context, Types type, OnTaskListener listener) {
        this.context = context.getApplicationContext();
        this.type = type;
        this.listener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The index of the genre in the genre list.
     */
    public void setGenre(int genre) {
        this.genre = genre;
    }

    public void execute() {
        Run run = new Run();
        current = run;
        new Thread(run, "RequestTask-" + type).start();
    }

    public void cancel() {
        Run run = current;
        if (run != null) {
            run.canceled = true;
        }
    }

    private class Run implements Runnable {
        private volatile boolean canceled = false;

        @Override
        public void run() {
            List<Sound> result;
            try {
                result = request();
            } catch (Exception e) {
                if (!canceled && listener != null) {
                    listener.onError();
                }
                return;
            }
            if (!canceled && listener != null) {
                listener.onSuccess(result);
            }
        }
    }

    private List<Sound> request() throws IOException, JSONException {
        switch (type) {
            case TOKENS:
                fetchToken(context);
                return new ArrayList<>();
            case VERSION:
                return single(call(context, "version", null, null));
            case SEARCH:
                return songs(call(context, "search", "q=" + encode(query), null));
            case POPULAR:
                return songs(call(context, "popular", null, null));
            case GENRE:
                return songs(call(context, "genre", "id=" + genre, null));
            case LYRICS:
                return single(call(context, "lyrics_text", "id=" + encode(query), null));
            case COVER:
                return single(new JSONObject(call(context, "cover", "q=" + encode(query), null))
                        .optString("url", ""));
            default:
                throw new IOException("unknown request " + type);
        }
    }

    private static List<Sound> single(String url) {
        Sound sound = new Sound();
        sound.setUrl(url);
        List<Sound> list = new ArrayList<>();
        list.add(sound);
        return list;
    }

    /**
     * Reads {"songs":[{id, artist, title, album, duration, bitrate, url, lyrics}]} and drops the
     * songs the user's settings filter out.
     */
    private List<Sound> songs(String body) throws JSONException {
        SharedPreferences prefs = SharedHelper.initSharedPreferences(context);
        JSONArray array = new JSONObject(body).getJSONArray("songs");
        List<Sound> sounds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Sound sound = new Sound(item.getInt("id"), item.getString("artist"),
                    item.getString("title"), item.getInt("duration"), item.getString("url"),
                    item.optInt("lyrics", 0));
            sound.setAlbum(item.optString("album", ""));
            if (prefs.isBitrateEnabled() && item.optInt("bitrate", 0) < prefs.getBitrate()) {
                continue;
            }
            if (!prefs.isRussianEnabled() && (isCyrillic(sound.getArtist()) || isCyrillic(sound.getTitle()))) {
                continue;
            }
            if (sound.getDuration() < prefs.getSongDuration()) {
                continue;
            }
            sounds.add(sound);
        }
        return sounds;
    }

    private static boolean isCyrillic(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CYRILLIC) {
                return true;
            }
        }
        return false;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Asks the service for a new access token and keeps it.
     */
    static String fetchToken(Context context) throws IOException, JSONException {
        HttpURLConnection connection = open(context, "token", null);
        String token = new JSONObject(read(connection)).getString("token");
        KeyLoader.setToken(context, token);
        return token;
    }

    /**
     * Calls the service at path with the access token: a GET with the query, or a form POST when
     * form is given. Without a token, or when the service no longer accepts it, a new token is
     * fetched first. Returns the body of a 200 answer; anything else throws.
     */
    static String call(Context context, String path, String query, String form)
            throws IOException, JSONException {
        String token = KeyLoader.getToken(context);
        if (token == null) {
            token = fetchToken(context);
        }
        HttpURLConnection connection = send(context, path, query, form, token);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.disconnect();
            connection = send(context, path, query, form, fetchToken(context));
        }
        return read(connection);
    }

    private static HttpURLConnection send(Context context, String path, String query, String form,
                                          String token) throws IOException {
        HttpURLConnection connection = open(context, path, query);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            byte[] data = form.getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    private static HttpURLConnection open(Context context, String path, String query) throws IOException {
        String url = KeyLoader.getApiUrl(context) + path + (query == null ? "" : "?" + query);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
