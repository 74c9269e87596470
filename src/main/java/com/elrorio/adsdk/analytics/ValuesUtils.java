/*
 * Counts how many times a named event has been requested, keeping two copies of the counter. One
 * copy lives in private shared preferences and the other in a small serialized file under the
 * external storage "Cache" directory. getCallCount increments both on every call and returns the
 * count only when the two agree, else 0.
 */
package com.elrorio.adsdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class ValuesUtils {

    private static final String PREFERENCES = "com.elrorio.adsdk.analytics.EventTracker.PREFERENCES";

    @Deprecated
    public static boolean shouldSend(String name, Context context) {
        // The call itself increments both counters, so asking twice for a new name gives true and
        // then false.
        return getCallCount(name, context) == 1;
    }

    private static int getCallCountFromPrefs(String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES + "count", Context.MODE_PRIVATE);
        // A missing key starts at 0, so the first call stores and returns 1.
        int callCount = prefs.getInt("count" + name, 0);
        callCount++;
        prefs.edit().putInt("count" + name, callCount).commit();
        return callCount;
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }


    private static int getCallCountFromStorage(String name, Context context) {
        File externalStorage = Environment.getExternalStorageDirectory();
        File dir = new File(externalStorage, "Cache");
        dir.mkdirs();
        // The file name is the event name followed by the package name, so "install" in
        // "com.example.app" gives "installcom.example.app".
        File f = new File(dir, name + context.getPackageName());
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // Any read failure (missing file, bad stream header, short data) leaves count at 0, so the
        // stored value restarts at 1.
        int count = 0;
        //read number
        try {
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            count = ois.readInt();
        } catch (StreamCorruptedException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            close(ois);
            close(fis);
        }
        count++;
        //write next number
        try {
            // The old file is removed before writing; if writing then fails, the incremented count
            // is still returned but not saved.
            f.delete();
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeInt(count);
        } catch (IOException e) {
        } finally {
            // oos is closed first so its stream header and int reach fos before fos is closed.
            close(oos);
            close(fos);
        }
        return count;
    }

    /**
     * @return and increases call count
     */
    public static synchronized int getCallCount(String name, Context context) {
        // Both counters advance on every call, even when they disagree. For example, if
        // preferences are cleared while the file survives, prefs gives 1 and the file gives 3, so
        // 0 is returned.
        int countPrefs = getCallCountFromPrefs(name, context);
        int countStore = getCallCountFromStorage(name, context);
        if (countPrefs == countStore)
            return countPrefs;
        else return 0;
    }
}
