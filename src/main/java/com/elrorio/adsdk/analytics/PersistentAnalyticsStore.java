/*
 * Keeps hits in a local SQLite table so they survive until a sender deletes them. One instance,
 * built on the application context, serves all callers. putHit turns a parameter map into an
 * encoded string row stamped with the current time, getHits reads every row newest first, and
 * deleteHits removes rows by their IDs. The URL and app-ID columns are always written with the
 * same fixed values.
 */
package com.elrorio.adsdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PersistentAnalyticsStore implements AnalyticsStore {
    private static PersistentAnalyticsStore instance;

    private static final String HIT_ID = "hit_id";
    private static final String HIT_TIME = "hit_time";
    private static final String HIT_URL = "hit_url";
    private static final String HIT_STRING = "hit_string";
    /**
     * Creates hits2 with an autoincrement hit_id, non-null time, URL and string columns, and a
     * nullable hit_app_id.
     */
    private static final String CREATE_HITS_TABLE = String
            .format("CREATE TABLE IF NOT EXISTS %s ( '%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "'%s' INTEGER NOT NULL, '%s' TEXT NOT NULL, '%s' TEXT NOT NULL, '%s' INTEGER);",
                    "hits2", HIT_ID, HIT_TIME, HIT_URL, HIT_STRING,
                    "hit_app_id");


    private final Context context;
    private final SQLiteOpenHelper dbHelper;

    private final String databaseName;


    public static PersistentAnalyticsStore get(Context context) {
        if (instance == null) {
            // The first call's application context is kept; contexts passed later are ignored.
            instance = new PersistentAnalyticsStore(context.getApplicationContext());
        }
        return instance;
    }

    private PersistentAnalyticsStore(Context context) {
        this.context = context;
        this.databaseName = "adecoanalytics.db";
        this.dbHelper = new AnalyticsDatabaseHelper(context, databaseName);
    }

    private SQLiteDatabase getWriteableDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Joins key=value pairs with &, skipping null keys or values. Only values are URL-encoded,
     * with the platform default charset, so {event=i, q="a b"} gives "event=i&q=a+b" in map
     * iteration order. An empty map gives an empty string.
     */
    public static String generateHitString(Map<String, String> urlParams) {
        List<String> keyAndValues = new ArrayList<String>(urlParams.size());
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            keyAndValues.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()));
        }
        return TextUtils.join("&", keyAndValues);
    }


    class AnalyticsDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this runs onUpgrade, which drops hits2 and recreates it, so unsent hits are
         * lost.
         */
        private static final int schemaVersion = 2;


        AnalyticsDatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, schemaVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_HITS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS hits2");
            onCreate(db);
        }
    }

    @Override
    public void putHit(Map<String, String> urlParams) {
        SQLiteDatabase db = getWriteableDb();
        ContentValues cv = new ContentValues();
        cv.put(HIT_TIME, System.currentTimeMillis());
        cv.put(HIT_URL, "not_used");
        cv.put(HIT_STRING, generateHitString(urlParams));
        cv.put("hit_app_id", 0L);
        db.insert("hits2", null, cv);

    }

    @Override
    public List<Hit> getHits() {
        SQLiteDatabase db = getWriteableDb();
        Cursor cr = db.query("hits2", null, null, null, null, null, HIT_TIME
                + " DESC");
        List<Hit> result = new ArrayList<Hit>();
        while (cr != null && cr.moveToNext()) {
            Hit hit = new Hit(cr.getLong(cr.getColumnIndex(HIT_ID)),
                    cr.getLong(cr.getColumnIndex(HIT_TIME)),
                    cr.getString(cr.getColumnIndex(HIT_URL)),
                    cr.getString(cr.getColumnIndex(HIT_STRING)));
            result.add(hit);

        }
        if (cr != null) cr.close();
        return result;
    }

    @Override
    public void deleteHits(List<Hit> hits) {
        SQLiteDatabase db = getWriteableDb();
        String ids[] = new String[hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            ids[i] = Long.toString(hits.get(i).hitId);
        }
        String whereClause = String.format(HIT_ID + " in (%s)",
                TextUtils.join(",", Collections.nCopies(ids.length, "?")));
        db.delete("hits2", whereClause, ids);
    }

}
