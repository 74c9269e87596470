/*
 * Binds a list of Sound rows and routes clicks. With no selection, a tap hands the whole list and
 * the row's index to MusicPlayerHelper.play and, if play returns true, asks the listener to start
 * the player. With a selection open, taps and long clicks toggle rows in `selected`, and each
 * change reaches the OnAdapterClickListener as onLongClickStart, onLongClickContinue or
 * onLongClickFinish. Each bind asks the media service for its current sound id to mark the playing
 * row, and every change calls notifyDataSetChanged so all rows rebind.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.downloader.Downloader;
import com.privoria.justmusic.downloader.DownloaderListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.mediaplayer.MediaPlayerService;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Online songs: artist, title, duration, the playing row and the downloaded mark. A tap plays the
 * list from that row; a long click starts a selection, and while one is open taps and long clicks
 * add or remove rows. Each row can be added to a playlist or downloaded.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given, not copied; rows index straight into it.
     */
    private final List<Sound> sounds;
    /**
     * Handed to each Downloader started from a row's download button.
     */
    private final DownloaderListener downloaderListener;
    /**
     * 0: online songs, which rows offer to download. Every list made so far is of this kind.
     */
    private final int type;
    /**
     * Receives the dialog request, the player start, and the start, change and end of a selection.
     */
    private final OnAdapterClickListener listener;
    /**
     * Not used by this class itself; it is only passed on through listener.onLongClickStart when a
     * selection begins.
     */
    private final OnAdapterLongClickListener longClickListener;
    /**
     * Empty means no selection is open, which is what makes a tap play instead of toggle.
     */
    private List<Sound> selected = new ArrayList<>();

    public RecyclerViewAdapter(Context context, List<Sound> sounds, DownloaderListener downloaderListener, int type,
                               OnAdapterClickListener listener, OnAdapterLongClickListener longClickListener) {
        this.sounds = sounds;
        this.downloaderListener = downloaderListener;
        this.type = type;
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_song_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Sound sound = sounds.get(position);
        // The handlers use this index captured at bind time, not the holder's current position.
        final int index = position;
        MediaPlayerService service = JustMusicApplication.getSevice();
        // A row counts as playing only when the service exists and its current sound id equals
        // this sound's id.
        boolean playing = service != null && sound.getIdSound() == service.getCurrentSoundId();

        holder.artist.setText(sound.getArtist());
        holder.title.setText(sound.getTitle());
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        // Seconds shown as m:ss with unpadded minutes, e.g. 185 gives 185/60 = 3 and 185%60 = 5,
        // so "3:05"; 600 gives "10:00".
        holder.duration.setText(String.format(Locale.US, "%d:%02d", sound.getDuration() / 60, sound.getDuration() % 60));
        holder.playing.setVisibility(playing ? View.VISIBLE : View.GONE);
        holder.loaded.setVisibility(sound.isLoaded() ? View.VISIBLE : View.GONE);
        // The download button shows only in type 0 lists and only for songs not yet loaded; a
        // loaded song shows the loaded mark instead.
        holder.download.setVisibility(type == 0 && !sound.isLoaded() ? View.VISIBLE : View.GONE);
        // The activated state is what highlights a selected row; every bind sets it, so a recycled
        // row cannot keep an old highlight.
        holder.itemView.setActivated(selected.contains(sound));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty selection the tap plays; otherwise it toggles this row.
                if (selected.isEmpty()) {
                    play(index);
                } else {
                    select(index);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClick(index);
                // Returning true consumes the long click, so the tap listener does not also fire
                // for it.
                return true;
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button hands this song to the listener's dialog.
                listener.startDialog(sound);
            }
        });
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates and starts its own Downloader for this song.
                new Downloader(sound, downloaderListener).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    /**
     * Long click on the row at position: starts a selection with it, or adds it to (or removes it
     * from) the open one.
     */
    public void longClick(int position) {
        if (selected.isEmpty()) {
            selected.add(sounds.get(position));
            // The third argument is always false here, while SongFilesAdapter passes true for
            // songs that belong to a playlist.
            listener.onLongClickStart(sounds.get(position), longClickListener, false);
            // Rebinds so the first selected row shows as activated.
            notifyDataSetChanged();
        } else {
            select(position);
        }
    }

    /**
     * Ends the selection (the activity calls this through the long-click listener).
     */
    public void clearAll() {
        // Replacing the list empties the selection, so the next tap plays again, and the rebind
        // clears every row's highlight.
        selected = new ArrayList<>();
        notifyDataSetChanged();
    }

    private void select(int position) {
        Sound sound = sounds.get(position);
        if (selected.contains(sound)) {
            selected.remove(sound);
        } else {
            selected.add(sound);
        }
        // E.g. select rows 2 and 5, then tap 5 and then 2: the first tap leaves one row and calls
        // onLongClickContinue, the second leaves none and calls onLongClickFinish.
        if (selected.isEmpty()) {
            listener.onLongClickFinish();
        } else {
            // A copy, so that the activity's selection outlives this adapter's.
            listener.onLongClickContinue(new ArrayList<>(selected));
        }
        notifyDataSetChanged();
    }

    private void play(int position) {
        // Rows refresh and the player opens only when play returns true; otherwise nothing
        // changes.
        if (MusicPlayerHelper.play(sounds, position)) {
            listener.startPlayer();
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView artist;
        public final TextView title;
        public final TextView duration;
        public final ImageView playing;
        public final ImageView loaded;
        public final View download;
        public final View add;

        public ViewHolder(View v) {
            super(v);
            artist = (TextView) v.findViewById(R.id.artist);
            title = (TextView) v.findViewById(R.id.title);
            duration = (TextView) v.findViewById(R.id.duration);
            playing = (ImageView) v.findViewById(R.id.playing);
            loaded = (ImageView) v.findViewById(R.id.loaded);
            download = v.findViewById(R.id.download);
            add = v.findViewById(R.id.add);
        }
    }
}
