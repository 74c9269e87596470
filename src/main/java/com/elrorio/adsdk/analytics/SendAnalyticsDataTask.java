/*
 * Uploads queued analytics hits from a store to one of two beacon endpoints on a background
 * thread. run() reads the whole hit list from the store once and turns each hit's query-style
 * string into form fields with getParams. It then picks the endpoint from the hit's placement and
 * posts the fields through the shared analytics HTTP client, trying again only on
 * NullPointerException. A hit is deleted once its post attempt ends, whether it succeeded or
 * threw; a lost connection stops the run and leaves the current and later hits stored. Runs lock
 * the class, so two tasks never send at once.
 */
package com.elrorio.adsdk.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elrorio.adsdk.util.ads.D;
import com.elrorio.adsdk.util.net.HttpsClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SendAnalyticsDataTask extends Thread {

    /**
     * Kept as the application context, so a long upload does not keep the caller's Activity or
     * Service referenced.
     */
    private final Context context;
    private final AnalyticsStore store;

    /**
     * Any active network whose state is not DISCONNECTED or DISCONNECTING counts as connected, so
     * CONNECTING, SUSPENDED and UNKNOWN return true; no active network returns false.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // ARE WE CONNECTED TO THE NET
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info != null && info.getState() != NetworkInfo.State.DISCONNECTED
                && info.getState() != NetworkInfo.State.DISCONNECTING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A placement containing "f_game" anywhere, for example "f_game_top", goes to the game
     * endpoint. Everything else, including the "r_game" fallback used by run(), goes to the
     * general one. Both endpoints can be replaced through JVM system properties.
     */
    private String getAnalyticsURL(String placement) {
        if (placement.contains("f_game")) {
            return System.getProperty("adsdk.analytics.game.url", "https://sdk02.analytics.example:8890/beacon");
        } else {
            return System.getProperty("adsdk.analytics.url", "https://sdk01.analytics.example:8890/beacon");
        }
    }

    public SendAnalyticsDataTask(Context context) {
        this.context = context.getApplicationContext();
        this.store = PersistentAnalyticsStore.get(context);
    }

    /**
     * Splits "k1=v1&k2=v2" into a map. A piece without "=" is dropped. Only the text between the
     * first and second "=" is kept, and values are URL-decoded once (the store encoded them). A
     * repeated key keeps its last value. Example: "event=click&placement=f_game&x" gives
     * {event=click, placement=f_game}.
     */
    private static Map<String, String> getParams(String hitString) {
        String[] keyvaluestr = TextUtils.split(hitString, "&");
        Map<String, String> result = new HashMap<String, String>();
        for (String s : keyvaluestr) {
            String[] arr = TextUtils.split(s, "=");
            if (arr.length > 1) {
                result.put(arr[0], URLDecoder.decode(arr[1]));
            }
        }
        return result;
    }


    private synchronized String getServerAddress(String placement) {
        return getAnalyticsURL(placement);
    }

    @Override
    public void run() {

        // Locking the class rather than this instance makes separate task objects wait for each
        // other, so the list read by one run is fully handled before another run reads the store.
        synchronized (SendAnalyticsDataTask.class) {

            List<Hit> hits = store.getHits();

            // A null list means there is nothing to send; an empty list just skips the loop.
            if (hits == null) {
                return;
            }

            D.d("Analytics", "Start work with hits, count = " + hits.size());

            for (Hit hit : hits) {

                Map<String, String> params = getParams(hit.hitString);

                String url = "";

                try {
                    String placement = params.get("placement");
                    // A hit without a placement field, or with an empty one, is routed as
                    // "r_game", which the URL choice treats as non-game.
                    if (TextUtils.isEmpty(placement)) {
                        placement = "r_game";
                    }
                    url = getServerAddress(placement);
                } catch (Exception e) {
                    // Any failure while choosing the address falls back to the non-game endpoint.
                    e.printStackTrace();
                    url = getAnalyticsURL("r_game");
                }

                HttpPost post = new HttpPost(url);

                D.d("Analytics", url);
                D.d("Analytics", hit.hitString);

                // HashMap order decides the field order in the body, so it can differ from the
                // order in the hit string.
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                // This check comes before the try, so returning here skips the finally below and
                // this hit stays in the store for a later run.
                if (!isInternetConnected(context)) {
                    D.d("Analytics", "internet is not connected");
                    return;
                }

                D.d("Analytics", "internet connection is OK");

                // Taken once per hit, so a logged time includes all earlier attempts for that hit.
                long startTime = System.currentTimeMillis();

                try {
                    post.setEntity(new UrlEncodedFormEntity(pairs));
                    // Post-decrement gives at most five attempts, logged with retryCount 4 down to
                    // 0. Success breaks out; any I/O error leaves through the outer catches.
                    int retryCount = 5;
                    while (retryCount-- > 0) {
                        D.d("Analytics", "retryCount = " + retryCount);
                        try {
                            post.setHeader("User-Agent", System.getProperty("http.agent"));
                            post.removeHeaders("Connection");

                            D.d("Analytics", "final executing");
                            HttpResponse response = HttpsClient.getInstance(context).analyticsClient.execute(post);
                            android.util.Log.d("Analytics", "hit sended for " + (System.currentTimeMillis() - startTime) + "; type = " + params.get("event"));
                            HttpEntity entity = response.getEntity();
                            // Consuming the entity releases the connection back to the client for
                            // the next hit. A response without a body has none.
                            if (entity != null) {
                                entity.consumeContent();
                            }
                            break;
                        } catch (NullPointerException e) {
                            android.util.Log.d("Analytics", "hit failed for " + (System.currentTimeMillis() - startTime));
                        }
                    }
                } catch (ClientProtocolException e) {
                    android.util.Log.d("Analytics", "hit failed for " + (System.currentTimeMillis() - startTime));
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    android.util.Log.d("Analytics", "hit failed for " + (System.currentTimeMillis() - startTime));
                    e.printStackTrace();
                    return;
                } finally {
                    // Runs after success, after each caught failure and after any uncaught
                    // exception, so every hit that reaches the try is removed.
                    D.d("Analytics", "remove hits");
                    store.deleteHits(Collections.singletonList(hit));
                }
            }
        }
    }

}
