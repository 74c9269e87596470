package com.privoria.justmusic.utils;

import android.content.Context;

import com.elrorio.adsdk.core.model.AdParameters;
import com.elrorio.adsdk.core.model.AdParametersBuilder;
import com.elrorio.adsdk.core.model.AdSize;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;

/**
 * Ad request parameters: the SDK's typical ones (keys and credentials from the manifest) with the
 * ad size, plus the gender and age the user gave in the quiz, when given.
 */
public class DeviceUtils {

    public static AdParameters getAdParams(Context context) {
        return getParams(context, AdSize.BANNER_320x50);
    }

    public static AdParameters getAdFullscreenParams(Context context) {
        return getParams(context, AdSize.INTERSTITIAL_320x480);
    }

    private static AdParameters getParams(Context context, AdSize size) {
        AdParametersBuilder builder = AdParametersBuilder.createTypicalBuilder(context).setSize(size);
        SharedPreferences preferences = SharedHelper.initSharedPreferences(context);
        // The quiz stores "male" or "female" and an age of 3 or more; nothing stored means unknown.
        if ("male".equals(preferences.getGender())) {
            builder.setGender(AdParameters.Gender.MALE);
        } else if ("female".equals(preferences.getGender())) {
            builder.setGender(AdParameters.Gender.FEMALE);
        }
        builder.setAge(preferences.getAge());
        return builder.build();
    }
}
