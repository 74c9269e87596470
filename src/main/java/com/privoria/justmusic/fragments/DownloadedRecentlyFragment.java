/*
 * Loads its rows from the Sound DAO, either downloaded or recently as chosen once in newInstance,
 * into a SongFilesAdapter. It passes clicks and selection events from that adapter to the
 * activity's OnAdapterClickListener, naming itself as the long-click target so that a delete comes
 * back here. deleted and clearAll read the rows from the database again, and player callbacks post
 * a redraw on the main looper.
 */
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
import com.privoria.justmusic.adapters.SongFilesAdapter;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored "recently" rows (the last played first), or the "downloaded" ones. A tap plays the
 * list from that row; a selection of rows may be deleted.
 */
public class DownloadedRecentlyFragment extends BaseFragment implements OnAdapterClickListener,
        OnAdapterLongClickListener, MusicPlayerListener {

    /**
     * Set only by newInstance; an instance made by the empty constructor shows the recently list
     * and has a null listener.
     */
    private boolean downloaded;
    private OnAdapterClickListener listener;
    private RecyclerView recyclerView;
    private TextView empty;
    private SongFilesAdapter adapter;
    /**
     * Player callbacks are posted through this handler so adapter refreshes run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadedRecentlyFragment() {
    }

    public static DownloadedRecentlyFragment newInstance(boolean downloaded, OnAdapterClickListener listener) {
        DownloadedRecentlyFragment fragment = new DownloadedRecentlyFragment();
        fragment.downloaded = downloaded;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.playlistRecyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        empty = (TextView) view.findViewById(R.id.playlistEmpty);
        // The empty text and the action-bar title below both follow the same flag.
        empty.setText(downloaded ? R.string.downloaded_empty : R.string.recently_empty);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(downloaded ? R.string.downloaded : R.string.recently));
        adapter = new SongFilesAdapter(getActivity(), load(), this);
        recyclerView.setAdapter(adapter);
        // The empty text is shown only when the loaded list has no rows.
        empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        JustMusicApplication.getSevice().setMusicPlayerListener(this);
    }

    private List<Sound> load() {
        // If the DAO throws, the list stays empty and the page shows its empty text instead of
        // failing.
        List<Sound> sounds = new ArrayList<>();
        try {
            if (downloaded) {
                sounds = HelperFactory.getHelper().getSoundDao().getDownloadedSounds();
            } else {
                sounds = HelperFactory.getHelper().getSoundDao().getRecentlySounds();
                // Stored oldest first.
                Collections.reverse(sounds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sounds;
    }

    /**
     * The selection was deleted from the database: ending it reads the rows again (clearAll).
     */
    @Override
    public void deleted() {
        listener.onLongClickFinish();
    }

    /**
     * The selection ended. Playing rows or adding them to a playlist changes the row objects, so
     * they are read again.
     */
    @Override
    public void clearAll() {
        if (adapter != null) {
            adapter.setSounds(load());
            // The fresh rows are set before the selection is cleared, so the adapter redraws from
            // current database objects.
            adapter.clearAll();
            empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The rows are database rows, so the selection offers delete; the activity then calls this
     * fragment back.
     */
    @Override
    public void onLongClickStart(Sound soundFile, OnAdapterLongClickListener adapter, boolean canDelete) {
        // Always offers delete, whatever the adapter passed, and names this fragment as the
        // target, so the activity's delete ends up in deleted here.
        listener.onLongClickStart(soundFile, this, true);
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
    public void startDialog(Sound soundFile) {
        listener.startDialog(soundFile);
    }

    @Override
    public void startPlayer() {
        listener.startPlayer();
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
        // Posted rather than run directly, so the refresh happens on the main thread whatever
        // thread the player calls from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
