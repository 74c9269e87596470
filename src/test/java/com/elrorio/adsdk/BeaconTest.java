/*
 * Runs MainActivity under Robolectric against a stub analytics server that records each received
 * hit as a field map. The test launches the app three times in a row and then taps a drawer row.
 * It waits for the matching hits and checks their identity and device fields against values the
 * app computes itself. Then it waits for the persistent analytics store to drain.
 */
package com.elrorio.adsdk;

import android.app.Application;
import android.os.Environment;
import android.widget.ListView;

import com.elrorio.adsdk.analytics.DeviceStat;
import com.elrorio.adsdk.analytics.PersistentAnalyticsStore;
import com.elrorio.adsdk.stubs.AnalyticsServer;
import com.privoria.justmusic.Device;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AnalyticsServer server = AnalyticsServer.start();

    /**
     * The 3rd launch's CONVERSION and the app wall's IMPRESSION arrive once encoded, then leave the
     * store; the beacon's empty answer ends a hit's posting, and the SDK's files are kept in the
     * app's own cache.
     */
    @Test
    public void appEventsReachTheBeaconWithTheirValuesIntact() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // shared storage, as on a phone
        // server.hits() only grows, so every lookup below starts after this index and ignores hits
        // from earlier launches or tests.
        final int before = server.hits().size();
        // Two full start-to-destroy cycles make the next start the third launch.
        Device.startMain().pause().stop().destroy();
        Device.startMain().pause().stop().destroy();
        ActivityController<MainActivity> third = Device.startMain();
        Map<String, String> conversion = await(before, "cv");
        assertSentAsStored(conversion);

        ListView drawer = (ListView) third.get().findViewById(R.id.navigation);
        drawer.performItemClick(null, 5, 5); // "games" (row 0 is the header)
        Map<String, String> impression = await(before, "i");
        assertEquals("appwall", impression.get("request_type"));
        assertSentAsStored(impression);

        Device.waitFor(() -> PersistentAnalyticsStore.get(app).getHits().isEmpty());
        List<Map<String, String>> hits = server.hits();
        // Exactly one cv hit among the new ones, so the conversion is not sent again by the later
        // posting.
        assertEquals(1, hits.subList(before, hits.size()).stream().filter(hit -> "cv".equals(hit.get("event"))).count());
        // External storage was mounted at the start, so this checks that the file goes to the
        // internal cache even when shared storage is available.
        assertTrue(new File(app.getCacheDir(), "sdk.bks").exists());
        assertFalse(new File(app.getExternalCacheDir(), "sdk.bks").exists());
    }

    /** Waits for a hit with this event that arrived after the first `before` hits. */
    private Map<String, String> await(final int before, final String event) {
        // A one-element array lets the lambda store its result, because a captured local must be
        // effectively final. The loop keeps the last matching hit.
        final Map<String, String>[] found = new Map[1];
        Device.waitFor(() -> {
            List<Map<String, String>> hits = server.hits();
            for (Map<String, String> hit : hits.subList(before, hits.size())) {
                if (event.equals(hit.get("event"))) {
                    found[0] = hit;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void assertSentAsStored(Map<String, String> hit) {
        assertEquals(app.getString(R.string.aff_id), hit.get("aff"));
        assertEquals(app.getString(R.string.user_id), hit.get("pub"));
        assertEquals(app.getString(R.string.app_key), hit.get("app"));
        for (Map.Entry<String, String> field : DeviceStat.getDeviceParams(app).entrySet()) {
            // Null device values are skipped. The key is the assertion message, so a failure names
            // the field.
            if (field.getValue() != null) {
                assertEquals(field.getKey(), field.getValue(), hit.get(field.getKey()));
            }
        }
        assertEquals("02:00:00:00:00:00", hit.get("mac")); // the store keeps it as 02%3A00..., sent once encoded
        assertNotNull(hit.get("device_id"));
    }
}
