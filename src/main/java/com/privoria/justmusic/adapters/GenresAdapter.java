/*
 * Shows each entry of the genres string array as a row and, on a tap, hands the row's position and
 * text to the GenresListener given to the constructor. The array is read once when the adapter is
 * built, so the rows and their count stay fixed for the adapter's life.
 */
package com.privoria.justmusic.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;

/**
 * The genre list (string array "genres"). A row's position is the genre index the service knows.
 */
public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.ViewHolder> {

    private final GenresListener listener;
    private final String[] genres;

    public GenresAdapter(GenresListener listener) {
        this.listener = listener;
        // Read once from the application's resources; getItemCount and onBindViewHolder both index
        // this array, so the rows are exactly its entries, in order.
        genres = JustMusicApplication.getContext().getResources().getStringArray(R.array.genres);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genre_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String genre = genres[position];
        // Captured at bind time and passed as the genre index, e.g. tapping the third row calls
        // open(2, genres[2]).
        final int index = position;
        holder.name.setText(genre);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.open(index, genre);
            }
        });
    }

    @Override
    public int getItemCount() {
        return genres.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.genreName);
        }
    }

    public interface GenresListener {
        void open(int position, String genre);
    }
}
