/*
 * Manages the SQLite file "sounds.db" through ORMLite. It creates the Sound and Playlist tables on
 * first open, rebuilds them when the version changes, and hands out one cached DAO per table. The
 * DAOs are built lazily on the helper's connection source and dropped on close, so a call made
 * after close builds new ones.
 */
package com.privoria.justmusic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.privoria.justmusic.db.dao.PlaylistDAO;
import com.privoria.justmusic.db.dao.SoundDAO;
import com.privoria.justmusic.db.tables.Playlist;
import com.privoria.justmusic.db.tables.Sound;

import java.sql.SQLException;

/**
 * Database helper for use the database
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "sounds.db";
    /**
     * Raising this number makes onUpgrade run, and onUpgrade discards every stored sound and
     * playlist.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = DatabaseOpenHelper.class.getSimpleName();

    private SoundDAO soundDao;
    private PlaylistDAO playlistDAO;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // The failure is rethrown unchecked, so opening the database fails instead of continuing
        // without tables.
        try {
            TableUtils.createTable(connectionSource, Sound.class);
            TableUtils.createTable(connectionSource, Playlist.class);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVer, int newVer) {
        try {
            // The true flag ignores errors when a table is absent, so the rebuild still runs on a
            // partial schema.
            TableUtils.dropTable(connectionSource, Sound.class, true);
            TableUtils.dropTable(connectionSource, Playlist.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the DAO on the first call and returns the same instance afterwards, until close
     * resets it.
     */
    public SoundDAO getSoundDao() throws SQLException {
        if (soundDao == null) {
            soundDao = new SoundDAO(getConnectionSource(), Sound.class);
        }

        return soundDao;
    }

    public PlaylistDAO getPlaylistDAO() throws SQLException {
        if (playlistDAO == null) {
            playlistDAO = new PlaylistDAO(getConnectionSource(), Playlist.class);
        }

        return playlistDAO;
    }

    @Override
    public void close() {
        // Clearing the cached DAOs after closing keeps DAOs bound to the closed connection source
        // from being handed out again.
        super.close();
        soundDao = null;
        playlistDAO = null;
    }
}
