package com.privoria.justmusic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.privoria.justmusic.db.tables.Sound;

/**
 * Reads the cover picture embedded in a local sound file off the main thread and delivers it on
 * the main thread: onSuccess with the picture (null if it cannot be decoded), onError when the
 * file has no picture or cannot be read.
 */
public class MetadataRetriever {

    private final Context context;
    private final Sound sound;
    private final OnMetadataRetrieverListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MetadataRetriever(Context context, Sound sound, OnMetadataRetrieverListener listener) {
        this.context = context;
        this.sound = sound;
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] picture = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(sound.getUrl());
                    picture = retriever.getEmbeddedPicture();
                } catch (Exception e) {
                    // An unreadable file is reported like one without a picture.
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // nothing left to free
                    }
                }
                final Bitmap bitmap = picture != null
                        ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
                final boolean found = picture != null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found) {
                            listener.onSuccess(bitmap);
                        } else {
                            listener.onError(sound);
                        }
                    }
                });
            }
        }).start();
    }

    public interface OnMetadataRetrieverListener {
        void onSuccess(Bitmap bitmap);

        void onError(Sound sound);
    }
}
