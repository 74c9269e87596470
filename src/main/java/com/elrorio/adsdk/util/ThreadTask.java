/*
 * Base for background jobs whose results return to the Android main thread: run() calls
 * doInBackground on whatever thread executes it, then posts onCompleted, onFailed or onCancel to a
 * main-looper Handler. The volatile cancel flag is read before the work starts and again on the
 * main thread just before delivery, so a late cancel suppresses the result.
 */
package com.elrorio.adsdk.util;

import android.os.Handler;
import android.os.Looper;

public abstract class ThreadTask<Result> extends Thread {

    /**
     * Bound to the main looper when the task is constructed, so callbacks land on the UI thread
     * whichever thread builds the task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean canceled;

    protected abstract Result doInBackground() throws Exception;

    protected abstract void onCompleted(Result result);

    protected abstract void onFailed(Exception e);

    protected void onCancel() {
    }

    @Override
    public final void run() {
        if (isCancelled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCancel();
                }
            });
        } else {
            try {
                final Result result = doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            onCancel();
                        } else {
                            onCompleted(result);
                        }
                    }
                });
            } catch (final Exception t) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            onCancel();
                        } else {
                            onFailed(t);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does not interrupt doInBackground; long work must poll isCancelled() itself, as
     * FileLoaderTask does between chunks.
     */
    public final void cancel() {
        canceled = true;
    }

    public final boolean isCancelled() {
        return canceled;
    }
}
