/*
 * Two no-argument callbacks, deleted and clearAll, passed along through onLongClickStart.
 */
package com.privoria.justmusic.interfaces;

public interface OnAdapterLongClickListener {
    void deleted();

    void clearAll();
}
