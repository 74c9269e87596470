/*
 * Binds a list of playlists to rows showing each name and cover, routing clicks, long clicks and
 * popup actions to two listener interfaces. A stored cover is turned into a URI and drawn by
 * Universal Image Loader. A playlist without a cover gets a placeholder and a network lookup
 * through RequestTask; the result is written to the database before OnClickListener.onUpdate is
 * called. Deletion, reached by long click or the popup, asks for confirmation, removes the
 * playlist and its sounds through the DAO helpers and then calls OnLongClickListener.onLongClick.
 * The adapter never edits its own list, so the host reloads it.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.factory.HelperFactory;
import com.privoria.justmusic.db.tables.Playlist;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Held by reference; deletes and cover updates change the database only, never this list.
     */
    private final List<Playlist> items;
    private final Context context;
    private final OnClickListener onClickListener;
    private final OnLongClickListener onLongClickListener;

    /**
     * Caches decoded covers in memory and on disk, honours EXIF orientation and decodes to
     * RGB_565, which takes two bytes per pixel instead of four for ARGB_8888.
     */
    public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public PlaylistAdapter(Context context, List<Playlist> items, OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        this.context = context;
        this.items = items;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The theme is read when a row view is created, so views already created keep their layout
        // until they are recreated.
        if (SharedHelper.getSharedPreferences().getTheme() == 1)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_light, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.view;

        final Playlist playlist = items.get(position);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(playlist.getName());

        ImageView imageView = (ImageView) view.findViewById(R.id.cover);

        String cover;

        if (!TextUtils.isEmpty(playlist.getCover())) {
            // Turn the stored cover into a URI the image loader understands
            if (!TextUtils.isEmpty(playlist.getTypeCover())) {
                if (playlist.getTypeCover().equals("file")) {
                    String url = playlist.getCover();

                    int i = url.indexOf("/storage/");
                    cover = "file://" + url.substring(Math.max(i, 0));
                } else if (playlist.getTypeCover().equals("content")) {
                    if (playlist.getCover().contains("media/external")) {
                        cover = "content://" + playlist.getCover();
                    } else {
                        cover = "content://media" + playlist.getCover();
                    }
                } else {
                    // Any other type, like a missing type, passes the cover through unchanged, for
                    // example a web URL.
                    cover = playlist.getCover();
                }
            } else {
                cover = playlist.getCover();
            }

            ImageLoader.getInstance().displayImage(cover, imageView, imageOptions);
        } else {
            // A recycled row drops the cover it showed for another playlist.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.playlist_cover);
            try {
                // Starts the cover search at the playlist's first sound. A found cover is saved
                // and reaches the screen through onUpdate, not through this row.
                getCover(playlist.getId(), 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        view.findViewById(R.id.playlistPopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, playlist);
            }
        });

        view.setOnClickListener(new Click(playlist));
        // One Click serves both gestures: a tap opens the playlist and a long press goes straight
        // to the delete confirmation.
        view.setOnLongClickListener(new Click(playlist));
    }

    public void showPopup(View v, final Playlist playlist) {
        PopupMenu popupMenu;
        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            popupMenu = new PopupMenu(context, v);
        } else {
            // Outside theme 1 the context must be a MainActivity with a support action bar.
            popupMenu = new PopupMenu((((MainActivity) context).getSupportActionBar().getThemedContext()), v);
        }

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.playlist_popup, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.delete:
                        delete(playlist.getId());
                        return true;
                    case R.id.edit:
                        onClickListener.onEdit(playlist);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Nothing is deleted until the user presses yes; no does nothing.
     */
    private void delete(final int id) {
        AlertDialog.Builder builder;
        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            builder = new AlertDialog.Builder(context, R.style.Dialog1);
        } else {
            builder = new AlertDialog.Builder(context, R.style.Dialog);
        }

        builder.setTitle(context.getString(R.string.warning)).setMessage(R.string.deletePlaylist)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            HelperFactory.getHelper().getPlaylistDAO().deletePlaylist(id);

                            List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);
                            if (sounds != null) {
                                for (Sound sound : sounds) {
                                    // Sounds with a non-zero idSound are deleted by that id and
                                    // the rest by URL; both calls are scoped to this playlist id.
                                    if (sound.getIdSound() != 0) {
                                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getIdSound(), id);
                                    } else {
                                        HelperFactory.getHelper().getSoundDao().deleteSound(sound.getUrl(), id);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs after the try block, so the host is told to refresh even when a
                        // database step threw.
                        if (onLongClickListener != null)
                            onLongClickListener.onLongClick();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private class Click implements View.OnClickListener, View.OnLongClickListener {

        private final Playlist playlist;

        public Click(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null)
                onClickListener.onPlaylistClick(playlist);
        }

        @Override
        public boolean onLongClick(View v) {
            delete(playlist.getId());
            return true;
        }
    }

    /**
     * Uses the sound at position, or the last sound when position is past the end, and searches
     * for a cover with the query artist - title.
     */
    private void getCover(final int id, final int position) throws SQLException {
        List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(id);

        // An empty playlist keeps the placeholder and sends no request.
        if (sounds.size() == 0)
            return;

        final Sound sound;
        if (sounds.size() > position) {
            sound = sounds.get(position);
        } else {
            sound = sounds.get(sounds.size() - 1);
        }

        RequestTask requestTask = new RequestTask(context, RequestTask.Types.COVER, new RequestTask.OnTaskListener() {
            @Override
            public void onSuccess(List<Sound> results) {
                // Only the first result is used. The retry bound below is the playlist's length.
                String url = results.get(0).getUrl();

                try {
                    if (TextUtils.isEmpty(url)) {
                        // With three sounds and no cover found, positions 0, 1, 2 and 3 are tried.
                        // Position 3 is clamped to the last sound, then 3 > 3 fails and the search
                        // stops.
                        if (sounds.size() > position) {
                            getCover(id, position + 1);
                        }
                    } else {
                        // The URL becomes the playlist's stored cover, and onUpdate lets the host
                        // reload so the next bind shows it.
                        HelperFactory.getHelper().getPlaylistDAO().updatePlaylistCover(id, url);
                        onClickListener.onUpdate();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Errors are ignored and the row keeps its placeholder.
            @Override
            public void onError() {

            }
        });

        requestTask.setQuery(sound.getArtist() + " - " + sound.getTitle());
        requestTask.execute();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Host callbacks: open a playlist, edit it from the popup, and reload after a cover has been
     * saved.
     */
    public static interface OnClickListener {
        public void onPlaylistClick(Playlist playlist);

        public void onEdit(Playlist playlist);

        public void onUpdate();
    }

    /**
     * Called after a confirmed delete, whether or not the database steps succeeded, so the host
     * can reload the list.
     */
    public static interface OnLongClickListener {
        public void onLongClick();
    }
}
