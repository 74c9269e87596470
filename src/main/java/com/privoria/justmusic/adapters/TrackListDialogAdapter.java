/*
 * Copies the player service's queue into the adapter's strings once, when it is built, and bolds
 * the row whose position equals the service's current position each time a row is drawn. When no
 * service exists, the list starts and stays empty.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.db.tables.Sound;

/**
 * The player's queue as "artist - title" rows; row i is queue position i, and the current track
 * is shown in bold.
 */
public class TrackListDialogAdapter extends ArrayAdapter<String> {

    public TrackListDialogAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        // Strings are added only here, so later changes to the queue do not show until a new
        // adapter is made.
        if (JustMusicApplication.getSevice() != null) {
            for (Sound sound : JustMusicApplication.getSevice().getSounds()) {
                add(sound.getArtist() + " - " + sound.getTitle());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, so the cast holds; the base class has already
        // set the text for position.
        TextView view = (TextView) super.getView(position, convertView, parent);
        boolean current = JustMusicApplication.getSevice() != null
                && JustMusicApplication.getSevice().getCurrentSoundPosition() == position;
        // Set to NORMAL as well as BOLD on every call, because a recycled convertView may come
        // from the bold row.
        view.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
