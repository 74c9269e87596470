/*
 * Stand-in for the online music service that the app's RequestTask, API and KeyLoader call, and
 * for the lyrics provider that DownloadThread calls, which cannot be had here. A small working
 * HTTP service on localhost:8089 that answers from the catalogue in stubs/testdata/catalogue.json
 * and serves the sample tracks of stubs/tracks as its audio.
 *
 * Wire protocol (JSON answers, UTF-8):
 *   GET  /token                         -> {"token": "..."}  (a new access token)
 *   Every call below /token sends "Authorization: Bearer <token>"; an unknown token gets 401.
 *   GET  /version                       -> {"version": n, "<language>": text, ..., "default": text}
 *   GET  /search?q=TEXT                 -> {"songs": [song...]}  songs whose artist, title and
 *                                          album hold every word of TEXT ("-" ignored)
 *   GET  /popular                       -> {"songs": [song...]}  most played first
 *   GET  /genre?id=N                    -> {"songs": [song...]}  songs of the catalogue's genre N
 *   GET  /lyrics_text?id=N              -> {"response": {"text": "..."}} or 404
 *   GET  /cover?q=ARTIST - TITLE        -> {"url": "<image URL>"} or {"url": ""}
 *   POST /message  (form: email, name, message) -> {"status": "ok"}; 400 when message is empty
 *   song = {"id", "artist", "title", "album", "duration" (s), "bitrate" (kbps), "url", "lyrics"}
 * Open to all (no token):
 *   GET|HEAD /audio/<folder>/<file>.mp3  the sample track; GET|HEAD /covers/<file>.png  a cover
 *   GET  /lyrics?artist=A&title=T&client_id=K -> {"lyrics": "..."}, 404 when unknown, 401 without K
 *
 * What a run can read or set (messages, tokens, the version answer, an outage, a delay) is kept in
 * memory. No stop(): the service lives as long as the JVM.
 */
package com.privoria.justmusic.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class MusicServer {

    public static final int PORT = 8089;
    private static final File CATALOGUE = new File("stubs/testdata/catalogue.json");
    private static final File COVERS = new File("stubs/testdata/covers");
    private static final File TRACKS = new File("stubs/tracks");
    private static final int CHART_SIZE = 50;

    private static MusicServer instance;

    private final JsonObject catalogue;
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private volatile JsonObject version;
    private volatile boolean down;
    private volatile long delay;
    private HttpServer server;

    /**
     * Starts the service once per JVM and returns a handle on it.
     */
    public static synchronized MusicServer start() {
        if (instance == null) {
            try {
                instance = new MusicServer();
            } catch (IOException e) {
                throw new IllegalStateException("music service stand-in: no catalogue", e);
            }
        }
        instance.serve();
        return instance;
    }

    private MusicServer() throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(CATALOGUE.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        resetVersion();
    }

    private void serve() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("music service stand-in did not start", e);
        }
        server.createContext("/", new Handler());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MusicServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The support messages and suggestions received, oldest first (keys email, name, message). */
    public List<Map<String, String>> messages() {
        return new ArrayList<>(messages);
    }

    /** The access tokens issued, oldest first. */
    public List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    /** Publishes a release: the version answer becomes {"version": version, "default": text}. */
    public void setVersion(double version, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("version", version);
        answer.addProperty("default", text);
        this.version = answer;
    }

    /** Back to the catalogue's version answer. */
    public void resetVersion() {
        version = catalogue.getAsJsonObject("version");
    }

    /** While down, the service answers every request with 503 Service Unavailable. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Makes every answer of the service wait this long first, as a slow network would. */
    public void setDelay(long millis) {
        delay = millis;
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error("server error"));
            } finally {
                exchange.close();
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        if (delay > 0) {
            pause(delay);
        }
        if (down) {
            send(exchange, 503, error("service unavailable"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/audio/")) {
            file(exchange, TRACKS, path.substring("/audio/".length()), "audio/mpeg");
        } else if (path.startsWith("/covers/")) {
            file(exchange, COVERS, path.substring("/covers/".length()), "image/png");
        } else if (path.equals("/lyrics")) {
            lyricsByName(exchange, query);
        } else if (path.equals("/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            send(exchange, 200, answer);
        } else if (!authorized(exchange)) {
            send(exchange, 401, error("unauthorized"));
        } else if (path.equals("/version")) {
            send(exchange, 200, version);
        } else if (path.equals("/search")) {
            send(exchange, 200, songs(exchange, search(value(query, "q"))));
        } else if (path.equals("/popular")) {
            send(exchange, 200, songs(exchange, popular()));
        } else if (path.equals("/genre")) {
            send(exchange, 200, songs(exchange, genre(value(query, "id"))));
        } else if (path.equals("/lyrics_text")) {
            lyricsById(exchange, value(query, "id"));
        } else if (path.equals("/cover")) {
            cover(exchange, value(query, "q"));
        } else if (path.equals("/message") && exchange.getRequestMethod().equals("POST")) {
            message(exchange);
        } else {
            send(exchange, 404, error("not found"));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ")
                && tokens.contains(header.substring("Bearer ".length()));
    }

    private List<JsonObject> catalogueSongs() {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonElement song : catalogue.getAsJsonArray("songs")) {
            songs.add(song.getAsJsonObject());
        }
        return songs;
    }

    private List<JsonObject> search(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[\\s\\-]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<JsonObject> found = new ArrayList<>();
        if (words.isEmpty()) {
            return found;
        }
        for (JsonObject song : catalogueSongs()) {
            String haystack = (str(song, "artist") + " " + str(song, "title") + " " + str(song, "album"))
                    .toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all) {
                found.add(song);
            }
        }
        return found;
    }

    private List<JsonObject> popular() {
        List<JsonObject> songs = catalogueSongs();
        Collections.sort(songs, Comparator.comparingInt((JsonObject s) -> s.get("plays").getAsInt()).reversed());
        return songs.subList(0, Math.min(CHART_SIZE, songs.size()));
    }

    private List<JsonObject> genre(String id) {
        List<JsonObject> found = new ArrayList<>();
        JsonArray genres = catalogue.getAsJsonArray("genres");
        int index;
        try {
            index = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return found;
        }
        if (index < 0 || index >= genres.size()) {
            return found;
        }
        String name = genres.get(index).getAsString();
        for (JsonObject song : catalogueSongs()) {
            if (str(song, "genre").equals(name)) {
                found.add(song);
            }
        }
        return found;
    }

    /** The songs as the app gets them: public fields plus an absolute audio URL. */
    private JsonObject songs(HttpExchange exchange, List<JsonObject> songs) {
        JsonArray array = new JsonArray();
        for (JsonObject song : songs) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "artist", "title", "album", "duration", "bitrate", "lyrics"}) {
                item.add(key, song.get(key));
            }
            item.addProperty("url", base(exchange) + "audio/" + str(song, "audio"));
            array.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("songs", array);
        return answer;
    }

    private void lyricsById(HttpExchange exchange, String id) throws IOException {
        JsonObject lyrics = catalogue.getAsJsonObject("lyrics");
        if (!lyrics.has(id)) {
            send(exchange, 404, error("no lyrics"));
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("text", lyrics.get(id).getAsString());
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        send(exchange, 200, answer);
    }

    private void lyricsByName(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (value(query, "client_id").isEmpty()) {
            send(exchange, 401, error("client_id required"));
            return;
        }
        for (JsonObject song : catalogueSongs()) {
            if (str(song, "artist").equalsIgnoreCase(value(query, "artist"))
                    && str(song, "title").equalsIgnoreCase(value(query, "title"))) {
                String id = song.get("lyrics").getAsString();
                if (catalogue.getAsJsonObject("lyrics").has(id)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("lyrics", catalogue.getAsJsonObject("lyrics").get(id).getAsString());
                    send(exchange, 200, answer);
                    return;
                }
            }
        }
        send(exchange, 404, error("no lyrics"));
    }

    private void cover(HttpExchange exchange, String text) throws IOException {
        String url = "";
        for (JsonObject song : search(text)) {
            if (!str(song, "cover").isEmpty()) {
                url = base(exchange) + "covers/" + str(song, "cover");
                break;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        send(exchange, 200, answer);
    }

    private void message(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        Map<String, String> form = parse(new String(readAll(in), StandardCharsets.UTF_8));
        if (value(form, "message").trim().isEmpty()) {
            send(exchange, 400, error("message is empty"));
            return;
        }
        Map<String, String> message = new HashMap<>();
        message.put("email", value(form, "email"));
        message.put("name", value(form, "name"));
        message.put("message", value(form, "message"));
        messages.add(message);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        send(exchange, 200, answer);
    }

    private static void file(HttpExchange exchange, File root, String name, String type) throws IOException {
        File file = new File(root, URLDecoder.decode(name, "UTF-8"));
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, error("not found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "localhost:" + PORT : host) + "/";
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static JsonObject error(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", text);
        return answer;
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static String value(Map<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
