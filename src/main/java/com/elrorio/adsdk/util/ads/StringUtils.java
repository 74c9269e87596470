/*
 * Resolves SDK configuration strings for the host app, each first from a manifest meta-data key
 * through ResourceHelper and otherwise from a string resource of a fixed name. getAdType also
 * checks the value against the three known ad types, and getMarket falls back to default when both
 * sources fail.
 */
package com.elrorio.adsdk.util.ads;

import android.content.Context;
import android.text.TextUtils;

import com.elrorio.adsdk.util.res.ResourceHelper;

public class StringUtils {
    private enum AdType {
        LITE,
        AGGRESSIVE,
        MEDIUM
    }


    public static String getAdType(Context context) {
        String stringAdType;
        final String adTypeMeta = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.SDK_AD_TYPE");

        stringAdType = adTypeMeta != null ? adTypeMeta : getStringFromResources("ad_type", context);

        AdType adType = null;
        try {
            // Matching ignores case; an unknown or empty name throws here and leaves adType null.
            adType = AdType.valueOf(stringAdType.toUpperCase());

        } catch (Exception e) {
            D.d("AdTypeException", e.getMessage());
        }
        // Example: Medium returns medium, while banner or a missing resource returns custom.
        return stringAdType != null && !TextUtils.isEmpty(stringAdType) && adType != null ? stringAdType.toLowerCase() : "custom";
    }


    public static String getMarket(Context context) {
        String market = "default";
        try {
            final String marketMeta = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.SDK_MARKET");
            // A failing resource lookup throws out of this assignment, so market keeps default.
            market = marketMeta != null ? marketMeta :
                    context.getString(ResourceHelper.getInstance().getResource("market", "string", context));

        } catch (Exception e) {
            D.d("AnalyticsException", "there is no market  in strings.xml");
        }

        return market;
    }

    public static String getCampaignField(Context context) {

        final String campaignMeta = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.SDK_CAMPAIGN");

        return campaignMeta != null ? campaignMeta : getStringFromResources("campaign", context);
    }

    public static String getCreatedDateField(Context context) {

        final String createdDataMeta = ResourceHelper.getInstance().retreiveMetaData(context, "com.elrorio.adsdk.SDK_CREATED_DATE");

        return createdDataMeta != null ? createdDataMeta : getStringFromResources("created_date", context);

    }

    private static String getStringFromResources(String string, Context context) {
        // Stays empty when the resource lookup throws, so the resource path gives callers an empty
        // string rather than null.
        String value = "";
        try {
            value = context.getString(ResourceHelper.getInstance().getResource(string, "string", context));
        } catch (Exception e) {
            D.e("StringAdTypeException", e.getMessage());
        }
        return value;
    }
}
