/*
 * Contract for storing hits built from parameter maps, listing them, and deleting them.
 */
package com.elrorio.adsdk.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsStore {
	public void putHit(Map<String,String> urlParams);
	public List<Hit> getHits();
	public void deleteHits(List<Hit> hits);
}
