/*
 * Builds a map from the player's local song files, keyed by artist, album or parent-folder name
 * according to type, and skips folders that the preferences mark hidden. A single RecyclerView
 * shows either the group rows through ArtistAdapter or one group's songs through SongFilesAdapter.
 * The opened field tells which of the two is current: showGroups and open switch between them, and
 * reload rebuilds the map while keeping the current view. The static artist and album fields hold
 * a request that survives across instances and is used up once by openPending.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.adapters.ArtistAdapter;
import com.privoria.justmusic.adapters.SongFilesAdapter;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.SoundMap;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local files of visible folders grouped by artist (type 0), album (type 1) or folder name
 * (type 2), one row per group. Opening a group shows its songs in the same list; back returns to
 * the groups. A pending artist or album set by the player is opened when the tab becomes visible.
 */
public class ArtistAlbumFolderFragment extends Fragment implements ArtistAdapter.ArtistListener,
        MusicPlayerListener {

    /**
     * Static, so a request can be set before this tab's view exists; openPending reads the field
     * for its type and then nulls it.
     */
    public static String artist;
    public static String album;

    private int type;
    private OnAdapterClickListener listener;
    private ArtistAlbumListener albumListener;
    private RecyclerView mRecyclerView;
    private TextView noSongs;
    private SoundMap<String, List<Sound>> map;
    private ArtistAdapter artistAdapter;
    private SongFilesAdapter songsAdapter;
    /**
     * The group whose songs are shown, or null while the groups are shown.
     */
    private String opened;

    /**
     * Used when the framework recreates the fragment; type is then 0 and both listeners are null.
     */
    public ArtistAlbumFolderFragment() {
    }

    @SuppressLint("ValidFragment")
    public ArtistAlbumFolderFragment(int type, OnAdapterClickListener listener,
            ArtistAlbumListener albumListener) {
        this.type = type;
        this.listener = listener;
        this.albumListener = albumListener;
    }

    public static ArtistAlbumFolderFragment newInstance(int type, OnAdapterClickListener listener,
            ArtistAlbumListener albumListener) {
        return new ArtistAlbumFolderFragment(type, listener, albumListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.downloaded_fragment, null);
        noSongs = (TextView) view.findViewById(R.id.noSongs);
        noSongs.setText(getString(R.string.myMusicEmpty) + "\n" + getString(R.string.myMusicEmpty1));
        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadedRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The map must exist before showGroups, which hands it to the adapter, and before
        // openPending, which looks names up in it.
        map = buildMap();
        showGroups();
        // Covers a tab that is already visible when its view is made, since setUserVisibleHint may
        // have run before mRecyclerView existed.
        if (getUserVisibleHint()) {
            openPending();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible it registers itself as the player listener, so
        // playback changes redraw this list.
        if (isVisibleToUser) {
            if (JustMusicApplication.getSevice() != null) {
                JustMusicApplication.getSevice().setMusicPlayerListener(this);
            }
            // Before onCreateView both the list and the map are still null; onCreateView handles
            // the request then.
            if (mRecyclerView != null) {
                openPending();
            }
        }
    }

    /**
     * Opens the artist (type 0) or album (type 1) the player asked for, then clears the request.
     * A name with no local songs leaves the list as it is.
     */
    private void openPending() {
        String name = null;
        // For example, type 0 with artist "X" sets name to "X" and clears artist even when no
        // group "X" exists, so the request is never retried.
        if (type == 0 && !TextUtils.isEmpty(artist)) {
            name = artist;
            artist = null;
        } else if (type == 1 && !TextUtils.isEmpty(album)) {
            name = album;
            album = null;
        }
        // An unknown name opens nothing and the groups stay on screen.
        if (name != null && map.get(name) != null) {
            open(name, map.get(name));
        }
    }

    /**
     * Songs of hidden folders are left out; a folder missing from the map counts as visible.
     */
    private SoundMap<String, List<Sound>> buildMap() {
        JSONObject folders;
        try {
            // The preference holds a JSON object from folder name to a visible flag; text that
            // cannot be parsed means every folder is visible.
            folders = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (Exception e) {
            folders = new JSONObject();
        }
        SoundMap<String, List<Sound>> result = new SoundMap<>();
        for (Sound sound : MusicPlayerHelper.getSoundFiles()) {
            // Only the last directory name counts, for example "/sdcard/Music/Rock/a.mp3" gives
            // "Rock", so same-named folders in different places share one flag and one group.
            String folder = new File(sound.getUrl()).getParentFile().getName();
            if (!folders.optBoolean(folder, true)) {
                continue;
            }
            String key;
            if (type == 0) {
                key = sound.getArtist();
            } else if (type == 1) {
                key = sound.getAlbum();
            } else {
                key = folder;
            }
            List<Sound> group = result.get(key);
            if (group == null) {
                group = new ArrayList<>();
                result.put(key, group);
            }
            group.add(sound);
        }
        return result;
    }

    private void showGroups() {
        opened = null;
        songsAdapter = null;
        // The last argument is true only for folder grouping.
        artistAdapter = new ArtistAdapter(getActivity(), this, map, type == 2);
        mRecyclerView.setAdapter(artistAdapter);
        // An empty map swaps the list for the noSongs text.
        showEmpty(map.size() == 0);
    }

    private void showEmpty(boolean empty) {
        noSongs.setVisibility(empty ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void open(String name, List<Sound> sounds) {
        opened = name;
        songsAdapter = new SongFilesAdapter(getActivity(), sounds, listener);
        mRecyclerView.setAdapter(songsAdapter);
        // The list stays visible even when the group has no songs.
        showEmpty(false);
        // Reports the group name and this tab's type to the activity after the adapter is swapped.
        albumListener.open(name, type);
    }

    @Override
    public void hide() {
        // Only forwards to the activity; the groups are rebuilt later when hided is called on this
        // fragment.
        albumListener.hided();
    }

    /**
     * A folder was hidden: the groups are rebuilt without it.
     */
    public void hided() {
        reload();
    }

    /**
     * Tags were edited: the groups are rebuilt with the new names.
     */
    public void songUpdated() {
        reload();
    }

    private void reload() {
        // With no view yet there is nothing to refresh, and onCreateView builds a fresh map
        // anyway.
        if (mRecyclerView == null) {
            return;
        }
        map = buildMap();
        if (opened == null) {
            artistAdapter.setSoundMap(map);
            artistAdapter.notifyDataSetChanged();
            showEmpty(map.size() == 0);
        } else {
            // If the open group is gone after the rebuild, for example because its songs were
            // retagged, an empty song list is shown and opened keeps the old name.
            List<Sound> sounds = map.get(opened);
            songsAdapter.setSounds(sounds == null ? new ArrayList<Sound>() : sounds);
            songsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false when an opened group was closed, true when there was nothing to close.
     */
    public boolean onBackPressed() {
        // The view check keeps a fragment without a view from calling showGroups, which would
        // touch a null list.
        if (opened != null && mRecyclerView != null) {
            showGroups();
            return false;
        }
        return true;
    }

    @Override
    public void onTrackChanged() {
        refresh();
    }

    @Override
    public void onStateChanged() {
        refresh();
    }

    @Override
    public void prepare() {
    }

    private void refresh() {
        if (getActivity() != null) {
            // Player callbacks are moved onto the UI thread. Only the song list is redrawn,
            // because the group rows do not depend on playback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (songsAdapter != null) {
                        songsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface ArtistAlbumListener {
        void open(String title, int type);

        void hided();
    }
}
