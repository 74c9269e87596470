/*
 * Sets up process-wide state when the app starts: the database helper, preferences, image loader
 * cache, analytics SDKs, a one-time schema change, and bindings to the media player service and
 * the Play billing service. Both ServiceConnection fields store the bound service in a static
 * field exposed by a static getter, so each getter returns null until binding completes and again
 * after a disconnect. A handler runs a token request 3 seconds after start and then every 5
 * minutes. onTerminate unbinds the services and clears pending callbacks.
 */
package com.privoria.justmusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.elrorio.adsdk.core.util.AppCredentials;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.KeyLoader;
import com.privoria.justmusic.utils.MusicSearch;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tapjoy.TapjoyConnect;
import com.tapreason.sdk.TapReason;

import java.lang.ref.WeakReference;

public class JustMusicApplication extends MultiDexApplication {
    private static Context context;
    private static MediaPlayerService mService;
    private static IInAppBillingService mServiceBilling;
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    private Runnable runnable;
    private Handler handler;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBilling = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBilling = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public static MediaPlayerService getSevice() {
        return mService;
    }

    public static IInAppBillingService getBillingSevice() {
        return mServiceBilling;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mService = binder.getService();
            mService.checkPlayer();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so getContext() can serve code that has no context of its own; it stays null
        // until onCreate runs.
        context = this.getApplicationContext();

        // The helper and preferences must be initialized here, because the migration below calls
        // HelperFactory.getHelper() and SharedHelper.getSharedPreferences().
        HelperFactory.setHelper(context);
        AppCredentials.putAff(context, getString(R.string.aff_id));
        SharedHelper.initSharedPreferences(context);

        // Uses lower-priority threads, caches one size per image in memory, names disk files by
        // MD5, caps the disk cache at 50 MB and serves the newest requests first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);

        FlurryAgent.setReportLocation(false);
        FlurryAgent.init(this, FLURRY_KEY);
        new MusicSearch(context).execute();
        KeyLoader.loadConfig(this);
        TapReason.init("YOUR_TAPREASON_APP_ID",
                "YOUR_TAPREASON_APP_SECRET",new WeakReference<Context>(context), getString(R.string.app_name));

        // Runs once while the stored update marker is below 44. It adds the album column to the
        // sound table, and the marker is set to 44 even when the statement throws, for example
        // because the column already exists, so the change is never retried.
        if (SharedHelper.getSharedPreferences().getLastUpdate() < 44) {
            try {
                HelperFactory.getHelper().getWritableDatabase().execSQL("ALTER TABLE sound ADD COLUMN album TEXT");
                SharedHelper.getSharedPreferences().setLastUpdate(44);
            } catch (Exception e) {
                e.printStackTrace();
                SharedHelper.getSharedPreferences().setLastUpdate(44);
            }
        }

        Intent mIntent = new Intent(this, MediaPlayerService.class);
        bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package is set because newer Android versions reject implicit intents passed to
        // bindService.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        TapjoyConnect.requestTapjoyConnect(context,"YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        RequestTask reqest = new RequestTask(this, RequestTask.Types.TOKENS, null);
        handler = new Handler();
        // Re-posts itself after each run: first at 3000 ms, then every 1000 * 60 * 5 = 300000 ms.
        // The same request object is used on every tick.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (reqest != null) reqest.execute();
                handler.postDelayed(this, 1000 * 60 * 5);
            }
        };
        handler.postDelayed(runnable, 3000);

    }

    @Override
    public void onTerminate() {
        HelperFactory.releaseHelper();
        // Only unbinds while the service is still connected, since a disconnect has already nulled
        // the field.
        if (mService != null) {
            unbindService(mConnection);
            mService = null;
        }
        if (mServiceBilling != null) {
            unbindService(mServiceConn);
        }

        handler.removeCallbacksAndMessages(runnable);
        // A null token removes every pending callback and message, which ends the 5-minute loop.
        handler.removeCallbacksAndMessages(null);
        super.onTerminate();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
