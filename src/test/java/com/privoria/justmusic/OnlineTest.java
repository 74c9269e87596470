/*
 * Drives the online section of MainActivity under Robolectric against a local MusicServer,
 * checking search, genre lists, the top chart and its filters, playing from a list, downloads, the
 * update dialog and notification, the support form, token renewal, errors when the server is down,
 * and RequestTask's cover and lyrics calls. setUp starts the server, marks the menu, search and
 * multi-select hints as already shown so no hint covers the views, and clears the static search
 * query. Each test starts MainActivity through Device.startMain, finds a page with page, lays out
 * its RecyclerView with list or layout, and polls with waitFor until asynchronous results appear.
 * tearDown resets the down flag, delay and version that single tests change on the server.
 */
package com.privoria.justmusic;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.GenresAdapter;
import com.privoria.justmusic.adapters.RecyclerViewAdapter;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.fragments.GenresFragment;
import com.privoria.justmusic.fragments.SearchFragment;
import com.privoria.justmusic.fragments.TopChartFragment;
import com.privoria.justmusic.receivers.NetworkChangeReceiver;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.stubs.MusicServer;
import com.privoria.justmusic.utils.KeyLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online section against the music service stand-in: lists, playing, downloads, notices. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Tests take it down, slow it with setDelay or give it a newer version, and read back the
     * support messages and tokens it received.
     */
    private MusicServer server;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = MusicServer.start();
        // Shared with the app, so filters set here are the ones a refresh reads, and the download
        // counter is read back from it.
        prefs = SharedHelper.getSharedPreferences();
        prefs.setMenuHintShowedFisrtTime();
        prefs.setSearchHintShowedFisrtTime();
        prefs.setMultiSelectHintShowedFisrtTime();
        // The field is static, so a previous test's search text would otherwise carry over into
        // this test.
        SearchFragment.query = "";
    }

    @After
    public void tearDown() {
        // Undoes per-test server settings so a failing, slow or newer-version server does not leak
        // into the next test.
        server.setDown(false);
        server.setDelay(0);
        server.resetVersion();
    }

    @Test
    public void searchListsTheArtistsSongsAndSaysWhenNothingMatches() {
        prefs.setShowFirst(1);
        activity = Device.startMain().get();
        // Searched as the online section opens, before its pages exist.
        ((ListView) activity.findViewById(R.id.navigation)).performItemClick(null, 1, 1);
        activity.setSearchText("Iron Valley");
        Device.idle();
        final RecyclerView list = list(page(SearchFragment.class), R.id.downloadedRecyclerView);
        waitForSongs(list);
        // Titles are compared as sets, so the order in which the server returns the songs does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("Thunder Lane", "Rolling Road")), titles(list));
        assertEquals("Iron Valley", text(list.getChildAt(0), R.id.artist));

        // A query with no match must show searchNotFounded in text2 and as a toast, and hide the
        // list.
        activity.setSearchText("Nobody sings this");
        final TextView text2 = (TextView) page(SearchFragment.class).getView().findViewById(R.id.text2);
        waitFor(() -> text2.getText().toString().equals(activity.getString(R.string.searchNotFounded)));
        assertEquals(activity.getString(R.string.searchNotFounded), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void genreOpensItsSongsBackAndCancelBringTheGenresBack() {
        activity = Device.startMain().get();
        final RecyclerView list = list(page(GenresFragment.class), R.id.listView);
        // Tapping the second genre row swaps the same RecyclerView to that genre's songs and sets
        // the action bar title to the genre name.
        list.getChildAt(1).performClick();
        waitForSongs(list);
        assertEquals("Rock", activity.getSupportActionBar().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Thunder Lane", "Rolling Road")), titles(list));

        // Back must restore the GenresAdapter and the online title without a new request.
        activity.onBackPressed();
        Device.idle();
        assertTrue(list.getAdapter() instanceof GenresAdapter);
        assertEquals(activity.getString(R.string.online), activity.getSupportActionBar().getTitle());

        // A 1.5 s server delay keeps the progress dialog open long enough to cancel it; 2.5 s
        // later the late reply must still not replace the genre list or the title.
        server.setDelay(1500);
        // The adapter was swapped back, so the rows are laid out again before getChildAt reads
        // them.
        layout(list);
        list.getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().cancel();
        Device.idle();
        assertEquals(activity.getString(R.string.online), activity.getSupportActionBar().getTitle());
        sleep(2500);
        Device.idle();
        assertTrue(list.getAdapter() instanceof GenresAdapter);
    }

    @Test
    public void topChartFillsAndARefreshAppliesTheStoredFilters() {
        activity = Device.startMain().get();
        final RecyclerView list = list(showTopChart(), R.id.downloadedRecyclerView);
        waitForSongs(list);
        // Unfiltered, the chart holds 10 songs.
        assertEquals(10, list.getAdapter().getItemCount());
        int thunder = indexOf(list, "Thunder Lane");
        // A duration of 245 s is shown as minutes and seconds: 245 = 4 × 60 + 5, giving 4:05.
        assertEquals("4:05", text(list.findViewHolderForAdapterPosition(thunder).itemView, R.id.duration));

        // These stored filters are read only when the chart is fetched again, so onRefresh must
        // follow them; 5 of the 10 songs pass.
        prefs.setBitrateEnabled(true);
        prefs.setBitrate(192);
        prefs.setRussianEnabled(false);
        prefs.setSongDuration(30);
        page(TopChartFragment.class).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(new HashSet<>(Arrays.asList("Northern Lights", "Paper Moon", "Thunder Lane",
                "Blue Evening", "Block Party")), titles(list));
    }

    @Test
    public void tappingASongPlaysTheListFromIt() {
        activity = Device.startMain().get();
        activity.setSearchText("Moonlight Quartet");
        final RecyclerView list = list(page(SearchFragment.class), R.id.downloadedRecyclerView);
        waitForSongs(list);
        final View row = list.getChildAt(1);
        final String title = text(row, R.id.title);
        // Tapping the second of the two rows hands the whole list to the service, starting at the
        // tapped song.
        row.performClick();
        waitFor(() -> JustMusicApplication.getSevice().isPlaying());
        assertEquals(title, JustMusicApplication.getSevice().getCurrentSound().getTitle());
        assertEquals(2, JustMusicApplication.getSevice().getSounds().size());
        // The playing marker appears when a row is bound again, so each poll lays the list out
        // before reading it.
        waitFor(() -> {
            layout(list);
            return list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playing).getVisibility());
    }

    @Test
    public void aDownloadEndsInTheDownloadedRows() throws Exception {
        activity = Device.startMain().get();
        final RecyclerView list = list(showTopChart(), R.id.downloadedRecyclerView);
        waitForSongs(list);
        final int thunder = indexOf(list, "Thunder Lane");
        // Counts are taken first because earlier tests may already have left downloads behind.
        int downloads = prefs.getDownloadsCount();
        int rows = HelperFactory.getHelper().getSoundDao().getDownloadedSounds().size();
        list.findViewHolderForAdapterPosition(thunder).itemView.findViewById(R.id.download).performClick();
        // The download finishes asynchronously; one more downloaded row marks its end.
        waitFor(() -> HelperFactory.getHelper().getSoundDao().getDownloadedSounds().size() == rows + 1);

        List<Sound> downloaded = HelperFactory.getHelper().getSoundDao().getDownloadedSounds();
        // The newest downloaded row is last in the list.
        Sound saved = downloaded.get(downloaded.size() - 1);
        // Id 103 and duration 245 come over from the chart entry the download was started from.
        assertEquals(103, saved.getIdSound());
        assertEquals(245, saved.getDuration());
        File file = new File(saved.getUrl());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The saved file must be byte-for-byte as long as the track the server serves from
        // Device.TRACKS.
        assertEquals(new File(Device.TRACKS, "Rock/thunder_lane.mp3").length(), file.length());
        assertEquals(downloads + 1, prefs.getDownloadsCount());
        // The row must swap its download button for the loaded mark once it is bound again.
        waitFor(() -> {
            layout(list);
            View row = list.findViewHolderForAdapterPosition(thunder).itemView;
            return row.findViewById(R.id.loaded).getVisibility() == View.VISIBLE
                    && row.findViewById(R.id.download).getVisibility() == View.GONE;
        });
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndNotification() {
        // Set before start, so the version check that runs as the app opens already sees 2.0 and
        // the new-version text.
        server.setVersion(2.0, "Faster search.");
        activity = Device.startMain().get();
        // The dialog appears only after the version reply, hence the poll on its type, visibility
        // and message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("Faster search."));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle).contains("2.0"));

        Context app = RuntimeEnvironment.getApplication();
        // A connectivity broadcast to NetworkChangeReceiver is expected to post notification 10
        // naming the new version.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(10) != null);
        assertTrue(shadowOf(shadowOf(manager).getNotification(10)).getContentText().toString().contains("2.0"));
    }

    @Test
    public void supportMessageWithAnEmptyFieldIsRefusedAndAFullOneArrives() {
        activity = Device.startMain().get();
        ListView navigation = (ListView) activity.findViewById(R.id.navigation);
        // The drawer entry at position 7 opens the support form, read back as a MaterialDialog
        // with a custom view.
        navigation.performItemClick(null, 7, 7);
        Device.idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getCustomView();
        ((EditText) form.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.message)).setText("Please add more jazz.");
        int before = server.messages().size();
        // The name field is still empty, so sending is refused with the check_name toast; the
        // later before + 1 check also proves this press sent nothing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.check_name), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.name)).setText("Ann");
        // With all three fields filled, the message reaches the server, a message_sended toast
        // follows and the dialog closes.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.message_sended).equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> messages = server.messages();
        assertEquals(before + 1, messages.size());
        assertEquals("Ann", messages.get(before).get("name"));
        assertEquals("ann@example.com", messages.get(before).get("email"));
        assertEquals("Please add more jazz.", messages.get(before).get("message"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTokenIsRefreshedEveryFiveMinutesAndRenewedWhenRefused() {
        activity = Device.startMain().get();
        final Context app = RuntimeEnvironment.getApplication();
        // The first token is fetched asynchronously at startup.
        waitFor(() -> KeyLoader.getToken(app) != null);
        final int issued = server.tokens().size();
        // Advancing the main looper's clock by 3 s gives one more token request, and 5 more
        // minutes another one, whose value KeyLoader must then hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> server.tokens().size() == issued + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> server.tokens().size() == issued + 2 && last(server.tokens()).equals(KeyLoader.getToken(app)));

        // The server refuses this value, so loading the chart must fetch exactly one new token,
        // which KeyLoader stores under TOKEN in its own preferences.
        KeyLoader.setToken(app, "expired");
        final RecyclerView list = list(showTopChart(), R.id.downloadedRecyclerView);
        waitForSongs(list);
        assertEquals(issued + 3, server.tokens().size());
        assertEquals(last(server.tokens()), app.getSharedPreferences("KeyLoader", Context.MODE_PRIVATE).getString("TOKEN", null));
    }

    @Test
    public void serviceDownAndEmptyGenreShowTheErrorsAndKeepTheGenreList() {
        activity = Device.startMain().get();
        final RecyclerView genres = list(page(GenresFragment.class), R.id.listView);
        // The genre at row 5 has no songs; its progress dialog must close and the genre list must
        // stay.
        genres.getChildAt(5).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertGenreListWithOnlineTitle(genres);

        // While down, a genre, a chart refresh and a search each report an error and leave the
        // genre list as it was.
        server.setDown(true);
        layout(genres);
        genres.getChildAt(1).performClick();
        final Dialog progress2 = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress2.isShowing());
        assertGenreListWithOnlineTitle(genres);

        showTopChart().onRefresh();
        final Dialog loading = ShadowDialog.getLatestDialog();
        // The chart shows the error toast and closes its loading dialog.
        waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()) && !loading.isShowing());

        activity.setSearchText("Iron Valley");
        final TextView text2 = (TextView) page(SearchFragment.class).getView().findViewById(R.id.text2);
        waitFor(() -> text2.getText().toString().equals(activity.getString(R.string.searchError)));
    }

    @Test
    public void coverAndLyricsRequestsGiveOneResultAndCancelSilencesTheListener() {
        Context app = RuntimeEnvironment.getApplication();
        final List<List<Sound>> results = new CopyOnWriteArrayList<>();
        // Records every outcome, with null for onError, so the size counts replies of either kind;
        // the list is safe to read while the listener may add from another thread.
        RequestTask.OnTaskListener listener = new RequestTask.OnTaskListener() {
            @Override
            public void onSuccess(List<Sound> sounds) {
                results.add(sounds);
            }

            @Override
            public void onError() {
                results.add(null);
            }
        };
        RequestTask cover = new RequestTask(app, RequestTask.Types.COVER, listener);
        // The query is artist and title joined by " - ".
        cover.setQuery("Glass Harbor - Northern Lights");
        cover.execute();
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0).get(0).getUrl().matches("http://localhost:8089/covers/.+\\.png"));
        // The same task is executed again; an unknown song still ends in onSuccess, with one sound
        // whose url is empty.
        cover.setQuery("Nobody - Nothing");
        cover.execute();
        waitFor(() -> results.size() == 2);
        assertEquals("", results.get(1).get(0).getUrl());

        RequestTask lyrics = new RequestTask(app, RequestTask.Types.LYRICS, listener);
        // For lyrics the query is a lyrics id, and the raw JSON reply comes back in the url field.
        lyrics.setQuery("12");
        lyrics.execute();
        waitFor(() -> results.size() == 3);
        assertTrue(results.get(2).get(0).getUrl().startsWith("{\"response\":{\"text\":\"<p>Down on Thunder Lane"));

        // With a 500 ms delay, cancel right after execute must keep the listener silent; 1.5 s
        // later there are still only 3 results.
        server.setDelay(500);
        lyrics.execute();
        lyrics.cancel();
        sleep(1500);
        assertEquals(3, results.size());
    }

    /**
     * Checks that a genre error left the genre list, the online title and the drawer icon in
     * place.
     */
    private void assertGenreListWithOnlineTitle(RecyclerView genres) {
        assertTrue(genres.getAdapter() instanceof GenresAdapter);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Moving the pager off page 1 and back makes the title read next the one set on returning
        // to the online page.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(1, false);
        assertEquals(activity.getString(R.string.online), activity.getSupportActionBar().getTitle());
        assertTrue(MainActivity.mDrawerToggle.isDrawerIndicatorEnabled());
    }

    private TopChartFragment showTopChart() {
        // tabLayout is static on MainActivity; tab 2 holds the top chart.
        MainActivity.tabLayout.getTabAt(2).select();
        Device.idle();
        return page(TopChartFragment.class);
    }

    private <T extends Fragment> T page(Class<T> type) {
        // The online section sits in content_frame, and its pages are that fragment's children; no
        // match throws an AssertionError.
        Fragment online = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment fragment : online.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(id);
        // Laid out at once, since an unlaid RecyclerView has no child views to read.
        layout(list);
        return list;
    }

    private static void waitForSongs(final RecyclerView list) {
        // Done when the adapter is switched from genres to songs and holds at least one row.
        waitFor(() -> list.getAdapter() instanceof RecyclerViewAdapter && list.getAdapter().getItemCount() > 0);
        layout(list);
    }

    /** Lays the list out as the next frame would. */
    private static void layout(RecyclerView list) {
        Device.idle();
        // A fixed 720 × 1280 size, so the rows that fit are bound as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /**
     * Reads only rows present as child views, that is those that fit in the last layout.
     */
    private static HashSet<String> titles(RecyclerView list) {
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.title));
        }
        return titles;
    }

    /**
     * Walks adapter positions and reads each bound row's title; no match throws an AssertionError.
     */
    private static int indexOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (title.equals(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.title))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        Device.waitFor(condition);
    }

    /**
     * A real sleep, so server delays run out in wall time; an interrupt fails the test.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
