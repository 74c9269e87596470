/*
 * Runs a song search for the shared static query and shows the results in a list, or an
 * explanatory empty state. An online page sends the query through a RequestTask; a local page
 * filters the device's sound files by title or artist and can then offer the same query as an
 * online search. Both paths report to TaskListener, which updates the views on the UI thread,
 * clears the running flag and empties the query. The fragment also receives download and player
 * callbacks that mark songs loaded or refresh the current adapter. It re-registers itself as the
 * player listener each time it becomes visible or resumes.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.RecyclerViewAdapter;
import com.privoria.justmusic.adapters.SongFilesAdapter;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.downloader.DownloaderListener;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements DownloaderListener, MusicPlayerListener,
        OnAdapterLongClickListener {

    private View view;
    private RecyclerView.Adapter adapter;
    private List<Sound> songs = new ArrayList<>();
    /**
     * Container of the empty-state views (text1, text2 and the onlineSearch button), shown
     * whenever the list is hidden.
     */
    private View text;
    private ProgressBar progress;
    /**
     * True from loadData until a TaskListener callback runs; a new search while it is set first
     * cancels the pending task and hides the spinner.
     */
    private boolean isStarted;
    /**
     * Shared by every instance, so one search request reaches both the online and local pages;
     * whichever finishes a search sets it to "" and so consumes it.
     */
    public static String query;
    /**
     * Decides the search path, the adapter type and which message an empty result shows.
     */
    private final boolean isOnline;
    private OnAdapterClickListener listener;
    private RequestTask task;
    private RecyclerView mRecyclerView;

    /**
     * Used when the system recreates the fragment, which leaves the listener null and the page in
     * local mode.
     */
    public SearchFragment() {
        isOnline = false;
    }

    /**
     * Suppressed lint because the state is passed through the constructor and not through
     * arguments, so it is lost on recreation.
     */
    @SuppressLint("ValidFragment")
    public SearchFragment(final OnAdapterClickListener listener,
            final boolean isOnline) {
        this.listener = listener;
        this.isOnline = isOnline;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static SearchFragment newInstance(final OnAdapterClickListener listener,
            final boolean isOnline) {
        return new SearchFragment(listener, isOnline);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!TextUtils.isEmpty(query)) {
                // Connectivity only blocks the online variant; the local file search runs offline.
                // Clearing the query here means it is not retried on the next visit. A page shown
                // before it is attached leaves the query to onCreateView.
                if (getActivity() != null && !internetEnabled() && isOnline) {
                    Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
                    query = "";
                } else {
                    // A search started earlier is cancelled so two results cannot race to fill the
                    // same list.
                    if (isStarted) {
                        task.cancel();
                        progress.setVisibility(View.GONE);
                    }
                    loadData(query, false);
                }
            } else if (songs != null && songs.size() > 0) {
                initList();
            } else {
                // Nothing to show yet, so the search prompt replaces the list; if the view is not
                // inflated yet, init throws and the catch leaves the page unchanged.
                try {
                    if (text == null) {
                        init();
                    }
                    text.setVisibility(View.VISIBLE);
                    text.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                    ((TextView) text.findViewById(R.id.text2)).setText(R.string.searchString);
                    mRecyclerView.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.search_layout, null);

        // This runs before init(); loadData sees progress still null with a view present and calls
        // init() itself, so the spinner can show.
        if (!TextUtils.isEmpty(query)) {
            // Unlike setUserVisibleHint, the query is kept here when offline, so a later visit
            // retries it.
            if (internetEnabled() || !isOnline) {
                if (isStarted) {
                    task.cancel();
                    progress.setVisibility(View.GONE);
                }
                loadData(query, false);
            } else {
                Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
            }
        }

        init();

        return view;
    }

    private void init() {
        text = view.findViewById(R.id.noSongs);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        progress = (ProgressBar) view.findViewById(R.id.progressSearch);
    }

    /**
     * The query parameter is used only by the remote task; the local branch reads the static
     * field.
     */
    private void loadData(final String query, final boolean isOnlineSearch) {
        if (progress == null && view != null) {
            init();
        } else if (progress == null && view == null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        isStarted = true;
        // Only a local page doing its own search stays on the device; an online page, or a local
        // page's follow-up from the online-search button, always goes to the network.
        if (!isOnline && !isOnlineSearch) {
            searchSong(new TaskListener(isOnlineSearch));
        } else {
            task = new RequestTask(getActivity(), RequestTask.Types.SEARCH, new TaskListener(
                    isOnlineSearch));
            task.setQuery(query);
            task.execute();
        }
    }

    /**
     * Runs on the calling thread and reports once, through onSuccess with the matches (possibly
     * empty) or through onError if anything throws, such as a null title or artist.
     */
    private void searchSong(final RequestTask.OnTaskListener taskListeners) {
        try {
            List<Sound> soundList = MusicPlayerHelper.getSoundFiles();
            List<Sound> sounds = new ArrayList<Sound>();
            // The shared query is lowercased in place so that matching ignores case: "Rock"
            // matches a title "Hard rock".
            query = query.toLowerCase();
            if (soundList.size() == 0) {
                taskListeners.onSuccess(sounds);
            } else {
                for (Sound sound : soundList) {
                    if (sound.getTitle().toLowerCase().contains(query)
                            || sound.getArtist().toLowerCase().contains(query)) {
                        sounds.add(sound);
                    }
                }
                taskListeners.onSuccess(sounds);
            }
        } catch (Exception e) {
            taskListeners.onError();
        }
    }

    /**
     * The adapter is rebuilt over the current songs list each time, never updated in place.
     */
    private void initList() {
        text.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        if (isOnline) {
            adapter = new RecyclerViewAdapter(getActivity(), songs, this, 0, listener, this);
        } else {
            adapter = new SongFilesAdapter(getActivity(), songs, listener);
        }

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onError(final String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(
                    getActivity(),
                    "\"" + name + "\" " + getActivity().getString(R.string.status) + " "
                            + getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG)
                    .show();
        } else {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            Toast.makeText(
                    getActivity(),
                    "\"" + name + "\" " + getActivity().getString(R.string.status) + " "
                            + getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onSuccess(final Sound value) {
        // Finds the downloaded song by id, flags it loaded and refreshes the list; other songs are
        // untouched and only the first match is changed.
        for (Sound song : songs) {
            if (song.getIdSound() == value.getIdSound()) {
                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                song.setIsLoaded(true);
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
                break;
            }
        }
    }

    /**
     * Counts as online only when an active network exists and reports both connected and
     * available; it needs the fragment to be attached.
     */
    private boolean internetEnabled() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && adapter != null) {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            adapter.notifyDataSetChanged();
            mRecyclerView.setLayoutManager(manager);
            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }
    }

    /**
     * Carries whether the request came from the online-search button, which decides the
     * empty-result message.
     */
    private class TaskListener implements RequestTask.OnTaskListener {

        private final boolean isOnlineSearch;

        public TaskListener(final boolean isOnlineSearch) {
            this.isOnlineSearch = isOnlineSearch;
        }

        @Override
        public void onError() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.searchError, Toast.LENGTH_LONG)
                                .show();
                        progress.setVisibility(View.GONE);
                        EventTracker
                                .getInstance(getActivity().getApplicationContext())
                                .sendEvent("SEARCH_PROBLEM",
                                        ((MainActivity) getActivity()).getAnalyticsParams());

                        text.setVisibility(View.VISIBLE);
                        text.findViewById(R.id.text1).setVisibility(View.GONE);
                        ((TextView) text.findViewById(R.id.text2)).setText(R.string.searchError);
                        isStarted = false;
                        query = "";
                        text.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onSuccess(final List<Sound> sounds) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results replace the fragment's list, so later player refreshes and clearAll
                    // work on them.
                    songs = sounds;
                    progress.setVisibility(View.GONE);
                    int stringId;
                    // Empty or null result. Example: a local page searching "rock" with no
                    // matching files shows searchErrorFiles and the online-search button; if that
                    // online follow-up also returns nothing, isOnline is false and isOnlineSearch
                    // true, so searchNotFounded is shown.
                    if (songs == null || songs.size() == 0) {
                        // A null list on an online page is treated as a failed request and
                        // tracked, not as "no matches".
                        if (isOnline && songs == null) {
                            stringId = R.string.searchError;
                            EventTracker
                                    .getInstance(getActivity().getApplicationContext())
                                    .sendEvent("SEARCH_PROBLEM",
                                            ((MainActivity) getActivity()).getAnalyticsParams());
                            text.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
                        } else if (!isOnline && !isOnlineSearch) {
                            stringId = R.string.searchErrorFiles;
                            text.findViewById(R.id.onlineSearch).setVisibility(View.VISIBLE);
                            // The button captures the query now, before the shared field is
                            // cleared at the end of this runnable.
                            text.findViewById(R.id.onlineSearch).setOnClickListener(
                                    new SearchClick(query));
                        } else {
                            stringId = R.string.searchNotFounded;
                            text.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
                        }
                        Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                        text.setVisibility(View.VISIBLE);
                        text.findViewById(R.id.text1).setVisibility(View.GONE);
                        ((TextView) text.findViewById(R.id.text2)).setText(stringId);
                    } else {
                        // Non-empty results use the adapter for this page's mode, even when they
                        // came from an online follow-up on a local page.
                        initList();
                        text.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
                    }
                    isStarted = false;
                    query = "";
                }
            });
        }

    }

    private class SearchClick implements View.OnClickListener {

        public String queryClick;

        public SearchClick(final String query) {
            queryClick = query;
        }

        @Override
        public void onClick(final View v) {
            // Connectivity is checked on each click, so the button stays usable after the network
            // returns.
            if (internetEnabled()) {
                loadData(queryClick, true);
            } else {
                Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refreshes run on the UI thread and only once a list has been built.
     */
    @Override
    public void onTrackChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && mRecyclerView != null) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setLayoutManager(manager);
                    }
                }
            });
        }
    }

    @Override
    public void onStateChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && mRecyclerView != null) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setLayoutManager(manager);
                    }
                }
            });
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    public void clearAll() {
        // The cast matches the adapter type initList creates for the same isOnline value.
        if (isOnline) {
            ((RecyclerViewAdapter) adapter).clearAll();
        } else {
            ((SongFilesAdapter) adapter).clearAll();
        }
    }

    @Override
    public void deleted() {

    }
}
