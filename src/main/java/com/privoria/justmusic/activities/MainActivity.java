/*
 * Runs the app's main screen: a navigation drawer, a content frame that shows one of four music
 * sections, and a sliding player panel below them. onCreate applies the theme, wires the drawer,
 * counts launches to drive prompts and ad or analytics events, picks the start section and hands
 * it to switchFragment. The static position field chooses the section, and soundsTmp holds the
 * multi-selection built by the long-click callbacks, which the options menu uses to play, add to a
 * playlist or delete. The playlist dialogs chain from addSongToPlaylist to showPlaylistDialog to
 * onDialogClick, and they share filePath and imagePath with the image picker result in
 * onActivityResult.
 */
package com.privoria.justmusic.activities;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GAPlatform;
import com.gameanalytics.sdk.GameAnalytics;
import com.inappertising.ads.Interstitial;
import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.models.InterstitialAd;
import com.elrorio.adsdk.analytics.EventTracker;
import com.inappertising.ads.views.BannerView;
import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.adapters.NavigationAdapter;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Playlist;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.dialogs.AboutDialog;
import com.privoria.justmusic.dialogs.SettingsDialog;
import com.privoria.justmusic.dialogs.SupportDialog;
import com.privoria.justmusic.fragments.ArtistAlbumFolderFragment;
import com.privoria.justmusic.fragments.DownloadedRecentlyFragment;
import com.privoria.justmusic.fragments.MediaPlayerFragment;
import com.privoria.justmusic.fragments.MyMusicFragment;
import com.privoria.justmusic.fragments.OnlineMusicFragment;
import com.privoria.justmusic.fragments.PlayerScreenFragment;
import com.privoria.justmusic.fragments.PlaylistFragment;
import com.privoria.justmusic.fragments.SearchFragment;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.interfaces.PlayerFragmentListener;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.utils.CrashReportHandler;
import com.privoria.justmusic.utils.DeviceUtils;
import com.privoria.justmusic.utils.InternetUtils;
import com.privoria.justmusic.widgets.SlidingLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tapreason.sdk.TapReason;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PlayerFragmentListener, PlaylistFragment.OnClickListener, RequestTask
        .OnTaskListener, AdapterView.OnItemClickListener, SlidingLayout.SongUpdated, SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Request code for a contact picker. onActivityResult matches it and writes the current
     * sound's file path as that contact's custom ringtone.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 66273;
    /**
     * Static drawer toggle, created again in each setupDrawer call. switchFragment turns its
     * hamburger indicator back on and onPlaylistClick turns it off, so the Up arrow then goes to
     * onOptionsItemSelected as android.R.id.home.
     */
    public static ActionBarDrawerToggle mDrawerToggle;
    /**
     * Static tab strip. switchFragment hides it for any section other than 0 and 1, and nothing in
     * this class makes it visible again.
     */
    public static TabLayout tabLayout;
    /**
     * Request codes told apart in onActivityResult. The quiz code re-enables the interstitial, and
     * the pick-file code delivers a playlist cover image.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    private static final int QUIZ_RECULT_CODE = 2;
    /**
     * Key pair passed to GameAnalytics.initializeWithGameKey in onCreate.
     */
    private static final String GAME_KEY = "YOUR_GAME_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Selected section, read by switchFragment: 0 online music, 1 my music, 2 playlists, 3
     * recently downloaded. It is static and is written by onCreate, by drawer clicks and by
     * hidePanel. onCreateOptionsMenu shows search only for 0 and 1.
     */
    public static int position = 0;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean exists = false;
    /**
     * Full pixel height of the top view, read from a dimension resource and truncated to int.
     * hidePanel restores it, and onPanelSlide scales it by the share of the panel still collapsed.
     */
    private int DEFAULT_PANEL_HEIGHT;
    /**
     * Last dialog built by addSongToPlaylist. Cancelling the playlist edit dialog shows it again
     * when that dialog was opened without sounds.
     */
    private MaterialDialog addToPlaylist;
    /**
     * Filled together by getDialogView. The add button reads playlists at the spinner's selected
     * index, so both must come from the same call.
     */
    private Spinner spinner;
    private List<Playlist> playlists;
    /**
     * Cover image URI from the picker. Uri.EMPTY means none was chosen, and onDialogClick compares
     * against that constant by reference, so every reset must assign Uri.EMPTY itself.
     */
    private Uri imagePath = Uri.EMPTY;
    /**
     * Current multi-selection. When it is non-empty the selection actions show in the menu and
     * Back ends the selection instead of navigating.
     */
    private List<Sound> soundsTmp = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private OnlineMusicFragment onlineFragment;
    private MyMusicFragment myMusicFragment;
    private PlaylistFragment playlistFragment;
    private LinearLayout navigationView;
    /**
     * canDelete shows the delete menu item for the current selection. canHide stays false until
     * the first collapsed-panel callback and gates the player hint and the toolbar expansion.
     */
    private boolean canDelete = false, canHide = false;
    /**
     * Cover path field of the playlist edit dialog, bound only when an existing playlist is
     * edited. onActivityResult writes a picked path into it only while it is non-null.
     */
    private EditText filePath;
    /**
     * Adapter that started the current selection. It gets clearAll when the selection ends and
     * deleted after a delete.
     */
    private OnAdapterLongClickListener adapterListener;
    private BannerView bannerView;
    /**
     * Both are set in onCreateOptionsMenu and stay null until the menu is first built, which
     * setSearchText checks for.
     */
    private MenuItem searchItem = null;
    private SearchView search = null;
    private SlidingLayout mLayout;
    /**
     * Set while the multi-selection hint overlay is up. isHintShowed counts it, so Back then asks
     * to exit.
     */
    private boolean showedMultiSelectionHint = false;
    private SharedPreferences sharedPreferences;

    @Override
    public void songUpdated() {
        if (myMusicFragment != null) {
            myMusicFragment.songUpdated();
        }
        if (playlistFragment != null) {
            playlistFragment.songUpdated();
        }
    }

    private void initBanner() {
        // The banner is requested only when ads are on. Its container is shown on load and hidden
        // on failure, and onResume hides it again if ads are removed later.
        if (!SharedHelper.initSharedPreferences(this).isWithoutAds()) {
            bannerView = (BannerView) findViewById(R.id.banner);
            bannerView.loadAd(DeviceUtils.getAdParams(this));
            bannerView.setListener(new BannerView.Listener() {

                @Override
                public void onAdLoaded() {
                    findViewById(R.id.bannerLayout).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoadFailed() {
                    findViewById(R.id.bannerLayout).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Re-arms the interstitial flag so that showFullscreen, which needs isNotShownFullscreen,
        // can act on the next launch.
        sharedPreferences.setNotShownFullscreen(true);
        if (bannerView != null) {
            bannerView.destroy();
        }
        exists = false;
        super.onDestroy();
    }

    private void setupDrawer() {
        // Opening or closing the drawer calls invalidateOptionsMenu, so onCreateOptionsMenu
        // rebuilds the menu each time.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("TEST", "TEST");
        // The theme is chosen before super.onCreate and setContentView, so every inflated view
        // picks up the second style when theme 1 is stored.
        sharedPreferences = SharedHelper.getSharedPreferences();
        if (sharedPreferences.getTheme() == 1) {
            setTheme(R.style.AppTheme1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DEFAULT_PANEL_HEIGHT = (int) getResources().getDimension(R.dimen.panel_height);
        exists = true;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (LinearLayout) findViewById(R.id.navigationView);
        // Registering a listener makes the drawer panel clickable, so taps on its blank areas are
        // consumed there and do not reach the content underneath.
        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty
            }
        });
        View header = View.inflate(this, R.layout.navigation_header, null);
        ListView navigationList = (ListView) findViewById(R.id.navigation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        if (sharedPreferences.getTheme() == 1) {
            toolbar.setPopupTheme(R.style.ThemeOverlay);
            navigationView.setBackgroundColor(getResources().getColor(R.color.actionbar_color_second));
            ((ImageView) header.findViewById(R.id.header)).setImageResource(R.drawable.header1);
        }
        // The header occupies list row 0, so onItemClick subtracts one to get the
        // NavigationAdapter index.
        navigationList.addHeaderView(header);
        navigationList.setAdapter(new NavigationAdapter(this));
        navigationList.setOnItemClickListener(this);
        navigationList.setDividerHeight(0);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setupDrawer();
        initBanner();
        // Every launch-count check below reads the count after this call.
        sharedPreferences.setLaunchCount();
        SDKManager.get().init(this);
        SDKManager.get().loadAppWallConfig(this);
        // Sends a conversion event on every third launch (3, 6, 9 and so on). A count of 0 is
        // excluded even though 0 % 3 is 0.
        if (sharedPreferences.getLaunchCount() % 3 == 0 && sharedPreferences.getLaunchCount() != 0) {
            EventTracker.getInstance(getApplicationContext()).sendEvent(EventTracker.Event.CONVERSION, getAnalyticsParams());
        }

        // Only on launch 11 the quiz prompt appears. Clearing the fullscreen flag first makes the
        // showFullscreen call just below do nothing, so the interstitial waits until the quiz
        // returns through onActivityResult or the cancel button re-arms it.
        if (sharedPreferences.getLaunchCount() == 11) {
            sharedPreferences.setNotShownFullscreen(false);
            EventTracker.getInstance(getApplicationContext()).sendEvent("QUIZ_SHOW_DIALOG", getAnalyticsParams());
            // Any failure while building or showing the quiz dialog is swallowed, and onCreate
            // carries on.
            try {
                new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(MainActivity.this, QuizActivity.class), QUIZ_RECULT_CODE);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventTracker.getInstance(getApplicationContext()).sendEvent("QUIZ_CANCEL", getAnalyticsParams());
                        sharedPreferences.setNotShownFullscreen(true);
                        showFullscreen();
                    }
                }).setMessage(R.string.quiz_dialog_message).setTitle(R.string.quiz_dialog_title).show();
            } catch (Exception ignored) {}
        }

        // Called on every launch, but it only acts from the second launch onward while the flag is
        // set.
        showFullscreen();

        // An install date of 0 means none has been recorded yet, so the current time in
        // milliseconds is stored. A value of -1 marks that the active-user event has already been
        // sent.
        if (sharedPreferences.getInstallDate() == 0L) {
            SharedHelper.getSharedPreferences().setInstallDate(Calendar.getInstance().getTime().getTime());
        }
        // Fires once when both conditions hold: at least 10 launches and at least 10 days since
        // install (10 × 24 × 60 × 60 × 1000 = 864,000,000 ms). For example, the 12th launch on day
        // 11 sends the event, and the date is then set to -1 so the check never passes again.
        if (sharedPreferences.getLaunchCount() >= 10 && sharedPreferences.getInstallDate() != -1L && (Calendar.getInstance().getTime().getTime() - sharedPreferences
                .getInstallDate()) >= 10L * 24L * 60L * 60L * 1000L) {
            EventTracker.getInstance(getApplicationContext()).sendEvent("ACTIVE_USER", getAnalyticsParams());
            SharedHelper.getSharedPreferences().setInstallDate(-1L);
        }

        // Asks for a rating on launches 10, 20, 30 and so on until the rate button is pressed.
        // Choosing "later" records nothing, so the dialog comes back ten launches later.
        if (sharedPreferences.getLaunchCount() % 10 == 0 && sharedPreferences.getLaunchCount() != 0 && !sharedPreferences.isRated()) {
            AlertDialog.Builder builder;
            if (sharedPreferences.getTheme() == 1) {
                builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog1);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
            }
            builder.setTitle(R.string.rateUs).setMessage(R.string.rateUsMessage).setPositiveButton(R.string.rate, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link))));
                    sharedPreferences.rated();
                }
            }).setNegativeButton(R.string.later, null).show();
        }
        GAPlatform.initializeWithActivity(this);
        GameAnalytics.initializeWithGameKey(GAME_KEY, SECRET_KEY);
        // The stored start-section value 2 means "automatic" here, not playlists. It resolves to
        // online music when a network is available and to my music otherwise, before
        // switchFragment reads position.
        position = SharedHelper.getSharedPreferences().getShowFirst();
        if (position == 2) {
            if (InternetUtils.isOnline(this)) {
                position = 0;
            } else {
                position = 1;
            }
        }

        // On the very first run the menu hint overlay covers the screen, the drawer is opened and
        // online music is forced whatever the stored preference. Otherwise the search hint shows
        // if it is still pending.
        if (SharedHelper.getSharedPreferences().isMenuHintShowedFisrtTime()) {
            findViewById(R.id.hintMenuLayout).setVisibility(View.VISIBLE);
            mDrawerLayout.openDrawer(navigationView);
            position = 0;
        } else if (SharedHelper.getSharedPreferences().isSearchHintShowedFisrtTime()) {
            findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
        }

        // Passing false skips hidePanel. mLayout has not been looked up yet at this point.
        switchFragment(false);

        if (sharedPreferences.showUpdate()) {
            // Version check. onSuccess receives the result, and showUpdateDialog reads JSON from
            // the first sound's URL field.
            RequestTask requestTask = new RequestTask(this, RequestTask.Types.VERSION, this);
            requestTask.execute();
        }
        mLayout = (SlidingLayout) findViewById(R.id.sliding_layout);
        mLayout.setPanelSlideListener(this);
        mLayout.setClickable(false);
        PlayerScreenFragment.setListener(this);
        // When the activity is started with a data URI, the player panel opens fully and the top
        // view is made transparent with zero height, the same layout startPlayer sets up.
        Intent intent = getIntent();
        String file = intent.getDataString();
        if (!TextUtils.isEmpty(file)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            findViewById(R.id.top).setAlpha(0.0f);
            LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            findViewById(R.id.top).setLayoutParams(childParam1);
        }
        CrashReportHandler.attach(this);
        SlidingLayout.setSongUpdatedListener(this);
    }

    private void showFullscreen() {
        // The flag is cleared before anything is requested, so later calls in the same session do
        // nothing until onDestroy, the quiz result or the quiz cancel re-arms it.
        if (sharedPreferences.getLaunchCount() >= 2 && sharedPreferences.isNotShownFullscreen()) {
            sharedPreferences.setNotShownFullscreen(false);
            Interstitial.get(this, DeviceUtils.getAdFullscreenParams(this)).setListener(new Interstitial.InterstitialListener() {
                @Override
                public void onAdReady(InterstitialAd interstitialAd) {
                    // A ready ad is shown after 5 seconds. The ad-free state is checked again
                    // because a purchase may have happened since the request.
                    if (!SharedHelper.initSharedPreferences(MainActivity.this).isWithoutAds()) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                SDKManager.get().showFullscreenAd(MainActivity.this);
                            }
                        };
                        new Handler().postDelayed(runnable, 5000);
                    }
                }

                @Override
                public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {
                    // When an ad fails to become ready, a new preload is tried after 30 seconds
                    // under the same ad-free check. That preload reports back to this same
                    // listener.
                    if (!SharedHelper.initSharedPreferences(MainActivity.this).isWithoutAds()) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                SDKManager.get().preloadFullscreenAd(MainActivity.this);
                            }
                        };
                        new Handler().postDelayed(runnable, 30000);
                    }
                }

                @Override
                public void onAdClick(InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdLoadFailed(Interstitial.ErrorCode errorCode) {
                }

                @Override
                public void onDismiss(InterstitialAd interstitialAd) {

                }
            });
            // The listener is attached before the preload starts, so its ready and failed
            // callbacks are in place. When ads are off, the flag is still cleared but nothing is
            // loaded.
            if (!SharedHelper.initSharedPreferences(this).isWithoutAds()) {
                SDKManager.get().preloadFullscreenAd(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case QUIZ_RECULT_CODE:
                // Any quiz result, including a cancelled one, re-arms the flag and retries the
                // interstitial.
                sharedPreferences.setNotShownFullscreen(true);
                showFullscreen();
                break;
            case PICKFILE_RESULT_CODE:
                // A picked image only matters while the edit dialog's cover field is bound. The
                // path is shown in that field, and the URI is kept for onDialogClick to save.
                if (resultCode == RESULT_OK && null != data && null != filePath) {
                    filePath.setText(data.getData().getPath());
                    imagePath = data.getData();
                }
                break;
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Reads the picked contact's id and display name, builds its contact URI
                        // and writes the current sound's absolute file path as its custom
                        // ringtone. Any failure along the way, such as a null cursor or a missing
                        // current sound, ends in the generic error toast.
                        Uri contactData = data.getData();
                        String contactId = contactData.getLastPathSegment();
                        String[] PROJECTION = new String[]{"_id", "display_name", "has_phone_number"};
                        Cursor cursor = getContentResolver().query(contactData, PROJECTION, null, null, null);
                        cursor.moveToFirst();
                        String contactID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        String contactDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID);
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put("raw_contact_id", contactId);
                        values.put("custom_ringtone", new File(JustMusicApplication.getSevice().getCurrentSound()
                                .getUrl()).getAbsolutePath());
                        getContentResolver().update(contactUri, values, null, null);
                        Toast.makeText(this, "Ringtone assigned to: " + contactDisplayName, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "Sorry... Error", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void switchFragment(boolean hide) {
        // Hiding the panel happens first, and hidePanel may itself call switchFragment(false). The
        // false argument stops that from recursing.
        if (hide) hidePanel();
        // All three references are cleared so that only the newly built section's field is
        // non-null. songUpdated, search submit and onBackPressed decide what to call through these
        // null checks. Section 3 is never kept in a field, and a position outside 0 to 3 commits
        // an empty transaction, leaving the old fragment in place with all references null.
        playlistFragment = null;
        onlineFragment = null;
        myMusicFragment = null;
        if (position != 0 && position != 1) {
            tabLayout.setVisibility(View.GONE);
        }
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (position) {
            case 0:
                onlineFragment = OnlineMusicFragment.newInstance(this);
                fragmentTransaction.replace(R.id.content_frame, onlineFragment);
                break;
            case 1:
                myMusicFragment = MyMusicFragment.newInstance(this);
                fragmentTransaction.replace(R.id.content_frame, myMusicFragment);
                break;
            case 2:
                playlistFragment = PlaylistFragment.newInstance(this, this);
                fragmentTransaction.replace(R.id.content_frame, playlistFragment);
                break;
            case 3:
                fragmentTransaction.replace(R.id.content_frame, DownloadedRecentlyFragment.newInstance(false, this));
                break;
        }
        // commit throws once the activity state has been saved. The exception is swallowed, and
        // the menu refresh is then skipped.
        try {
            fragmentTransaction.commit();
            invalidateOptionsMenu();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the hamburger indicator in line with the drawer's open or closed state after the
        // view hierarchy is restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public Map<String, String> getAnalyticsParams() {
        // Returns a new mutable map on each call, so callers such as the app-wall handlers can add
        // a request_type key without affecting others.
        HashMap<String, String> result = new HashMap<>();
        result.put("aff", getString(R.string.aff_id));
        result.put("pub", getString(R.string.user_id));
        result.put("app", getString(R.string.app_key));
        return result;
    }

    private View getDialogPlaylistView(Playlist playlist) {
        View view = View.inflate(this, R.layout.playlist_dialog, null);
        // Outside theme 1 the name text is white. A non-null playlist switches the dialog into
        // edit mode: the cover fields are shown, the name and cover are filled in, and filePath is
        // bound for onActivityResult and onDialogClick.
        if (SharedHelper.getSharedPreferences().getTheme() != 1) {
            ((EditText) view.findViewById(R.id.name)).setTextColor(Color.WHITE);
        }
        if (playlist != null) {
            view.findViewById(R.id.coverText).setVisibility(View.VISIBLE);
            view.findViewById(R.id.to_text_input_layout).setVisibility(View.VISIBLE);
            ((EditText) view.findViewById(R.id.name)).setText(playlist.getName());
            filePath = (EditText) view.findViewById(R.id.filePath);
            filePath.setText(playlist.getCover());
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first matching case only. In order: a visible hint asks to exit,
        // the player hint is hidden, an open drawer is closed, an open player panel is handed back
        // to the player, an active selection is ended, and otherwise the fragments are asked.
        if (isHintShowed()) {
            showExitDialog();
        } else if (!sharedPreferences.isPlayerShowedFisrtTime() && sharedPreferences.isPlayerHintShowedFisrtTime()) {
            MediaPlayerFragment.hideHint(this);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && !SharedHelper.getSharedPreferences()
                .isMenuHintShowedFisrtTime()) {
            mDrawerLayout.closeDrawer(navigationView);
        } else if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            PlayerScreenFragment.onBackPressed();
        } else if (soundsTmp.size() > 0) {
            onLongClickFinish();
        } else if ((onlineFragment == null || onlineFragment.onBackPressed()) && (playlistFragment == null || playlistFragment.onBackPressed()) &&
                (myMusicFragment == null || myMusicFragment.onBackPressed())) {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder;
        if (sharedPreferences.getTheme() == 1) {
            builder = new AlertDialog.Builder(this, R.style.Dialog1);
        } else {
            builder = new AlertDialog.Builder(this, R.style.Dialog);
        }
        builder.setTitle(R.string.exit_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    private boolean isHintShowed() {
        return sharedPreferences.isMenuHintShowedFisrtTime() || sharedPreferences.isSearchHintShowedFisrtTime() || showedMultiSelectionHint;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item and returns true for the hamburger.
        // Only items it declines reach the switch, and those then also go to super.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                // While onPlaylistClick has disabled the drawer indicator, the Up arrow arrives
                // here and acts as Back.
                case android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.play:
                    // Replaces the service queue with the selection and starts at its first sound.
                    // An IOException from init is only logged. onLongClickFinish then gives
                    // soundsTmp a new list rather than clearing it, so the list handed to the
                    // service is not emptied here.
                    JustMusicApplication.getSevice().setSounds(soundsTmp);
                    JustMusicApplication.getSevice().setInitPosition(0);
                    try {
                        JustMusicApplication.getSevice().init();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    onLongClickFinish();
                    break;
                case R.id.playlist:
                    addSongToPlaylist(soundsTmp);
                    break;
                case R.id.game:
                    SDKManager.get().showAppWall(this, true, null, false);
                    Map<String, String> result = getAnalyticsParams();
                    result.put("request_type", "appwall");
                    EventTracker.getInstance(getApplicationContext()).sendEvent(EventTracker.Event.IMPRESSION, result);
                    break;
                case R.id.delete:
                    delete(soundsTmp);
                    break;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void delete(List<Sound> sounds) {
        // A failed delete is only logged. The adapter is told deleted either way, and the
        // selection is not ended here.
        try {
            HelperFactory.getHelper().getSoundDao().delete(sounds);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        adapterListener.deleted();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            menu.findItem(R.id.game).setIcon(R.drawable.option_game1);
        }
        // The menu is rebuilt on every invalidateOptionsMenu. Search is shown only for sections 0
        // and 1, the selection group only while soundsTmp is non-empty, and delete only when the
        // selecting adapter allowed it.
        if (position == 0 || position == 1) {
            menu.findItem(R.id.action_search).setVisible(true);
        }
        if (soundsTmp.size() > 0) {
            menu.findItem(R.id.longClickPopup).setVisible(true);
        }
        if (canDelete) {
            menu.findItem(R.id.delete).setVisible(true);
        }
        searchItem = menu.findItem(R.id.action_search);
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search = (SearchView) MenuItemCompat.getActionView(searchItem);
        search.setQueryHint(getString(R.string.findHint));
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query goes into the static SearchFragment.query, and then whichever of the
                // two sections exists runs it. Returning false leaves the submit to SearchView's
                // default handling.
                SearchFragment.query = query;
                if (onlineFragment != null) {
                    onlineFragment.search();
                }
                if (myMusicFragment != null) {
                    myMusicFragment.search();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });
        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Losing focus collapses the search field, except while the first-run search hint
                // is still pending.
                if (!queryTextFocused && !sharedPreferences.isSearchHintShowedFisrtTime()) {
                    MenuItemCompat.collapseActionView(searchItem);
                }
            }
        });
        return true;
    }

    public void setSearchText(String query) {
        // Ignored until onCreateOptionsMenu has run. Otherwise it expands the search field and
        // submits the query, which reaches onQueryTextSubmit.
        if (searchItem != null && search != null) {
            MenuItemCompat.expandActionView(searchItem);
            search.setQuery(query, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once ads are removed, the banner container is hidden on every resume, whether or not a
        // banner was ever loaded.
        if (SharedHelper.initSharedPreferences(this).isWithoutAds()) {
            findViewById(R.id.bannerLayout).setVisibility(View.GONE);
            ListView navigationList = (ListView) findViewById(R.id.navigation);
            // NavigationAdapter reads NO_ADS on every call, so after a purchase its count already
            // drops the ad rows while the list still holds the count it was given. Then the
            // adapter is rebuilt to produce the ad-free entries. The listener and divider setup
            // from onCreate is repeated.
            if (navigationList.getCount() != navigationList.getAdapter().getCount()) {
                navigationList.setAdapter(new NavigationAdapter(this));
                navigationList.setOnItemClickListener(this);
                navigationList.setDividerHeight(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session hook started here is ended in onStop, so the SDKs see matching start and
        // stop calls.
        SDKManager.get().onStart(this);
        EventTracker.getInstance(getApplicationContext()).activityStart(this);
        FlurryAgent.onStartSession(this);
        TapReason.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SDKManager.get().onStop(this);
        EventTracker.getInstance(getApplicationContext()).activityStop(this);
        FlurryAgent.onEndSession(this);
        TapReason.unRegister(this);
    }

    @Override
    public void startDialog(Sound sound) {
        // Wraps the single sound in a list so it goes through the same add-to-playlist dialog as a
        // multi-selection.
        List<Sound> list = new ArrayList<>();
        list.add(sound);
        addSongToPlaylist(list);
    }

    @Override
    public void startPlayer() {
        // Posted to the UI thread because callers may be on other threads. Anchoring the panel
        // then triggers onPanelAnchored, which collapses it, while the top view is made
        // transparent with zero height.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLayout != null) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    findViewById(R.id.top).setAlpha(0.0f);
                    LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    findViewById(R.id.top).setLayoutParams(childParam1);
                }
            }
        });
    }

    @Override
    public void onLongClickStart(Sound sound, OnAdapterLongClickListener listener, boolean canDelete) {
        // Starts a fresh one-item selection, remembering which adapter owns it and whether delete
        // is allowed, then rebuilds the menu to show the selection actions.
        adapterListener = listener;
        this.canDelete = canDelete;
        soundsTmp = new ArrayList<>();
        soundsTmp.add(sound);
        invalidateOptionsMenu();
    }

    @Override
    public void onLongClickContinue(List<Sound> sounds) {
        // Adopts the adapter's list by reference without rebuilding the menu, so the visible items
        // still follow the state set at the start of the selection.
        soundsTmp = sounds;
    }

    @Override
    public void onLongClickFinish() {
        // Clears the adapter's marks, then resets every piece of selection state and rebuilds the
        // menu to hide the selection actions.
        if (adapterListener != null) {
            adapterListener.clearAll();
        }
        soundsTmp = new ArrayList<>();
        adapterListener = null;
        canDelete = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onEdit(Playlist playlist) {
        // Opens the playlist dialog with no sounds, which puts it in edit mode with save and
        // open-image buttons.
        showPlaylistDialog(null, playlist);
    }

    public void addSongToPlaylist(final List<Sound> sounds) {
        // autoDismiss is off, so each button dismisses the dialog itself. getDialogView runs while
        // the builder is set up, filling playlists and spinner before any button can be pressed.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.addPlaylist).customView(getDialogView(),
                true).negativeText(R.string.cancel).neutralText(R.string.create).autoDismiss(false).callback(new MaterialDialog
                .ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Reached only when the add button exists, and that button is added only when
                // playlists is non-empty.
                Playlist playlist = playlists.get(spinner.getSelectedItemPosition());
                for (Sound sound : sounds) {
                    try {
                        Sound song;
                        // Duplicates are found by sound id for online sounds and by URL for local
                        // files, where the type is null or "file". The playlist id is set on the
                        // sound even when it turns out to be a duplicate.
                        if (sound.getType() != null && !(sound.getType().equals("file"))) {
                            song = HelperFactory.getHelper().getSoundDao().getSoundFromPlaylist(sound.getIdSound(), playlist.getId());
                        } else {
                            song = HelperFactory.getHelper().getSoundDao().getSoundFileFromPlaylist(sound.getUrl(), playlist.getId());
                        }
                        sound.setIdPlaylist(playlist.getId());
                        if (song != null) {
                            if (sounds.size() > 1) {
                                Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " +
                                        getString(R.string.songExist), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.thisSong) + " " + getString(R.string.songExist),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A new entry is stored with an empty type. With several sounds, each
                            // toast names artist and title; a single sound gets a generic message.
                            // A failure on one sound shows an error and the loop moves on to the
                            // next.
                            sound.setType("");
                            HelperFactory.getHelper().getSoundDao().create(sound);
                            if (sounds.size() > 1) {
                                Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " +
                                        getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends the selection and closes the dialog after every sound has been tried,
                // whatever the individual outcomes.
                onLongClickFinish();
                dialog.dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // Create closes this dialog and opens the new-playlist dialog with the same
                // sounds.
                dialog.dismiss();
                showPlaylistDialog(sounds);
            }
        });
        if (playlists != null && playlists.size() > 0) {
            builder.positiveText(R.string.add);
        }
        if (sharedPreferences.getTheme() == 1) {
            builder.backgroundColor(Color.WHITE).positiveColorRes(R.color.actionbar_color_second).negativeColorRes(R.color.actionbar_color_second)
                    .neutralColorRes(R.color.actionbar_color_second).titleColor(Color.BLACK);

        } else {
            builder.backgroundColorRes(R.color.actionbar_color).positiveColorRes(R.color.colorAccent).negativeColorRes(R.color.colorAccent)
                    .neutralColorRes(R.color.colorAccent).titleColor(Color.WHITE);
        }
        // A failure while showing the dialog is swallowed, and addToPlaylist then keeps its
        // previous value.
        try {
            addToPlaylist = builder.show();
        } catch (Exception ignored) {
        }
    }

    private View getDialogView() {
        View view = View.inflate(this, R.layout.playlist_add_song_dialog, null);
        spinner = (Spinner) view.findViewById(R.id.spinner2);
        TextView text = (TextView) view.findViewById(R.id.text);
        try {
            // Fills the shared playlists and spinner fields as a side effect. Spinner entries are
            // the playlist names in list order, so a spinner index is also a playlists index. An
            // empty list or a failed load hides the spinner and shows the no-playlists text.
            playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
            if (playlists != null && playlists.size() != 0) {
                String[] data = new String[playlists.size()];
                for (int i = 0; i < playlists.size(); i++) {
                    data[i] = playlists.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            } else {
                view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
                text.setText(R.string.noPlaylists);
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
            text.setText(getString(R.string.noPlaylists));
        }
        return view;
    }

    private void showPlaylistDialog(final List<Sound> soundList) {
        showPlaylistDialog(soundList, null);
    }

    private void showPlaylistDialog(final List<Sound> soundList, final Playlist playlist) {
        // With sounds, the positive button creates a new playlist holding them. Without sounds,
        // the buttons become save and open, so the dialog edits the given playlist and can pick a
        // cover image.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.addPlaylist).customView(getDialogPlaylistView(playlist),
                true).positiveText(R.string.create).negativeText(R.string.cancel).autoDismiss(false).callback(new MaterialDialog
                .ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                onDialogClick(dialog, DialogInterface.BUTTON_POSITIVE, soundList, playlist);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                // Cancelling an edit reopens the last add-to-playlist dialog if one exists, and
                // always drops the bound cover field and any picked image.
                if (addToPlaylist != null && (soundList == null || soundList.size() == 0)) {
                    addToPlaylist.show();
                }
                filePath = null;
                imagePath = Uri.EMPTY;
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // Open starts the image picker while this dialog stays up, because autoDismiss is
                // off. The picked image returns through onActivityResult.
                onDialogClick(dialog, DialogInterface.BUTTON_NEUTRAL, soundList, playlist);
            }
        });
        if (soundList == null || soundList.size() == 0) {
            builder.neutralText(R.string.open);
            builder.positiveText(R.string.save);
        }
        if (sharedPreferences.getTheme() == 1) {
            builder.backgroundColor(Color.WHITE).positiveColorRes(R.color.actionbar_color_second).negativeColorRes(R.color.actionbar_color_second)
                    .neutralColorRes(R.color.actionbar_color_second).titleColor(Color.BLACK).show();

        } else {
            builder.backgroundColorRes(R.color.actionbar_color).positiveColorRes(R.color.colorAccent).negativeColorRes(R.color.colorAccent)
                    .neutralColorRes(R.color.colorAccent).titleColor(Color.WHITE).show();
        }

    }

    public void onDialogClick(MaterialDialog dialog, int which, List<Sound> soundList, Playlist playlist) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Open"), PICKFILE_RESULT_CODE);
        } else {
            // The name field is read from the dialog's custom view. A blank name only shows a
            // toast and keeps the dialog open.
            EditText name = (EditText) dialog.getCustomView().findViewById(R.id.name);
            if (soundList != null && soundList.size() > 0) {
                if (!TextUtils.isEmpty(name.getText().toString())) {
                    String type = "";
                    try {
                        String link = "";
                        // The new playlist is stored first, and each sound is then linked through
                        // newPlaylist.getId() read after create. The dialog closes after the first
                        // sound that is stored, so if every sound fails it stays open.
                        Playlist newPlaylist = new Playlist(name.getText().toString(), type, link);
                        HelperFactory.getHelper().getPlaylistDAO().create(newPlaylist);
                        for (Sound sound : soundList) {
                            try {
                                sound.setIdPlaylist(newPlaylist.getId());
                                HelperFactory.getHelper().getSoundDao().create(sound);
                                if (soundList.size() > 1) {
                                    Toast.makeText(getApplicationContext(), "\"" + sound.getArtist() + " - " + sound.getTitle() + "\" " +
                                            getString(R.string.addedSong), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.song) + " " + getString(R.string.addedSong),
                                            Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                        onLongClickFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.emptyName, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Edit mode. This branch needs a non-null playlist, which onEdit supplies.
                if (!TextUtils.isEmpty(name.getText().toString())) {
                    boolean isEdited = false;
                    // A picked image takes precedence over a typed path. Its type is the URI
                    // scheme, replaced by "file" when the path contains "/storage/".
                    if (imagePath != null && imagePath != Uri.EMPTY) {
                        String type = imagePath.getScheme();
                        String link = imagePath.getPath();
                        if (link.contains("/storage/")) {
                            type = "file";
                        }
                        try {
                            HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(playlist.getId(), link, type);
                            isEdited = true;
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    } else if (filePath != null && !TextUtils.isEmpty(filePath.getText().toString()) && !playlist.getCover().equals
                            (filePath.getText().toString())) {
                        String type = "url";
                        String link = filePath.getText().toString();
                        if (link.length() <= 4) {
                            Toast.makeText(this, R.string.wrong_link, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!link.substring(link.length() - 4).equals(".jpg") && !link.substring(link.length() - 4).equals(".png")) {
                            Toast.makeText(this, R.string.wrong_link, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(playlist.getId(), link, type);
                            isEdited = true;
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The rename happens only when the name actually changed. "Saved" shows only
                    // if the cover or the name was written, and the playlist list is refreshed
                    // when that section is on screen.
                    if (!name.getText().toString().equals(playlist.getName())) {
                        try {
                            HelperFactory.getHelper().getPlaylistDAO().renamePlaylist(playlist.getId(), name.getText().toString());
                            isEdited = true;
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                    imagePath = Uri.EMPTY;
                    if (isEdited) {
                        Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
                    }
                    if (playlistFragment != null) {
                        playlistFragment.update();
                    }
                } else {
                    Toast.makeText(this, R.string.emptyName, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPlaylistClick(String name) {
        // Shows the playlist name as the title and swaps the hamburger for an Up arrow, which then
        // goes back through onOptionsItemSelected.
        getSupportActionBar().setTitle(name);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onSuccess(final List<Sound> sounds) {
        // The task may report on a worker thread, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpdateDialog(sounds);
            }
        });
    }

    public void showUpdateDialog(List<Sound> sounds) {
        try {
            // The first sound's URL field carries JSON with a numeric "version" and release notes
            // keyed by language code, with "default" used when the device language is missing. The
            // installed versionName is parsed as a double: a remote 1.3 against an installed "1.2"
            // shows the dialog, while a versionName such as "1.2.1" fails to parse and the catch
            // skips it, as does an empty list.
            JSONObject data = new JSONObject(sounds.get(0).getUrl());
            Double version = data.getDouble("version");
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (version > Double.parseDouble(pInfo.versionName)) {
                String text;
                if (!data.isNull(Locale.getDefault().getLanguage())) {
                    text = data.getString(Locale.getDefault().getLanguage());
                } else {
                    text = data.getString("default");
                }
                AlertDialog.Builder builder;
                if (sharedPreferences.getTheme() == 1) {
                    builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog1);
                } else {
                    builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
                }
                builder.setTitle(getString(R.string.newVersion) + " " + version + " " + getString(R.string.available)).setMessage
                        (getString(R.string.updates) + " " + text).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                }).setNegativeButton(R.string.later, null).setNeutralButton(R.string.dontShow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Don't-show turns off the check that onCreate runs through showUpdate.
                        sharedPreferences.dontShowUpdate();
                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long rowId) {
        // Row 0 is the header view added in onCreate, so row - 1 is the NavigationAdapter index.
        // Rows 5 and 10 (adapter indexes) are ignored here and leave the drawer open; every other
        // row closes it first.
        if (row != 0 && row - 1 != 5 && row - 1 != 10) {

            mDrawerLayout.closeDrawer(navigationView);
            switch (row - 1) {
                case 0:
                    // Sections 0 to 3 are switched only when different from the current one,
                    // passing true so the player panel is collapsed first.
                    if (position != 0) {
                        position = 0;
                        switchFragment(true);
                    }
                    break;
                case 1:
                    if (position != 1) {
                        position = 1;
                        switchFragment(true);
                    }
                    break;
                case 2:
                    if (position != 2) {
                        position = 2;
                        switchFragment(true);
                    }
                    break;
                case 3:
                    if (position != 3) {
                        position = 3;
                        switchFragment(true);
                    }
                    break;
                case 4:
                    // Opens the app wall and records an impression, as the game menu item does.
                    SDKManager.get().showAppWall(this, true, null, false);
                    Map<String, String> result = getAnalyticsParams();
                    result.put("request_type", "appwall");
                    EventTracker.getInstance(getApplicationContext()).sendEvent(EventTracker.Event.IMPRESSION, result);
                    break;
                case 6:
                    // autoDismiss is off, so only cancel closes this dialog here, and the send
                    // action receives the dialog to handle.
                    final SupportDialog supportDialog = new SupportDialog();

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this).customView(supportDialog.getView(this), true)
                            .positiveText(R.string.send_message).negativeText(R.string.cancel).autoDismiss(false).callback(new MaterialDialog
                                    .ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            supportDialog.send(dialog);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                        }
                    });
                    if (sharedPreferences.getTheme() == 1) {
                        builder.backgroundColor(Color.WHITE).positiveColorRes(R.color.actionbar_color_second).negativeColorRes(R.color
                                .actionbar_color_second).neutralColorRes(R.color.actionbar_color_second).titleColor(Color.BLACK).show();

                    } else {
                        builder.backgroundColorRes(R.color.actionbar_color).positiveColorRes(R.color.colorAccent).negativeColorRes(R.color
                                .colorAccent).neutralColorRes(R.color.colorAccent).titleColor(Color.WHITE).show();
                    }
                    break;
                case 7:
                    final SettingsDialog settingsDialog = new SettingsDialog();
                    AlertDialog.Builder alertBuilder;
                    if (sharedPreferences.getTheme() == 1) {
                        alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog1);
                    } else {
                        alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
                    }
                    // Settings are written only when save is pressed, and cancel discards the
                    // dialog's edits.
                    alertBuilder.setTitle(R.string.settings).setView(settingsDialog.getView(this)).setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settingsDialog.saveSettings();
                                }
                            }).show();
                    break;
                case 8:

                    // Shares a text message followed by the store link through the system chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + "\n" + getString(R.string.market_link));
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
                    break;
                case 9:
                    AlertDialog.Builder about;
                    if (sharedPreferences.getTheme() == 1) {
                        about = new AlertDialog.Builder(MainActivity.this, R.style.Dialog1);
                    } else {
                        about = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
                    }
                    about.setTitle(R.string.aboutUs).setView(new AboutDialog().getView(this)).setPositiveButton(R.string.ok, null).show();
                    break;
                case 11:
                    startActivity(new Intent(MainActivity.this, RemoveAdsActivity.class));
                    break;
            }
        }
    }

    @Override
    public void hidePanel() {
        // Before collapsing, an active artist or album filter brings back the my-music section,
        // and a non-empty search query brings back the online section or runs the search again.
        // switchFragment(false) keeps this from calling back into hidePanel.
        if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album) || !TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
            if (myMusicFragment == null) {
                position = 1;
                switchFragment(false);
            } else {
                myMusicFragment.setUserVisibleHint(true);
            }
        }

        try {
            if (!TextUtils.isEmpty(SearchFragment.query)) {
                if (onlineFragment == null) {
                    position = 0;
                    switchFragment(false);
                } else {
                    onlineFragment.search();
                }
            }
        } catch (Exception ignored) {
        }

        // The panel is left alone while the user is dragging it. Otherwise it is collapsed and the
        // top view gets back full opacity and its default height.
        if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            findViewById(R.id.top).setAlpha(1.0f);
            LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DEFAULT_PANEL_HEIGHT);
            findViewById(R.id.top).setLayoutParams(childParam1);
        }
    }

    @Override
    public void onPanelSlide(View panel, final float slideOffset) {
        // The slide offset runs from 0 when collapsed to 1 when expanded, and the top view fades
        // and shrinks with it. With a default height of 120 px and an offset of 0.25, it becomes
        // 90 px tall at alpha 0.75.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.top).setAlpha(1.0f - slideOffset);
                LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)
                        (DEFAULT_PANEL_HEIGHT * (1.0f - slideOffset)));
                findViewById(R.id.top).setLayoutParams(childParam1);
            }
        });

        // The first-run player hint is dismissed by sliding, but only once canHide is set and the
        // hint is visible.
        if (SharedHelper.getSharedPreferences().isPlayerShowedFisrtTime() && findViewById(R.id.hintLayout).getVisibility() == View.VISIBLE &&
                canHide) {
            hidePlayerHint();
        }
    }

    public void hidePlayerHint() {
        // Hides the player hint and records it as seen.
        findViewById(R.id.hintLayout).setVisibility(View.GONE);
        SharedHelper.getSharedPreferences().setPlayerShowedFisrtTime();
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // The first collapsed callback only sets canHide. Later collapses ask the player fragment
        // to expand its toolbar, and any failure there is ignored.
        if (canHide) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaPlayerFragment.expandToolbar();
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            canHide = true;
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
    }

    @Override
    public void onPanelAnchored(View panel) {
        // The anchored state is never kept; reaching it collapses the panel straight away.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    public void hideHintPanel(View view) {
        // Uses the same conditions as the hint check in onPanelSlide. The View argument is not
        // used.
        if (SharedHelper.getSharedPreferences().isPlayerShowedFisrtTime() && findViewById(R.id.hintLayout).getVisibility() == View.VISIBLE &&
                canHide) {
            findViewById(R.id.hintLayout).setVisibility(View.GONE);
            SharedHelper.getSharedPreferences().setPlayerShowedFisrtTime();
        }
    }

    public void hideMenuHint(View view) {
        // Two taps: the first swaps the first hint text for the second. The second hides the
        // overlay, records the menu hint as seen, brings up the search hint if it is still pending
        // and closes the drawer.
        if (findViewById(R.id.hint2Layout).getVisibility() != View.VISIBLE && findViewById(R.id.hint2Text).getVisibility() != View.VISIBLE) {
            findViewById(R.id.hint1Layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.hint1Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.hint2Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.hint2Text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hintMenuLayout).setVisibility(View.GONE);
            SharedHelper.getSharedPreferences().setMenuHintShowedFisrtTime();
            if (SharedHelper.getSharedPreferences().isSearchHintShowedFisrtTime()) {
                findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
            }
            mDrawerLayout.closeDrawer(navigationView);
        }
    }

    public void hideSearchHint(View view) {
        // One overlay serves both the search hint and the multi-selection hint. A pending search
        // hint means this tap closes the search hint; otherwise the tap closes the multi-selection
        // hint and clears its flag.
        if (sharedPreferences.isSearchHintShowedFisrtTime()) {
            findViewById(R.id.hintSearchLayout).setVisibility(View.GONE);
            SharedHelper.getSharedPreferences().setSearchHintShowedFisrtTime();
        } else {
            findViewById(R.id.hintSearchLayout).setVisibility(View.GONE);
            SharedHelper.getSharedPreferences().setMultiSelectHintShowedFisrtTime();
            showedMultiSelectionHint = false;
        }
    }

    public void showMultiSelectionHint() {
        // Reuses the search hint overlay with the multi-selection image and text, hiding the
        // search button image. The flag makes isHintShowed true, so Back asks to exit until
        // hideSearchHint clears it.
        findViewById(R.id.hintSearchLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.multiHintImage).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.searchHintText)).setText(R.string.multiHintText);
        findViewById(R.id.searchButtonHint).setVisibility(View.GONE);
        showedMultiSelectionHint = true;
    }
}
