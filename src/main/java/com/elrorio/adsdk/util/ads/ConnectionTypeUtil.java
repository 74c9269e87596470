package com.elrorio.adsdk.util.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class ConnectionTypeUtil {

    private ConnectionTypeUtil() {
    }

    /**
     * "wifi", "mobile" or "none" (no connected network); another connected type gives its own
     * name in lower case, e.g. "ethernet". Null when it cannot be read, e.g. without the
     * ACCESS_NETWORK_STATE permission.
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return "mobile";
                default:
                    return info.getTypeName().toLowerCase(Locale.US);
            }
        } catch (SecurityException e) {
            D.d("ConnectionTypeUtil", e.getMessage());
            return null;
        }
    }
}
