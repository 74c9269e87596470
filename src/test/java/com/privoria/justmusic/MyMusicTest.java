/*
 * Robolectric tests of the My music section. start opens it from the drawer and waits for the scan
 * of the copied sample tracks. The tests then read the tabs' lists, click rows, search, hide a
 * folder and use the player's menu, and check the lists, the playing service and the stored folder
 * visibility. Each tab is a child fragment of the fragment in content_frame, looked up by the
 * "android:switcher:" tag. show moves the pager to a tab first, and list measures and lays out the
 * RecyclerView so that texts and row can read its rows. The activity field is set only by start,
 * so a test that uses the tab helpers must call start first.
 */
package com.privoria.justmusic;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MusicSearch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My music: the scan of the sample tracks, the Songs / Artists / Albums / Folders tabs, the local
 * search, hiding a folder and the player's "go to artist".
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    /**
     * The activity opened by start; null before start, and myMusic and show read it.
     */
    private MainActivity activity;

    /**
     * Checks the Songs tab's five titles in order, the artist, album and folder groups, then opens
     * Granite Hill, plays Thunder Lane and checks that only its row shows the playing marker.
     */
    @Test
    public void listsSongsAndGroupsThenPlaysFromAGroup() {
        start();
        List<String> titles = texts(tab(1), R.id.songTitle);
        assertEquals(Arrays.asList("Blue Evening", "Late Walk", "untitled_take", "Rolling Road",
                "Thunder Lane"), titles);
        assertEquals("00:03", texts(tab(1), R.id.songDuration).get(0));

        // Untagged files are grouped under "Unknown artist" and "Unknown album", and each group
        // list is read only after show has moved the pager to it.
        assertEquals(Arrays.asList("Velvet Trio", "Unknown artist", "Granite Hill"), texts(show(2), R.id.text1));
        assertEquals(Arrays.asList("Night Sessions", "Unknown album", "Stone Age"), texts(show(3), R.id.text1));
        assertEquals(Arrays.asList("Jazz", "Rock"), texts(show(4), R.id.text1));

        // The pager was moved on to tabs 3 and 4, so tab 2 is shown again before its rows are
        // clicked.
        show(2);
        row(tab(2), R.id.text1, "Granite Hill").performClick();
        Device.idle();
        // Opening a group puts its name in the action bar title, and the same tab then lists only
        // that group's songs.
        assertEquals("Granite Hill", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Rolling Road", "Thunder Lane"), texts(tab(2), R.id.songTitle));

        row(tab(2), R.id.songTitle, "Thunder Lane").performClick();
        // Playback starts asynchronously, so the looper runs until the service reports playing,
        // failing after 10 s.
        Device.waitFor(() -> JustMusicApplication.getSevice().isPlaying());
        assertEquals("Thunder Lane", JustMusicApplication.getSevice().getCurrentSound().getTitle());
        // The marker is visible only on the playing song; the artist's other song keeps it GONE.
        assertEquals(View.VISIBLE, row(tab(2), R.id.songTitle, "Thunder Lane").findViewById(R.id.songPlaying).getVisibility());
        assertEquals(View.GONE, row(tab(2), R.id.songTitle, "Rolling Road").findViewById(R.id.songPlaying).getVisibility());
    }

    /**
     * "ROLLING" finds "Rolling Road" whatever the case. "northern" misses, so the error text and
     * online-search button appear, and the button brings "Northern Lights". Offline, a search
     * typed as the section reopens still finds "Late Walk".
     */
    @Test
    public void localSearchFindsATitleAndOffersTheOnlineSearchOnAMiss() {
        start();
        activity.setSearchText("ROLLING");
        Device.idle();
        // A search result is listed on tab 0 and the pager moves there.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("Rolling Road"), texts(tab(0), R.id.songTitle));

        activity.setSearchText("northern");
        Device.idle();
        View noSongs = tab(0).getView().findViewById(R.id.noSongs);
        assertEquals(activity.getString(R.string.searchErrorFiles),
                ((TextView) noSongs.findViewById(R.id.text2)).getText().toString());
        assertEquals(View.VISIBLE, noSongs.findViewById(R.id.onlineSearch).getVisibility());

        noSongs.findViewById(R.id.onlineSearch).performClick();
        // The online search goes to the music server Device runs on localhost, so the test waits
        // for the empty view to hide instead of idling once.
        Device.waitFor(() -> noSongs.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Northern Lights"), texts(tab(0), R.id.songTitle));

        // Offline, and searched as the section opens: the local search needs no network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView drawer = (ListView) activity.findViewById(R.id.navigation);
        // Row 1 and then row 2, the row start uses to open My music, so the search below is typed
        // as the section opens again.
        drawer.performItemClick(null, 1, 1);
        Device.idle();
        drawer.performItemClick(null, 2, 2);
        activity.setSearchText("late");
        Device.idle();
        assertEquals(Arrays.asList("Late Walk"), texts(tab(0), R.id.songTitle));
    }

    /**
     * Hides Jazz through its row's popup and the confirm dialog. Folders then lists only Rock,
     * Songs and Artists keep only Rock's songs, and the stored map marks Jazz false and Rock true.
     */
    @Test
    public void hidingAFolderRemovesOnlyItsSongs() throws Exception {
        start();
        show(4);
        row(tab(4), R.id.text1, "Jazz").findViewById(R.id.popup).performClick();
        Device.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Picks the popup's first item; performItemClick takes the row view, its position and the
        // adapter's id.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        Device.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.hideTracksAsk),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button before the tabs are read again.
        Device.idle();

        assertEquals(Arrays.asList("Rock"), texts(tab(4), R.id.text1));
        assertEquals(Arrays.asList("Rolling Road", "Thunder Lane"), texts(show(1), R.id.songTitle));
        assertEquals(Arrays.asList("Granite Hill"), texts(show(2), R.id.text1));
        // Folder visibility is stored as a JSON object string mapping each folder name to a
        // boolean.
        JSONObject folders = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        assertFalse(folders.getBoolean("Jazz"));
        assertTrue(folders.getBoolean("Rock"));
    }

    /**
     * Plays Blue Evening and runs toArtist from the player's toolbar menu. The pager should then
     * show Artists (tab 2) with Velvet Trio's two songs, and the static artist field should be
     * null again.
     */
    @Test
    public void goToArtistFromThePlayerOpensThatArtist() {
        start();
        row(tab(1), R.id.songTitle, "Blue Evening").performClick();
        Device.waitFor(() -> JustMusicApplication.getSevice().isPlaying());

        // The whole window is searched, since the toolbar that holds toArtist is found by its
        // menu, not by an id.
        Toolbar player = playerToolbar(activity.getWindow().getDecorView());
        player.getMenu().performIdentifierAction(R.id.toArtist, 0);
        Device.idle();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Velvet Trio", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Blue Evening", "Late Walk"), texts(tab(2), R.id.songTitle));
        assertNull(com.privoria.justmusic.fragments.ArtistAlbumFolderFragment.artist);
    }

    /**
     * Needs no activity, since it waits on MusicSearch directly. An untagged file takes its file
     * name as title, "Unknown artist" and "Unknown album", and durations are whole seconds. A
     * second scan keeps a stored Jazz false and adds Rock as true.
     */
    @Test
    public void scanNamesUntaggedFilesAndKeepsHiddenFoldersHidden() throws Exception {
        Device.waitFor(MusicSearch::isFinished);
        Sound untagged = sound("untitled_take.mp3");
        assertEquals("Unknown artist", untagged.getArtist());
        assertEquals("Unknown album", untagged.getAlbum());
        assertEquals("untitled_take", untagged.getTitle());
        assertEquals(2, untagged.getDuration());
        assertEquals("file", untagged.getType());
        Sound tagged = sound("rolling_road.mp3");
        assertEquals("Stone Age", tagged.getAlbum());
        assertEquals(3, tagged.getDuration());
        assertEquals("{\"Jazz\":true,\"Rock\":true}", SharedHelper.getSharedPreferences().getShowFolders());

        // Written before the second scan; afterwards Jazz is still false and the missing Rock
        // entry is true.
        SharedHelper.getSharedPreferences().setShowFolders("{\"Jazz\":false}");
        new MusicSearch(RuntimeEnvironment.getApplication()).execute();
        Device.waitFor(MusicSearch::isFinished);
        JSONObject folders = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        assertFalse(folders.getBoolean("Jazz"));
        assertTrue(folders.getBoolean("Rock"));
        // Hiding a folder leaves getSoundFiles unchanged: all five tracks remain there.
        assertEquals(5, MusicPlayerHelper.getSoundFiles().size());
    }

    /** Starts the app as a new user, opens My music from the drawer and waits for the scan. */
    private void start() {
        activity = Device.startMain().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation);
        // Drawer row 2 opens My music; the click's id is taken from the drawer's adapter.
        drawer.performItemClick(null, 2, drawer.getItemIdAtPosition(2));
        // The scan, the pager's adapter and tab 1's view each appear at different times, so the
        // wait requires all three.
        Device.waitFor(() -> MusicSearch.isFinished()
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null
                && tab(1) != null && tab(1).getView() != null);
    }

    private Fragment myMusic() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment tab(int position) {
        // The tag has the form "android:switcher:<pager id>:<position>"; it yields null if the
        // pager has not created that tab.
        return myMusic().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private Fragment show(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager create and attach the tab before it is looked up.
        Device.idle();
        return tab(position);
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.downloadedRecyclerView);
        // An exact 1080x1920 measure and layout makes the RecyclerView bind the rows that fit that
        // area, so texts and row see only those rows, in display order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> texts(Fragment fragment, int id) {
        RecyclerView list = list(fragment);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with this id, or the cast or the getText call throws.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View row(Fragment fragment, int id, String text) {
        RecyclerView list = list(fragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the text, when no laid-out row matches.
        throw new AssertionError("no row " + text);
    }

    /** The player's toolbar, the one whose menu has "go to artist". */
    private static Toolbar playerToolbar(View view) {
        // A depth-first search that returns the first Toolbar whose menu has toArtist, or null
        // when there is none.
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(R.id.toArtist) != null) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = playerToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Sound sound(String file) {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        for (Sound sound : MusicPlayerHelper.getSoundFiles()) {
            // Matches on the storage Music folder prefix and the file-name suffix, so only tracks
            // copied to storage are found.
            if (sound.getUrl().startsWith(music.getAbsolutePath()) && sound.getUrl().endsWith(file)) {
                return sound;
            }
        }
        throw new AssertionError("not scanned: " + file);
    }
}
