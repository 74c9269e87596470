package com.elrorio.adsdk.analytics;

import android.content.Context;
import android.provider.Settings;

import com.elrorio.adsdk.util.ads.D;

import java.security.MessageDigest;

/**
 * ODIN-1 (Open Device Identification Number): the SHA-1 hash of the ANDROID_ID, as lower-case hex.
 */
public class ODIN {

	private ODIN() {
	}

	/**
	 * Returns null, and never throws, when the ANDROID_ID cannot be read or hashed.
	 */
	public static String getODIN1(Context context) {
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				return null;
			}
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("ISO-8859-1"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Throwable e) {
			D.d("ODIN", e.getMessage());
			return null;
		}
	}
}
