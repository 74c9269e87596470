/*
 * Immutable record of one stored hit: its row ID, creation time in milliseconds, URL field and
 * encoded parameter string.
 */
package com.elrorio.adsdk.analytics;

public class Hit {
	public final long hitId;
	public final long hitTime;
	public final String hitUrl;
	public final String hitString;
	
	
	public Hit(long hitId, long hitTime, String hitUrl, String hitString) {
		this.hitId = hitId;
		this.hitTime = hitTime;
		this.hitUrl = hitUrl;
		this.hitString = hitString;
	}
}
