/*
 * Keeps two separate stores: put and get serialize Java objects into the app's private files under
 * a prefixed name, while the loaders copy named assets into the cache directory under their plain
 * names. loadCommonFiles and loadAdsKeystores skip any file already in the cache, and loadFile
 * hands each remaining one to a FileLoaderTask on the shared Executor pool. The task reads a
 * bundled copy through ResourceHelper first, downloads only when there is none, and reports to a
 * FileLoaderCallback on the main thread. exists and getFile look only in the cache directory.
 */
package com.elrorio.adsdk.util.ads;

import android.content.Context;

import com.elrorio.adsdk.util.Executor;
import com.elrorio.adsdk.util.ThreadTask;
import com.elrorio.adsdk.util.res.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileCacheUtils {
    private static final String PREFIX = "com.elrorio.adsdk.util.ads.FileCacheUtils";
    private static final String LOGTAG = "FILEUTILS";
    /**
     * Assets fetched by loadCommonFiles; each name is both the cache file name and the last
     * segment of its download URL.
     */
    private static final String[] FILE_NAMES = new String[]
            {
                    "sdk.bks",
                    "ormma.js",
                    "mraid.js",
                    "btn_clozed_normal.png",
                    "btn_clozed_presed.png",
                    "sandpaper.png",
                    "slider_btt.png",
                    "slider_ltr.png",
                    "slider_rtl.png",
                    "slider_ttb.png",
                    "bg_progress.png",
                    "placeholder.png",
                    "bg_progress_secondary.png"
            };

    public interface FileLoaderCallback {
        void onSuccess(String filename);

        void onFailed(String filename);
    }

    public FileCacheUtils() {
    }

    public static synchronized void put(Object object, String filename, Context context) {
        // The prefix keeps these names apart from other private files; a null object deletes the
        // stored entry instead of writing one. Both put and get lock the class, so get cannot read
        // while put is writing in this process.
        String fullPath = PREFIX + filename;
        try {
            if (object == null) {
                context.deleteFile(fullPath);
            } else {
                ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fullPath, Context.MODE_PRIVATE));
                oos.writeObject(object);
                oos.close();
            }
        } catch (IOException e) {
            D.d(LOGTAG, android.util.Log.getStackTraceString(e));
        }
    }

    public static synchronized Object get(String filename, Context context) {

        Object object = null;
        String fullPath = PREFIX + filename;
        // Returns null when the entry is missing, unreadable or of a class not on the classpath;
        // callers cast the result themselves.
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(fullPath))) {
            object = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            android.util.Log.w(LOGTAG, e.getMessage());
        }

        return object;
    }

    private static File getFileCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static void loadCommonFiles(Context context) {
        loadCommonFiles(context, FILE_LOADER_CALLBACK);
    }

    private static final FileLoaderCallback FILE_LOADER_CALLBACK = new FileLoaderCallback() {
        @Override
        public void onSuccess(String filename) {
            D.d(LOGTAG, "Loading success..." + filename);
        }

        @Override
        public void onFailed(String filename) {
            D.d(LOGTAG, "Loading failed " + filename);
        }
    };

    private static void loadCommonFiles(Context context, FileLoaderCallback callBack) {
        D.d(LOGTAG, "load common files");
        for (String _filename : FILE_NAMES) {

            final boolean exists = exists(_filename, context);
            if (!exists) {
                D.d(LOGTAG, "Loading -> " + _filename);
                // The base comes from the adsdk.files.url system property or a built-in default;
                // it must end with a slash because the name is appended directly.
                loadFile(_filename, System.getProperty("adsdk.files.url", "https://s.adsdk-files.example/") + _filename, context, callBack);

            }

        }
    }
    
    public static void loadAdsKeystores(String host, Context context, FileLoaderCallback callBack) {
        D.d(LOGTAG, "load common files");
        final String filename = "ads_keystore.bks";
        final boolean exists = exists(filename, context);
        if (!exists) {
            D.d(LOGTAG, "Loading -> " + filename);
            // The host should carry its scheme and no trailing slash, since the path is appended
            // as it stands.
            loadFile(filename, host + "/ads_keystore.bks", context, callBack);

        }
    }

    public static boolean exists(String filename, Context context) {
        boolean exists = false;
        try {

            // Only presence is checked, not size or content.
            File file = new File(getFileCacheDir(context) + "/" + filename);
            exists = file.exists();

        } catch (Exception e) {

        }
        return exists;
    }


    /**
     * One file per instance: doInBackground returns the filename on success or null on any
     * failure, and onCompleted turns that into a callback on the main thread.
     */
    private static class FileLoaderTask extends ThreadTask<String> {
        private FileLoaderCallback mCallback;
        private Context mContext;
        private String filename;
        private String url;

        public FileLoaderTask(Context context, FileLoaderCallback callback, String filename, String url) {
            mContext = context;
            mCallback = callback;
            this.filename = filename;
            this.url = url;
        }

        @Override
        protected String doInBackground() {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                try {
                    // bundled copy first, network only as fallback
                    input = ResourceHelper.getInstance().openJarInputStream(filename);
                    if (input == null) {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                            // Returning here writes nothing, so no partial file exists; the
                            // finally block still disconnects.
                            return null;
                        }


                        // download the file
                        input = connection.getInputStream();

                    }
                    // Overwrites any cache file of that name; the copy runs in 4 KB chunks until
                    // the stream ends.
                    output = new FileOutputStream(getFileCacheDir(mContext) + "/" + filename);
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            // A cancel between chunks drops the partial file and returns null;
                            // because the task is cancelled, ThreadTask then calls onCancel
                            // instead of onCompleted, so the callback hears nothing.
                            input.close();
                            new File(getFileCacheDir(mContext), filename).delete();
                            return null;
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    android.util.Log.e(LOGTAG, "Unable to load file " + filename);
                    // Any failure, including a bad URL or connect error, removes whatever was
                    // partly written so exists() will not report it.
                    new File(getFileCacheDir(mContext), filename).delete();
                    return null;
                }

                return filename;
            } finally {
                try {
                    // Runs on every return path, including the early ones, so streams are closed
                    // and the connection released after a failure too.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }


        }


        @Override
        protected void onCompleted(String result) {
            try {
                // A null result carries no name, so onFailed receives null rather than the file
                // that failed.
                if (result == null) {
                    if (mCallback != null)
                        mCallback.onFailed(null);
                } else {

                    File file = new File(getFileCacheDir(mContext) + "/" + result);
                    // Re-checks the disk before reporting success, in case the file vanished after
                    // the write.
                    if (file.exists()) {
                        if (mCallback != null)
                            mCallback.onSuccess(result);
                    } else {
                        if (mCallback != null)
                            mCallback.onFailed(result);
                    }

                }
            } catch (Exception e) {
                D.d("FileCacheUtils", "onPostExecute exception");
            }
        }

        @Override
        protected void onFailed(Exception e) {

        }
    }

    public static void loadFile(String name, String url, Context context, FileLoaderCallback fileLoaderCallback) {
        // Returns at once; the task runs on the shared pool and its result is posted to the main
        // thread.
        Executor.getInstance().execute(new FileLoaderTask(context, fileLoaderCallback, name, url));
    }

    public static File getFile(String filename, Context context) {
        File file = null;
        try {
            D.d("ElrorioSDK", "Loading  from cache");
            // Builds the path without checking that the file exists; pair with exists() before
            // reading.
            file = new File(getFileCacheDir(context) + "/" + filename);


        } catch (Exception e) {
            D.d("ElrorioSDK", "Loading  from cache failed");
        }
        return file;
    }
}
