/*
 * Declares what a bound client can ask of the audio cache, every call but selectFile,
 * mergeAndDeleteCache and getCacheDirectory keyed by a URL path: reading and setting an item's
 * status, progress and cached flag, finding or deleting its cached file, and starting or
 * cancelling its download.
 */
package com.seldefen.family;

import android.app.PendingIntent;

/**
 * Calls that a bound client makes on the audio cache
 * 
 */
public interface AudioCacheController {
	void selectFile(String filename);

	void cancelDownload(String urlPath);

	void setItemFlag(String urlPath, boolean isCached);

	CacheItem getItem(String urlPath);

	boolean isRegistered(String urlPath);

	boolean hasCachedFile(String urlPath);

	boolean deleteCachedFile(String urlPath);

	String getCachedPath(String urlPath);

	void setItemProgress(String urlPath, int progress);

	void setItemProgressStatus(String urlPath, int progress, CacheItem.Status itemStatus);

	void setItemStatus(String urlPath, CacheItem.Status itemStatus);

	String getItemFilename(String urlPath);

	void mergeAndDeleteCache(String filenameNotNull);

	boolean downloadFile(String urlPath);

	boolean download(String urlPath, boolean overwrite, boolean autoplay, PendingIntent playIntent);

	String getCacheDirectory();
}
