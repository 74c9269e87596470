/*
 * Callbacks from a list adapter: a dialog for one Sound, starting the player, and a long-press
 * start, continue and finish sequence that hands back the adapter.
 */
package com.privoria.justmusic.interfaces;

import com.privoria.justmusic.db.tables.Sound;

import java.util.List;

public interface OnAdapterClickListener {
    void startDialog(Sound soundFile);

    void onLongClickContinue(List<Sound> list);

    void onLongClickFinish();

    void onLongClickStart(Sound soundFile, OnAdapterLongClickListener adapter, boolean canDelete);

    void startPlayer();
}
