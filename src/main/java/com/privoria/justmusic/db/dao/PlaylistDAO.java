/*
 * Runs statements on the Playlist table keyed by its generated "idPlaylist" column. Each method
 * builds a delete or update with a single equality filter on that id and executes it at once.
 * Column names are literal strings that must match the @DatabaseField names in Playlist. Sound
 * rows pointing at a playlist are not touched here.
 */
package com.privoria.justmusic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.privoria.justmusic.db.tables.Playlist;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao class for work with playlists table
 * This class include delete, update and select operations for playlists
 */
public class PlaylistDAO extends BaseDaoImpl<Playlist, Integer> {

    public PlaylistDAO(ConnectionSource connectionSource, Class<Playlist> dataClass) throws SQLException {
        super(connectionSource, dataClass);

    }

    /**
     * Removes the row whose idPlaylist equals the argument; an unknown id removes nothing and
     * raises no error.
     */
    public void deletePlaylist(Integer idPlaylist) throws SQLException {
        DeleteBuilder<Playlist, Integer> deleteBuilder = deleteBuilder();

        Where<Playlist, Integer> where = deleteBuilder.where();
        where.eq("idPlaylist", idPlaylist);
        deleteBuilder.delete();
    }

    public List<Playlist> getAllPlaylists() throws SQLException {
        return queryForAll();
    }

    /**
     * Changes only the "link" column and leaves "typeCover" as it was; the three-argument overload
     * sets both.
     */
    public void updatePlaylistCover(Integer idPlaylist, String link) throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        Where<Playlist, Integer> where = updateBuilder.where();
        where.eq("idPlaylist", idPlaylist);
        updateBuilder.updateColumnValue("link", link);
        updateBuilder.update();
    }

    /**
     * Sets "name" on the matching row while every other column keeps its value.
     */
    public void renamePlaylist(Integer idPlaylist, String name) throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        Where<Playlist, Integer> where = updateBuilder.where();
        where.eq("idPlaylist", idPlaylist);
        updateBuilder.updateColumnValue("name", name);
        updateBuilder.update();
    }

    public void updatePlaylistCover(Integer idPlaylist, String link, String type) throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        Where<Playlist, Integer> where = updateBuilder.where();
        where.eq("idPlaylist", idPlaylist);
        updateBuilder.updateColumnValue("typeCover", type);
        updateBuilder.updateColumnValue("link", link);
        updateBuilder.update();
    }
}
