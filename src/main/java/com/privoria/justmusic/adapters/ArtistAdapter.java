/*
 * Binds a keyed map of sound groups to a list in which each row shows the key and the art of that
 * group's first sound. MetadataRetriever fetches the art on every bind. The ImageView's tag
 * decides whether a finished fetch may still draw into that row. Tapping a row passes the key and
 * its current group to ArtistListener.open. In folder mode a popup button lets the user hide the
 * folder after confirming; this saves a preference, animates the row out and then calls
 * ArtistListener.hide.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MetadataRetriever;
import com.privoria.justmusic.utils.SoundMap;

import java.io.File;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    /**
     * Row order comes from the map's positional getKey and getValue. Every group must hold at
     * least one sound, because binding reads element 0.
     */
    private SoundMap<String, List<Sound>> map;
    private final Context context;
    private final ArtistListener listener;
    /**
     * True when the keys are folder names; only then is the per-row hide popup shown and wired.
     */
    private final boolean isFolder;

    public ArtistAdapter(Context context, ArtistListener listener, SoundMap<String, List<Sound>> map, boolean isFolder) {
        this.context = context;
        this.listener = listener;
        this.map = map;
        this.isFolder = isFolder;
    }

    /**
     * Replaces the data without notifying the RecyclerView, so the caller has to trigger a refresh
     * after swapping maps.
     */
    public void setSoundMap(SoundMap<String, List<Sound>> map) {
        this.map = map;
    }

    @Override
    public int getItemCount() {
        return map.size();
    }

    @Override
    public ArtistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        View view = holder.view;

        final ImageView imageView = (ImageView) view.findViewById(R.id.cover);
        imageView.setVisibility(View.VISIBLE);
        TextView name = (TextView) view.findViewById(R.id.text1);

        String artist = map.getKey(position);
        Sound sound = map.getValue(position).get(0);
        // The tag records which sound this ImageView is waiting for. A later bind overwrites it,
        // so callbacks for the earlier group see a different tag and do nothing.
        imageView.setTag(sound);

        // Art is loaded asynchronously and the callback writes into the ImageView captured at bind
        // time, unless the row has been bound to another group since. A null bitmap and an error
        // both show the placeholder for the current theme: album2 for theme 1, album1 otherwise.
        MetadataRetriever mr = new MetadataRetriever(context, sound, new MetadataRetriever.OnMetadataRetrieverListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (imageView.getTag() != sound) {
                    return;
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                        imageView.setImageResource(R.drawable.album2);
                    } else {
                        imageView.setImageResource(R.drawable.album1);
                    }
                }
            }

            @Override
            public void onError(Sound sound) {
                if (imageView.getTag() != sound) {
                    return;
                }
                if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                    imageView.setImageResource(R.drawable.album2);
                } else {
                    imageView.setImageResource(R.drawable.album1);
                }
            }
        });
        mr.execute();

        name.setText(artist);

        // Outside folder mode the popup's visibility and listener are left as they are.
        if(isFolder) {
            view.findViewById(R.id.popup).setVisibility(View.VISIBLE);
            view.findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && map != null) {
                        try {
                            // The folder name is the parent directory of the first sound's file: a
                            // URL /storage/emulated/0/Music/Rock/a.mp3 gives Rock. Any exception,
                            // such as a bare file name with no parent, is caught and no popup
                            // appears.
                            showPopup(v, new File(map
                                    .getValue(position).get(0).getUrl()).getParentFile().getName(), position);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        // Click keeps the key, not the list, so the group it opens is looked up in whichever map
        // is set at click time.
        view.setOnClickListener(new Click(artist));
    }

    /**
     * Outside theme 1 the context must be a MainActivity with a support action bar, whose themed
     * context styles the menu.
     */
    public void showPopup(View v, final String folder, final int position) {
        PopupMenu popupMenu;
        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
            popupMenu = new PopupMenu(context, v);
        } else {
            popupMenu = new PopupMenu((((MainActivity) context).getSupportActionBar().getThemedContext()), v);
        }

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.folder_popup, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.hide:
                        AlertDialog.Builder builder;
                        if (SharedHelper.getSharedPreferences().getTheme() == 1) {
                            builder = new AlertDialog.Builder(context, R.style.Dialog1);
                        } else {
                            builder = new AlertDialog.Builder(context, R.style.Dialog);
                        }
                        builder.setMessage(R.string.hideTracksAsk)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the preference is written here; the adapter's map
                                        // is not changed before the row removal and the hide()
                                        // call.
                                        SharedHelper.getSharedPreferences().setShowFolders(folder, false);
                                        notifyItemRemoved(position);
                                        listener.hide();
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Row click handler bound to a single key.
     */
    private class Click implements View.OnClickListener {

        private String artist;

        public Click(String artist) {
            this.artist = artist;
        }

        @Override
        public void onClick(View v) {
            listener.open(artist, map.get(artist));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Callbacks to the screen hosting the list: open receives a key with its sounds, and hide
     * follows a confirmed folder hide.
     */
    public interface ArtistListener {
        void open(String name, List<Sound> sounds);
        void hide();
    }
}
