/*
 * Supplies the rows of the navigation drawer list: a fixed sequence of titled entries with icons,
 * broken up by separator lines. The ad-free flag in shared preferences sets the row count. The
 * current theme picks each icon from a pair. Rows are built from their position alone, so position
 * is the only link between a row and the action it stands for.
 */
package com.privoria.justmusic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoria.justmusic.R;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

public class NavigationAdapter extends BaseAdapter {

    private final Context _context;

    public NavigationAdapter(Context context) {
        this._context = context;
    }

    @Override
    public int getCount() {
        // Ten rows drop the last two positions, separator 10 and the remove-ads entry at 11, so
        // the ad-free list ends at About us; with ads the list runs from 0 to 11.
        return SharedHelper.getSharedPreferences().isWithoutAds() ? 10 : 12;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; an entry is identified by its position, which getItemId also
        // returns.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Every call inflates a new row, so separators and items
        // never share a recycled view.
        View rowView = null;

        switch (position) {
            // Separator lines
            case 5:
            case 10:
                rowView = View.inflate(_context, R.layout.navigation_line, null);
                break;
            default:
                rowView = View.inflate(_context, R.layout.navigation_item, null);

                TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

                // Theme 1 uses the icons ending in 2 and any other theme the ones ending in 1. The
                // theme is read on each call, so a change shows up as rows are rebuilt.
                int theme = SharedHelper.getSharedPreferences().getTheme();
                // Positions map to 0 online, 1 my music, 2 playlist, 3 recently, 4 games, 6
                // support, 7 settings, 8 share, 9 about us and 11 remove ads. Any handling keyed
                // on position has to follow this numbering.
                switch (position) {
                    case 0:
                        txtTitle.setText(_context.getString(R.string.online));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.online1);
                        } else {
                            imageView.setImageResource(R.mipmap.online2);
                        }
                        break;
                    case 1:
                        txtTitle.setText(_context.getString(R.string.my_music));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.music1);
                        } else {
                            imageView.setImageResource(R.mipmap.music2);
                        }
                        break;
                    case 2:
                        txtTitle.setText(_context.getString(R.string.playlist));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.playlist1);
                        } else {
                            imageView.setImageResource(R.mipmap.playlist2);
                        }
                        break;
                    case 3:
                        txtTitle.setText(_context.getString(R.string.recently));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.recent1);
                        } else {
                            imageView.setImageResource(R.mipmap.recent2);
                        }
                        break;
                    case 4:
                        txtTitle.setText(_context.getString(R.string.games));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.game1);
                        } else {
                            imageView.setImageResource(R.mipmap.game2);
                        }
                        break;
                    case 6:
                        txtTitle.setText(_context.getString(R.string.support));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.support1);
                        } else {
                            imageView.setImageResource(R.mipmap.support2);
                        }
                        break;
                    case 7:
                        txtTitle.setText(_context.getString(R.string.settings));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.settings1);
                        } else {
                            imageView.setImageResource(R.mipmap.settings2);
                        }
                        break;
                    case 8:
                        txtTitle.setText(_context.getString(R.string.share));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.share1);
                        } else {
                            imageView.setImageResource(R.mipmap.share2);
                        }
                        break;
                    case 9:
                        txtTitle.setText(_context.getString(R.string.aboutUs));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.about1);
                        } else {
                            imageView.setImageResource(R.mipmap.about2);
                        }
                        break;
                    // Reachable only when getCount returns 12, that is, when ads are not turned
                    // off.
                    case 11:
                        txtTitle.setText(_context.getString(R.string.removeADS));
                        if (theme != 1) {
                            imageView.setImageResource(R.mipmap.ads1);
                        } else {
                            imageView.setImageResource(R.mipmap.ads2);
                        }
                        break;
                }
                break;
        }
        return rowView;
    }
}
