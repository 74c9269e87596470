/*
 * Maps one track entry: a generated row id, the track's own idSound, the idPlaylist it belongs to,
 * and text fields for artist, title, album, url, cover and type. SoundDAO filters by these
 * column-name constants, so a column is renamed by changing only its constant. The two
 * constructors mark an entry as "file" or "downloaded", and setIdPlaylist later clears that type.
 * isLoaded has no annotation and is kept only in memory.
 */
package com.privoria.justmusic.db.tables;

import com.j256.ormlite.field.DatabaseField;

/**
 * Material table
 * Table contains info about material: artist name, song name, link to source and duration
 */
public class Sound {
    public static final String NAME_FIELD_ID = "idSound";
    public static final String NAME_FIELD_ARTIST = "artist";
    public static final String NAME_FIELD_TITLE = "title";
    public static final String NAME_FIELD_URL = "url";
    public static final String NAME_FIELD_DURATION = "duration";
    public static final String NAME_FIELD_ALBUM = "album";
    public static final String NAME_FIELD_COVER = "cover";
    public static final String NAME_FIELD_TYPE = "type";
    public static final String NAME_FIELD_PLAYLIST_ID = "idPlaylist";
    public static final String NAME_FIELD_LYRICS = "lyrics";
    /**
     * Not mapped to a column, so every Sound read from the database starts with false here.
     */
    private boolean isLoaded;
    /**
     * Row key with no columnName, so ORMLite names the column after the field; it is separate from
     * idSound, which lets one track have several rows.
     */
    @DatabaseField(generatedId = true)
    private int Id;
    @DatabaseField(columnName = NAME_FIELD_PLAYLIST_ID)
    private int idPlaylist;
    @DatabaseField(columnName = NAME_FIELD_ID)
    private int idSound;
    @DatabaseField(columnName = NAME_FIELD_ARTIST)
    private String artist;
    @DatabaseField(columnName = NAME_FIELD_TITLE)
    private String title;
    @DatabaseField(columnName = NAME_FIELD_DURATION)
    private int duration;
    @DatabaseField(columnName = NAME_FIELD_URL)
    private String url;
    @DatabaseField(columnName = NAME_FIELD_LYRICS)
    private int lyrics;
    @DatabaseField(columnName = NAME_FIELD_COVER)
    private String cover;
    @DatabaseField(columnName = NAME_FIELD_TYPE)
    private String type;
    @DatabaseField(columnName = NAME_FIELD_ALBUM)
    private String album;

    public Sound() {

    }

    /**
     * Entries built here get idSound 0 and type "file", so SoundDAO finds them by url rather than
     * by id; idPlaylist stays 0.
     */
    public Sound(String artist, String title, String album, int duration, String url) {
        idSound = 0;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.album = album;
        this.url = url;
        this.lyrics = 0;
        cover = "";
        type = "file";
    }

    /**
     * Type "downloaded" makes the entry visible to getDownloadedSounds; album stays null and
     * idPlaylist stays 0.
     */
    public Sound(int idSound, String artist, String title, int duration, String url, int lyrics) {
        this.idSound = idSound;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.url = url;
        this.lyrics = lyrics;
        cover = "";
        type = "downloaded";
    }

    public int getIdSound() {
        return idSound;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The Integer is unboxed, so passing null throws NullPointerException.
     */
    public void setIdSound(Integer id) {
        idSound = id;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIdPlaylist() {
        return idPlaylist;
    }

    /**
     * Clearing the type means a copy placed in a playlist no longer matches the "downloaded" or
     * "recently" queries; to keep a type, call setType after this.
     */
    public void setIdPlaylist(int idPlaylist) {
        type = "";
        this.idPlaylist = idPlaylist;
    }

    public int getLyrics() {
        return lyrics;
    }

    public void setLyrics(int lyrics) {
        this.lyrics = lyrics;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
