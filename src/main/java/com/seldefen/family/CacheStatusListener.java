/*
 * Callback given a URL path and the Status its cache item changed to.
 */
package com.seldefen.family;

/**
 * Told when the status of an audio cache item changes
 * 
 */
public interface CacheStatusListener {
	void onStatusChanged(String urlPath, CacheItem.Status itemStatus);
}
