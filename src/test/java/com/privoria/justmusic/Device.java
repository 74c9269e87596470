package com.privoria.justmusic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.elrorio.adsdk.analytics.DeviceStat;
import com.elrorio.adsdk.analytics.EventTracker;
import com.elrorio.adsdk.analytics.PersistentAnalyticsStore;
import com.elrorio.adsdk.stubs.AnalyticsServer;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MusicSearch;
import com.privoria.justmusic.stubs.MusicServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run, which a phone would do by itself: the "BKS" KeyStore provider,
 * the stand-in servers on localhost, the sample tracks on storage, the durations the decoder
 * would read, and the binders of the services the app binds.
 */
public final class Device {

    public static final File TRACKS = new File("stubs/tracks");
    private static final int DEFAULT_DURATION_MS = 5000;

    private Device() {
    }

    /** Called by DeviceApplication before the app's own onCreate. */
    static void prepare(Application app) {
        // Each test is a new process for the app: no handle of an earlier run's app stays, and
        // nothing that an earlier run's threads posted to the main looper is left to run.
        finishEarlierThreads();
        ShadowPausedLooper.resetLoopers();
        reset(SharedHelper.class, "sPref");
        reset(EventTracker.class, "trackerInstance");
        reset(PersistentAnalyticsStore.class, "instance");
        reset(DeviceStat.class, "deviceParams");
        reset(MusicSearch.class, "listener");
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        MusicServer.start();
        AnalyticsServer.start();
        copyTracks(TRACKS, new File(Environment.getExternalStorageDirectory(), "Music"));
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);

        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MediaPlayerService.class),
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn());
    }

    /**
     * The app's one-off worker threads of an earlier run end before this run, each within the
     * 30 s that a request may take (10 s to connect, 20 s to read). A thread that one of them
     * started is waited for in the next round.
     */
    private static void finishEarlierThreads() {
        java.util.Set<Thread> waited = new java.util.HashSet<>();
        boolean more = true;
        while (more) {
            more = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().matches("(Thread|RequestTask)-.*|Downloader") && waited.add(thread)) {
                    more = true;
                    try {
                        thread.join(30000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static void reset(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts MainActivity as the launcher does and lets the main looper run. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (background threads go on meanwhile); 10 s at most. */
    public static void waitFor(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in 10 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int duration = DEFAULT_DURATION_MS;
        String name = sourceName(source);
        File track = findTrack(TRACKS, name.substring(name.lastIndexOf('/') + 1));
        if (track != null) {
            try {
                duration = AudioFileIO.read(track).getAudioHeader().getTrackLength() * 1000;
            } catch (Exception ignored) {
                // An unreadable file plays for the default length.
            }
        }
        return new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    /** The URL or path that the app handed to setDataSource (empty for a file descriptor's key). */
    private static String sourceName(DataSource source) {
        try {
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static File findTrack(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null || name.isEmpty()) {
            return null;
        }
        for (File file : files) {
            File found = file.isDirectory() ? findTrack(file, name) : (file.getName().equals(name) ? file : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void copyTracks(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copyTracks(file, target);
            } else {
                try {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
