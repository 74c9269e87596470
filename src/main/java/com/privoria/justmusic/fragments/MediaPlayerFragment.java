/*
 * Runs the full-screen player screen. It inflates a themed layout and binds the transport buttons,
 * seek bar, cover art and lyrics panel to the playback service from
 * JustMusicApplication.getSevice(), then keeps them in step through the MediaPlayerListener
 * callbacks init, prepare, onTrackChanged and onStateChanged. When the activity intent carries
 * extras, the fragment starts the requested list entry through doInBackground(PLAY); otherwise it
 * attaches to whatever the service is already playing. Cover art comes from embedded metadata, a
 * stored cover URL or a COVER request, and lyrics come from a DownloadThread with a LYRICS request
 * as fallback. The inflated view, cover URL, lyrics text and start flag live in static fields, so
 * they outlive a single fragment instance and are reset on every track change.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MediaPlayerListener;
import com.privoria.justmusic.interfaces.TolbarClickListener;
import com.privoria.justmusic.lyrics.DownloadThread;
import com.privoria.justmusic.lyrics.modules.Lyrics;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MetadataRetriever;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the service's player listener, the seek bar's change listener, the click handler for
 * every control, the buffering listener, and the callback for both the lyrics thread and
 * RequestTask lyrics lookups.
 */
public class MediaPlayerFragment extends BaseFragment implements MediaPlayerListener, SeekBar
        .OnSeekBarChangeListener, View.OnClickListener, MediaPlayer.OnBufferingUpdateListener, Lyrics.Callback, RequestTask.OnTaskListener {

    /**
     * Bundle key under which onSaveInstanceState stores the list position; onCreateView reads it
     * back.
     */
    private static final String TAG_NAME = "TAG_NAME";
    /**
     * Activity-intent extra holding the list index to start. Whether the intent has any extras at
     * all selects the start-playback path in onCreateView.
     */
    private static final String TAG_POSITION = "position";
    /**
     * Request kinds passed to doInBackground and kept in type. Only PLAY makes prepare rebuild the
     * labels and start the seek-bar loop.
     */
    public static final int PLAY = 0;
    public static final int NEXT = 1;
    public static final int PREVIOUS = 2;
    /**
     * Rebuilt in every onCreateView with the theme's placeholder set for an empty URI, so setCover
     * with imageUrl "" shows the placeholder.
     */
    public static DisplayImageOptions imageOptions;
    /**
     * Labels of the track last set by initPlayer, init or currentSound. Only the first two replace
     * empty tags with "Unknown artist" or "Unknown track".
     */
    public static String artist = null;
    public static String track = null;
    /**
     * The last inflated layout, held statically so the static findViewById, expandToolbar and
     * hideHint can reach it. Every onCreateView replaces it.
     */
    private static View view;
    /**
     * Used with a UTC time zone, so a Date built from elapsed milliseconds prints as elapsed
     * minutes and seconds. Only minutes within the hour show: 3725 s prints as 02:05.
     */
    private static final String TIME_FORMAT = "mm:ss";
    /**
     * URL of the cover now shown. "" means no URL has been resolved yet, which makes getCover
     * query for one and setCover fall back to metadata or the placeholder.
     */
    private static String imageUrl = "";
    /**
     * Service track position that imageUrl belongs to, or -1 after a reset. onCreateView reuses
     * imageUrl only while this equals the service's current position.
     */
    private static int imagePosition = -1;
    /**
     * The last doInBackground request; prepare checks it for PLAY.
     */
    private int type;
    /**
     * Set when prepare runs or when the fragment attaches to running playback. While it is false,
     * play, next and back clicks are ignored. doInBackground and onTrackChanged clear it.
     */
    private static boolean isStarted;
    /**
     * Lyrics for the current track, as plain text or HTML. "" means none are loaded, so initPlayer
     * starts a download and the lyrics button refuses to open the panel.
     */
    private static String lyricsText = "";
    /**
     * Whether the app bar is collapsed with the lyrics panel showing; collapseToolbar and
     * expandToolbar flip it.
     */
    private static boolean isCollapsed = false;
    private static AppBarLayout appbarLayout;
    /**
     * Drives the once-a-second seek-bar refresh; onDestroy clears its callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the user drags the seek bar. The refresh loop then leaves the thumb alone, and
     * prepare does not start another loop.
     */
    private boolean startedTracking;
    private TextView time;
    private TolbarClickListener menuItemClickListener;
    private TextView allTime;
    private TextView text;
    private Button play;
    private Button repeate;
    private Button shuffle;
    private ImageView imageView;
    /**
     * Index into sounds of the track chosen to play; it is saved across recreation.
     */
    private int position;
    private SeekBar seekBar;
    private SimpleDateFormat sdf;
    /**
     * Formatted length of the current track, reapplied to allTime on every progress change.
     */
    private String duration;
    /**
     * Playlist handed to the service on PLAY. It comes from the service at creation, or is empty
     * when there is no service.
     */
    private List<Sound> sounds;
    private static Button lyrics;
    /**
     * Set by init() and cleared by prepare(). While it is true, onStateChanged leaves the play
     * button alone.
     */
    private boolean inited = false;
    private Toolbar toolbar;
    /**
     * Receives star clicks. It is null when the framework builds the fragment through the
     * no-argument constructor, so every use checks it.
     */
    private OnDialogCreateListener listener;

    /**
     * Lets the framework recreate the fragment; both listeners stay null on this path.
     */
    public MediaPlayerFragment(){}

    @SuppressLint("ValidFragment")
    public MediaPlayerFragment (OnDialogCreateListener listener, TolbarClickListener menuItemClickListener){
        this.listener = listener;
        this.menuItemClickListener = menuItemClickListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list position survives recreation; the rest of the screen state lives in static
        // fields or in the service.
        outState.putInt(TAG_NAME, position);
    }

    /**
     * Factory that passes both listeners on to the two-argument constructor.
     */
    public static MediaPlayerFragment newInstance(OnDialogCreateListener listener, TolbarClickListener menuItemClickListener) {
        return new MediaPlayerFragment(listener, menuItemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Searches the shared static layout, so it works from static methods but always returns views
     * of the last inflated instance. Call it only after onCreateView has set view.
     */
    private static View findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState; the intent extra read further
            // down overrides it when extras are present.
            position = savedInstanceState.getInt(TAG_NAME);
        }
        Context contextThemeWrapper;
        // A theme value of 1 selects the alternate style and the "1"-suffixed drawables
        // throughout; any other value uses the default set.
        if(SharedHelper.getSharedPreferences().getTheme() == 1) {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme2);
        }
        else {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        }

        // Inflating through a clone of the inflater bound to the wrapper gives the layout the
        // chosen theme without changing the activity's own theme.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        view = localInflater.inflate(R.layout.music_fragment, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
        if(SharedHelper.getSharedPreferences().getTheme() == 1){
        toolbar.setPopupTheme(R.style.AppTheme2);
        }
        // Failures while inflating the menu or setting the navigation icon, including missing
        // classes, are swallowed so the screen still opens without them.
        try {
            toolbar.inflateMenu(R.menu.player);
        }
        catch (Exception e){

        }
        catch (NoClassDefFoundError e){

        }
        try {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
        catch (Exception e){

        }
        catch (NoClassDefFoundError e){

        }
        // The back arrow hands off to the host's navigation handler when one was supplied.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItemClickListener != null){
                    menuItemClickListener.onNavigationItemClick();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        // Hides the first menu item unless the service exists and its equalizer, bass boost and
        // virtualizer are all non-null.
        if (JustMusicApplication.getSevice() == null || JustMusicApplication.getSevice().getEqualizer() == null || JustMusicApplication
                .getSevice().getBassBoost() == null || JustMusicApplication.getSevice().getVirtualizer() == null ) {
            toolbar.getMenu().getItem(0).setVisible(false);
        }

        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.noartplaceholder1)
                    .build();
        }
        else{
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.noartplaceholder)
                    .build();
        }

        appbarLayout = (AppBarLayout) findViewById(R.id.appBar);
        text = (TextView) view.findViewById(R.id.text);
        // Seek-bar progress and track durations are in seconds and are multiplied by 1000 before
        // formatting. For example, 185 s becomes Date(185000) and prints as 03:05.
        sdf = new SimpleDateFormat(TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Registers for service callbacks before any playback starts below, so init and prepare
        // reach this instance.
        if (JustMusicApplication.getSevice() != null) {
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }

        imageView = (ImageView) findViewById(R.id.cover);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        time = (TextView) findViewById(R.id.time);
        allTime = (TextView) findViewById(R.id.duration);

        play = (Button) findViewById(R.id.play);
        repeate = (Button) findViewById(R.id.repeat);
        shuffle = (Button) findViewById(R.id.shuffle);
        lyrics = (Button) findViewById(R.id.lyrics);
        Button star = (Button) findViewById(R.id.star);
        Button next = (Button) findViewById(R.id.next);
        Button back = (Button) findViewById(R.id.back);

        if(SharedHelper.getSharedPreferences().getTheme() == 1) {
            play.setBackgroundResource(R.drawable.play1);
            next.setBackgroundResource(R.drawable.nexttrack1);
            back.setBackgroundResource(R.drawable.prevtrack1);
            star.setBackgroundResource(R.drawable.star1);
            lyrics.setBackgroundResource(R.drawable.lyrics_inactive1);
            imageView.setImageResource(R.drawable.noartplaceholder1);
        }

        // Every control routes to onClick, which switches on the view id.
        star.setOnClickListener(this);
        view.findViewById(R.id.copyLyrics).setOnClickListener(this);
        play.setOnClickListener(this);
        repeate.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        lyrics.setOnClickListener(this);
        next.setOnClickListener(this);
        back.setOnClickListener(this);
        findViewById(R.id.artist).setOnClickListener(this);

        Intent intent = getActivity().getIntent();
        intent.getDataString();

        // Without a service the screen keeps its default widgets and no playback starts.
        if (JustMusicApplication.getSevice() != null) {
            sounds = JustMusicApplication.getSevice().getSounds();
        } else {
            sounds = new ArrayList<>();
        }

        if (JustMusicApplication.getSevice() == null) {
            return view;
        }

        // Extras decide the mode. With extras, the fragment starts the requested track; without
        // them, it mirrors what the service is already playing.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // getInt returns 0 when extras exist but lack this key, so the first list entry is
            // played in that case.
            int position = bundle.getInt(TAG_POSITION);
            this.position = position;

            // Reuses the cached imageUrl when it was resolved for the service's current position.
            // Otherwise it clears the URL, so setCover shows embedded art or the placeholder until
            // getCover resolves one.
            if (imagePosition == JustMusicApplication.getSevice().getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                setCover();
            }

            // Starts or switches playback. currentSound then fills the title, artist and zero time
            // from the list entry at once, before the service reports prepare.
            doInBackground(PLAY);

            currentSound(position);
        } else {
            // Attaching to existing playback: this branch syncs the play icon, unlocks the
            // controls at once and starts the seek-bar loop, because initPlayer and the loop are
            // not run from here any other way.
            if (JustMusicApplication.getSevice().isPlaying())
            {
                if(SharedHelper.getSharedPreferences().getTheme() == 1) {
                    play.setBackgroundResource(R.drawable.pause1);
                }
                else{
                    play.setBackgroundResource(R.drawable.pause);
                }
            }

            isStarted = true;

            if (imagePosition == JustMusicApplication.getSevice().getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                setCover();
            }
            initPlayer();

            startListener();
        }

            // Shows the repeat icon for the service's current mode; any other mode value leaves
            // the layout's default icon.
            switch (JustMusicApplication.getSevice().getRepeateMode()) {
                case MediaPlayerService.NO_REPEATE:
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        repeate.setBackgroundResource(R.drawable.repeatoff1);
                    }
                    else{
                        repeate.setBackgroundResource(R.drawable.repeatoff);
                    }
                    break;
                case MediaPlayerService.SINGLE_TRACK_REPEATE:
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        repeate.setBackgroundResource(R.drawable.repeatone1);
                    }
                    else{
                        repeate.setBackgroundResource(R.drawable.repeatone);
                    }
                    break;
                case MediaPlayerService.REPEATE_ALL:
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        repeate.setBackgroundResource(R.drawable.repeaton1);
                    }
                    else{
                        repeate.setBackgroundResource(R.drawable.repeaton);
                    }
                    break;
            }

        if (JustMusicApplication.getSevice().isShuffleEnabled()) {
            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                shuffle.setBackgroundResource(R.drawable.shuffleon1);
            }
            else {
                shuffle.setBackgroundResource(R.drawable.shuffleon);
            }
        } else {
            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                shuffle.setBackgroundResource(R.drawable.shuffleoff1);
            } else {
                shuffle.setBackgroundResource(R.drawable.shuffleoff);
            }
        }

        // Routes the service's buffering percentage to onBufferingUpdate, so the secondary
        // progress shows how much of the track has loaded.
        setOnBufferingUpdateListener();

        // The first-run hint overlay stays until any hint element is tapped; HintClick then hides
        // it and records that it was shown.
        if (SharedHelper.initSharedPreferences(getActivity()).isPlayerShowedFisrtTime()) {
            view.findViewById(R.id.playerHint).setVisibility(View.VISIBLE);
            HintClick click = new HintClick();
            view.findViewById(R.id.playerHint).setOnClickListener(click);
            view.findViewById(R.id.equalizerHint).setOnClickListener(click);
            view.findViewById(R.id.trackListHint).setOnClickListener(click);
            view.findViewById(R.id.lyricsHint).setOnClickListener(click);
            view.findViewById(R.id.gotItButton).setOnClickListener(click);
        }

        return view;
    }

    /**
     * Shows the given bitmap, or the theme placeholder for null. Non-null bitmaps are also passed
     * to the service on Jelly Bean and later while the fragment is attached.
     */
    public void setCover(Bitmap bitmap){

        if (bitmap != null){
            imageView.setImageBitmap(bitmap);
            if (bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        else{
            if(SharedHelper.getSharedPreferences().getTheme() == 1) {
                imageView.setImageResource(R.drawable.noartplaceholder1);
            }
            else{
                imageView.setImageResource(R.drawable.noartplaceholder);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null && bitmap != null) {
            JustMusicApplication.getSevice().setCover(bitmap);
        }
    }

    /**
     * Picks the cover source. A sound with id 0 and no resolved URL gets its art from
     * MetadataRetriever; every other case goes to ImageLoader with imageUrl, where "" shows the
     * placeholder from imageOptions.
     */
    public void setCover() {
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (sound != null && sound.getIdSound() == 0 && TextUtils.isEmpty(imageUrl)) {
            new MetadataRetriever(getActivity(), sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                @Override
                public void onError(Sound sound) {
                    setCover(null);
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    setCover(bitmap);
                }
            }).execute();

        } else {
            // The loading outcomes only update the service's cover, and only on Jelly Bean or
            // later while the fragment is attached. A failure or cancel clears that cover with
            // null.
            ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null) {
                        JustMusicApplication.getSevice().setCover(null);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null) {
                        JustMusicApplication.getSevice().setCover(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null) {
                        JustMusicApplication.getSevice().setCover(null);
                    }
                }
            });
        }
    }

    /**
     * Resets the elapsed label and starts a self-reposting runnable that runs once at once, then
     * every 1000 ms until onDestroy clears the handler. Each call starts another such chain.
     */
    private void startListener() {
        time.setText(sdf.format(new Date(0)));
        allTime.setText(duration);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts the service position from milliseconds to seconds to match the seek
                // bar's scale; for example, 61500 ms gives progress 61. The update is skipped
                // while the user drags.
                if (!startedTracking && JustMusicApplication.getSevice() != null) {
                    seekBar.setProgress(JustMusicApplication.getSevice().getCurrentPosition() / 1000);
                }

                mHandler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the artist copies its name into MainActivity's search text and then
            // navigates through the host. This needs a parent fragment whose activity is a
            // MainActivity.
            case R.id.artist:
                ((MainActivity)getParentFragment().getActivity()).setSearchText(((TextView) findViewById(R.id.artist)).getText().toString());
                if (menuItemClickListener != null){
                    menuItemClickListener.onNavigationItemClick();
                }
                break;
            case R.id.copyLyrics:
                try {
                    Sound song = JustMusicApplication.getSevice().getCurrentSound();

                    String textToCopy;
                    // Lyrics containing any of these HTML markers are rendered to plain text
                    // first; other lyrics are copied as they are.
                    if (lyricsText.contains("<p>") || lyricsText.contains("</br>") || lyricsText.contains("<br />")) {
                        textToCopy = Html.fromHtml(lyricsText).toString();
                    } else {
                        textToCopy = lyricsText;
                    }
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip holds "artist - title:", the lyrics, a blank line, then an app
                    // label and the market link string. Any failure here, such as having no
                    // current sound, is swallowed without a toast.
                    ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + ":\n" + textToCopy + "\n\n" + "Just Music - " +
                            getString(R.string.market_link));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    //ignored
                }
                break;
            case R.id.repeat:
                // Each tap moves the mode around a cycle: off goes to repeat-all, repeat-all to
                // repeat-one, and repeat-one back to off. The icon and a toast follow the new
                // mode.
                switch (JustMusicApplication.getSevice().getRepeateMode()) {
                    case MediaPlayerService.NO_REPEATE:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.REPEATE_ALL);
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            repeate.setBackgroundResource(R.drawable.repeaton1);
                        }
                        else{
                            repeate.setBackgroundResource(R.drawable.repeaton);
                        }
                        Toast.makeText(getActivity(), R.string.repeate_all, Toast.LENGTH_SHORT).show();
                        break;

                    case MediaPlayerService.SINGLE_TRACK_REPEATE:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.NO_REPEATE);
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            repeate.setBackgroundResource(R.drawable.repeatoff1);
                        }
                        else{
                            repeate.setBackgroundResource(R.drawable.repeatoff);
                        }
                        Toast.makeText(getActivity(), R.string.repeate_off, Toast.LENGTH_SHORT).show();
                        break;

                    case MediaPlayerService.REPEATE_ALL:
                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.SINGLE_TRACK_REPEATE);
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            repeate.setBackgroundResource(R.drawable.repeatone1);
                        }
                        else{
                            repeate.setBackgroundResource(R.drawable.repeatone);
                        }
                        Toast.makeText(getActivity(), R.string.repeate_one, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;

            case R.id.star:
                if (listener != null ) {
                    listener.addSongToPlaylist(JustMusicApplication.getSevice().getCurrentSound());
                }
                break;

            case R.id.lyrics:
                // The panel toggles only when lyrics are loaded. Collapsing the app bar reveals
                // the lyrics, and expanding it hides them.
                if (!TextUtils.isEmpty(lyricsText)) {
                    if (isCollapsed){
                        expandToolbar();
                        Toast.makeText(getActivity(), R.string.hideLyrics, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        collapseToolbar();
                        Toast.makeText(getActivity(), R.string.showLyrics, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.unavailableLyrics, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.shuffle:
                // Flips the service flag, then reads it back, so the icon and toast follow the
                // state the service actually reports.
                JustMusicApplication.getSevice().enableShuffleRepeate(!JustMusicApplication.getSevice().isShuffleEnabled());
                if (JustMusicApplication.getSevice().isShuffleEnabled()) {
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        shuffle.setBackgroundResource(R.drawable.shuffleon1);
                    }
                    else {
                        shuffle.setBackgroundResource(R.drawable.shuffleon);
                    }
                    Toast.makeText(getActivity(), R.string.shuffle_on, Toast.LENGTH_SHORT).show();
                } else {
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        shuffle.setBackgroundResource(R.drawable.shuffleoff1);
                    } else {
                        shuffle.setBackgroundResource(R.drawable.shuffleoff);
                    }
                    Toast.makeText(getActivity(), R.string.shuffle_off, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.back:
                // Next, back and play do nothing until isStarted is set, so taps between a request
                // and its prepare callback never reach the service.
                if (isStarted) {
                    doInBackground(PREVIOUS);
                }
                break;

            case R.id.play:

                if (isStarted) {
                    // Toggles on the service's live playing state rather than on the icon, then
                    // sets the icon to the action now offered.
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        JustMusicApplication.getSevice().pause(true);
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            play.setBackgroundResource(R.drawable.play1);
                        }
                        else{
                            play.setBackgroundResource(R.drawable.play);
                        }
                    } else {
                        JustMusicApplication.getSevice().startPlay();
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            play.setBackgroundResource(R.drawable.pause1);
                        }
                        else{
                            play.setBackgroundResource(R.drawable.pause);
                        }
                    }
                }
                break;

            case R.id.next:
                if (isStarted) {
                    doInBackground(NEXT);
                }
                break;
        }

    }

    /**
     * Marks the panel open, then collapses the app bar by sending its behavior a nested fling with
     * a velocity of 10000. After that it shows the lyrics layout and the copy button and switches
     * the lyrics icon to its active drawable.
     */
    public void collapseToolbar() {
        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            lyrics.setBackgroundResource(R.drawable.lyrics1);
        }
        else{
            lyrics.setBackgroundResource(R.drawable.lyrics);
        }
        isCollapsed = true;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.onNestedFling((CoordinatorLayout) findViewById(R.id.coordLayout), appbarLayout, null, 0, 10000, true);
        }
        if (view != null && findViewById(R.id.lyricsLayout) != null) {
            findViewById(R.id.lyricsLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.copyLyrics).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so it works without an instance, and it returns at once if no layout has been built
     * yet. It resets the behavior's offset to 0 and sends a 1 px pre-scroll so the app bar lays
     * out fully expanded. It then hides the lyrics panel and copy button.
     */
    public static void expandToolbar() {
        if (appbarLayout == null || lyrics == null) {
            return;
        }
        isCollapsed = false;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.getTopAndBottomOffset();
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll((CoordinatorLayout) view.findViewById(R.id.coordLayout), appbarLayout, null, 0, 1, new int[2]);
        }
        if (view != null && view.findViewById(R.id.lyricsLayout) != null) {
            view.findViewById(R.id.lyricsLayout).setVisibility(View.GONE);
            view.findViewById(R.id.copyLyrics).setVisibility(View.GONE);
        }
        if(SharedHelper.getSharedPreferences().getTheme() == 1) {
            lyrics.setBackgroundResource(R.drawable.lyrics_off1);
        }
        else{
            lyrics.setBackgroundResource(R.drawable.lyrics_off);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires both for loop updates and for drags, so the elapsed label follows the thumb while
        // the user drags; progress is in seconds.
        time.setText(sdf.format(new Date(progress * 1000)));
        allTime.setText(duration);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh loop from moving the thumb until the finger is released.
        startedTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only on release, converting seconds back to milliseconds; for example, progress 90
        // seeks to 90000 ms.
        JustMusicApplication.getSevice().seekTo(seekBar.getProgress() * 1000);
        startedTracking = false;
    }

    /**
     * Fills the screen from the service's current sound. Cached lyrics show at once; otherwise a
     * DownloadThread fetches them and reports to onLyricsDownloaded. Duration, title, underlined
     * artist and seek-bar range follow. With no current sound nothing changes.
     */
    public void initPlayer() {
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (sound != null) {
            if (!TextUtils.isEmpty(lyricsText)) {
                if (lyricsText.contains("<p>") || lyricsText.contains("</br>") || lyricsText.contains("<br />")) {
                    text.setText(Html.fromHtml(lyricsText) + "\n\n\n\n\n");
                } else {
                    text.setText(lyricsText + "\n\n\n\n\n");
                }
                if(SharedHelper.getSharedPreferences().getTheme() == 1) {
                    lyrics.setBackgroundResource(R.drawable.lyrics_off1);
                }
                else{
                    lyrics.setBackgroundResource(R.drawable.lyrics_off);
                }
            } else {
                new DownloadThread(this, sound.getArtist(), sound.getTitle()).start();
            }
            duration = sdf.format(new Date(sound.getDuration() * 1000));
            artist = sound.getArtist();
            track = sound.getTitle();
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown artist";
            }
            if (TextUtils.isEmpty(track)) {
                track = "Unknown track";
            }
            // Underlines the whole artist name as a tap target; onClick turns a tap on it into a
            // search.
            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            ((TextView) findViewById(R.id.title)).setText(track);
            ((TextView) findViewById(R.id.artist)).setText(content);

            // A max equal to the duration in seconds makes each progress unit one second of the
            // track.
            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    public void init() {
        // Runs when the service begins loading a track and sets the labels and range from the new
        // sound. A failure to read the sound is swallowed, and nothing changes.
        Sound sound = null;
        try {
            sound = JustMusicApplication.getSevice().getCurrentSound();
        } catch (Exception e) {
            //ignored
        }
        if (sound != null) {

            duration = sdf.format(new Date(sound.getDuration() * 1000));
            artist = sound.getArtist();
            track = sound.getTitle();
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown artist";
            }
            if (TextUtils.isEmpty(track)) {
                track = "Unknown track";
            }

            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            ((TextView) findViewById(R.id.title)).setText(track);
            ((TextView) findViewById(R.id.artist)).setText(content);

            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);
            // The transport icons use their active drawables only while the service is playing;
            // otherwise the inactive set is used whatever the theme.
            if (JustMusicApplication.getSevice().isPlaying()) {
                if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                    play.setBackgroundResource(R.drawable.pause1);
                    findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack1);
                    findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack1);
                }
                else {
                    findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack);
                    findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack);
                    play.setBackgroundResource(R.drawable.pause);
                }
            } else {
                findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack_inactive);
                findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack_inactive);
                play.setBackgroundResource(R.drawable.pause_inactive);
            }

            // Clears the per-track cover and lyrics caches and the buffered bar. It also sets
            // inited, so onStateChanged ignores changes until prepare runs.
            imageUrl = "";
            inited = true;
            lyricsText = "";
            if (seekBar != null) {
                seekBar.setSecondaryProgress(0);
            }
            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                lyrics.setBackgroundResource(R.drawable.lyrics_inactive1);
            }
            else {
                lyrics.setBackgroundResource(R.drawable.lyrics_inactive);
            }
        }
    }

    /**
     * Only non-empty values overwrite the labels; the static artist and track fields are not
     * updated here.
     */
    @Override
    public void metadataUpdated(String title, String artist) {
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }

        if (!TextUtils.isEmpty(artist)) {
            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            ((TextView) findViewById(R.id.artist)).setText(content);
        }
    }

    /**
     * On a track change, everything tied to the previous track is dropped. Caches reset, the
     * lyrics panel closes, controls lock until prepare, the buffered bar clears and the
     * placeholder cover shows. initPlayer then starts fetching lyrics for the new sound.
     */
    @Override
    public void onTrackChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageUrl = "";
                imagePosition = -1;
                lyricsText = "";
                expandToolbar();
                isStarted = false;
                seekBar.setSecondaryProgress(0);
                if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                    lyrics.setBackgroundResource(R.drawable.lyrics_inactive1);
                }
                else {
                    lyrics.setBackgroundResource(R.drawable.lyrics_inactive);
                }

                setCover(null);

                initPlayer();
                Sound sound = JustMusicApplication.getSevice().getCurrentSound();
                if (toolbar != null && sound != null) {
                    // The ringtone, details, tag editor, album and artist items show only for
                    // sounds with id 0 and are hidden for the rest; prepare repeats this rule.
                    if (sound.getIdSound() == 0) {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(true);
                        toolbar.getMenu().findItem(R.id.details).setVisible(true);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(true);
                    }
                    else{
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(false);
                        toolbar.getMenu().findItem(R.id.details).setVisible(false);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(false);
                    }
                }
            }
        });

    }

    @Override
    public void onStateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored between init() and prepare(). Outside that window, once playback has
                // started, the play icon follows the service's playing state.
                if (!inited) {
                    if (MediaPlayerFragment.isStarted) {
                        if (JustMusicApplication.getSevice().isPlaying()) {
                            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                                play.setBackgroundResource(R.drawable.pause1);
                            }
                            else{
                                play.setBackgroundResource(R.drawable.pause);
                            }
                        } else {
                            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                                play.setBackgroundResource(R.drawable.play1);
                            }
                            else{
                                play.setBackgroundResource(R.drawable.play);
                            }
                            // When a sound with a nonzero id is paused while no network is usable,
                            // a connectivity toast is also shown.
                            if (!internetEnabled() && view != null && JustMusicApplication.getSevice().getCurrentSound()
                                    .getIdSound() != 0) {
                                Toast.makeText(MediaPlayerFragment.this.getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    inited = false;
                }
            }
        });
    }

    /**
     * Called by the service when the track is ready, and straight from doInBackground when the
     * chosen track is already playing. It unlocks the controls, syncs the menu and icons and loads
     * the cover. For PLAY requests it also rebuilds the labels and starts the seek-bar loop.
     */
    @Override
    public void prepare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaPlayerFragment.isStarted = true;
                Sound sound = JustMusicApplication.getSevice().getCurrentSound();
                if (toolbar != null && sound != null) {
                    if (sound.getIdSound() == 0) {
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(true);
                        toolbar.getMenu().findItem(R.id.details).setVisible(true);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(true);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(true);
                    }
                    else{
                        toolbar.getMenu().findItem(R.id.ringtone).setVisible(false);
                        toolbar.getMenu().findItem(R.id.details).setVisible(false);
                        toolbar.getMenu().findItem(R.id.tagEditor).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toAlbum).setVisible(false);
                        toolbar.getMenu().findItem(R.id.toArtist).setVisible(false);
                    }
                }
                if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        play.setBackgroundResource(R.drawable.pause1);
                    }
                    else{
                        play.setBackgroundResource(R.drawable.play1);
                    }
                    findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack1);
                    findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack1);
                }
                else {
                    findViewById(R.id.next).setBackgroundResource(R.drawable.nexttrack);
                    findViewById(R.id.back).setBackgroundResource(R.drawable.prevtrack);
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        play.setBackgroundResource(R.drawable.pause);
                    }
                    else{
                        play.setBackgroundResource(R.drawable.play);
                    }
                }

                // Sounds with id 0 try embedded art first and fall back to getCover on error; all
                // other sounds go straight to getCover.
                if (sound != null) {
                    if (sound.getIdSound() == 0) {
                        new MetadataRetriever(getActivity(), sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                            @Override
                            public void onError(Sound sound) {
                                getCover(sound);
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                setCover(bitmap);
                            }
                        }).execute();
                    } else {
                        getCover(sound);
                    }
                }
                if (type == PLAY) {
                    initPlayer();
                    if (!startedTracking)
                        startListener();
                }
                // Registers the buffering listener again and closes the init-to-prepare window, so
                // onStateChanged applies again.
                setOnBufferingUpdateListener();
                inited = false;
            }
        });
    }

    private void setOnBufferingUpdateListener() {
        JustMusicApplication.getSevice().setOnBufferingUpdateListener(MediaPlayerFragment.this);
    }

    /**
     * True only for an active network that reports both connected and available; false when the
     * fragment is detached.
     */
    private boolean internetEnabled() {
        boolean isOnline = false;
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            isOnline = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
        }
        return isOnline;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Maps the buffering percentage to seconds of the track; for example, a 200 s track at 45
        // % gives secondary progress 90.
        if (JustMusicApplication.getSevice().getCurrentSound() != null) {
            seekBar.setSecondaryProgress((int) (JustMusicApplication.getSevice().getCurrentSound().getDuration()
                    * (percent / 100f)));
        }
    }

    /**
     * Non-null text is stored and shown as rendered HTML. Null text triggers a fallback only for
     * sounds whose type is set and is not "file" and whose lyrics id is positive. That request
     * answers in onSuccess.
     */
    @Override
    public void onLyricsDownloaded(Lyrics lyrics) {
        if (lyrics.getText() != null) {
            if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                MediaPlayerFragment.lyrics.setBackgroundResource(R.drawable.lyrics_off1);
            }
            else {
                MediaPlayerFragment.lyrics.setBackgroundResource(R.drawable.lyrics_off);
            }
            lyricsText = lyrics.getText();
            text.setText(Html.fromHtml(lyrics.getText()) + "\n\n\n\n\n");
            text.setVisibility(View.VISIBLE);
        } else {
            Sound sound = JustMusicApplication.getSevice().getCurrentSound();
            if (sound != null && sound.getType() != null && !sound.getType().equals("file")) {
                int lyrics_id = sound.getLyrics();
                if (lyrics_id > 0) {
                    RequestTask task = new RequestTask(getActivity(), RequestTask.Types.LYRICS, this);
                    task.setQuery(Integer.toString(lyrics_id));
                    task.execute();
                }
            }
        }
    }

    /**
     * A failed lyrics request leaves the lyrics empty and the button inactive.
     */
    @Override
    public void onError() {

    }

    /**
     * Handles the LYRICS request. The first result's url field carries a JSON body whose
     * "response" object holds "text". Empty results or a blank url leave the lyrics unchanged;
     * malformed JSON is printed and ignored.
     */
    @Override
    public void onSuccess(final List<Sound> sounds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sounds.size() > 0 && !TextUtils.isEmpty(sounds.get(0).getUrl())) {
                    try {
                        JSONObject jsonObject = new JSONObject(sounds.get(0).getUrl()).getJSONObject("response");
                        lyricsText = jsonObject.getString("text");
                        text.setText(lyricsText + "\n\n\n\n\n");
                        text.setVisibility(View.VISIBLE);
                        if(SharedHelper.getSharedPreferences().getTheme() == 1) {
                            lyrics.setBackgroundResource(R.drawable.lyrics_off1);
                        }
                        else{
                            lyrics.setBackgroundResource(R.drawable.lyrics_off);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The overlay, each hint and the confirm button all share this handler, so tapping any of them
     * dismisses the whole hint.
     */
    private class HintClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideHint((MainActivity) getActivity());
        }
    }

    /**
     * Runs on the caller's thread and only issues requests to the service, whose callbacks follow
     * later. It records the request kind and locks the controls until prepare.
     */
    protected void doInBackground(int type) {
        this.type = type;
        isStarted = false;

        switch (type) {
            case PLAY:
                try {
                    // When nothing is playing, the caches reset and the service loads the whole
                    // list starting at position.
                    if (!JustMusicApplication.getSevice().isPlaying()) {
                        imageUrl = "";
                        imagePosition = -1;
                        lyricsText = "";
                        JustMusicApplication.getSevice().setSounds(sounds);
                        JustMusicApplication.getSevice().setInitPosition(position);
                        JustMusicApplication.getSevice().init();
                    } else {
                        // Decides whether the chosen entry is the one already playing: sounds with
                        // a nonzero id match by id, and id-0 sounds match by URL. On a match
                        // playback keeps going and prepare is called directly; otherwise the old
                        // track stops and the service loads the new position.
                        if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId() && sounds.get
                                (position).getIdSound() != 0) ||
                                (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()) && sounds.get
                                        (position).getIdSound() == 0)) {
                            JustMusicApplication.getSevice().setCurrentSounds(sounds);
                            JustMusicApplication.getSevice().currentSound(position);
                            JustMusicApplication.getSevice().startPlay();
                            prepare();
                        } else {
                            imageUrl = "";
                            imagePosition = -1;
                            lyricsText = "";
                            JustMusicApplication.getSevice().stop();
                            JustMusicApplication.getSevice().setInitPosition(position);
                            JustMusicApplication.getSevice().init();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, for example from an out-of-range position, is printed, and
                    // isStarted stays false.
                    e.printStackTrace();
                }
                break;

            case NEXT:
                JustMusicApplication.getSevice().next();
                break;

            case PREVIOUS:
                JustMusicApplication.getSevice().back();
                break;
        }
    }

    /**
     * Fills the labels from the local list before the service reports back. An index past the list
     * end first refreshes the list from the service. A still-invalid index is swallowed, leaving
     * the labels as they were; unlike initPlayer, empty tags are not replaced.
     */
    public void currentSound(int id) {
        if (id >= sounds.size()) {
            sounds = JustMusicApplication.getSevice().getSounds();
        }
        try {
            artist = sounds.get(id).getArtist();
            track = sounds.get(id).getTitle();

            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            ((TextView) findViewById(R.id.title)).setText(track);
            ((TextView) findViewById(R.id.artist)).setText(content);

            duration = sdf.format(new Date(sounds.get(id).getDuration() * 1000));
            time.setText(sdf.format(new Date(0)));
            allTime.setText(duration);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Ends the seek-bar loop first. It stops the service only when it is not playing, so playback
     * that is under way continues after the screen closes. It then detaches the buffering
     * listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (JustMusicApplication.getSevice() == null) {
            return;
        }
        if (!JustMusicApplication.getSevice().isPlaying()) {
            JustMusicApplication.getSevice().stop();
        }
        JustMusicApplication.getSevice().setOnBufferingUpdateListener(null);
    }

    /**
     * Posts to the activity's main thread; the runnable is dropped without notice when the
     * fragment is detached.
     */
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Resolves a cover URL in order: the sound's stored cover, then an existing imageUrl, then a
     * COVER request that searches by "artist - title". Each path records the service's current
     * position in imagePosition before calling setCover.
     */
    public void getCover(final Sound sound) {
        if (TextUtils.isEmpty(sound.getCover())) {

            if (TextUtils.isEmpty(imageUrl)) {
                RequestTask requestTask = new RequestTask(JustMusicApplication.getContext(), RequestTask.Types.COVER, new RequestTask
                        .OnTaskListener() {
                    // A failed request clears the URL, so setCover shows embedded art for id-0
                    // sounds or the placeholder otherwise.
                    @Override
                    public void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageUrl = "";
                                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                                setCover();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final List<Sound> sounds) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first result's url becomes the cover. A non-empty one is
                                // written back through the sound DAO, keyed by id when nonzero or
                                // by URL for id 0; failures there are ignored.
                                if (sounds.size() != 0) {
                                    imageUrl = sounds.get(0).getUrl();
                                } else {
                                    imageUrl = "";
                                }
                                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                                setCover();
                                try {
                                    if (!TextUtils.isEmpty(imageUrl)) {
                                        if (sound.getIdSound() != 0) {
                                            HelperFactory.getHelper().getSoundDao().updateSound(sound.getIdSound(), imageUrl);
                                        } else {
                                            HelperFactory.getHelper().getSoundDao().updateSound(sound.getUrl(), imageUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                    //ignored
                                }

                            }
                        });
                    }
                });
                requestTask.setQuery(sound.getArtist() + " - " + sound.getTitle());
                requestTask.execute();
            } else {
                imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                setCover();
            }
        } else {
            imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
            imageUrl = sound.getCover();
            setCover();
        }
    }

    /**
     * Hides the overlay in the last built layout if there is one, tells MainActivity to hide its
     * hint, and records through SharedHelper that the hint was shown.
     */
    public static void hideHint(MainActivity activity) {
        if (view != null) {
            findViewById(R.id.playerHint).setVisibility(View.GONE);
        }
        activity.hidePlayerHint();
        SharedHelper.getSharedPreferences().setPlayerHintShowedFisrtTime();
    }

    /**
     * Host callback that receives the current sound when the star button is tapped.
     */
    public interface OnDialogCreateListener {

        void addSongToPlaylist(Sound sound);
    }

}
