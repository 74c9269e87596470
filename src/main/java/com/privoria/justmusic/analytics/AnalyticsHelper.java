/*
 * Builds string maps for analytics calls from three string resources, stored under the keys "aff",
 * "pub" and "app". The AdParameters overload extends the base map with a placement key, and the
 * app-wall variant repeats the base entries and adds a fixed request type. Each call returns a new
 * mutable HashMap.
 */
package com.privoria.justmusic.analytics;

import android.content.Context;

import com.elrorio.adsdk.core.model.AdParameters;
import com.privoria.justmusic.R;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    public static Map<String, String> constructParams(Context context, AdParameters params){
        Map<String, String> res = constructParams(context);
        // A null placement key is stored as is, since HashMap accepts null values.
        res.put("placement", params.getPlacementKey());
        return res;
    }

    public static Map<String, String> constructParams(Context context) {
        Map<String, String> res = new HashMap<>();
        res.put("aff", context.getString(R.string.aff_id));
        res.put("pub", context.getString(R.string.user_id));
        res.put("app", context.getString(R.string.app_key));
        return res;
    }
 public static Map<String, String> constructParamsAppWall(Context context) {
        Map<String, String> res = new HashMap<>();
        res.put("aff", context.getString(R.string.aff_id));
        res.put("pub", context.getString(R.string.user_id));
        res.put("app", context.getString(R.string.app_key));
        res.put("request_type","appwall");
        return res;
    }

}
