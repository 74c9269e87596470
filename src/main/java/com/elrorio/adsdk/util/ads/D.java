package com.elrorio.adsdk.util.ads;

/**
 * The SDK's debug log. Same surface as Log (d/w/e, one log tag with the caller's tag as prefix) and
 * written through it, so Log's DEBUG flag switches both off. A null message is logged as "null".
 */
public class D {

    private D() {

    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
