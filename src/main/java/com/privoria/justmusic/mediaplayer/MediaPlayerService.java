/*
 * Runs a bound Android service that plays a list of Sound entries through one MediaPlayer, with
 * equalizer, bass boost and virtualizer effects attached to its audio session, and keeps a
 * foreground notification whose buttons send broadcasts back into the service. A client binds
 * through LocalBinder, calls checkPlayer to build the player and effects, hands over a list with
 * setSounds and setInitPosition, then calls init. Tracks load asynchronously, and onPrepared
 * starts them only when the static started flag is set. Track ends, notification buttons and
 * failed lookups all go through loadTrack, which picks a local file, a stream URL or a search by
 * artist and title. Three optional listeners are told of state, track and preparation changes, and
 * each track that loads is recorded in a database of recent sounds.
 */
package com.privoria.justmusic.mediaplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MediaPlayerListener;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnButtonsClickListener;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.utils.BluetoothSenderUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Besides being the service, the class is the callback target for its own MediaPlayer (prepared
 * and completion), for the notification buttons through OnButtonsClickListener, and for
 * RequestTask searches through OnTaskListener.
 */
@SuppressWarnings("all")
public class MediaPlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        OnButtonsClickListener,
        RequestTask.OnTaskListener,
        MediaPlayer.OnErrorListener
{

    /**
     * Broadcast actions carried by the notification's four PendingIntents; SwitchButtonListener
     * compares incoming actions against exactly these strings, so both sides must change together.
     */
    public static final String WIDGET_BUTTON = "com.elrorio.catalog2.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_BACK = "com.elrorio.catalog2.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_NEXT = "com.elrorio.catalog2.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.elrorio.catalog2.WIDGET_BUTTON_CLOSE";

    /**
     * Values for repeateMode as read by onCompletion; any other value leaves a finished
     * non-shuffled track with no follow-up action.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    /**
     * Created or replaced only in checkPlayer; most public methods call it directly without a null
     * check, so checkPlayer must run first.
     */
    private MediaPlayer mPlayer;
    private BassBoost bass;
    private Virtualizer virtualizer;
    private Equalizer equalizer;
    private MediaPlayerListener slideListener;
    private MediaPlayerListener musicPlayerListener;
    private MusicPlayerListener musicListener;
    private SharedPreferences sharedPrefs;
    /**
     * When true, a track that is not a local file is never streamed from its stored URL; loadTrack
     * and init go straight to a search instead. setSounds resets it to false.
     */
    private boolean isPlaylist = false;
    /**
     * Millibel bounds used by getLevel; checkPlayer overwrites them with the range the Equalizer
     * reports, and these values apply only until then.
     */
    private int min_level = -1500;
    private int max_level = 1500;
    /**
     * Static so the static SwitchButtonListener can read it to choose between play and pause. It
     * also tells onPrepared whether to start the freshly prepared track.
     */
    private static boolean started;
    /**
     * Set by the first back() press, which only rewinds; a second press while still true moves to
     * the previous track. Loading a new source clears it.
     */
    private boolean reloaded = false;
    private SwitchButtonListener switchButtonListener;
    private int repeateMode = NO_REPEATE;
    private boolean shuffleEnabled;
    private Random random = new Random();
    /**
     * Index into sounds of the track being played or loaded.
     */
    private int currentSound;
    /**
     * The active queue that playback walks through.
     */
    private List<Sound> sounds = new ArrayList<Sound>();
    /**
     * Pending queue handed over by setSounds; it replaces sounds only when init() or
     * currentSound(int) runs, so a new list does not disturb the track now playing.
     */
    private List<Sound> soundsTmp = new ArrayList<>();
    private Bitmap cover;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<Sound> getSounds() {
        // Returns the pending list while one is waiting, otherwise the active queue.
        return soundsTmp.size() == 0 ? sounds : soundsTmp;
    }

    public int getAudioSessionId() {
        // Returns 0 before checkPlayer has created the player.
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }

    /**
     * Receives the notification button broadcasts and forwards them to the service. The listener
     * is static because the receiver instance is made by the service, and addNotification re-sets
     * it on each rebuild.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The single play button toggles: while the static started flag is true it pauses,
            // otherwise it resumes.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if(clickListener != null){
                        clickListener.stopPlay();
                    }
                } else {
                    if(clickListener != null){
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if(clickListener != null){
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if(clickListener != null){
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if(clickListener != null){
                    clickListener.close();
                }
            }
        }
    }

    /**
     * Index that init() starts from; setVolume also passes it to the Bluetooth metadata update. A
     * value of -1 makes init() start at the first track.
     */
    public void setInitPosition(int position) {
        this.position = position;
    }

    private int position = 0;

    /**
     * Called when a track finishes and, through onError(), when a search finds no match.
     * Completions while a track is still loading are ignored. Offline, a track with a nonzero id
     * is paused rather than advanced. Otherwise single-track repeat rewinds, shuffle picks a
     * random index, and the plain modes step to the next index.
     */
    public void onCompletion(MediaPlayer mp) {
        if (!initializing) {
            // The nonzero id check is what separates these tracks from others, such as local
            // files, which continue to advance while offline.
            if (!internetEnabled() && getCurrentSound() != null && getCurrentSound().getIdSound() != 0) {
                pause(true);
                started = false;
                if (musicPlayerListener != null) {
                    musicPlayerListener.onStateChanged();
                }
                if (musicListener != null) {
                    musicListener.onStateChanged();
                }
                if (slideListener != null) {
                    slideListener.onStateChanged();
                }
            } else {
                if (repeateMode == SINGLE_TRACK_REPEATE) {
                    mPlayer.seekTo(0);
                    start();
                } else if (shuffleEnabled) {
                    if (sounds == null || sounds.size() == 0) {
                        return;
                    }
                    // Random pick with at most three redraws to avoid repeating the current track;
                    // with a one-track list every draw is 0, so the same track plays again.
                    int sound = random.nextInt(sounds.size());
                    int i = 0;
                    while (sound == currentSound && i < 3) {
                        sound = random.nextInt(sounds.size());
                        i++;
                    }
                    currentSound = sound;

                    try {
                        loadTrack();
                        if(musicPlayerListener != null){
                            musicPlayerListener.onTrackChanged();
                        }
                        if(musicListener != null){
                            musicListener.onTrackChanged();
                        }
                        if(slideListener != null){
                            slideListener.onStateChanged();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    switch (repeateMode) {
                        case NO_REPEATE: {
                            if (currentSound < sounds.size() - 1) {
                                currentSound = currentSound + 1;
                                try {
                                    loadTrack();
                                    if(musicPlayerListener != null){
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if(musicListener != null){
                                        musicListener.onTrackChanged();
                                    }
                                    if(slideListener != null){
                                        slideListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // At the end of the list with no repeat, the first track is loaded
                                // but started is cleared first, so onPrepared prepares it without
                                // playing. For example, with 4 tracks, finishing index 3 loads
                                // index 0 and stops.
                                currentSound = 0;
                                started = false;
                                try {
                                    loadTrack();
                                    if(musicPlayerListener != null){
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if(musicListener != null){
                                        musicListener.onTrackChanged();
                                    }
                                    if(slideListener != null){
                                        slideListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case REPEATE_ALL: {
                            if (currentSound < sounds.size() - 1) {
                                currentSound = currentSound + 1;
                                try {
                                    loadTrack();
                                    if(musicPlayerListener != null){
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if(musicListener != null){
                                        musicListener.onTrackChanged();
                                    }
                                    if(slideListener != null){
                                        slideListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // With repeat-all, started stays true, so after index 3 of 4 the
                                // first track loads and onPrepared starts it.
                                currentSound = 0;
                                try {
                                    loadTrack();
                                    if(musicPlayerListener != null){
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if(musicListener != null){
                                        musicListener.onTrackChanged();
                                    }
                                    if(slideListener != null){
                                        slideListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param mCover The covers to set.
     */
    public void setCover(Bitmap mCover) {
        if (cover != null && cover.isRecycled()) {
            cover.recycle();
        }
        cover = mCover;
        setCover();
    }

    /**
     * Rebuilds the foreground notification only while started; failures while building it are
     * ignored.
     */
    private void setCover() {
        try{
            if (started) {
                startForeground();
            }
        }catch (Exception e){

        }
    }

    /**
     * Posts the notification under id 10; each call replaces the earlier one with a fresh build,
     * so it also serves as a refresh after pause or track changes.
     */
    public void startForeground() {
        try{
            Notification musicNotification = addNotification();
            startForeground(10, musicNotification);
        }catch (Exception e){

        }
    }
    /**
     * Two overloads with the same name store different listener types: this one sets
     * musicListener, the MediaPlayerListener overload sets musicPlayerListener.
     */
    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicListener = musicPlayerListener;
    }

    public void setMusicPlayerListener(MediaPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    public void setSlideListener(MediaPlayerListener musicPlayerListener) {
        this.slideListener = musicPlayerListener;
    }

    /**
     * Starts playback.
     *
     */
    private void start() {
        // Used only for single-track repeat after seekTo(0), where the player is already prepared
        // and can start at once.
        mPlayer.start();
        startForeground();
        started = true;
        if(musicPlayerListener != null){
            musicPlayerListener.onStateChanged();
        }
        if(musicListener != null){
            musicListener.onStateChanged();
        }
        if(slideListener != null){
            slideListener.onStateChanged();
        }
    }

    /**
     * Builds the big and small notification views from the theme, cover, track name and playback
     * state. getName() needs a current sound, so this must not run on an empty queue.
     */
    private Notification addNotification() {
        // Points the button receiver back at this service each time the notification is built.
        SwitchButtonListener.setListener(this);
        // One receiver serves every rebuild of the notification.
        if (switchButtonListener == null) {
            switchButtonListener = new SwitchButtonListener();
            getApplicationContext().registerReceiver(switchButtonListener, new IntentFilter());
        }

        RemoteViews contentViewBig;
        RemoteViews contentViewSmall;

        int theme = SharedHelper.getSharedPreferences().getTheme();
        // Theme value 1 selects the light layouts and placeholder; any other value uses the
        // default ones.
        if(theme == 1){
            contentViewBig = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget_lite);
            contentViewSmall = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget_small_lite);
        }else{
            contentViewBig = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget);
            contentViewSmall = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_widget_small);
        }

        if (cover != null) {
            contentViewBig.setImageViewBitmap(R.id.cover, cover);
            contentViewSmall.setImageViewBitmap(R.id.cover, cover);
        } else {
            if(theme == 1){
                contentViewBig.setImageViewResource(R.id.cover, R.drawable.noartplaceholder1);
                contentViewSmall.setImageViewResource(R.id.cover, R.drawable.noartplaceholder1);
            }else{
                contentViewBig.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
                contentViewSmall.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
            }
        }

        Intent play = new Intent(WIDGET_BUTTON);
        // All four PendingIntents use request code 0 and flags 0; they stay distinct because each
        // Intent has a different action.
        PendingIntent btnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play, 0);
        contentViewBig.setOnClickPendingIntent(R.id.notificationPlay, btnPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.notificationPlay, btnPendingIntent);

        Intent next = new Intent(WIDGET_BUTTON_NEXT);
        btnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next, 0);
        contentViewBig.setOnClickPendingIntent(R.id.notificationNext, btnPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.notificationNext, btnPendingIntent);

        Intent prev = new Intent(WIDGET_BUTTON_BACK);
        btnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, prev, 0);
        contentViewBig.setOnClickPendingIntent(R.id.notificationBack, btnPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.notificationBack, btnPendingIntent);

        Intent close = new Intent(WIDGET_BUTTON_CLOSE);
        btnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close, 0);
        contentViewBig.setOnClickPendingIntent(R.id.notificationClose, btnPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.notificationClose, btnPendingIntent);


        NotificationCompat.Builder builder = new  NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(getName())
                .setContentText(getName())
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // Only a playing notification is marked ongoing, so a paused one can be swiped away.
        if (isPlaying()) {
            builder.setOngoing(true);
        }
        Notification musicNotification = builder.build();
            // The play button is first drawn as a pause icon and switched to a play icon below
            // when nothing is playing.
            contentViewBig.setImageViewResource(R.id.notificationPlay, R.drawable.pause_w);
            contentViewSmall.setImageViewResource(R.id.notificationPlay, R.drawable.ic_pause_white_48dp);
            contentViewBig.setTextViewText(R.id.notificationTitle, getName());
            contentViewSmall.setTextViewText(R.id.notificationTitle, getName());
            musicNotification.bigContentView = contentViewBig;
            musicNotification.contentView = contentViewSmall;

        if (!isPlaying()) {
            musicNotification.bigContentView.setImageViewResource(R.id.notificationPlay, R.drawable.play_w);
            musicNotification.contentView.setImageViewResource(R.id.notificationPlay, R.drawable.ic_play_arrow_white_48dp);
        }
        return musicNotification;
    }

    @Override
    public void onDestroy() {
        // Releases the player only if checkPlayer ever created it.
        if (mPlayer != null) {
            release();
        }
    }

    private void release() {
        // Releases the player and removes the notification; the effect objects and mPlayer
        // reference are left as they are.
        mPlayer.release();
        stopForeground(true);
    }

    public BassBoost getBassBoost() {
        return bass;
    }

    public Virtualizer getVirtualizer() {
        return this.virtualizer;
    }

    /**
     * Creates the player and its three effects on first use. If any of the four is missing, the
     * player is released and all of them are rebuilt on a new audio session, because the effects
     * are bound to the session id. Exceptions end setup at the step that threw.
     */
    public void checkPlayer() {
        if(sharedPrefs == null){
            // Preferences must be loaded before the init methods below, which read them.
            sharedPrefs = SharedHelper.getSharedPreferences();
        }
        try {
            if(mPlayer == null || equalizer == null || bass == null || virtualizer == null){

                if(mPlayer != null){
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(this);
                mPlayer.setLooping(false); // Set looping
                mPlayer.setOnPreparedListener(this);
                mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                equalizer = new Equalizer(0, mPlayer.getAudioSessionId());
                // Element 0 is the lowest and element 1 the highest band level in millibels;
                // getLevel scales percentages within this range.
                short[] myEQRange = equalizer.getBandLevelRange();
                min_level = myEQRange[0];
                max_level = myEQRange[1];
                equalizer.setEnabled(true);
                initEqualizer();

                bass = new BassBoost(0, mPlayer.getAudioSessionId());
                initBassBoost();
                virtualizer = new Virtualizer(0, mPlayer.getAudioSessionId());
                initVirtualizer();
            }
        }catch (Exception e){

        }

    }

    /**
     * If stop() throws, the player is released and cleared, so checkPlayer must run again before
     * playback.
     */
    public void stop() {
        try {
            mPlayer.stop();
        } catch (Exception e) {
            mPlayer.release();
            mPlayer = null;
        }
        stopForeground(true);
        started = false;
    }

    /**
     * Pauses and notifies listeners; remove decides whether the notification goes away (true) or
     * stays, as stopPlay needs.
     */
    public void pause(boolean remove) {
        mPlayer.pause();
        stopForeground(remove);
        if(musicPlayerListener != null){
            musicPlayerListener.onStateChanged();
        }
        if(musicListener != null){
            musicListener.onStateChanged();
        }
        if(slideListener != null){
            slideListener.onStateChanged();
        }
        started = false;
    }

    /**
     * Logs the error codes, then decides whether to recover. Returning false, when there is no
     * current sound or its URL answers a HEAD request with 200, lets MediaPlayer go on to call
     * onCompletion. Otherwise a search for artist and title starts, started is set so the
     * replacement plays once prepared, and true stops the completion call.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String LOG_TAG = "JUST_MUSIC_LOG";
        switch(what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(LOG_TAG , "unknown media playback error");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(LOG_TAG , "server connection died");
            default:
                Log.e(LOG_TAG , "generic audio playback error");
                break;
        }
        // log media player error
        switch(extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(LOG_TAG , "IO media error");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(LOG_TAG , "media error, malformed");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(LOG_TAG , "media timeout error");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(LOG_TAG , "unsupported media content");
                break;
            default:
                Log.e(LOG_TAG , "unknown playback error");
                break;
        }

        if(getCurrentSound() == null || exists(getCurrentSound().getUrl())){
            return false;
        }
        RequestTask requestTask = new RequestTask(getApplicationContext(), RequestTask.Types.SEARCH, this);
        requestTask.setQuery(getCurrentSound().getArtist() + " - " + getCurrentSound().getTitle());
        requestTask.execute();
        started = true;
        return true;
    }

    /**
     * Sends a HEAD request and reports true only for a 200 response; a redirect counts as missing
     * and any exception returns false. The call blocks until the server answers.
     */
    public boolean exists(String URLName){
        boolean exists = false;
        try {
            // This is a static setting, so it applies to every HttpURLConnection opened afterwards
            // in the process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                exists = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Starts playback only when started was set by init, searchSong, onError or a continuing
     * completion; otherwise the track stays prepared and paused. It always clears initializing and
     * goes through setVolume, which sends the prepare callbacks.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        if(started){
            mediaPlayer.start();
            startForeground();
            started = true;
            if(musicPlayerListener != null){
                musicPlayerListener.onStateChanged();
            }
            if(musicListener != null){
                musicListener.onStateChanged();
            }
            if(slideListener != null){
                slideListener.onStateChanged();
            }
        }
        initializing = false;
        setVolume(1, 1);
    }

    /**
     * Queues a new list without touching the current one and switches back to direct URL playback.
     */
    public void setSounds(List<Sound> sounds) {
        soundsTmp = sounds;
        isPlaylist = false;
    }

    /**
     * Equalizer settings
     */
    public void initEqualizer(){
        try{
            if(sharedPrefs.isEqualizerEnabled()){
                int preset = sharedPrefs.getEqualizerPreset();
                if(preset < 10){
                    int[] presets = EqualizerPresets.getPresetBandLevel(preset);
                    for(int i = 0; i < 5; i++){
                        equalizer.setBandLevel((short) i, (short) getLevel(presets[i]));
                    }
                }else{
                    equalizer.setBandLevel((short) 0, (short) getLevel(sharedPrefs.getBandLevel1()));
                    equalizer.setBandLevel((short) 1, (short) getLevel(sharedPrefs.getBandLevel2()));
                    equalizer.setBandLevel((short) 2, (short) getLevel(sharedPrefs.getBandLevel3()));
                    equalizer.setBandLevel((short) 3, (short) getLevel(sharedPrefs.getBandLevel4()));
                    equalizer.setBandLevel((short) 4, (short) getLevel(sharedPrefs.getBandLevel5()));
                }
            }else{
                equalizer.setBandLevel((short) 0, (short) getLevel(50));
                equalizer.setBandLevel((short) 1, (short) getLevel(50));
                equalizer.setBandLevel((short) 2, (short) getLevel(50));
                equalizer.setBandLevel((short) 3, (short) getLevel(50));
                equalizer.setBandLevel((short) 4, (short) getLevel(50));
            }
        }catch (Exception e){

        }
    }

    public void initBassBoost(){
        // A stored level of 50 gives strength 500; a level of 0 turns the effect off.
        int level = sharedPrefs.getBassBoots();
        bass.setEnabled(level > 0);
        bass.setStrength((short)(level * 10));
    }
    public void initVirtualizer(){
        // Uses the same scaling as bass boost: the stored level times 10, off at 0.
        int level = sharedPrefs.getVirtualizer();
        virtualizer.setEnabled(level > 0);
        virtualizer.setStrength((short)(level * 10));
    }

    /**
     * True only when an active network exists and reports both connected and available.
     */
    private boolean internetEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();
    }

    /**
     * Maps a 0–100 percentage to millibels. With the default range -1500 to 1500, a value of 50
     * gives -1500 + 3000 * 50 / 100 = 0 and 100 gives 1500; multiplying before dividing keeps
     * integer precision.
     */
    private int getLevel(int value){
        return min_level + (max_level - min_level) * value / 100;
    }

    /**
     * Preset 11 is saved as 10, so both select the custom band levels in initEqualizer; the
     * equalizer is then reapplied at once.
     */
    public void setPreset(short preset) {
        if(preset != 11){
            sharedPrefs.setEqualizerPreset(preset);
        }else{
            sharedPrefs.setEqualizerPreset(10);
        }
        initEqualizer();
    }

    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
    }

    public void enableShuffleRepeate(boolean checked) {
        shuffleEnabled = checked;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }



    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * True from the start of a track load until it is set up or prepared; while true, onCompletion
     * does nothing, so a reset player cannot trigger a skip.
     */
    private boolean initializing = false;

    /**
     * Loads sounds[currentSound] without starting it; onPrepared starts it if started is set. An
     * existing local file is opened through a file descriptor; otherwise, when online, the stored
     * URL is streamed, or a search runs for playlists or when setting the URL fails. An empty
     * queue removes the notification.
     */
    private void loadTrack() throws IOException {
        cover = null;
        initializing = true;
        mPlayer.reset();
        if (sounds.size() == 0) {
            cancel();
        } else {
            // With one track the index is forced to 0, so a shuffle or step result can never point
            // past it.
            if (sounds.size() == 1)
                currentSound = 0;
            Sound sound = sounds.get(currentSound);
            File file = new File(sound.getUrl());
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                FileDescriptor fd = fileInputStream.getFD();
                try{
                    mPlayer.setDataSource(fd);
                    mPlayer.prepareAsync();
                    reloaded = false;
                    initializing = false;
                    saveToRecently();
                }catch (Exception e){
                    initializing = false;
                }
                // The stream can be closed after setDataSource because the player has taken the
                // descriptor.
                fileInputStream.close();
            } else {
                // Offline, a non-local track cannot load, so playback pauses and the notification
                // is removed.
                if (!internetEnabled()) {
                    pause(true);
                    if(musicPlayerListener != null){
                        musicPlayerListener.onStateChanged();
                    }
                    if(musicListener != null){
                        musicListener.onStateChanged();
                    }
                    if(slideListener != null){
                        slideListener.onStateChanged();
                    }
                    return;
                }
                try {
                    if (!isPlaylist) {
                        mPlayer.setDataSource(sound.getUrl());
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        mPlayer.prepareAsync();
                        reloaded = false;
                        saveToRecently();
                    } else {
                        searchSong(sound);
                    }

                } catch (Exception e) {
                    searchSong(sound);
                }
            }
            // The cover was cleared at the top, so a playing notification is rebuilt with the
            // placeholder until setCover supplies a new picture.
            setCover();
        }
    }

    /**
     * Replaces the active queue directly and keeps currentSound unchanged, so the caller must keep
     * the index within the new list.
     */
    public void setCurrentSounds(List<Sound> sounds){
        this.sounds = sounds;
    }

    /**
     * Promotes the pending list to the active queue and loads the track at the start position,
     * setting started so onPrepared begins playback. Listeners get init() before loading. Calling
     * it with nothing pending leaves an empty active queue and loads nothing.
     */
    public void init() throws IOException {
        cover = null;
        sounds = soundsTmp;
        soundsTmp = new ArrayList<>();
        // For example, position 3 with five tracks starts at index 3, while a single-track list
        // always starts at 0.
        if (position == -1 || sounds.size() == 1) {
            currentSound = 0;
        } else {
            currentSound = position;
        }

        initializing = true;
        if(musicPlayerListener != null){
            musicPlayerListener.init();
        }
        if(slideListener != null){
            slideListener.init();
        }
        if (sounds.size() != 0) {
            Sound sound = sounds.get(currentSound);
            File file = new File(sound.getUrl());
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                FileDescriptor fd = fileInputStream.getFD();
                mPlayer.reset();
                try {
                    mPlayer.setDataSource(fd);
                } finally {
                    fileInputStream.close();
                }
                mPlayer.prepareAsync();
                reloaded = false;
                started = true;
                saveToRecently();
            } else {

                if (!internetEnabled()) {
                    pause(true);
                    if(musicPlayerListener != null){
                        musicPlayerListener.onStateChanged();
                    }
                    if(musicListener != null){
                        musicListener.onStateChanged();
                    }
                    if(slideListener != null){
                        slideListener.onStateChanged();
                    }
                    return;
                }
                mPlayer.reset();
                try {
                    if (!isPlaylist) {
                        mPlayer.setDataSource(sound.getUrl());
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.prepareAsync();
                        reloaded = false;
                        started = true;
                        saveToRecently();
                    } else {
                        searchSong(sound);
                    }
                } catch (Exception e) {
                    searchSong(sound);
                }
            }
        }
    }

    /**
     * Looks up another source for a track by "artist - title"; the result comes back to onSuccess
     * or onError(). started is set so the replacement plays when prepared.
     */
    private void searchSong(Sound sound) {
        RequestTask requestTask = new RequestTask(getApplicationContext(), RequestTask.Types.SEARCH, this);
        requestTask.setQuery(sound.getArtist() + " - " + sound.getTitle());
        requestTask.execute();
        started = true;
    }

    @Override
    public void onError() {
        initializing = false;
        onCompletion(mPlayer);
    }

    @Override
    public void onSuccess(List<Sound> list) {
        try {
            String url = "";
            for(Sound sound: list){
                if(sound.getDuration() == sounds.get(currentSound).getDuration()){
                    url = sound.getUrl();
                    break;
                }
            }

            if(TextUtils.isEmpty(url)){
                onError();
                return;
            }
            sounds.get(currentSound).setUrl(url);
            mPlayer.reset();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            reloaded = false;
            saveToRecently();
        } catch (Exception e) {
            e.printStackTrace();
            initializing = false;
        }
    }

    /**
     * Besides the volume, this is where listeners hear prepare() after each track is prepared, and
     * where track info is sent over Bluetooth; Bluetooth failures are ignored.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);

        if(musicPlayerListener != null){
            musicPlayerListener.prepare();
        }
        if(musicListener != null){
            musicListener.prepare();
        }
        if(slideListener != null){
            slideListener.prepare();
        }

        try {
            BluetoothSenderUtils.bluetoothNotifyChange(getApplicationContext(), getCurrentSound(), position, sounds.size());
        } catch (Exception e) {

        }
    }

    /**
     * Moves to a random or following track, wrapping from the last index to 0, loads it and tells
     * listeners. Unlike onCompletion, it ignores repeat mode and does not change started.
     */
    public void next() {
        if(sounds == null || sounds.size() == 0){
            return;
        }
        if (shuffleEnabled) {
            if (sounds == null || sounds.size() == 0) {
                return;
            }
            int sound = random.nextInt(sounds.size());
            int i = 0;
            while (sound == currentSound && i < 3) {
                sound = random.nextInt(sounds.size());
                i++;
            }
            currentSound = sound;

        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound = currentSound + 1;

            } else {
                currentSound = 0;
            }
        }
        reloaded = false;

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(musicPlayerListener != null){
            musicPlayerListener.onTrackChanged();
        }
        if(musicListener != null){
            musicListener.onTrackChanged();
        }
        if(slideListener != null){
            slideListener.onTrackChanged();
        }
    }

    /**
     * First press rewinds the current track and marks reloaded; a press while reloaded is still
     * set moves to the previous (or a random) track. For example, at index 0 of 5, two presses
     * load index 4.
     */
    public void back() {
        if (reloaded) {
            if (shuffleEnabled) {
                if (sounds == null || sounds.size() == 0) {
                    return;
                }
                int sound = random.nextInt(sounds.size());
                int i = 0;
                while (sound == currentSound && i < 3) {
                    sound = random.nextInt(sounds.size());
                    i++;
                }
                currentSound = sound;

            } else {
                if (currentSound > 0) {
                    currentSound = currentSound -1;
                } else {
                    currentSound = sounds.size() - 1;
                }
            }
            try {
                loadTrack();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reloaded = false;
            if(musicPlayerListener != null){
                musicPlayerListener.onTrackChanged();
            }
            if(musicListener != null){
                musicListener.onTrackChanged();
            }
            if(slideListener != null){
                slideListener.onTrackChanged();
            }
        } else {
            reloaded = true;
            mPlayer.seekTo(0);
            if(musicPlayerListener != null){
                musicPlayerListener.prepare();
            }
            if(musicListener != null){
                musicListener.prepare();
            }
            if(slideListener != null){
                slideListener.prepare();
            }
        }
    }

    /**
     * Resumes the prepared track; errors, such as an unprepared player, are ignored and leave
     * started unchanged.
     */
    public void startPlay() {
        try{
            mPlayer.start();
            startForeground();
            if(musicPlayerListener != null){
                musicPlayerListener.onStateChanged();
            }
            if(musicListener != null){
                musicListener.onStateChanged();
            }
            if(slideListener != null){
                slideListener.onStateChanged();
            }
            started = true;
        }catch (Exception e){

        }
    }

    /**
     * Pauses but keeps a notification: pause(false) leaves it up, and startForeground rebuilds it
     * with the play icon because the player is no longer playing.
     */
    public void stopPlay() {
        pause(false);
        startForeground();
        if(musicListener != null){
            musicListener.onStateChanged();
        }
        if(musicPlayerListener != null){
            musicPlayerListener.onStateChanged();
        }
        if(slideListener != null){
            slideListener.onStateChanged();
        }
        started = false;
    }

    /**
     * Pauses, removes the notification and notifies listeners.
     */
    public void close() {
        mPlayer.pause();
        stopForeground(true);
        if(musicPlayerListener != null){
            musicPlayerListener.onStateChanged();
        }
        if(musicListener != null){
            musicListener.onStateChanged();
        }
        if(slideListener != null){
            slideListener.onStateChanged();
        }
    }

    public void cancel() {
        stopForeground(true);
    }

    public Sound getCurrentSound() {
        // Returns null for an empty queue or when the index equals the list size, as after a list
        // shrinks; for example, with 3 sounds and index 3 the result is null.
        return sounds.size() == 0 || sounds.size() == getCurrentSoundPosition() ? null : sounds.get(currentSound);
    }

    public int getCurrentSoundId() {
        try{
            // Returns -1 while paused, so callers can tell which track is actually sounding.
            return mPlayer.isPlaying() && sounds != null && sounds.size() > 0 ? sounds.get(currentSound).getIdSound() : -1;
        }catch (Exception e){
            return -1;
        }

    }

    public int getCurrentSoundPosition() {
        return currentSound;
    }

    private String getName() {
        // Throws when there is no current sound, so addNotification must run only with a loaded
        // track.
        Sound sound = getCurrentSound();
        return sound.getArtist() + " - " + sound.getTitle();
    }

    /**
     * Marks the current Sound as a recent entry and stores it unless a saved entry has the same
     * nonzero id or the same URL. Once the saved count reaches the preference limit, one entry is
     * deleted first, by id or else by URL. The Sound in the queue is itself changed.
     */
    private void saveToRecently() {
        Sound sound = sounds.get(currentSound);
        sound.setIdPlaylist(0);
        sound.setType("recently");
        try {
            boolean exists = false;
            List<Sound> savedSounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
            for (Sound s : savedSounds) {
                if ((sound.getIdSound() != 0 && s.getIdSound() == sound.getIdSound()) || sound.getUrl().equals(s.getUrl())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                if (savedSounds.size() < SharedHelper.getSharedPreferences().getRecentlyCount()) {
                    HelperFactory.getHelper().getSoundDao().create(sound);
                } else {
                    // the list is full: drop the oldest entry before adding
                    if (savedSounds.get(0).getIdSound() != 0) {
                        HelperFactory.getHelper().getSoundDao().deleteSound(savedSounds.get(0).getIdSound());
                    } else {
                        HelperFactory.getHelper().getSoundDao().deleteSound(savedSounds.get(0).getUrl());
                    }
                    HelperFactory.getHelper().getSoundDao().create(sound);
                }
            }

            // Copies the current URL to every stored row with the same id, so a URL found by
            // search is kept in each playlist that holds this track.
            if(!sound.getType().equals("file") && sound.getIdSound() != 0){
                List<Sound> newSounds = HelperFactory.getHelper().getSoundDao().getSoundsById(sound.getIdSound());
                for (Sound s : newSounds) {
                    HelperFactory.getHelper().getSoundDao().updateSoundUrl(s.getIdSound(), s.getIdPlaylist(), sound.getUrl());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        // Treats a missing player or an exception as not playing.
        boolean playing = false;
        try{
            if (mPlayer != null && mPlayer.isPlaying()) {
                playing = true;
            }
        }catch (Exception e){

        }
        return playing;
    }

    /**
     * Promotes a pending list, if any, and sets the index without loading anything; the caller
     * loads or starts the track afterwards.
     */
    public void currentSound(int currentSound) {
        if(soundsTmp.size() > 0){
            sounds = soundsTmp;
            soundsTmp = new ArrayList<>();
        }
        this.currentSound = currentSound;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    /**
     * Lets clients in the same process call the service's methods directly after binding.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Returns 0 when the player is missing or in a state that throws.
     */
    public int getCurrentPosition() {
        int time = 0;
        try{
            time = mPlayer.getCurrentPosition();
        }catch (Exception e){

        }
        return time;
    }

    public void seekTo(int value){
        mPlayer.seekTo(value);
    }

    /**
     * Milliseconds as reported by the player; it is only meaningful once a track is prepared.
     */
    public int getDuration(){
        return mPlayer.getDuration();
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener){
        // Has no effect before checkPlayer has made a player.
        if(mPlayer != null){
            mPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    /**
     * Single binder instance returned by every onBind call.
     */
    private final IBinder mBinder = new LocalBinder();

    public void setIsPlaylist(boolean value) {
        isPlaylist = value;
    }

    /**
     * Overwrites the current Sound's artist and title in place and passes them on. It throws if
     * there is no current sound.
     */
    public void metadataUpdated(String title, String artist) {
        getCurrentSound().setArtist(artist);
        getCurrentSound().setTitle(title);
        if(musicPlayerListener != null){
            musicPlayerListener.metadataUpdated(title, artist);
        }
        if(slideListener != null){
            slideListener.metadataUpdated(title, artist);
        }
    }
}
