/*
 * Plain holder for a device advertising identifier and its limit-ad-tracking flag;
 * GooglePlayServices.getInfo builds one only when both values were read. The fields stay null and
 * false if the no-argument constructor is used and no setter runs.
 */
package com.elrorio.adsdk.util.ads;

public class AdInfo {

    private String advertisingId;
    private boolean isLimitAdTrackingEnabled;

    public AdInfo() {

    }

    public AdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
        this.advertisingId = advertisingId;
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    public void setLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled) {
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }
}
