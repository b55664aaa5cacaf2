/*
 * Keeps download records, each a CacheItem with file path, cached flag, status and progress, in an
 * access-ordered map bounded by a capacity. Growing past the capacity removes the least recently
 * used entry, deletes its cached file and tells deleteListener. Public methods lock on the map
 * itself, and the private put, obtain and isPathUsed rely on callers holding that lock. save and
 * load move the whole map through an app-private file, checking a Cancelable between items.
 */
package com.seldefen.family;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio cache items keyed by URL, at most a given number of them
 * 
 */
public class AudioCacheMap {

	/**
	 * Told when the file of an item that left the map has been deleted, or could not be
	 */
	public interface DeleteListener {
		void onDelete(String urlPath, String filePath, boolean isDeleted);
	}

	/**
	 * A map that holds nothing
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Folder the downloads go to, set where the app starts
	 */
	static String directory = "";

	/**
	 * First value of a saved map file
	 */
	private static final int FILE_FORMAT = 0x41434d31;

	/**
	 * Listeners for status changes and deleted files
	 */
	public CacheStatusListener statusListener;
	public DeleteListener deleteListener;

	/**
	 * Most items the map holds
	 */
	private final int capacity;

	/**
	 * Items by URL, least recently used first
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// Put an item; past the capacity the least recently used item leaves and its file is deleted
	private void put(String urlPath, CacheItem item) {
		this.items.put(urlPath, item);
		// Example: with capacity 2, A is put before B; putting C makes three entries, so A, first
		// in access order, is removed. With capacity 0, as in EMPTY, the entry just put is itself
		// the eldest and leaves at once.
		if (this.items.size() > this.capacity) {
			Map.Entry<String, CacheItem> eldest = this.items.entrySet().iterator().next();
			this.items.remove(eldest.getKey());
			CacheItem evicted = eldest.getValue();
			// Only an entry marked cached with a non-empty path has a file to delete.
			if (evicted.cached && (evicted.path.length() > 0)) {
				boolean isDeleted = new File(evicted.path).delete();
				if (this.deleteListener != null)
					this.deleteListener.onDelete(eldest.getKey(), evicted.path, isDeleted);
			}
		}
	}

	// Get the item for a URL, adding it when missing
	private CacheItem obtain(String urlPath) {
		CacheItem item = this.items.get(urlPath);
		if (item == null) {
			item = new CacheItem();
			put(urlPath, item);
		}
		return item;
	}

	public synchronized boolean isRegistered(String urlPath) {
		// containsKey does not count as an access, so this leaves the order as it is.
		return this.items.containsKey(urlPath);
	}

	public synchronized CacheItem getItem(String urlPath) {
		// get moves a known entry to the newest end; an unknown URL yields CacheItem.empty()
		// without being added.
		CacheItem item = this.items.get(urlPath);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String urlPath) {
		return getItem(urlPath).status;
	}

	public boolean isCached(String urlPath) {
		return getItem(urlPath).cached;
	}

	public String getPath(String urlPath) {
		return getItem(urlPath).path;
	}

	/**
	 * Get the name of an item's cached file
	 */
	public String getFilename(String urlPath) {
		return new File(getPath(urlPath)).getName();
	}

	public synchronized void setStatus(String urlPath, CacheItem.Status itemStatus) {
		obtain(urlPath).status = itemStatus;
		if (this.statusListener != null)
			this.statusListener.onStatusChanged(urlPath, itemStatus);
	}

	public synchronized void setProgressAndStatus(String urlPath, int progress, CacheItem.Status itemStatus) {
		obtain(urlPath).progress = progress;
		setStatus(urlPath, itemStatus);
	}

	public synchronized void setProgress(String urlPath, int progress) {
		obtain(urlPath).progress = progress;
	}

	public synchronized void setCached(String urlPath, boolean isCached) {
		obtain(urlPath).cached = isCached;
	}

	public synchronized void setPath(String urlPath, String filePath) {
		obtain(urlPath).path = filePath;
	}

	/**
	 * Get the folder the downloads go to
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Create a path in the download folder, named after the URL's last segment, that neither a
	 * file nor another item uses
	 */
	public synchronized String createUniquePath(String urlPath) {
		String name = Uri.parse(urlPath).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
			name = "audio";
		int dot = name.lastIndexOf('.');
		// A dot at index 0 does not split the name, so a name like .mp3 is all stem with no
		// extension.
		String stem = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Example: for .../song.mp3, if song.mp3 exists or an item already uses that path,
		// song-1.mp3 is tried, then song-2.mp3, and so on.
		for (int number = 1; file.exists() || isPathUsed(file.getPath()); ++number)
			file = new File(getDirectory(), stem + "-" + number + extension);
		return file.getPath();
	}

	// Is a path used by an item?
	private boolean isPathUsed(String filePath) {
		for (CacheItem item : this.items.values()) {
			if (item.path.equals(filePath))
				return true;
		}
		return false;
	}

	/**
	 * Add the items of another map; they win over the items of this one
	 */
	public void merge(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// The other map's entries are copied under its lock and then put under this lock, so the
		// two locks are never held together.
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			// Entries go in the other map's access order, so its newest entry is newest here. The
			// same CacheItem objects are shared, and overflow evicts entries as put does.
			for (Map.Entry<String, CacheItem> entry : entries)
				put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Write the map to a private file of the app. A cancelled save leaves the file as it was.
	 */
	public void save(Context context, String filename, Cancelable cancelable) throws IOException {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (this) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(this.items.entrySet());
		}
		File file = context.getFileStreamPath(filename);
		File partFile = new File(file.getPath() + ".part");
		try {
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(partFile)));
			try {
				output.writeInt(FILE_FORMAT);
				// The count goes out before the loop, so a save broken off by a cancel holds fewer
				// items than its count; only an uncancelled save is renamed over the real file.
				output.writeInt(entries.size());
				for (Map.Entry<String, CacheItem> entry : entries) {
					if (cancelable.isCancelled())
						break;
					CacheItem item = entry.getValue();
					output.writeUTF(entry.getKey());
					output.writeUTF(item.path);
					output.writeBoolean(item.cached);
					output.writeUTF(item.status.name());
					output.writeInt(item.progress);
				}
			} finally {
				output.close();
			}
			if (!cancelable.isCancelled() && !partFile.renameTo(file))
				throw new IOException("Unable to write " + file);
		} finally {
			// After a successful rename this finds nothing to delete; after a cancel or an error
			// it removes the partial file.
			partFile.delete();
		}
	}

	/**
	 * Read the items of a private file of the app into the map
	 * 
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public void load(Context context, String filename, Cancelable cancelable) throws IOException {
		DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (input.readInt() != FILE_FORMAT)
				throw new IOException(filename + " is not an audio cache file");
			// A count of zero or less reads nothing; a cancel stops between items and keeps those
			// already read.
			for (int count = input.readInt(); (count > 0) && !cancelable.isCancelled(); --count) {
				String urlPath = input.readUTF();
				CacheItem item = new CacheItem();
				item.path = input.readUTF();
				item.cached = input.readBoolean();
				item.status = CacheItem.Status.valueOf(input.readUTF());
				item.progress = input.readInt();
				// Each item goes through put, so a file with more items than the capacity evicts
				// its earliest ones and deletes their cached files.
				synchronized (this) {
					put(urlPath, item);
				}
			}
		} finally {
			input.close();
		}
	}
}
