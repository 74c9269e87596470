/*
 * Static helpers that read device, network and app details from Android system services, build
 * constants and resources, returning them as strings. The telephony and Wi-Fi readers swallow
 * failures such as a missing service or permission and return null, the operator-code readers
 * return an empty string instead, and the SDK name and version are fixed strings.
 */
package com.elrorio.adsdk.util.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elrorio.adsdk.util.res.ResourceHelper;

public class DeviceStat {

    public static String retreiveCarrier(Context context) {
        String carrierName = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Throwable e) {
        }
        return carrierName;
    }


    public static String retreiveAppVersion(Context context) {
        String version = null;
        try {
            // Prefers an app_version string resource; if that lookup throws, falls back to the
            // package versionCode as a decimal string, and stays null if the package lookup also
            // fails.
            int id = ResourceHelper.getInstance().getResource("app_version", "string", context);
            version = context.getString(id);
        } catch (Exception e) {
            D.d("AnalyticsException", "there is no app version in strings.xml");
            try {
                version = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e2) {
            }
        }
        return version;
    }


    public static String retreiveOsVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    public static String retreiveImei(Context context) {
        String imei = null;

        try {
            // getDeviceId needs the phone-state permission; a SecurityException or a missing
            // service falls into the catch and yields null.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        } catch (Throwable e) {
        }
        return imei;
    }

    public static String retreiveMac(Context context) {
        String mac = null;
        try {
            WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = mng.getConnectionInfo();
            mac = wInfo.getMacAddress();
        } catch (Throwable e) {
        }
        return mac;
    }

    public static boolean isTablet(Context context) {
        // Masks the screen-size bits of the configuration; large and xlarge both compare at or
        // above LARGE, so both count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String retreiveDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    public static String retreiveDeviceModel() {
        return Build.MODEL;
    }

    public static String retreiveDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String retreiveMNC(Context context) {
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator string is the three-digit country code followed by the network code;
            // for 123456 this returns 456.
            String mcc_mnc = tel.getNetworkOperator();
            if (mcc_mnc != null && mcc_mnc.length() > 4) {
                return mcc_mnc.substring(3);
            }

        } catch (Exception e) {
            D.e("DeviceStat", Log.getStackTraceString(e));
        }

        return "";
    }

    public static String retreiveMCC(Context context) {
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mcc_mnc = tel.getNetworkOperator();
            // Same string, first three characters: 123456 gives 123; any exception from the lookup
            // or substring is caught and the empty string returned.
            if (mcc_mnc != null && mcc_mnc.length() > 0) {
                return mcc_mnc.substring(0, 3);
            }

        } catch (Exception e) {
            D.e("DeviceStat", Log.getStackTraceString(e));
        }

        return "";
    }

    public static String retriveSdkVersion() {
        return "0.57";
    }

    public static String retriveSdkName() {
        return "com.elrorio.adsdk";
    }
}
