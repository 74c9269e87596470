/*
 * Holds one process-wide DatabaseOpenHelper obtained from ORMLite's OpenHelperManager. setHelper
 * must run before getHelper, which returns null until then. releaseHelper hands the helper back
 * and clears the field.
 */
package com.privoria.justmusic.db.factory;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.privoria.justmusic.db.DatabaseOpenHelper;

/**
 * Class for manage database helper
 */
public class HelperFactory {
    private static DatabaseOpenHelper databaseHelper;

    public static DatabaseOpenHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(Context context) {
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseOpenHelper.class);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }
}
