/*
 * Stream helpers that close quietly, copy bytes, and read a whole stream into a string; copying
 * goes through a 1 KB buffer and streamToString decodes the bytes as UTF-8.
 */
package com.elrorio.adsdk.util.ads;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 1024;

/**
 * Method to safe closing stream
 * @param pCloseable stream to close
 */

public static void safeCloseStream(Closeable pCloseable) {
    if (pCloseable != null) {
        try {
            pCloseable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

public static void copyToStream(InputStream pFrom, OutputStream pTo)
        throws IOException {
    // Neither stream is closed here; the caller still owns and must close both.
    if (null == pFrom) Log.e("ADERROR", "null pFrom");
    if (null == pTo) Log.e("ADERROR", "null pTo");
    byte buffer[] = new byte[BUFFER_SIZE];
    for (int count=0;(count=pFrom.read(buffer))!=-1;)
    {
        pTo.write(buffer, 0, count);
    }
    pTo.flush();
}

public static String streamToString(InputStream is) throws IOException {
    // Reads until end of stream, so an endless stream blocks here; the input stream is left open.
    if (null == is) Log.e("ADERROR", "streamToString argument is==null !!! ");
    ByteArrayOutputStream os = null;
    try {
        os = new ByteArrayOutputStream();
        StreamUtils.copyToStream(is, os);

        return new String(os.toByteArray(), "UTF-8");
    } finally {
        Close.safeClose(os);
    }
}

}
