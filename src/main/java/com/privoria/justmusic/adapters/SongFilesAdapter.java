/*
 * Shows local Sound rows and is itself the OnAdapterLongClickListener it hands to its owner when a
 * selection starts, so the owner can later call clearAll or deleted on it. A tap plays through
 * MusicPlayerHelper with the whole list and the row's position. In selection mode, taps and long
 * clicks toggle rows in `selected`, and every change is reported as a start, a copy of the
 * selection, or a finish. The row of the player's current sound is found by comparing urls with
 * the media service's current sound.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of local sound files: artist, title and duration, with the player's current sound marked.
 * A tap plays the list from that row. A long click starts a selection, and while one is open a
 * tap adds or removes a row instead of playing it.
 */
public class SongFilesAdapter extends RecyclerView.Adapter<SongFilesAdapter.ViewHolder>
        implements OnAdapterLongClickListener {

    /**
     * Used to inflate the rows instead of the parent's context.
     */
    private final Context context;
    private final OnAdapterClickListener listener;
    /**
     * Not final because setSounds swaps it; it is the caller's list object, not a copy.
     */
    private List<Sound> sounds;
    /**
     * The same list object for the adapter's life; clearAll empties it in place.
     */
    private final List<Sound> selected = new ArrayList<>();

    public SongFilesAdapter(Context context, List<Sound> sounds, OnAdapterClickListener listener) {
        this.context = context;
        this.sounds = sounds;
        this.listener = listener;
    }

    /**
     * Only swaps the list; the caller notifies the adapter.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.song_file_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Sound sound = sounds.get(position);
        holder.artist.setText(sound.getArtist());
        holder.title.setText(sound.getTitle());
        // Seconds shown as mm:ss with both parts padded, e.g. 185 gives "03:05", unlike the
        // unpadded minutes of the online rows.
        holder.duration.setText(String.format(Locale.US, "%02d:%02d",
                sound.getDuration() / 60, sound.getDuration() % 60));
        holder.playing.setVisibility(isCurrent(sound) ? View.VISIBLE : View.GONE);
        // Resource 0 removes the background, so a recycled row that was selected loses its
        // highlight.
        holder.view.setBackgroundResource(selected.contains(sound) ? R.drawable.song_selected : 0);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty selection means selection mode: the tap toggles the row instead of
                // playing it.
                if (selected.size() > 0) {
                    select(sound);
                } else {
                    // position is the bind-time parameter, captured as final for the handler.
                    play(position);
                }
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selected.size() > 0) {
                    select(sound);
                } else {
                    // The first long click opens the selection with this row and rebinds so its
                    // highlight shows.
                    selected.add(sound);
                    notifyDataSetChanged();
                    // A playlist's songs are database rows and may be deleted; scanned local files
                    // (no playlist) are not.
                    listener.onLongClickStart(sound, SongFilesAdapter.this, sound.getIdPlaylist() != 0);
                }
                return true;
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.startDialog(sound);
            }
        });
    }

    private boolean isCurrent(Sound sound) {
        MediaPlayerService service = JustMusicApplication.getSevice();
        if (service == null || service.getCurrentSound() == null) {
            return false;
        }
        // Matched by url, so every row whose url equals the current sound's url is marked.
        return sound.getUrl().equals(service.getCurrentSound().getUrl());
    }

    private void play(int position) {
        // Rows refresh and the player opens only when play returns true.
        if (MusicPlayerHelper.play(sounds, position)) {
            listener.startPlayer();
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the row. Removing the last selected row ends the selection; otherwise the owner gets
     * a copy of the selection.
     */
    private void select(Sound sound) {
        if (selected.contains(sound)) {
            selected.remove(sound);
        } else {
            selected.add(sound);
        }
        // Rebinds before reporting, so highlights change whether the selection continues or ends.
        notifyDataSetChanged();
        if (selected.size() == 0) {
            listener.onLongClickFinish();
        } else {
            listener.onLongClickContinue(new ArrayList<>(selected));
        }
    }

    @Override
    public void clearAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public void deleted() {
        // Removes each selected sound from the list object this adapter shows, which is the
        // caller's own list, then reports the end of the selection to the listener.
        sounds.removeAll(selected);
        listener.onLongClickFinish();
    }

    /**
     * view is the whole row; it carries the click handlers and the selection background.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView artist;
        public TextView title;
        public TextView duration;
        public View playing;
        public View add;

        public ViewHolder(View v) {
            super(v);
            view = v;
            artist = (TextView) v.findViewById(R.id.songArtist);
            title = (TextView) v.findViewById(R.id.songTitle);
            duration = (TextView) v.findViewById(R.id.songDuration);
            playing = v.findViewById(R.id.songPlaying);
            add = v.findViewById(R.id.songAdd);
        }
    }
}
