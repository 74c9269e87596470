/*
 * Holds the shared-preferences file name for the SDK's global settings.
 */
package com.elrorio.adsdk.util;

public class Constants {

    public static final String SHARED_PREF_GLOBAL = "com.elrorio.adsdk.mediation.Ads.GlobalSettings";
}
