/*
 * Immutable width and height pair with value equality, plus shared constants for common banner and
 * interstitial sizes; width() and height() delegate to the getters so an AdSize can be passed
 * wherever Dimensions is expected.
 */
package com.elrorio.adsdk.core.model;

import com.elrorio.adsdk.util.Dimensions;

import java.io.Serializable;

/**
 * A width and height pair that also serves as Dimensions through width() and height().
 */
public class AdSize implements Dimensions, Serializable {

    private static final long serialVersionUID = 4350797724206147295L;

    /**
     * DEFAULT and SMART_BANNER both have height -1 and differ only in width, -1 versus 1.
     */
    public static AdSize DEFAULT = new AdSize(-1, -1);
    public static AdSize SMART_BANNER = new AdSize(1, -1);

    public static AdSize BANNER_320x50 = new AdSize(320, 50);
    public static AdSize BANNER_300x50 = new AdSize(300, 50);
    public static AdSize BANNER_468x60 = new AdSize(468, 60);
    public static AdSize BANNER_728x90 = new AdSize(728, 90);

    public static AdSize INTERSTITIAL_320x480 = new AdSize(320, 480);
    public static AdSize INTERSTITIAL_480x320 = new AdSize(480, 320);
    public static AdSize INTERSTITIAL_768x1024 = new AdSize(768, 1024);
    public static AdSize INTERSTITIAL_1024x768 = new AdSize(1024, 768);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Compares by field values, so new AdSize(320, 50) equals BANNER_320x50; null or any other
        // type fails the instanceof test and gives false.
        if (obj instanceof AdSize) {
            AdSize as = (AdSize) obj;

            if (as.getWidth() == getWidth() && as.getHeight() == getHeight()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; for example 320x50 gives 31*320+50 = 9970 and SMART_BANNER gives
        // 31*1-1 = 30.
        return 31 * getWidth() + getHeight();
    }

    @Override
    public int height() {
        return getHeight();
    }

    @Override
    public int width() {
        return getWidth();
    }
}
