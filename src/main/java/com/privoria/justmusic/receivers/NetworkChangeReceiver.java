/*
 * Posts a notification that opens the store listing for this package when a newer release is
 * published. onReceive, only while the device is online and the update flag is on, starts a
 * VERSION RequestTask that reports back to this object; onSuccess then compares the published
 * version with the installed versionName.
 */
package com.privoria.justmusic.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.privoria.justmusic.R;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.utils.InternetUtils;

import java.util.List;

import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver implements RequestTask.OnTaskListener {

    /**
     * Kept from onReceive so that onSuccess, which gets no Context argument, can reach the package
     * manager and notification service; it is set only on the online path, the same path that
     * starts the request.
     */
    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (isOnline(context)) {
            this.context = context;
            // The receiver can run before anything else has initialized the helper, and
            // getSharedPreferences would then return null and the next call would throw.
            if (SharedHelper.getSharedPreferences() == null) {
                SharedHelper.initSharedPreferences(context);
            }

            if (SharedHelper.getSharedPreferences().showUpdate()) {
                RequestTask requestTask = new RequestTask(context, RequestTask.Types.VERSION, this);
                requestTask.execute();
            }
        }
    }

    public boolean isOnline(Context context) {
        return InternetUtils.isOnline(context);
    }

    /**
     * Failures are dropped here; a new request starts only with the next broadcast received while
     * online.
     */
    @Override
    public void onError() {
    }

    @Override
    public void onSuccess(List<Sound> list) {

        PackageInfo pInfo;
        try {
            // The first list entry's url field carries a JSON object with a numeric version field.
            // An empty list, bad JSON or a versionName that is not a plain number, such as 1.4.2,
            // throws and ends in the catch below without a notification. Example: published 1.5
            // against installed 1.4 notifies, 1.4 against 1.4 does not.
            JSONObject jObject = new JSONObject(list.get(0).getUrl());
            Double version = jObject.getDouble("version");

            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (version > Double.parseDouble(pInfo.versionName)) {

                SharedPreferences sharedPreferences = SharedHelper.getSharedPreferences();
                // Checked again because the flag may have been switched off while the request was
                // running.
                if (sharedPreferences.showUpdate()) {

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent resultIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.player)
                                    .setContentTitle("Just Music")
                                    .setContentText(context.getString(R.string.newVersion) + " " + version + " " + context.getString(R.string.available));
                    mBuilder.setContentIntent(resultPendingIntent);
                    // The fixed id 10 makes each new update notice replace the previous one
                    // instead of adding another.
                    mNotificationManager.notify(10, mBuilder.build());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
