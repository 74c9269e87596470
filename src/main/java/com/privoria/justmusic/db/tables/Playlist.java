/*
 * Maps one playlist row, made of a generated id plus a name, a cover type and a cover link.
 * getSounds reads the playlist's tracks through the shared helper, so HelperFactory.setHelper must
 * have run first.
 */
package com.privoria.justmusic.db.tables;

import com.j256.ormlite.field.DatabaseField;
import com.privoria.justmusic.db.factory.HelperFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Playlist table
 * Table contains name and cover path of playlist
 */
public class Playlist {

    /**
     * Generated on insert, so it stays 0 on a new object until the row is created; Sound rows
     * refer to it through their idPlaylist column.
     */
    @DatabaseField(columnName = "idPlaylist", generatedId = true)
    private int Id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "typeCover")
    private String typeCover;

    @DatabaseField(columnName = "link")
    private String link;

    public Playlist() {
    }

    public Playlist(String name, String type, String cover) {
        this.name = name;
        this.typeCover = type;
        this.link = cover;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return name;
    }

    /**
     * Queries the database on every call without caching, and throws NullPointerException when no
     * helper is set.
     */
    public List<Sound> getSounds() throws SQLException {
        return HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(Id);
    }

    public String getTypeCover() {
        return typeCover;
    }

    public String getCover() {
        return link;
    }
}
