package com.elrorio.adsdk.util.ads;

import java.io.Closeable;

public class Close {

    private Close() {

    }

    /**
     * Null-safe; an IOException on close is only printed (see StreamUtils.safeCloseStream).
     */
    public static void safeClose(Closeable closeable) {
        StreamUtils.safeCloseStream(closeable);
    }
}
