/*
 * Converts between density-independent and physical pixels using the display density. At density
 * 2.0, 10 dip becomes 20 px by rounding, and 15 px becomes 8 dip because the reverse rounds 7.5
 * up.
 */
package com.elrorio.adsdk.util.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class MeasurmentUtils {
    
    
    public static int dip2pixel(int dip, Context context) {
         Resources r = context.getResources();
         float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
         return Math.round(px);
      }

    public static int pixel2dip(int pixel, Context context) {
         final float scale = context.getResources().getDisplayMetrics().density;
         int dip = (int)Math.ceil(pixel/scale);
         return dip;
      }
}
