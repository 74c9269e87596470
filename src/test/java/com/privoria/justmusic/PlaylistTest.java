/*
 * Robolectric tests drive MainActivity through its navigation drawer, toolbar menu, row popups and
 * dialogs to create, rename, re-cover and delete playlists, add songs to them, and manage the
 * "recently" list. Each test checks the result on screen and in the database through
 * HelperFactory's DAOs. setUp empties both tables, and most tests then seed rows with playlist()
 * and recently() before openSection starts the activity and picks a drawer row. The helpers lay
 * RecyclerViews out at a fixed size so their rows exist as children, find rows by their text, and
 * read the latest dialog or popup window.
 */
package com.privoria.justmusic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Playlist;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.utils.MusicSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists, "recently" and the selection menu, through MainActivity's own dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Base of every cover and audio link in the test data; the assertions expect the app's lookups
     * to yield links under it, such as covers/thunder_lane.png.
     */
    private static final String SERVER = "http://localhost:8089/";
    /**
     * Null until the first openSection call, which starts the activity; every later helper in the
     * same test uses this instance.
     */
    private MainActivity activity;

    /**
     * Runs before each test. Both tables are emptied so counts start from nothing; for example,
     * getAllPlaylists().get(0) in the first test can only be the playlist that test created.
     */
    @Before
    public void setUp() throws SQLException {
        SharedPreferences prefs = SharedHelper.getSharedPreferences();
        prefs.setShowFirst(0);
        prefs.setMenuHintShowedFisrtTime();
        prefs.setSearchHintShowedFisrtTime();
        prefs.setMultiSelectHintShowedFisrtTime();
        HelperFactory.getHelper().getSoundDao().deleteBuilder().delete();
        HelperFactory.getHelper().getPlaylistDAO().deleteBuilder().delete();
    }

    @Test
    public void songsGoIntoANewPlaylistAndOneMoreThroughAdd() throws SQLException {
        RecyclerView songs = myMusicSongs();
        // The long-click opens selection mode with Blue Evening. The plain click that follows then
        // adds Late Walk to the selection instead of playing it, as a plain click does in
        // playedSongsShowUnderRecentlyTheLastFirst.
        row(songs, R.id.songTitle, "Blue Evening").performLongClick();
        row(songs, R.id.songTitle, "Late Walk").performClick();
        Device.idle();
        // While rows are selected in My music, the delete item stays hidden; the Recently and
        // in-playlist tests expect it to be visible.
        assertFalse(toolbar().getMenu().findItem(R.id.delete).isVisible());
        menu(R.id.playlist);
        MaterialDialog add = dialog();
        // With no playlists stored yet, the add dialog shows only the noPlaylists text, and its
        // NEUTRAL button leads to the create dialog.
        assertEquals(activity.getString(R.string.noPlaylists), text(add.getCustomView(), R.id.text));
        add.getActionButton(DialogAction.NEUTRAL).performClick();
        Device.idle();

        MaterialDialog create = dialog();
        // Saving with an empty name only raises the emptyName toast and leaves the dialog open, so
        // the same dialog can be filled in and saved again.
        create.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.emptyName), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        ((EditText) create.getCustomView().findViewById(R.id.name)).setText("Evening");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertFalse(create.isShowing());
        // The toast names the last selected row as "artist - title", followed by the addedSong
        // text. Both selected songs end up in the playlist, in the order they were selected.
        assertTrue(ShadowToast.showedToast("\"Velvet Trio - Late Walk\" " + activity.getString(R.string.addedSong)));
        Playlist evening = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists().get(0);
        assertEquals("Evening", evening.getName());
        assertEquals(Arrays.asList("Blue Evening", "Late Walk"), titles(evening.getSounds()));

        // A row's songAdd button adds that one song, and POSITIVE picks the existing playlist.
        // Adding Blue Evening a second time gives the songExist toast, so the playlist stays at
        // three titles with no duplicate.
        row(songs, R.id.songTitle, "Rolling Road").findViewById(R.id.songAdd).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.song) + " " + activity.getString(R.string.addedSong), ShadowToast.getTextOfLatestToast());
        row(songs, R.id.songTitle, "Blue Evening").findViewById(R.id.songAdd).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.thisSong) + " " + activity.getString(R.string.songExist), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Blue Evening", "Late Walk", "Rolling Road"), titles(evening.getSounds()));
    }

    @Test
    public void aPlaylistGetsACoverOpensPlaysInPlaylistModeAndBackReturns() throws SQLException {
        // An empty cover makes playlist() store an empty cover type, so the app has to find a
        // cover for Road trip itself.
        final Playlist road = playlist("Road trip", "", online(104, "Iron Valley", "Rolling Road", 201),
                online(102, "Glass Harbor", "Paper Moon", 187), online(103, "Iron Valley", "Thunder Lane", 245));
        // Drawer row 3 is the playlist section.
        openSection(3);
        // The first two songs have no cover at the service: the lookup walks on to the third.
        Device.waitFor(() -> {
            // list() is called again on each check so the list is measured and laid out anew; the
            // cover is read back from the database through stored().
            list();
            return (SERVER + "covers/thunder_lane.png").equals(stored(road).getCover());
        });

        row(list(), R.id.name, "Road trip").performClick();
        Device.idle();
        assertEquals("Road trip", activity.getSupportActionBar().getTitle());
        // Inside a playlist the drawer indicator is off, and the title is the playlist's name.
        // onBackPressed restores the indicator, the playlist title and the list of playlists.
        assertFalse(MainActivity.mDrawerToggle.isDrawerIndicatorEnabled());
        assertEquals(Arrays.asList("Rolling Road", "Paper Moon", "Thunder Lane"), texts(list(), R.id.songTitle));
        activity.onBackPressed();
        Device.idle();
        assertEquals(activity.getString(R.string.playlist), activity.getSupportActionBar().getTitle());
        assertTrue(MainActivity.mDrawerToggle.isDrawerIndicatorEnabled());
        assertEquals(Arrays.asList("Road trip"), texts(list(), R.id.name));

        row(list(), R.id.name, "Road trip").performClick();
        Device.idle();
        // A click on a song inside a playlist starts playback.
        row(list(), R.id.songTitle, "Rolling Road").performClick();
        final MediaPlayerService service = JustMusicApplication.getSevice();
        Device.waitFor(service::isPlaying);
        assertEquals("Rolling Road", service.getCurrentSound().getTitle());
        // In playlist mode the next song's stored link is not tried: the service finds it by name.
        service.next();
        // The expected link lies in the service's audio folder, not at the stale
        // audio/gone/102.mp3 that online() stored for the next row, Paper Moon.
        Device.waitFor(() -> (SERVER + "audio/Jazz/blue_evening.mp3").equals(service.getCurrentSound().getUrl()));
    }

    @Test
    public void aPlaylistIsRenamedGetsACoverLinkAndIsDeletedAlone() throws SQLException {
        // Thunder Lane is seeded three times: in Jazz, in Other, and as a recently row. The final
        // counts can then show that deleting Jazz removes only Jazz's own rows.
        Playlist jazz = playlist("Jazz", SERVER + "covers/blue_evening.png", online(103, "Iron Valley", "Thunder Lane", 245));
        Playlist other = playlist("Other", SERVER + "covers/blue_evening.png", online(103, "Iron Valley", "Thunder Lane", 245));
        recently(online(103, "Iron Valley", "Thunder Lane", 245));
        openSection(3);

        // In the row popup, item 0 opens the edit dialog and item 1 asks whether to delete.
        popup(row(list(), R.id.name, "Jazz"), 0);
        MaterialDialog edit = dialog();
        EditText link = (EditText) edit.getCustomView().findViewById(R.id.filePath);
        // For a cover of type url, the link field is shown and prefilled with the stored link.
        assertEquals(View.VISIBLE, edit.getCustomView().findViewById(R.id.to_text_input_layout).getVisibility());
        assertEquals(SERVER + "covers/blue_evening.png", link.getText().toString());
        ((EditText) edit.getCustomView().findViewById(R.id.name)).setText("Jazz nights");
        // A link ending in .gif is refused with wrong_link, and the new name typed in the same
        // dialog is not saved either.
        link.setText("http://images.example/cover.gif");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.wrong_link), ShadowToast.getTextOfLatestToast());
        assertEquals("Jazz", stored(jazz).getName());
        link.setText(SERVER + "covers/thunder_lane.png");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Jazz nights", stored(jazz).getName());
        assertEquals(SERVER + "covers/thunder_lane.png", stored(jazz).getCover());
        // Saving a valid link stores the cover type as "url" next to the link.
        assertEquals("url", stored(jazz).getTypeCover());
        assertEquals(Arrays.asList("Jazz nights", "Other"), texts(list(), R.id.name));

        popup(row(list(), R.id.name, "Jazz nights"), 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.deletePlaylist), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Arrays.asList("Other"), texts(list(), R.id.name));
        // After the confirmation, Jazz has no sounds left, while Other and the recently row keep
        // theirs.
        assertEquals(0, jazz.getSounds().size());
        assertEquals(1, other.getSounds().size());
        assertEquals(1, HelperFactory.getHelper().getSoundDao().getRecentlySounds().size());
    }

    @Test
    public void deletingAPlaylistByLongPressKeepsTheSameFileElsewhere() throws SQLException {
        String path = track("Jazz/late_walk.mp3");
        Playlist first = playlist("First", SERVER + "covers/blue_evening.png", file(path, "Late Walk"));
        Playlist second = playlist("Second", SERVER + "covers/blue_evening.png", file(path, "Late Walk"));
        recently(file(path, "Late Walk"));
        openSection(3);
        // A long press on a playlist row goes straight to the delete confirmation, with no popup
        // in between.
        row(list(), R.id.name, "First").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // All three seeded rows point to the same file path. Deleting First leaves the row in
        // Second and the recently row in place.
        assertEquals(Arrays.asList("Second"), texts(list(), R.id.name));
        assertEquals(0, first.getSounds().size());
        assertEquals(1, second.getSounds().size());
        assertEquals(1, HelperFactory.getHelper().getSoundDao().getRecentlySounds().size());
    }

    @Test
    public void coverLinksNeedAJpgOrPngEndAndAPickedImageServesOnePlaylistOnly() throws SQLException {
        Playlist first = playlist("First", SERVER + "covers/blue_evening.png");
        Playlist second = playlist("Second", SERVER + "covers/blue_evening.png");
        openSection(3);
        popup(row(list(), R.id.name, "First"), 0);
        MaterialDialog edit = dialog();
        EditText link = (EditText) edit.getCustomView().findViewById(R.id.filePath);
        // "x.pn" lacks the required end, and ".JPG" in capitals is refused as well, so the ending
        // check is case-sensitive. The stored cover is unchanged after both attempts.
        for (String wrong : new String[]{"x.pn", "http://images.example/a.JPG"}) {
            link.setText(wrong);
            edit.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(activity.getString(R.string.wrong_link), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(SERVER + "covers/blue_evening.png", stored(first).getCover());

        // NEUTRAL starts an image picker for a result. The shadow hands back a content URI, and
        // the link field then holds only that URI's path, "/external/images/media/7".
        edit.getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("/external/images/media/7", link.getText().toString());
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // A picked content image is stored with cover type "content" and that path as its cover.
        assertEquals("content", stored(first).getTypeCover());
        assertEquals("/external/images/media/7", stored(first).getCover());

        // Changing only Second's name keeps its own link, so the image picked for First does not
        // carry over to it.
        popup(row(list(), R.id.name, "Second"), 0);
        edit = dialog();
        ((EditText) edit.getCustomView().findViewById(R.id.name)).setText("Second one");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals("Second one", stored(second).getName());
        assertEquals(SERVER + "covers/blue_evening.png", stored(second).getCover());

        // A picture handed over as a file outside /storage/ is a file cover the list still shows.
        popup(row(list(), R.id.name, "Second one"), 0);
        edit = dialog();
        edit.getActionButton(DialogAction.NEUTRAL).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Pictures/cover.png")));
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        // A picture given as a file URI is stored with cover type "file", and both playlists still
        // show in the list.
        assertEquals("file", stored(second).getTypeCover());
        assertEquals(Arrays.asList("First", "Second one"), texts(list(), R.id.name));
    }

    @Test
    public void playedSongsShowUnderRecentlyTheLastFirst() {
        RecyclerView songs = myMusicSongs();
        row(songs, R.id.songTitle, "Blue Evening").performClick();
        final MediaPlayerService service = JustMusicApplication.getSevice();
        Device.waitFor(service::isPlaying);
        // Playing Blue Evening and then moving to the next song, Late Walk, records both. Recently
        // then lists them with the last played first.
        service.next();
        Device.waitFor(() -> "Late Walk".equals(service.getCurrentSound().getTitle()));
        openSection(4);
        assertEquals(activity.getString(R.string.recently), activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Late Walk", "Blue Evening"), texts(list(), R.id.songTitle));
    }

    @Test
    public void aSelectionOfRecentlyRowsPlaysGoesIntoAPlaylistAndIsDeleted() throws SQLException {
        // Rows are seeded in the order Blue Evening, Paper Moon, Thunder Lane and are listed in
        // reverse order, newest first.
        recently(online(105, "Moonlight Quartet", "Blue Evening", 312));
        recently(online(102, "Glass Harbor", "Paper Moon", 187));
        recently(online(103, "Iron Valley", "Thunder Lane", 245));
        Playlist mix = playlist("Mix", SERVER + "covers/blue_evening.png");
        openSection(4);
        assertEquals(Arrays.asList("Thunder Lane", "Paper Moon", "Blue Evening"), texts(list(), R.id.songTitle));

        // The play action queues just the two selected rows and starts with Thunder Lane, the row
        // that was long-pressed first.
        selectTwo();
        menu(R.id.play);
        final MediaPlayerService service = JustMusicApplication.getSevice();
        Device.waitFor(service::isPlaying);
        assertEquals("Thunder Lane", service.getCurrentSound().getTitle());
        assertEquals(2, service.getSounds().size());

        selectTwo();
        menu(R.id.playlist);
        // With Mix as the only playlist, POSITIVE adds both selected songs to it in selection
        // order.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals(Arrays.asList("Thunder Lane", "Paper Moon"), titles(mix.getSounds()));

        selectTwo();
        assertTrue(toolbar().getMenu().findItem(R.id.delete).isVisible());
        // Deleting from Recently removes only the recently rows; Mix keeps its two copies.
        // Afterwards longClickPopup is hidden again.
        menu(R.id.delete);
        assertEquals(Arrays.asList("Blue Evening"), texts(list(), R.id.songTitle));
        assertEquals(Arrays.asList("Blue Evening"), titles(HelperFactory.getHelper().getSoundDao().getRecentlySounds()));
        assertEquals(2, mix.getSounds().size());
        assertFalse(toolbar().getMenu().findItem(R.id.longClickPopup).isVisible());
    }

    @Test
    public void songsSelectedInAPlaylistAreDeletedFromItAlone() throws SQLException {
        Playlist road = playlist("Road trip", SERVER + "covers/blue_evening.png", online(104, "Iron Valley", "Rolling Road", 201),
                online(102, "Glass Harbor", "Paper Moon", 187), online(103, "Iron Valley", "Thunder Lane", 245));
        Playlist other = playlist("Other", SERVER + "covers/blue_evening.png", online(103, "Iron Valley", "Thunder Lane", 245));
        recently(online(103, "Iron Valley", "Thunder Lane", 245));
        openSection(3);
        row(list(), R.id.name, "Road trip").performClick();
        Device.idle();

        selectTwo();
        assertTrue(toolbar().getMenu().findItem(R.id.delete).isVisible());
        // Inside Road trip, deleting the two selected songs leaves only Rolling Road in that
        // playlist. Other and the recently row, which also hold Thunder Lane, are not touched.
        menu(R.id.delete);
        assertEquals(Arrays.asList("Rolling Road"), texts(list(), R.id.songTitle));
        assertEquals(Arrays.asList("Rolling Road"), titles(road.getSounds()));
        assertEquals(1, other.getSounds().size());
        assertEquals(1, HelperFactory.getHelper().getSoundDao().getRecentlySounds().size());
        assertFalse(toolbar().getMenu().findItem(R.id.longClickPopup).isVisible());
    }

    /**
     * Both titles must be shown in the current list. The long-click on Thunder Lane has to come
     * first to open selection mode, and the click on Paper Moon adds the second row.
     */
    private void selectTwo() {
        row(list(), R.id.songTitle, "Thunder Lane").performLongClick();
        row(list(), R.id.songTitle, "Paper Moon").performClick();
        Device.idle();
    }

    /** Starts the app once, then picks a drawer row (2 my music, 3 playlists, 4 recently). */
    private void openSection(int row) {
        if (activity == null) {
            activity = Device.startMain().get();
        }
        ListView drawer = (ListView) activity.findViewById(R.id.navigation);
        // The drawer is clicked through its ListView with the row's position and adapter id, so
        // the activity's own item-click handling runs.
        drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));
        Device.idle();
    }

    /** My music's Songs tab, once the scan of the sample tracks is done. */
    private RecyclerView myMusicSongs() {
        openSection(2);
        // The Songs tab exists only once the music scan has finished, the pager has an adapter,
        // and the page fragment has built its view, so each of these is part of the condition.
        Device.waitFor(() -> MusicSearch.isFinished() && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null
                && songsTab() != null && songsTab().getView() != null);
        return layout((RecyclerView) songsTab().getView().findViewById(R.id.downloadedRecyclerView));
    }

    private Fragment songsTab() {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages; position 1 is the Songs tab.
        return content().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list() {
        // The playlist section, the Recently section and the inside of a playlist all show their
        // rows in playlistRecyclerView inside the current content fragment.
        return layout((RecyclerView) content().getView().findViewById(R.id.playlistRecyclerView));
    }

    private Toolbar toolbar() {
        // The toolbar is looked up next to tabLayout, under that view's parent.
        return (Toolbar) ((View) activity.findViewById(R.id.tabLayout).getParent()).findViewById(R.id.my_awesome_toolbar);
    }

    private void menu(int id) {
        Device.idle();
        // Idling first lets the selection menu be built before the item is run as if it had been
        // chosen; idling after lets its work finish.
        toolbar().getMenu().performIdentifierAction(id, 0);
        Device.idle();
    }

    private void popup(View row, int item) {
        row.findViewById(R.id.playlistPopup).performClick();
        Device.idle();
        // The popup's content is either the ListView itself or a view that holds it under
        // android.R.id.list, so both cases are handled.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
        items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
        Device.idle();
    }

    private static MaterialDialog dialog() {
        Device.idle();
        // The cast fails when the latest dialog is an AlertDialog, so this helper is used only
        // where a MaterialDialog was just opened.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static RecyclerView layout(RecyclerView list) {
        // A RecyclerView creates child rows only once it is measured and laid out. The fixed 1080
        // x 1920 size also picks up adapter changes, but only rows that fit inside it become
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the given view's text from each laid-out child, in on-screen order.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /**
     * Lays the list out first, then returns the first child whose text matches exactly. If none
     * matches, it throws an AssertionError naming the missing text.
     */
    private static View row(RecyclerView list, int id, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> titles(List<Sound> sounds) {
        List<String> titles = new ArrayList<>();
        for (Sound sound : sounds) {
            titles.add(sound.getTitle());
        }
        return titles;
    }

    private static String track(String name) {
        // Builds an absolute path under the Music folder of external storage, for example
        // Music/Jazz/late_walk.mp3.
        return new File(new File(Environment.getExternalStorageDirectory(), "Music"), name).getAbsolutePath();
    }

    /** An online song whose stored link has gone stale. */
    private static Sound online(int id, String artist, String title, int duration) {
        // The link is built from the id; for example, id 103 gives SERVER + "audio/gone/103.mp3".
        return new Sound(id, artist, title, duration, SERVER + "audio/gone/" + id + ".mp3", 0);
    }

    private static Sound file(String path, String title) {
        // Every file song gets the same fixed artist, album and number; only the path and the
        // title vary.
        return new Sound("Velvet Trio", title, "Night Sessions", 3, path);
    }

    private static Playlist playlist(String name, String cover, Sound... sounds) throws SQLException {
        // An empty cover gets an empty cover type and any other cover gets "url". The playlist is
        // created first so that its id is set before each sound is tied to it.
        Playlist playlist = new Playlist(name, cover.isEmpty() ? "" : "url", cover);
        HelperFactory.getHelper().getPlaylistDAO().create(playlist);
        for (Sound sound : sounds) {
            sound.setIdPlaylist(playlist.getId());
            HelperFactory.getHelper().getSoundDao().create(sound);
        }
        return playlist;
    }

    private static void recently(Sound sound) throws SQLException {
        // The "recently" type is what getRecentlySounds reads back.
        sound.setType("recently");
        HelperFactory.getHelper().getSoundDao().create(sound);
    }

    private static Playlist stored(Playlist playlist) throws SQLException {
        // Reads the row again by id, so the assertions see what was saved rather than the
        // in-memory object passed in.
        return HelperFactory.getHelper().getPlaylistDAO().queryForId(playlist.getId());
    }
}
