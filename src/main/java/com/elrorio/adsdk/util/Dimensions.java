/*
 * Contract for anything that reports a width and a height as ints.
 */
package com.elrorio.adsdk.util;

public interface Dimensions {

    public int width();

    public int height();
}
