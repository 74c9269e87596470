package com.privoria.justmusic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.PlaylistAdapter;
import com.privoria.justmusic.adapters.SongFilesAdapter;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Playlist;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.interfaces.PlayerFragmentListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists section: the playlists, and the songs of the one opened, where a tap plays the
 * playlist in the player's playlist mode. Back returns from the songs to the playlists.
 */
public class PlaylistFragment extends BaseFragment implements PlaylistAdapter.OnClickListener,
        PlaylistAdapter.OnLongClickListener, OnAdapterClickListener, MusicPlayerListener {

    private PlayerFragmentListener listener;
    private OnClickListener onClickListener;
    private RecyclerView recyclerView;
    private TextView empty;
    /**
     * The playlist whose songs are shown, or null while the playlists are shown.
     */
    private Playlist playlist;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistFragment() {
    }

    public static PlaylistFragment newInstance(PlayerFragmentListener listener, OnClickListener onClickListener) {
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.listener = listener;
        fragment.onClickListener = onClickListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.playlistRecyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        empty = (TextView) view.findViewById(R.id.playlistEmpty);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.playlist));
        playlist = null;
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        JustMusicApplication.getSevice().setMusicPlayerListener(this);
    }

    /**
     * Reads again what is shown: the playlists, or the songs of the open playlist.
     */
    public void update() {
        if (recyclerView == null) {
            return;
        }
        int count;
        if (playlist == null) {
            List<Playlist> playlists = new ArrayList<>();
            try {
                playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recyclerView.setAdapter(new PlaylistAdapter(getActivity(), playlists, this, this));
            empty.setText(R.string.noPlaylists);
            count = playlists.size();
        } else {
            List<Sound> sounds = new ArrayList<>();
            try {
                sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(playlist.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            recyclerView.setAdapter(new SongFilesAdapter(getActivity(), sounds, this));
            empty.setText(R.string.playlist_empty);
            count = sounds.size();
        }
        empty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    public void songUpdated() {
        update();
    }

    /**
     * Returns true when not handled here, that is while the playlists are shown.
     */
    public boolean onBackPressed() {
        if (playlist == null) {
            return true;
        }
        playlist = null;
        update();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.playlist));
        MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
        return false;
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        this.playlist = playlist;
        update();
        onClickListener.onPlaylistClick(playlist.getName());
    }

    @Override
    public void onEdit(Playlist playlist) {
        onClickListener.onEdit(playlist);
    }

    /**
     * A cover was found and saved (on the lookup's thread), or a playlist was deleted.
     */
    @Override
    public void onUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onLongClick() {
        onUpdate();
    }

    /**
     * The song list started the open playlist from a row: the player's playlist mode finds the
     * tracks after it by name, as stored links of online songs go stale. The next list given to
     * the player (setSounds) turns the mode off.
     */
    @Override
    public void startPlayer() {
        JustMusicApplication.getSevice().setIsPlaylist(true);
        listener.startPlayer();
    }

    @Override
    public void startDialog(Sound soundFile) {
        listener.startDialog(soundFile);
    }

    @Override
    public void onLongClickStart(Sound soundFile, OnAdapterLongClickListener adapter, boolean canDelete) {
        listener.onLongClickStart(soundFile, adapter, canDelete);
    }

    @Override
    public void onLongClickContinue(List<Sound> list) {
        listener.onLongClickContinue(list);
    }

    @Override
    public void onLongClickFinish() {
        listener.onLongClickFinish();
    }

    @Override
    public void onStateChanged() {
        redraw();
    }

    @Override
    public void onTrackChanged() {
        redraw();
    }

    @Override
    public void prepare() {
    }

    private void redraw() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public interface OnClickListener {
        void onPlaylistClick(String name);

        void onEdit(Playlist playlist);
    }
}
