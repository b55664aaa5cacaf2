/*
 * Plain mutable record for one cached URL, read and written through its public fields.
 */
package com.seldefen.family;

/**
 * One item of an audio cache map: the file a URL is cached in, and how its download stands
 * 
 */
public class CacheItem {

	/**
	 * Download status of an item
	 */
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Path of the cached file
	 */
	public String path = "";

	/**
	 * Whether the file is cached
	 */
	public boolean cached;

	/**
	 * Download status
	 */
	public Status status = Status.READY;

	/**
	 * Download progress
	 */
	public int progress;

	/**
	 * Get an item that stands for a URL the map does not hold
	 */
	public static CacheItem empty() {
		// A fresh item with an empty path, not cached, READY and progress 0, so a URL the map
		// lacks can still be read.
		return new CacheItem();
	}
}
