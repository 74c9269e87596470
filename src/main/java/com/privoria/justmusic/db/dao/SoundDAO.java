/*
 * Queries and edits the Sound table, where each row ties an idSound and a url to an idPlaylist.
 * The same idSound or url can be stored once per playlist, so most lookups and changes also filter
 * by playlist, while the id-only and url-only forms reach every matching row. Filters use the
 * column-name constants from Sound. Single-result methods return the first match or null, and list
 * methods return an empty list when nothing matches. The "type" column separates "downloaded" and
 * "recently" entries, and setIdPlaylist clears it for playlist entries.
 */
package com.privoria.justmusic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.privoria.justmusic.db.tables.Sound;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao class for work with sounds table
 * This class include delete, update and select operations for sounds within playlists
 */
public class SoundDAO extends BaseDaoImpl<Sound, Integer> {

    public SoundDAO(ConnectionSource connectionSource, Class<Sound> dataClass) throws SQLException {
        super(connectionSource, dataClass);

    }

    /**
     * LIKE without wildcards compares the whole value, so only rows whose type is "downloaded" are
     * returned (SQLite LIKE ignores ASCII case).
     */
    public List<Sound> getDownloadedSounds() throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_TYPE, "downloaded");
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    /**
     * Works like getDownloadedSounds but matches type "recently".
     */
    public List<Sound> getRecentlySounds() throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_TYPE, "recently");
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    /**
     * Returns the first row with this idSound from any playlist; when there are several copies,
     * the query does not fix which one comes first.
     */
    public Sound getSound(int query) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_ID, query);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    // delete material by id from playlist 0
    public void deleteSound(Integer idSound) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        Where<Sound, Integer> where = deleteBuilder.where();
        where.eq(Sound.NAME_FIELD_ID, idSound).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, 0);
        deleteBuilder.delete();
    }

    // delete the material by id from given playlist
    public void deleteSound(Integer idSound, int idPlaylist) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        Where<Sound, Integer> where = deleteBuilder.where();
        where.eq(Sound.NAME_FIELD_ID, idSound).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        deleteBuilder.delete();
    }

    // delete the material by url from given playlist
    public void deleteSound(String url, int idPlaylist) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        Where<Sound, Integer> where = deleteBuilder.where();
        where.eq(Sound.NAME_FIELD_URL, url).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        deleteBuilder.delete();
    }

    /**
     * Rewrites the url of this playlist's copy only; copies of the same idSound in other playlists
     * keep their old url.
     */
    public void updateSoundUrl(Integer idSound, int idPlaylist, String url) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        Where<Sound, Integer> where = updateBuilder.where();
        where.eq(Sound.NAME_FIELD_ID, idSound).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        updateBuilder.updateColumnValue(Sound.NAME_FIELD_URL, url);
        updateBuilder.update();
    }

    /**
     * Sets the cover on every row with this idSound, across all playlists.
     */
    public void updateSound(Integer idSound, String cover) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        Where<Sound, Integer> where = updateBuilder.where();
        where.eq(Sound.NAME_FIELD_ID, idSound);
        updateBuilder.updateColumnValue(Sound.NAME_FIELD_COVER, cover);
        updateBuilder.update();
    }

    /**
     * Sets the cover on every row with this url, across all playlists.
     */
    public void updateSound(String url, String cover) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        Where<Sound, Integer> where = updateBuilder.where();
        where.eq(Sound.NAME_FIELD_URL, url);
        updateBuilder.updateColumnValue(Sound.NAME_FIELD_COVER, cover);
        updateBuilder.update();
    }

    /**
     * LIKE on a number without wildcards acts as equality, so id 3 matches 3 but not 13.
     */
    public List<Sound> getSoundsFromPlaylist(Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    /**
     * A null result means this idSound has no row in that playlist.
     */
    public Sound getSoundFromPlaylist(Integer idSound, Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_ID, idSound).and().like(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    /**
     * The argument is used as a LIKE pattern, so "%" or "_" in it act as wildcards; without them
     * only that url matches.
     */
    public Sound getSoundFile(String query) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_URL, query);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    /**
     * List form of getSoundFile that returns every playlist's copy of the matching url.
     */
    public List<Sound> getSoundsFile(String query) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_URL, query);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    /**
     * Removes every row with exactly this url, in all playlists at once.
     */
    public void deleteSound(String query) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        Where<Sound, Integer> where = deleteBuilder.where();
        where.eq(Sound.NAME_FIELD_URL, query);
        deleteBuilder.delete();
    }

    /**
     * Uses equality on url, unlike getSoundFile, so "%" and "_" in the url are matched literally.
     */
    public Sound getSoundFileFromPlaylist(String query, Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.eq(Sound.NAME_FIELD_URL, query).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    /**
     * Returns one row for each playlist that holds this idSound.
     */
    public List<Sound> getSoundsById(int query) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        Where<Sound, Integer> where = queryBuilder.where();
        where.like(Sound.NAME_FIELD_ID, query);
        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }
}
