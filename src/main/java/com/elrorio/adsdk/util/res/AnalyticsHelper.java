/*
 * Builds a new map holding three manifest meta-data values under the keys "aff", "pub" and "app".
 * A value is null when its meta-data key is missing, because retreiveMetaData returns null in that
 * case.
 */
package com.elrorio.adsdk.util.res;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    public static Map<String, String> constructParams(final Context context) {
        Map<String, String> params;

        params = new HashMap<String, String>();

        params.put("aff", ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.sdk.AFFILIATE_ID"));
        params.put("pub", ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.sdk.PUBLISHER_ID"));
        params.put("app", ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.sdk.APPLICATION_KEY"));

        return params;
    }
}
