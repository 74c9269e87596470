/*
 * Saves the referrer extra of an install-referrer broadcast into private preferences, so the event
 * code can attach it to third-party events later.
 */
package com.elrorio.adsdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver {

	/**
	 * Returns null until a referrer has been saved.
	 */
	static String getReferrer(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"com.elrorio.adsdk.analytics.InstallReferrerReceiver.PREF",
				Context.MODE_PRIVATE);
		return pref.getString("referrer", null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String ref = intent.getStringExtra("referrer");

		// Other actions are ignored. A null referrer leaves any earlier value in place, and a new
		// one overwrites it.
		if (!"com.android.vending.INSTALL_REFERRER"
				.equals(intent.getAction())) {
			return;
		}

		if (ref != null) {
			SharedPreferences pref = context.getSharedPreferences(
					"com.elrorio.adsdk.analytics.InstallReferrerReceiver.PREF",
					Context.MODE_PRIVATE);
			pref.edit().putString("referrer", ref).commit();
		}

	}
}
