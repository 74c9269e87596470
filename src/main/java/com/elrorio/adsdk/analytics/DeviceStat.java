/*
 * Collects device and app attributes into one map of string parameters, which the event code
 * merges into each hit it stores. The map is built on the first call and cached in a static field.
 * Later calls, from any context, return that same unmodifiable map, so values such as the
 * connection type are not refreshed. Each lookup helper returns null instead of throwing when its
 * system service or value is unavailable.
 */
package com.elrorio.adsdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elrorio.adsdk.util.ads.ConnectionTypeUtil;
import com.elrorio.adsdk.util.ads.D;
import com.elrorio.adsdk.util.res.ResourceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceStat {

	private static String deviceID = null;
	private static Map<String, String> deviceParams = null;

	public DeviceStat() {
	}

	/**
	 * Synchronized so two threads cannot both build the map. Entries with null values are kept,
	 * since HashMap accepts them.
	 */
	public static synchronized Map<String, String> getDeviceParams(
			Context context) {
		if (deviceParams == null) {
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("platform", "android");
			httpParams.put("package", context.getPackageName());
			httpParams.put("app_version", retreiveAppVersion(context));
			httpParams.put("carrier", retreiveCarrier(context));
			httpParams.put("os", retreiveOsVersion(context));
			httpParams.put("imei", retreiveImei(context));
			httpParams.put("odin", ODIN.getODIN1(context));
			httpParams.put("mac", retreiveMac(context));
			httpParams.put("sdkname", retriveSdkName(context));
			httpParams.put("sdkversion", retriveSdkVersion(context));

			httpParams.put("connectionType",
					ConnectionTypeUtil.getConnectionType(context));

			// Wrapping the map as unmodifiable keeps callers from changing the shared cache;
			// callers that need changes copy it first.
			deviceParams = Collections.unmodifiableMap(httpParams);
		}
		return deviceParams;
	}

	private static String retriveSdkVersion(Context context) {
		return "0.57";
	}

	private static String retriveSdkName(Context context) {
		return "com.elrorio.adsdk";
	}

	/**
	 * Any failure, such as a missing service, leaves the result null.
	 */
	public static String retreiveCarrier(Context context) {
		String carrier = null;
		try {
			final TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = manager.getNetworkOperatorName();
		} catch (Throwable ignore) {

		}
		return carrier;
	}

	/**
	 * Prefers an app_version string resource. If that lookup fails, it falls back to the package
	 * versionCode as a decimal string, so 42 gives "42". It returns null if the package is not
	 * found.
	 */
	public static String retreiveAppVersion(Context context) {
		String appVersion = null;
		try {
			appVersion = context.getString(ResourceHelper.getInstance()
					.getResource("app_version", "string",
							context));
		} catch (Exception e) {
			D.d("AnalyticsException",
					"there is no app version in strings.xml");
			try {
				appVersion = Integer
						.toString(context
								.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0)
								.versionCode);
			} catch (PackageManager.NameNotFoundException e2) {
			}
		}
		return appVersion;
	}

	/**
	 * Returns the platform API level, for example "19", not the release name.
	 */
	public static String retreiveOsVersion(Context context) {
		int sdkVersion = Build.VERSION.SDK_INT;
		return Integer.toString(sdkVersion);
	}

	public static String retreiveImei(Context context) {
		String imei = null;
		try {
			TelephonyManager phoneMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = phoneMgr.getDeviceId();
		} catch (Throwable ignore) {
		}
		return imei;
	}

	public static String retreiveMac(Context context) {
		String mac = null;
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiMgr.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Throwable ignore) {
		}
		return mac;
	}
}
