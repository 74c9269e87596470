/*
 * Returns a keystore file as a stream. It tries the bundled jar resource first, then the file
 * cache. If neither has it, it downloads the file into the cache and blocks the calling thread
 * until the download callback wakes it. The download URL uses the host from AdServerChooser, or an
 * analytics base URL from a system property when isAnalytic is set. The result can be null, and
 * the caller closes it.
 */
package com.elrorio.adsdk.util.net;

import android.content.Context;

import com.elrorio.adsdk.util.ads.FileCacheUtils;
import com.elrorio.adsdk.util.res.ResourceHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class CertSyncLoader {

    /**
     * This is a field, not a local, because the download callback assigns it before calling wake.
     */
    private InputStream certificate;

    public InputStream load(final Context context, final String mName,
            boolean isAnalytic) {
        AdServerChooser adsc = new AdServerChooser(context);

        certificate = ResourceHelper.getInstance().openJarInputStream(mName);
        try {
            // wait() must be called while holding this object's monitor. wake() synchronizes on
            // the same object, and wait() releases the lock so the callback can get it.
            synchronized (this) {
                if (certificate == null)
                    if (FileCacheUtils.exists(mName, context)) {
                        certificate = new FileInputStream(FileCacheUtils.getFile(mName,
                                context));
                    } else {
                        String url = "https://" + adsc.getHost() + "/" + mName;
                        if (isAnalytic) {
                            url = System.getProperty("adsdk.cert.url", "https://analytics.adhost.example/") + mName;
                        }

                        FileCacheUtils.FileLoaderCallback cacheListener = new FileCacheUtils.FileLoaderCallback() {

                            @Override
                            public void onSuccess(String name) {
                                try {
                                    certificate = new FileInputStream(FileCacheUtils
                                            .getFile(mName, context));
                                    wake();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String name) {
                                wake();
                            }
                        };
                        FileCacheUtils.loadFile(mName, url, context, cacheListener);
                        // Both onSuccess and onFailed call wake, so the waiting thread resumes on
                        // either result. After a failure, certificate is still null.
                        wait();
                    }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
        }
        return certificate;
    }

    private synchronized void wake() {
        notify();
    }

}
