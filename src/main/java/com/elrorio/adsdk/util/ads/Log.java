/*
 * Sends every message to android.util.Log under the single tag ElrorioAdSDK, with the caller's tag
 * prefixed to the text; for example d("Net", "ok") logs "Net ok".
 */
package com.elrorio.adsdk.util.ads;

public class Log {
    /**
     * When false, every write method does nothing, while getStackTraceString still works.
     */
    private static final boolean DEBUG = true;
    public static final String LOGTAG = "ElrorioAdSDK";
    private Log() {

    }
    public static void d(String tag, String text) {
        if (DEBUG) android.util.Log.d(LOGTAG, tag + " " + text);
    }

    public static void w(String tag, String text) {
        if (DEBUG) android.util.Log.w(LOGTAG, tag + " " + text);
    }

    public static void w(String tag, Throwable exception) {
        if (DEBUG) android.util.Log.w(LOGTAG, tag + " " + Log.getStackTraceString(exception));
    }

    public static void e(String tag, String text) {
        if (DEBUG) android.util.Log.e(LOGTAG, tag + " " + text);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
