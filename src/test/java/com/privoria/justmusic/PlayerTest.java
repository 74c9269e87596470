/*
 * Exercises the player panel of MainActivity under Robolectric: songs from the scan of the sample
 * tracks in My music are tapped, then driven through the panel's buttons, seek bar and menu, the
 * notification's broadcasts, the equalizer page, lyrics, the ringtone, details and tag-editor
 * menus, and phone-state broadcasts. start launches the activity, opens My music from the drawer
 * and waits for MusicSearch; tap plays a song and waits until the panel shows it; results are read
 * from the MediaPlayerService that JustMusicApplication.getSevice() returns. The nested
 * DeviceEqualizer shadow and DeviceMediaStore provider replace Robolectric's equalizer level range
 * and media store for the tests that declare them. track registers each file's tags with
 * ShadowMediaMetadataRetriever so the player can read them.
 */
package com.privoria.justmusic;

import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.fragments.MediaPlayerFragment;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MusicSearch;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player panel: playing a tapped or queued song, its controls, the notification buttons, the
 * equalizer page, lyrics, the player menu on a local file and the phone-call pause.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Base address of the audio the local server serves, for songs queued straight onto the
     * service.
     */
    private static final String AUDIO = "http://localhost:8089/audio/";

    private MainActivity activity;
    /**
     * Kept so a test can walk the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void aTappedSongPlaysAndThePanelShowsIt() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", 0));
        tap("Rolling Road");
        assertEquals("Rolling Road", text(R.id.title));
        assertEquals("Granite Hill", text(R.id.artist));
        assertEquals("00:03", text(R.id.duration));
        Intent meta = null;
        // Keeps the last metachanged broadcast, so the check reads the latest song announced
        // rather than the first.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            meta = "com.android.music.metachanged".equals(sent.getAction()) ? sent : meta;
        }
        assertEquals("Rolling Road", meta.getStringExtra("track"));
        assertEquals("Granite Hill", meta.getStringExtra("artist"));

        // The play button toggles: one press pauses, the next resumes.
        click(R.id.play);
        assertFalse(service().isPlaying());
        click(R.id.play);
        assertTrue(service().isPlaying());
    }

    @Test
    public void nextPreviousRepeatShuffleAndSeekActOnTheService() throws Exception {
        start();
        tap("Blue Evening");
        click(R.id.next);
        assertEquals(1, service().getCurrentSoundPosition());
        assertEquals("Late Walk", text(R.id.title));
        // Reads /proc/self/fd to prove the loaded track's file was closed after loading.
        assertFalse("a loaded track's file is not held open", openFiles().contains(".mp3"));
        click(R.id.back);
        // A press first restarts the current song; further presses step back and wrap from
        // position 0 to the last song, 4.
        assertEquals("the first press restarts the song", 1, service().getCurrentSoundPosition());
        click(R.id.back);
        click(R.id.back);
        click(R.id.back);
        assertEquals("wraps from the first song to the last", 4, service().getCurrentSoundPosition());
        assertEquals("Thunder Lane", text(R.id.title));
        click(R.id.next);
        assertEquals("wraps from the last song to the first", 0, service().getCurrentSoundPosition());

        // Each press moves repeat from NO_REPEATE to REPEATE_ALL, SINGLE_TRACK_REPEATE and back to
        // NO_REPEATE.
        click(R.id.repeat);
        assertEquals(MediaPlayerService.REPEATE_ALL, service().getRepeateMode());
        assertEquals(activity.getString(R.string.repeate_all), ShadowToast.getTextOfLatestToast());
        click(R.id.repeat);
        assertEquals(MediaPlayerService.SINGLE_TRACK_REPEATE, service().getRepeateMode());
        click(R.id.repeat);
        assertEquals(MediaPlayerService.NO_REPEATE, service().getRepeateMode());
        click(R.id.shuffle);
        assertTrue(service().isShuffleEnabled());
        assertEquals(activity.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());

        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        // setProgress from code does not count as a user seek, so the stop-tracking callback is
        // called by hand; progress 2 becomes a seek to 2000 ms, one unit per second.
        seekBar.setProgress(2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Device.idle();
        assertEquals(2000, service().getCurrentPosition());

        // The panel's mHandler is read by reflection; after destroy no message with what 0 may
        // remain queued.
        Field ticker = MediaPlayerFragment.class.getDeclaredField("mHandler");
        ticker.setAccessible(true);
        Handler handler = (Handler) ticker.get(page(0));
        main.pause().stop().destroy();
        assertFalse("the seek bar's ticker ends with the player", handler.hasMessages(0));
    }

    @Test
    public void theEndOfASongFollowsRepeatAndShuffle() {
        start();
        tap("Thunder Lane");
        playToTheEnd();
        // With no repeat, the end of the last song goes to the first song, paused.
        assertEquals("no repeat: back to the first song, paused", 0, service().getCurrentSoundPosition());
        assertFalse(service().isPlaying());

        // Restart, then wrap back to the last song; play resumes and repeat moves to REPEATE_ALL.
        click(R.id.back);
        click(R.id.back);
        click(R.id.play);
        click(R.id.repeat);
        playToTheEnd();
        assertEquals("repeat all: on to the first song", 0, service().getCurrentSoundPosition());
        assertTrue(service().isPlaying());
        playToTheEnd();
        assertEquals("repeat all: the next song", 1, service().getCurrentSoundPosition());

        // One press moves to SINGLE_TRACK_REPEATE, so the end of song 1 plays song 1 again.
        click(R.id.repeat);
        playToTheEnd();
        assertEquals("repeat one", 1, service().getCurrentSoundPosition());
        assertTrue(service().isPlaying());

        // Repeat goes back to NO_REPEATE and shuffle turns on; the fixed seed makes the next pick
        // stable.
        click(R.id.repeat);
        click(R.id.shuffle);
        seedShuffle();
        playToTheEnd();
        assertNotEquals("shuffle", 1, service().getCurrentSoundPosition());
        assertTrue(service().isPlaying());
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsDriveThePlayer() {
        start();
        tap("Rolling Road");
        assertEquals("Granite Hill - Rolling Road", notificationTitle());
        // Taken before closing, so close can be shown to unregister each receiver it registered.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

        broadcast(MediaPlayerService.WIDGET_BUTTON);
        assertFalse(service().isPlaying());
        broadcast(MediaPlayerService.WIDGET_BUTTON);
        assertTrue(service().isPlaying());
        // Next from Rolling Road at 3 goes to Thunder Lane at 4, and the notification follows.
        broadcast(MediaPlayerService.WIDGET_BUTTON_NEXT);
        assertEquals(4, service().getCurrentSoundPosition());
        assertEquals("Granite Hill - Thunder Lane", notificationTitle());
        // As with the panel, the first back restarts and the second moves to 3.
        broadcast(MediaPlayerService.WIDGET_BUTTON_BACK);
        broadcast(MediaPlayerService.WIDGET_BUTTON_BACK);
        assertEquals(3, service().getCurrentSoundPosition());
        // Close pauses, leaves the foreground and brings the registered receivers back to their
        // earlier count.
        broadcast(MediaPlayerService.WIDGET_BUTTON_CLOSE);
        assertFalse(service().isPlaying());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    /** The device's equalizer: five bands from -15 dB to +15 dB (Robolectric's reports 0..0). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Answers only the PARAM_LEVEL_RANGE query, with -1500 and 1500 millibels packed as two
         * shorts; every other parameter falls to ShadowEqualizer.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))) {
                byte[] range = AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                        AudioEffect.shortToByteArray((short) 1500));
                return Optional.of(ByteBuffer.wrap(range));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void theEqualizerPageChangesTheServicesEffects() {
        start();
        tap("Rolling Road");
        menu(R.id.equalizer);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.musicPager);
        assertEquals(1, pager.getCurrentItem());
        View page = page(1).getView();

        page.findViewById(R.id.equalizerSwitch).performClick();
        assertTrue(SharedHelper.getSharedPreferences().isEqualizerEnabled());
        // Band progress maps linearly onto that range: 80 gives 900 millibels and 50 gives 0, 30
        // millibels per step; a manual change selects preset 10 in preferences and the spinner.
        drag((SeekBar) page.findViewById(R.id.band1), 80);
        Device.idle();
        assertEquals(900, service().getEqualizer().getBandLevel((short) 0));
        assertEquals(10, SharedHelper.getSharedPreferences().getEqualizerPreset());
        assertEquals(10, ((Spinner) page.findViewById(R.id.presets)).getSelectedItemPosition());

        ((Spinner) page.findViewById(R.id.presets)).setSelection(3);
        Device.idle();
        assertEquals(3, SharedHelper.getSharedPreferences().getEqualizerPreset());
        assertEquals(0, service().getEqualizer().getBandLevel((short) 0));
        assertEquals(50, ((SeekBar) page.findViewById(R.id.band1)).getProgress());

        // The effect strengths are ten times the progress: 40 gives 400 and 70 gives 700.
        drag((SeekBar) page.findViewById(R.id.bassBoost), 40);
        assertEquals(400, service().getBassBoost().getRoundedStrength());
        drag((SeekBar) page.findViewById(R.id.virtualizer), 70);
        assertEquals(700, service().getVirtualizer().getRoundedStrength());

        ((Toolbar) page.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(R.id.player, 0);
        Device.idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void lyricsOfACatalogueSongShowAndCopy() {
        // The last argument is the lyrics id the server knows; once loaded, the lyrics text view
        // becomes visible.
        queue(new Sound(103, "Iron Valley", "Thunder Lane", 245, AUDIO + "Rock/thunder_lane.mp3", 12));
        Device.waitFor(() -> view(R.id.text).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.text).startsWith("Down on Thunder Lane\nthe engines call my name."));

        // The lyrics button toggles the lyrics layout, with a showLyrics toast on opening.
        click(R.id.lyrics);
        assertEquals(activity.getString(R.string.showLyrics), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.lyricsLayout).getVisibility());
        click(R.id.copyLyrics);
        // The copy holds "artist - title:", a line break, the lyrics, and ends with the app name
        // and market link.
        String copied = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Iron Valley - Thunder Lane:\nDown on Thunder Lane\nthe engines call my name."));
        assertTrue(copied, copied.endsWith("Just Music - " + activity.getString(R.string.market_link)));
        click(R.id.lyrics);
        assertEquals(View.GONE, view(R.id.lyricsLayout).getVisibility());
    }

    @Test
    public void lyricsTheProviderLacksComeFromTheMusicService() {
        // The provider knows the song only by its catalogue title; the service by its lyrics id.
        queue(new Sound(101, "Glass Harbor", "Northern Lights (Live)", 214, AUDIO + "Rock/rolling_road.mp3", 11));
        Device.waitFor(() -> view(R.id.text).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.text).startsWith("<p>Green light over the harbour,"));
    }

    /**
     * The device's media store. Robolectric's own serves only paths below /storage, while its
     * external storage is a temporary folder elsewhere.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Row i answers to id i + 1, so ids are 1-based positions in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the list size after adding, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // The first argument is taken as the file path and matched against DATA; it reports 1
            // if any row went.
            return rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Selection is ignored; args[0] is the file path, and each matching row answers with
            // its 1-based id.
            MatrixCursor found = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (int i = 0; i < rows.size(); i++) {
                if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    found.addRow(new Object[]{i + 1});
                }
            }
            return found;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The id in the URI picks the row by position, and the new values are merged into it.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }
    }

    @Test
    public void ringtoneMenuSetsTheSongAsRingtone() {
        // Registered under the media store's authority, so the app's resolver reaches this
        // provider.
        DeviceMediaStore media = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        ContentValues song = new ContentValues(); // the media scanner's row for the song
        song.put(MediaStore.MediaColumns.DATA, track("Rock/rolling_road.mp3").getAbsolutePath());
        song.put(MediaStore.Audio.AudioColumns.ARTIST, "Granite Hill");
        song.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
        media.rows.add(song);
        start();
        tap("Rolling Road");
        menu(R.id.ringtone);
        // Choice 0 marks the existing row as ringtone and points the RINGTONE setting at its id 1,
        // without adding a row.
        chooseInLatestDialog(0);

        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals("Granite Hill", row.getAsString(MediaStore.Audio.AudioColumns.ARTIST));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.matches("content://media/.*/audio/media/1"));

        // A song the media store does not hold gets a row of its own.
        tap("Thunder Lane");
        menu(R.id.ringtone);
        // Choice 3 inserts the unknown file as row 2, marks it IS_ALARM and points ALARM_ALERT at
        // id 2.
        chooseInLatestDialog(3);
        ContentValues added = media.rows.get(1);
        assertEquals(track("Rock/thunder_lane.mp3").getAbsolutePath(), added.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        String alarm = Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT);
        assertTrue(alarm, alarm.matches("content://media/.*/audio/media/2"));
    }

    @Test
    public void detailsMenuShowsTheFilesDetails() {
        start();
        File file = track("Rock/rolling_road.mp3");
        // The extractor is given a 44100 Hz stereo format at 128000 bps, shown as 128000 / 1000 =
        // 128 kbps.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[0]);
        tap("Rolling Road");
        menu(R.id.details);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(file.getAbsolutePath(), dialogText(dialog, R.id.path));
        // Album and year come from the tags track registered for this file.
        assertEquals("Stone Age", dialogText(dialog, R.id.album));
        assertEquals("2001", dialogText(dialog, R.id.year));
        assertEquals("128 kbps", dialogText(dialog, R.id.bitrate));
        assertEquals("44100 Hz", dialogText(dialog, R.id.frequency));
        assertEquals("2", dialogText(dialog, R.id.channelCount));
    }

    @Test
    public void aTagEditIsSavedIntoTheFileAndShown() throws Exception {
        start();
        File file = track("Jazz/blue_evening.mp3");
        tap("Blue Evening");
        menu(R.id.tagEditor);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = (EditText) dialog.findViewById(R.id.title);
        assertEquals("", ((EditText) dialog.findViewById(R.id.year)).getText().toString());
        assertEquals("Blue Evening", title.getText().toString());
        title.setText("Blue Night");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();

        // Reading the file back with jaudiotagger proves the title was written into it; the panel
        // and the song list show the new title and drop the old one.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Blue Night", tag.getFirst(FieldKey.TITLE));
        assertEquals("Blue Night", text(R.id.title));
        assertTrue(songTitles().contains("Blue Night"));
        assertFalse(songTitles().contains("Blue Evening"));

        // A file with no tag at all gets one.
        tap("untitled_take");
        menu(R.id.tagEditor);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("First Take");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Same folder as the first file, looked up by its file name.
        File untagged = new File(file.getParentFile(), "untitled_take.mp3");
        assertEquals("First Take", AudioFileIO.read(untagged).getTag().getFirst(FieldKey.TITLE));
        assertEquals("First Take", text(R.id.title));
    }

    @Test
    public void aRingingPhonePausesAndTheEndOfTheCallResumes() {
        start();
        tap("Rolling Road");
        // A ringing state pauses playback, and the following idle state resumes it.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(service().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(service().isPlaying());
    }

    // --- the way a user gets there ---

    /** Starts the app, opens My music from the drawer and waits for the scan of the sample tracks. */
    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The same, with the app launched by this intent. */
    private void start(Intent launch) {
        // setup runs the activity through create, start and resume; drawer position 2 opens My
        // music.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Device.idle();
        activity = main.get();
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.navigation);
        drawer.performItemClick(null, 2, drawer.getItemIdAtPosition(2));
        // Done when the track scan has finished and the Songs tab's view exists.
        Device.waitFor(() -> MusicSearch.isFinished() && songs() != null && songs().getView() != null);
    }

    /** Taps the song in My music's Songs tab and waits until it plays. */
    private void tap(String title) {
        RecyclerView list = songList();
        // Looks only at rows laid out as child views; a missing title throws an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.songTitle)).getText().toString())) {
                list.getChildAt(i).performClick();
                // Waits for the panel too, since the title is set only after playback starts.
                Device.waitFor(() -> service().isPlaying() && title.equals(text(R.id.title)));
                return;
            }
        }
        throw new AssertionError("no song " + title);
    }

    /** An online song queued and started the way the lists and the track list do it. */
    private void queue(Sound sound) {
        activity = Device.startMain().get();
        // Skips the lists: the service gets a one-song queue, starts at position 0 and init loads
        // it.
        service().setSounds(new ArrayList<>(Arrays.asList(sound)));
        service().setInitPosition(0);
        try {
            service().init();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Device.waitFor(() -> service().isPlaying());
    }

    private void click(int id) {
        view(id).performClick();
        Device.idle();
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0);
        Device.idle();
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // Calls the listener with fromUser true, as a user's drag would; setProgress alone reports
        // a change not made by the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void chooseInLatestDialog(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choices are items of the AlertDialog's list.
        dialog.getListView().performItemClick(null, item, item);
        Device.idle();
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        Device.idle();
    }

    private void phone(String state) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Device.idle();
    }

    /** Plays the last 0.1 s of the current song and a little of what follows. */
    private void playToTheEnd() {
        // Seeks to 100 ms before the end, then advances the main looper 300 ms so completion fires
        // and the next song, if any, begins.
        service().seekTo(service().getDuration() - 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Device.idle();
    }

    // --- what the user sees ---

    private static MediaPlayerService service() {
        return JustMusicApplication.getSevice();
    }

    private Fragment page(int position) {
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; page 0 is
        // the panel and 1 the equalizer.
        return player.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.musicPager + ":" + position);
    }

    private View view(int id) {
        return page(0).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String notificationTitle() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Context context = RuntimeEnvironment.getApplication();
        // The notification's RemoteViews are inflated into a real view so its title text can be
        // read.
        View shown = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) shown.findViewById(R.id.notificationTitle)).getText().toString();
    }

    private Fragment songs() {
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The Songs tab is position 1 of My music's pager.
        return myMusic.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private RecyclerView songList() {
        RecyclerView list = (RecyclerView) songs().getView().findViewById(R.id.downloadedRecyclerView);
        // A 1080 × 1920 layout binds the rows that fit as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> songTitles() {
        RecyclerView list = songList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.songTitle)).getText().toString());
        }
        return titles;
    }

    /** The files this process holds open, as Linux lists them. */
    private static String openFiles() throws IOException {
        StringBuilder open = new StringBuilder();
        // Each entry is a symlink to an open file; one closed between listing and reading is
        // skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.append(Files.readSymbolicLink(fd.toPath())).append('\n');
            } catch (IOException closedMeanwhile) {
                // not open any more
            }
        }
        return open.toString();
    }

    /** A sample track on the device, with the tags the device's decoder would read from it. */
    private static File track(String path) {
        // Reads the file's own tags and registers title, artist, album and year for its path, as
        // the shadow retriever returns only metadata added to it.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Music"), path);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        FieldKey[] fields = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.YEAR};
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), keys[i], tag.getFirst(fields[i]));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The service's draws follow a fixed seed, so a run never draws the same song four times. */
    private static void seedShuffle() {
        try {
            // Replaces the service's private random with one seeded with 7.
            java.lang.reflect.Field random = MediaPlayerService.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(service(), new java.util.Random(7));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
