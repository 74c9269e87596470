package com.privoria.justmusic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privoria.justmusic.api.API;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps a report of an uncaught exception (stack trace, app version, device) in the app's files
 * and hands the exception on to the handler that was installed before. The next attach sends a
 * kept report through API.sendMessage on a background thread and deletes it once sent.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_FILE = "crash_report.txt";
    private static boolean sending = false;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReportHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static void attach(Activity activity) {
        Context context = activity.getApplicationContext();
        // Attaching again replaces this handler instead of chaining a second one behind it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashReportHandler) {
            previous = ((CrashReportHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context, previous));
        sendKeptReport(context);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            writeReport(thread, e);
        } catch (Exception ignored) {
            // A report that cannot be written must not hide the original crash.
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    private void writeReport(Thread thread, Throwable e) throws IOException {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            version = "";
        }
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        String report = "App version: " + version + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Thread: " + thread.getName() + "\n\n"
                + trace.toString();
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), REPORT_FILE));
        try {
            out.write(report.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void sendKeptReport(final Context context) {
        final File report = new File(context.getFilesDir(), REPORT_FILE);
        synchronized (CrashReportHandler.class) {
            // One send at a time, so a second attach during a send does not send the report twice.
            if (sending || !report.exists()) {
                return;
            }
            sending = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = readReport(report);
                    if (new API(context).sendMessage("", "Crash report", text)) {
                        report.delete();
                    }
                } catch (Exception ignored) {
                    // Kept for the next attach.
                } finally {
                    synchronized (CrashReportHandler.class) {
                        sending = false;
                    }
                }
            }
        }).start();
    }

    private static String readReport(File report) throws IOException {
        InputStream in = new FileInputStream(report);
        try {
            byte[] data = new byte[(int) report.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }
}
