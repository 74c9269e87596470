/*
 * Callback pair reporting whether loading the given URL succeeded or failed.
 */
package com.elrorio.adsdk.util.ads;

public interface LoadCallback {
    void onSuccess(String url);

    void onError(String url);
}
