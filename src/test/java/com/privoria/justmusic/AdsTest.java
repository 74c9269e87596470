/*
 * Robolectric tests of how the app drives the ad and analytics SDK. They check which events are
 * stored as hits in the persistent store, and how many banner and fullscreen requests are logged
 * at start depending on the launch count and the no-ads purchase. They also check the device
 * fields and ad parameters the SDK builds. The app is started through Device.startMain, which
 * builds MainActivity and idles the main looper. Requests are counted from Robolectric's captured
 * log, and hit strings are split into decoded fields by fields.
 */
package com.privoria.justmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.elrorio.adsdk.analytics.AnalyticsStore;
import com.elrorio.adsdk.analytics.Hit;
import com.elrorio.adsdk.analytics.ODIN;
import com.elrorio.adsdk.analytics.PersistentAnalyticsStore;
import com.elrorio.adsdk.core.model.AdParameters;
import com.elrorio.adsdk.core.model.AdSize;
import com.elrorio.adsdk.util.ads.ConnectionTypeUtil;
import com.elrorio.adsdk.util.ads.FakeDeviceId;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad and analytics SDK as the app uses it: events stored as hits, the ad requests made (or
 * not) at start, and the device fields and ad parameters the SDK builds.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The application Robolectric creates for the test; set in newUser and used for system
     * services, settings and the ad-parameter utilities.
     */
    private Context context;

    /**
     * Runs before each test, because Robolectric gives each test a new application and a context
     * kept from an earlier test would belong to the old one.
     */
    @Before
    public void newUser() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the game section, picks the games row, and expects exactly two appwall impressions,
     * each carrying the affiliate, publisher and app key from resources and the generated device
     * id.
     */
    @Test
    public void appWallImpressionsAreStoredAsHitsWithTheAppsParameters() throws Exception {
        setNetwork(null); // offline: the hits stay in the store instead of being uploaded
        MainActivity activity = Device.startMain().get();
        AnalyticsStore store = PersistentAnalyticsStore.get(activity);
        // Clears the hits the start itself stored, so only hits caused by the navigation below are
        // counted.
        store.deleteHits(store.getHits());

        shadowOf(activity).clickMenuItem(R.id.game);
        ((ListView) activity.findViewById(R.id.navigation)).performItemClick(null, 5, 5); // "games" (row 0 is the header)
        // Runs the work the click posted, so the impressions are in the store before it is read.
        Device.idle();

        List<Map<String, String>> impressions = new ArrayList<>();
        for (Hit hit : store.getHits()) {
            Map<String, String> fields = fields(hit.hitString);
            // A hit counts only when event is "i" and request_type is "appwall"; other hits from
            // the same navigation are ignored.
            if ("i".equals(fields.get("event")) && "appwall".equals(fields.get("request_type"))) {
                impressions.add(fields);
            }
        }
        assertEquals(2, impressions.size());
        for (Map<String, String> fields : impressions) {
            assertEquals(activity.getString(R.string.aff_id), fields.get("aff"));
            assertEquals(activity.getString(R.string.user_id), fields.get("pub"));
            assertEquals(activity.getString(R.string.app_key), fields.get("app"));
            assertEquals("android", fields.get("platform"));
            assertEquals(activity.getPackageName(), fields.get("package"));
            // No advertising id on this device: the generated id, the same in every hit.
            assertEquals(FakeDeviceId.get(activity), fields.get("device_id"));
        }
        // The equality in the loop would also hold if both sides were empty, so the generated id
        // is required to have content.
        assertFalse(FakeDeviceId.get(activity).isEmpty());
    }

    /**
     * The launch count makes this the second start, so a banner and a fullscreen ad are both
     * requested once. With no ad delivered, the banner layout stays GONE, and 30 s of looper time
     * bring a second fullscreen request.
     */
    @Test
    public void withNoAdTheBannerAreaStaysHiddenAndTheInterstitialIsAskedForAgainLater() {
        SharedHelper.getSharedPreferences().setLaunchCount(); // this start is the 2nd: an interstitial is due
        MainActivity activity = Device.startMain().get();

        // Counts BannerView log lines that start with "banner requested".
        assertEquals(1, requests("BannerView", "banner requested"));
        assertEquals(View.GONE, activity.findViewById(R.id.bannerLayout).getVisibility());
        assertEquals(1, requests("SDKManager", "fullscreen ad requested"));
        // Advances the paused main looper's clock by 30 s, running delayed work posted within that
        // time; the fullscreen count goes from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, requests("SDKManager", "fullscreen ad requested"));
    }

    /**
     * Same second start, but with the no-ads purchase stored: zero banner and fullscreen requests,
     * and the banner area stays GONE.
     */
    @Test
    public void withNoAdsBoughtNoBannerAndNoInterstitialIsAskedFor() {
        SharedHelper.getSharedPreferences().setLaunchCount();
        // Both flags are written before startMain, so the activity already sees them as it starts.
        SharedHelper.getSharedPreferences().setWithoutAds();
        MainActivity activity = Device.startMain().get();

        assertEquals(0, requests("BannerView", "banner requested"));
        assertEquals(0, requests("SDKManager", "fullscreen ad requested"));
        assertEquals(View.GONE, activity.findViewById(R.id.bannerLayout).getVisibility());
    }

    /**
     * A missing network and a Wi-Fi network still connecting both give "none"; a connected Wi-Fi
     * network gives "wifi", and a connected TYPE_MOBILE_HIPRI network gives "mobile". The test
     * also checks ODIN-1 with and without an ANDROID_ID.
     */
    @Test
    public void deviceFieldsOfAHit() {
        setNetwork(null);
        assertEquals("none", ConnectionTypeUtil.getConnectionType(context));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals("none", ConnectionTypeUtil.getConnectionType(context));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", ConnectionTypeUtil.getConnectionType(context));
        // A mobile type other than plain TYPE_MOBILE is still reported as "mobile".
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("mobile", ConnectionTypeUtil.getConnectionType(context));

        // ODIN-1: SHA-1 of the ANDROID_ID in lower-case hex; none without an ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected value is the 40-digit lower-case hex digest that the comment above
        // describes, taken of the ANDROID_ID just stored.
        assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", ODIN.getODIN1(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With the ANDROID_ID removed, getODIN1 returns null rather than a digest of nothing.
        assertNull(ODIN.getODIN1(context));
    }

    /**
     * Banner params are 320x50 with the affiliate id and no gender or age while the quiz is
     * unanswered. Fullscreen params are 320x480 with the stored answers, and age is stored as an
     * int but comes back as "25". A later gender change shows in the next params, and the params
     * survive a Bundle and a Parcel round trip.
     */
    @Test
    public void adParametersCarryTheSizeAndTheQuizAnswers() {
        Map<String, String> banner = DeviceUtils.getAdParams(context).toMap();
        assertEquals("320", banner.get("ad_width"));
        assertEquals("50", banner.get("ad_height"));
        assertEquals(context.getString(R.string.aff_id), banner.get("aff"));
        assertNull(banner.get("gender"));
        assertNull(banner.get("age"));

        SharedHelper.getSharedPreferences().setGender("female");
        SharedHelper.getSharedPreferences().setAge(25);
        Map<String, String> fullscreen = DeviceUtils.getAdFullscreenParams(context).toMap();
        assertEquals("320", fullscreen.get("ad_width"));
        assertEquals("480", fullscreen.get("ad_height"));
        assertEquals("female", fullscreen.get("gender"));
        assertEquals("25", fullscreen.get("age"));
        SharedHelper.getSharedPreferences().setGender("male");
        // A new call picks up the gender changed after the previous call.
        assertEquals("male", DeviceUtils.getAdParams(context).toMap().get("gender"));

        // Handed on as a Bundle or a Parcel, they keep the gender, the absent location and the size.
        AdParameters params = DeviceUtils.getAdParams(context);
        assertEquals(AdParameters.Gender.MALE, AdParameters.fromBundle(params.toBundle()).getGender());
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without it createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        AdParameters restored = AdParameters.CREATOR.createFromParcel(parcel);
        assertFalse(restored.hasLocation());
        assertTrue(new HashSet<>(Collections.singleton(AdSize.BANNER_320x50)).contains(restored.getSize()));
    }

    /**
     * Sets the active network that the shadow ConnectivityManager reports; null means no active
     * network.
     */
    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** How many requests the ad SDK stand-in logged under tag with a message starting with what. */
    private static int requests(String tag, String what) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A prefix match, so a message with more detail after the phrase still counts once.
            if (item.msg.startsWith(what)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits a hit string at each '&' into a map of decoded fields. A key without '=' maps to "",
     * and a repeated key keeps its last value. Example: "a=x%3Dy&b" gives a to "x=y" and b to "".
     */
    private static Map<String, String> fields(String hitString) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : hitString.split("&")) {
            // The limit of 2 splits at the first '=' only, so an '=' inside a value stays in the
            // value.
            String[] keyValue = pair.split("=", 2);
            fields.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return fields;
    }
}
