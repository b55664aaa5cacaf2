package com.seldefen.family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio file cache
 * 
 */
public class AudioCacheService
	extends Service
	implements AudioCacheController {

	/**
	 * Cache maps stored by filename
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Capacity used for every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Filename of the current cache
	 */
	private String currentFilename = "";	// initially empty

	/**
	 * Filename of the cache to load when the file being saved has finished
	 */
	private String queuedFilename = "";	// initially empty

	// Delete listener
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Delete results from the map become a DELETED broadcast, or an ERROR broadcast carrying a
		// readable message.
		@Override
		public final void onDelete(String urlPath, String filePath, boolean isDeleted) {
			if (isDeleted)
				AudioCacheService.this.broadcastDeleted(urlPath, filePath);
			else
				AudioCacheService.this.broadcastErrorMessage(
					urlPath,
					AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath)
				);
		}
	};
	/**
	 * Created with the instance; statusListener is attached later, in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Time the cache was last updated and saved
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Get the total number of foreground activities
	 */
	private int foregroundCount;

	/**
	 * Get the notification builder
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Get the notification manager
	 */
	private NotificationManager notificationManager;

	/**
	 * Get the local broadcast instance
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcast;

	/**
	 * Get the downloader intent receiver
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Get the saver intent receiver
	 */
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Get the name of the file that is currently being saved
	 */
	private String savingFilename;

	/**
	 * Get the loader intent receiver
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Get the updater intent receiver
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Get the name of the file that is currently being loaded
	 */
	private String loadingFilename;

	/**
	 * Stores the URL paths being downloaded
	 */
	private Set<String> pendingUrls;

	/**
	 * External listener for item status changes
	 */
	private CacheStatusListener externalListener;		// initially null
	/**
	 * Every status change marks the cache as changed for hasChangedSinceSave, then broadcasts
	 * STATUS_CHANGE, then calls the optional external listener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String urlPath, CacheItem.Status itemStatus) {
			// Update the time the cache was updated
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			// Broadcast the status change
			Intent intent = new Intent();
			intent.setAction("com.seldefen.family.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent as its enum name string.
			intent.putExtra("com.seldefen.family.extra.STATUS", itemStatus.name());
			intent.putExtra("com.seldefen.family.extra.FILE", urlPath);
			AudioCacheService.this.localBroadcast.sendBroadcast(intent);

			// Call the external listener, if any
			if (AudioCacheService.this.externalListener != null)
				AudioCacheService.this.externalListener.onStatusChanged(urlPath, itemStatus);
		}
	};

	/**
	 * Broadcast receivers for when files have been loaded etc.
	 */

	public class FileDownloaderReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			// Figure out if this broadcast applies to the current cache
			String cacheFilename = intent.getStringExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME");
			// Broadcasts tagged with this service's current cache file are always handled. Others
			// are handled only when their URL is registered in the in-memory map. A missing extra
			// never matches.
			boolean withCurrentCacheFile = (cacheFilename != null) && cacheFilename.equals(AudioCacheService.this.currentFilename);

			if ("com.seldefen.family.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// The file is being downloaded
				String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
				if ((urlPath != null) && (urlPath.length() > 0)) {
					// Status is set and the URL added to the pending set, but foregroundCount is
					// not touched. Only download() adds to it.
					if (withCurrentCacheFile || (AudioCacheService.this.cacheMap.isRegistered(urlPath))) {
						String filePath = intent.getStringExtra("com.seldefen.family.extra.TO_PATH");
						// Set the status
						AudioCacheService.this.cacheMap.setStatus(urlPath, CacheItem.Status.DOWNLOADING);
						// Add the URL to the set of pending URLs
						AudioCacheService.this.addPendingUrl(urlPath);
						// Broadcast the file is being downloaded
						AudioCacheService.this.broadcastDownloading(urlPath, filePath);
					}
				}
			}
			if ("com.seldefen.family.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// The file was downloaded
				String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
				if ((urlPath != null) && (urlPath.length() > 0)) {
					if (withCurrentCacheFile || (AudioCacheService.this.cacheMap.isRegistered(urlPath))) {
						String filePath = intent.getStringExtra("com.seldefen.family.extra.TO_PATH");
						// Set it as cached
						AudioCacheService.this.cacheMap.setCached(urlPath, true);
						// Set the status
						AudioCacheService.this.cacheMap.setStatus(urlPath, CacheItem.Status.DOWNLOADED);
						// Get the autoplay flag
						if (intent.getBooleanExtra("com.seldefen.family.extra.AUTOPLAY", false)) {
							// Autoplay runs only after the item is marked cached and DOWNLOADED. A
							// cancelled PendingIntent is skipped.
							PendingIntent pendingIntent = intent.getParcelableExtra("com.seldefen.family.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException x) {
									// Just ignore this...
								}
							}
						}
						// Was it pending?
						boolean wasPending = withCurrentCacheFile || AudioCacheService.this.isPendingUrl(urlPath);
						// Remove the URL from the set of pending URLs
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(urlPath);
							// The set is dropped when it becomes empty; isPendingUrl treats null
							// as empty.
							if (AudioCacheService.this.pendingUrls.isEmpty())
								AudioCacheService.this.pendingUrls = null;
						}
						// Broadcast the file has been downloaded
						AudioCacheService.this.broadcastDownloaded(urlPath, filePath);
						// Start/stop the foreground
						if (wasPending) {
							// Remove from the set of active pending files
							--AudioCacheService.this.foregroundCount;
							// foregroundCount gains one for each download() that gets past the
							// pending check. When the last outstanding download ends, unsaved
							// changes are written and the notification is removed by
							// stopForeground(true). The clamp to zero absorbs any extra
							// decrements.
							if (AudioCacheService.this.foregroundCount <= 0) {
								// Reset the foreground count
								AudioCacheService.this.foregroundCount = 0;
								// Save the cache if necessary
								AudioCacheService.this.saveCacheIfChanged();
								// Stop the foreground activity
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download tagged with a different cache file is forwarded to
					// AudioCacheUpdater as SET_DOWNLOADED, so that file's own cache records it.
					// This runs whether or not the URL was registered in the current map.
					if (!withCurrentCacheFile) {
						// Get the cache filename - if any
						String filePath = intent.getStringExtra("com.seldefen.family.extra.TO_PATH");
						// The cache filename, URL and file path must all be non-empty, otherwise
						// the other cache is not told about the download.
						if ((cacheFilename != null) && (cacheFilename.length() > 0)
							&& (urlPath != null) && (urlPath.length() > 0)
							&& (filePath != null) && (filePath.length() > 0)
						) {
							// Create the intent
							Intent setIntent = new Intent(
								"com.seldefen.family.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
							);
							// Copy all the extras
							if (intent != null)
								setIntent.putExtras(intent.getExtras());
							// Set the filename
							setIntent.putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							// Set the URL path and new file path 
							setIntent.putExtra("com.seldefen.family.extra.KEY", urlPath);
							// KEY and PATH are written after the copied extras, so they replace
							// any values of the same name taken from the downloader broadcast.
							setIntent.putExtra("com.seldefen.family.extra.PATH", filePath);

							// Start the service in the foreground
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
						}
					}
				}
			}
			if ("com.seldefen.family.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// The file download progress has been updated
				String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
				if ((urlPath != null) && (urlPath.length() > 0)) {
					if (withCurrentCacheFile || (AudioCacheService.this.cacheMap.isRegistered(urlPath))) {
						// Get the progress
						long progressBytes = intent.getLongExtra("com.seldefen.family.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.seldefen.family.extra.TOTAL_BYTES", 0);
						// Update the notification
						String filePath = intent.getStringExtra("com.seldefen.family.extra.TO_PATH");
						// The display name is the last path segment, so "/music/a/track.mp3" gives
						// "track.mp3". A backslash is tried only when there is no '/'. With
						// neither, the whole path is shown; a missing path shows an empty line.
						String displayName = "";
						if (filePath != null) {
							displayName = filePath;
							int position = displayName.lastIndexOf('/');
							if (position < 0)
								position = displayName.lastIndexOf('\\');
							if (position >= 0)
								displayName = displayName.substring(position + 1);
						}
						// Byte counts are narrowed to int for the progress bar. The shared builder
						// is changed in place, so the next notification built from it keeps this
						// text.
						Notification notify = AudioCacheService.this.getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						// This uses the same id as startForeground, so it replaces the foreground
						// notification rather than adding a second one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notify);
					}
				}
			}
			if ("com.seldefen.family.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The file download has been cancelled
				String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
				if ((urlPath != null) && (urlPath.length() > 0)) {
					if (withCurrentCacheFile || (AudioCacheService.this.cacheMap.isRegistered(urlPath))) {
						// Set the status
						AudioCacheService.this.cacheMap.setStatus(urlPath, CacheItem.Status.CANCELLED);
						// Was it pending?
						if (withCurrentCacheFile || AudioCacheService.this.isPendingUrl(urlPath)) {
							// Remove the URL from the set of pending URLs
							if (AudioCacheService.this.pendingUrls != null) {
								AudioCacheService.this.pendingUrls.remove(urlPath);
								if (AudioCacheService.this.pendingUrls.isEmpty())
									AudioCacheService.this.pendingUrls = null;
							}
							// Remove from the set of active pending files
							--AudioCacheService.this.foregroundCount;
							if (AudioCacheService.this.foregroundCount <= 0) {
								// Reset the foreground count
								AudioCacheService.this.foregroundCount = 0;
								// Save the cache if necessary
								AudioCacheService.this.saveCacheIfChanged();
								// Stop the foreground activity
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.seldefen.family.FileDownloader.broadcast.ERROR".equals(action)) {
				// There was a download error
				String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
				if ((urlPath != null) && (urlPath.length() > 0)) {
					if (withCurrentCacheFile || (AudioCacheService.this.cacheMap.isRegistered(urlPath))) {
						// Set the status
						AudioCacheService.this.cacheMap.setStatus(urlPath, CacheItem.Status.ERROR);
						// Was there an error message?
						String sErrorMessage = intent.getStringExtra("com.seldefen.family.extra.ERROR_MESSAGE");
						// A non-empty message is sent in the FILE extra; otherwise an ERROR
						// broadcast goes out with an empty FILE.
						if ((sErrorMessage != null) && (sErrorMessage.length() > 0)) {
							// Broadcast the error
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.seldefen.family.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.seldefen.family.extra.FILE", sErrorMessage);
							AudioCacheService.this.localBroadcast.sendBroadcast(errorIntent);
						} else {
							// Broadcast the error
							AudioCacheService.this.broadcastError();
						}
						// Was it pending?
						if (withCurrentCacheFile || AudioCacheService.this.isPendingUrl(urlPath)) {
							// Remove the URL from the set of pending URLs
							if (AudioCacheService.this.pendingUrls != null) {
								AudioCacheService.this.pendingUrls.remove(urlPath);
								if (AudioCacheService.this.pendingUrls.isEmpty())
									AudioCacheService.this.pendingUrls = null;
							}
							// Remove from the set of active pending files
							--AudioCacheService.this.foregroundCount;
							if (AudioCacheService.this.foregroundCount <= 0) {
								// Reset the foreground count
								AudioCacheService.this.foregroundCount = 0;
								// Save the cache if necessary
								AudioCacheService.this.saveCacheIfChanged();
								// Stop the foreground activity
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver
		extends BroadcastReceiver {
		/**
		 * Outcome of a save started by startSaveCache. SAVED, CANCELLED and ERROR all clear
		 * savingFilename and then start any load queued while the save ran. Only SAVED updates
		 * lastSaveTime.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seldefen.family.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				// Only the save this service started is acted on. Results for any other filename,
				// or arriving after savingFilename was cleared, are ignored.
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
					// Update the time the cache was last saved
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					// Broadcast the saved cache
					Intent cacheIntent = new Intent();
					cacheIntent.setAction("com.seldefen.family.AudioCache.broadcast.SAVED");
					cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheIntent.putExtra("com.seldefen.family.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcast.sendBroadcast(cacheIntent);
					// Save is finished, so reset the saving filename
					AudioCacheService.this.savingFilename = "";
					// Was there a queued filename?
					if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
						// Start the load
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
						// Reset the queued filename
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			if ("com.seldefen.family.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
					// Broadcast the cancelled cache save
					AudioCacheService.this.broadcastCancelled(filename);
					// Save has finished, so reset the saving filename
					AudioCacheService.this.savingFilename = "";
					// Was there a queued filename?
					if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
						// Start the load
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
						// Reset the queued filename
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			if ("com.seldefen.family.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename)) {
					// Broadcast the failed cache save
					AudioCacheService.this.broadcastError();
					// Save has finished, so reset the saving filename
					AudioCacheService.this.savingFilename = "";
					// Was there a queued filename?
					if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
						// Start the load
						AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
						// Reset the queued filename
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver {
		/**
		 * Results of loads started by startLoad and mergeAndDeleteCache. The MERGE_AND_DELETE
		 * extra on the result decides which path runs.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seldefen.family.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				// Merge & delete?
				if (intent.getBooleanExtra("com.seldefen.family.extra.MERGE_AND_DELETE", false)) {
					boolean success = false;
					// A merge needs a non-empty filename different from the current one, plus a
					// map already stored for it in the static table. Otherwise nothing changes and
					// nothing is broadcast.
					if ((filename != null) && (filename.length() > 0)) {
						// Don't do anything if this is the current file
						if (!filename.equals(AudioCacheService.this.currentFilename)) {
							// Get the loaded cache map
							AudioCacheMap loadedCacheMap = AudioCacheService.getCacheMap(filename);
							if (loadedCacheMap != null) {
								// Initialize the loaded cache map
								loadedCacheMap.deleteListener = AudioCacheService.this.deleteListener;
								// The listeners are pointed at this service, so later status
								// changes and deletes in the adopted map broadcast from here.
								loadedCacheMap.statusListener = AudioCacheService.this.statusListener;
								// Add the current cache map to the loaded cache map
								// Note: if it's the same object, don't bother!
								if ((loadedCacheMap != AudioCacheService.this.cacheMap)
									&& (AudioCacheService.this.cacheMap != null)
								) {
									// Entries of the current map are merged into the loaded map,
									// which then becomes the current map and is stored under the
									// current filename.
									loadedCacheMap.merge(AudioCacheService.this.cacheMap);
								}
								// Change the main cache map to the loaded one
								AudioCacheService.this.cacheMap = loadedCacheMap;
								// Save the current cache map
								AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
								// Get the cache file to delete
								File deleteFile = AudioCacheService.this.getFileStreamPath(filename);
								// The other cache's file is resolved in the app's private files
								// directory. The delete runs asynchronously and its result is
								// ignored.
								String deleteFilePath = deleteFile.getAbsolutePath();
								// Delete the cache file
								if (deleteFile.exists()) {
									new FileDeleteTask(
										// The callback
										new FileDeleteTask.FileDeleteCallback() {
											@Override
											public final void onResult(boolean success) {
											}
										}
									).execute(deleteFilePath);
								}
								// Flag the file doesn't exist on disk so that next time we don't need to check for it
								AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
								// Remove from the cache map table
								if ((filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
									// The entry is removed under the old name only. filename
									// differs from currentFilename here, so the entry just stored
									// for the current file stays.
									AudioCacheService.cacheMaps.remove(filename);
								}
								success = true;
							}
						}
					}
					// lastChangeTime advances so the merged result is written by the next
					// saveCacheIfChanged.
					if (success) {
						// Update the time the cache was updated
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						// Broadcast the loaded cache
						AudioCacheService.this.broadcastLoaded(filename);
					}
				} else {
					// Validate the filename
					if ((filename != null) && (filename.length() > 0)
						&& filename.equals(AudioCacheService.this.currentFilename)
					) {
						// Set the current filename and load the cache map
						AudioCacheService.this.switchToFile(filename, true);
						// Was this the queued filename?
						if (filename.equals(AudioCacheService.this.queuedFilename)) {
							// Reset the queued filename
							AudioCacheService.this.queuedFilename = "";
						}
						// Update the time the cache was updated
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						// Broadcast the loaded cache
						AudioCacheService.this.broadcastLoaded(filename);
						// Load is finished, so reset the loading filename
						AudioCacheService.this.loadingFilename = "";
					} else if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
						// A load of a file that is no longer the current one is finished too
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			if ("com.seldefen.family.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				// Only the load this service is tracking counts. Clearing loadingFilename lets
				// startLoad request the same file again.
				if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
					// Broadcast the cancelled cache load
					AudioCacheService.this.broadcastCancelled(filename);
					// Load is finished, so reset the loading filename
					AudioCacheService.this.loadingFilename = "";
				}
			}
			// For a merge, a missing file is remembered in preferences so that mergeAndDeleteCache
			// skips the loader for that name from then on. No error is broadcast.
			if ("com.seldefen.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				// Was there a merge and delete?
				if (intent.getBooleanExtra("com.seldefen.family.extra.MERGE_AND_DELETE", false)) {
					// Flag the file doesn't exist on disk so that next time we don't need to check for it
					AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
						// Broadcast the failed cache load
						AudioCacheService.this.broadcastError();
						// Load has finished, so reset the loading filename
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			// Errors from a merge-and-delete load stay silent. Only the tracked ordinary load
			// reports one.
			if ("com.seldefen.family.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get the filename
				String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
				// This must only be handled if it wasn't a merge & delete
				if (!intent.getBooleanExtra("com.seldefen.family.extra.MERGE_AND_DELETE", false)) {
					if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
						// Broadcast the failed cache load
						AudioCacheService.this.broadcastError();
						// Load has finished, so reset the loading filename
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver {
		/**
		 * Results from AudioCacheUpdater for downloads forwarded by FileDownloaderReceiver. Each
		 * outcome ends the pending entry and the foreground count for the key, but only if it was
		 * pending here.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seldefen.family.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Get the key & path
				String key = intent.getStringExtra("com.seldefen.family.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.seldefen.family.extra.PATH");
					// Get the autoplay flag
					if (intent.getBooleanExtra("com.seldefen.family.extra.AUTOPLAY", false)) {
						// Autoplay fires once the other cache has recorded the file, before the
						// DOWNLOADED broadcast goes out.
						PendingIntent pendingIntent = intent.getParcelableExtra("com.seldefen.family.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException x) {
								// Just ignore this...
							}
						}
					}
					// Was it pending?
					if (AudioCacheService.this.isPendingUrl(key)) {
						// Remove the URL from the set of pending URLs
						AudioCacheService.this.pendingUrls.remove(key);
						// pendingUrls is non-null here because isPendingUrl just returned true.
						if (AudioCacheService.this.pendingUrls.isEmpty())
							AudioCacheService.this.pendingUrls = null;
						// Broadcast the file has been downloaded and saved
						AudioCacheService.this.broadcastDownloaded(key, path);
						// Remove from the set of active pending files
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							// Reset the foreground count
							AudioCacheService.this.foregroundCount = 0;
							// Save the cache if necessary
							AudioCacheService.this.saveCacheIfChanged();
							// Stop the foreground activity
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						// Broadcast the file has been downloaded and saved
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.seldefen.family.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Get the key
				String key = intent.getStringExtra("com.seldefen.family.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Was it pending?
					if (AudioCacheService.this.isPendingUrl(key)) {
						// Remove the URL from the set of pending URLs
						AudioCacheService.this.pendingUrls.remove(key);
						if (AudioCacheService.this.pendingUrls.isEmpty())
							AudioCacheService.this.pendingUrls = null;
						// Remove from the set of active pending files
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							// Reset the foreground count
							AudioCacheService.this.foregroundCount = 0;
							// Save the cache if necessary
							AudioCacheService.this.saveCacheIfChanged();
							// Stop the foreground activity
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			if ("com.seldefen.family.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Get the key
				String key = intent.getStringExtra("com.seldefen.family.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Was it pending?
					if (AudioCacheService.this.isPendingUrl(key)) {
						// Remove the URL from the set of pending URLs
						AudioCacheService.this.pendingUrls.remove(key);
						if (AudioCacheService.this.pendingUrls.isEmpty())
							AudioCacheService.this.pendingUrls = null;
						// Remove from the set of active pending files
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							// Reset the foreground count
							AudioCacheService.this.foregroundCount = 0;
							// Save the cache if necessary
							AudioCacheService.this.saveCacheIfChanged();
							// Stop the foreground activity
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void showForegroundNotification(Notification notification) {
		// Every call adds one. Each finished, cancelled or failed pending download removes one,
		// and the notification stays until the count returns to zero.
		++foregroundCount;
		// Start the service in the foreground
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Store the cache map for a given filename
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		// Null or empty filenames are ignored, and a null map removes the entry. The table is
		// static, so it outlives this service instance and is visible to any caller of
		// getCacheMap.
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Get the cache map for a given filename
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name, before any map has been stored, or when no map is stored
		// under that name.
		return ((filename != null) && (filename.length() > 0)
			&& (cacheMaps != null))
			? cacheMaps.get(filename)
			: null
		;
	}

	/**
	 * Flag the file doesn't exist on disk so that next time we don't need to check for it
	 * 
	 * @param contextNotNull the application context
	 * @param filenameNotNull the filename
	 */
	private static void markFileNotFound(Context contextNotNull, String filenameNotNull) {
		// Writes notfound_<filename> = true into the "AudioCacheService" preferences.
		// mergeAndDeleteCache reads the same file and key, so both must change together. apply()
		// writes asynchronously.
		if ((filenameNotNull != null) && (filenameNotNull.length() > 0)) {
			// Flag the file doesn't exist on disk so that next time we don't need to check for it
			SharedPreferences prefs = contextNotNull.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filenameNotNull, true);
					editor.apply();
				}
			}
		}
	}

	// Save the cache if it has changed
	private void saveCacheIfChanged() {
		// Save the cache if it has changed
		if (hasChangedSinceSave()) {
			// Writes the current map under the current filename. startSaveCache does nothing when
			// that name is empty or a save of it is already running.
			startSaveCache(this.currentFilename, this.cacheMap);
		}
	}

	// Start the loading of a cache
	final void startLoad(String filenameNotNull) {
		// Validate the filename
		if ((filenameNotNull != null) && (filenameNotNull.length() > 0)
			&& (!filenameNotNull.equals(this.loadingFilename))
		) {
			// Start the cache load
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			// A load of the same file that is already running is not restarted. The loader
			// receiver clears loadingFilename when the load ends.
			intent.putExtra("com.seldefen.family.extra.FILENAME", filenameNotNull);
			// Remember the filename being loaded
			this.loadingFilename = filenameNotNull;
			// Start the service in the background
			startService(intent);
			// Was this the queued filename?
			if (filenameNotNull.equals(this.queuedFilename)) {
				// Reset the queued filename
				this.queuedFilename = "";
			}
		}
	}

	// Set the filename of the cache to be used
	private void switchToFile(String filenameNotNull, boolean merge) {
		// Get the cache map for the filename
		AudioCacheMap useCacheMap = AudioCacheService.getCacheMap(filenameNotNull);
		// No map is stored for this name, so start from an empty map, store it so later lookups
		// find it, and start loading the file. The merge flag has no effect in this branch.
		if (useCacheMap == null) {
			// Create a new cache map
			this.cacheMap = new AudioCacheMap(
				getDefaultCacheSize(),
				deleteListener
			);
			this.cacheMap.statusListener = this.statusListener;
			// Save the cache map
			AudioCacheService.putCacheMap(filenameNotNull, this.cacheMap);
			// Immediately load the cache
			startLoad(filenameNotNull);
		} else {
			// Initialize the loaded cache map 
			useCacheMap.deleteListener = this.deleteListener;
			useCacheMap.statusListener = this.statusListener;
			// Merge?
			if (merge && (this.cacheMap != null) && (useCacheMap != this.cacheMap)) {
				// Merge the current cache map into the loaded cache map
				useCacheMap.merge(this.cacheMap);
			}
			// Assign the loaded cache map
			this.cacheMap = useCacheMap;
		}
		// currentFilename changes even when the map has not finished loading, so downloader
		// broadcasts tagged with the new name are accepted from here on.
		this.currentFilename = filenameNotNull;
	}

	// Has the cache changed since the last save?
	private boolean hasChangedSinceSave() {
		// Both times start at 0, so a fresh service reports no change. Example: a status change at
		// 1000 ms and a save confirmed at 1500 ms gives false; another change at 1600 ms gives
		// true. lastSaveTime is set only when the saver confirms, not when a save starts.
		return this.lastChangeTime > this.lastSaveTime;
	}

	// Broadcast methods
	final void broadcastDownloading(String urlPath, String filePath) {
		// Broadcast the file is being downloaded
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);
		intent.putExtra("com.seldefen.family.extra.TO_PATH", filePath);
		this.localBroadcast.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String urlPath, String filePath) {
		// Broadcast the file is already in the cache
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);
		intent.putExtra("com.seldefen.family.extra.TO_PATH", filePath);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String urlPath, String filePath) {
		// Broadcast the file has been downloaded
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);
		intent.putExtra("com.seldefen.family.extra.TO_PATH", filePath);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Broadcast the error
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FILE", "");
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String urlPath, String error) {
		// Broadcast the error
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.seldefen.family.extra.FILE", urlPath);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String urlPath, String filePath) {
		// Broadcast the file has been deleted
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);
		intent.putExtra("com.seldefen.family.extra.TO_PATH", filePath);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		// Broadcast the cache was loaded
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FILENAME", filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// Broadcast the cancelled
		Intent intent = new Intent();
		intent.setAction("com.seldefen.family.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seldefen.family.extra.FILENAME", filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	// Get the notification builder
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; callers change the content text on the shared instance. The
		// channel id must match the channel created in onCreate.
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return this.notificationBuilder;
	}

	// Add a pending URL
	private void addPendingUrl(String urlPath) {
		// Make sure it's in the pending paths
		if (this.pendingUrls == null)
			this.pendingUrls = new android.support.v4.util.ArraySet<String>();
		// The set is created lazily and set back to null once it empties.
		this.pendingUrls.add(urlPath);
	}

	/**
	 * AudioCacheController interface implementation
	 */

	/**
	 * Switch to a given cache file
	 * 
	 * @param filename the filename to load
	 */
	public final void selectFile(String filename) {
		// Validate the filename
		if (filename.length() > 0) {
			// filename must not be null. With no current file yet, the in-memory map is merged
			// into the map for the new file, so entries gathered before a file was chosen are
			// kept. Otherwise the current map is stored and saved under its own name, and the new
			// file's map replaces it without merging.
			if (this.cacheMap != null) {
				// Filename the same as the current one?
				if (filename.equals(this.currentFilename))
					return;

				// Is the current filename empty?
				if ((this.currentFilename == null) || (this.currentFilename.length() <= 0)) {
					// Load the cache map for the new filename
					switchToFile(filename, true);
					return;
				}

				// Save the current cache map
				AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);

				// Save the current cache 
				saveCacheFile(this.currentFilename);
			}
			// Load the new cache map
			switchToFile(filename, false);
		}
	}

	/**
	 * Save the cache asynchronously
	 * 
	 * @param filename the filename to save to
	 */
	private void saveCacheFile(String filename) {
		// Start the cache save
		startSaveCache(filename, this.cacheMap);
	}

	// Start the saving of a cache
	private void startSaveCache(String filenameNotNull, AudioCacheMap cacheMapNotNull) {
		// Validate parameters
		if ((filenameNotNull != null)
			&& (filenameNotNull.length() > 0)
			// Make sure it's not already being saved
			&& (cacheMapNotNull != null) && (!filenameNotNull.equals(this.savingFilename))
		) {
			// Start the cache save
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			// Save the cache map
			AudioCacheService.putCacheMap(filenameNotNull, cacheMapNotNull);

			// Specify the filename
			intent.putExtra("com.seldefen.family.extra.FILENAME", filenameNotNull);
			// Remember the filename being saved
			this.savingFilename = filenameNotNull;
			// Start the service in the foreground
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Cancel the downloading of a file from a URL path
	 * 
	 * @param urlPath name of the file to cancel
	 */
	public final void cancelDownload(String urlPath) {
		// Validate the filename
		if ((this.cacheMap != null) && (urlPath != null) && (urlPath.length() > 0)) {
			// Get the status because we don't want to cancel files that have
			// already been downloaded
			CacheItem.Status itemStatus = this.cacheMap.getStatus(urlPath);
			// Only cancel items that are queued or downloading
			if ((itemStatus == CacheItem.Status.QUEUED) || (itemStatus == CacheItem.Status.DOWNLOADING)) {
				// Only queued or downloading items are cancelled. FileDownloaderReceiver handles
				// the resulting CANCELLED broadcast.
				Intent intent = new Intent(
					"com.seldefen.family.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class
				);
				intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);	// REQUIRED
				intent.putExtra("com.seldefen.family.extra.TIMESTAMP", System.currentTimeMillis());	// ID
				intent.putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Set an item is cached
	 * 
	 * @param urlPath path of the item
	 * @param isCached new boolean value
	 */
	public final void setItemFlag(String urlPath, boolean isCached) {
		if (this.cacheMap != null)
			this.cacheMap.setCached(urlPath, isCached);
	}

	/**
	 * Get the cache item for a given cache key
	 * 
	 * @param urlPath path of the item
	 * @return the cache item
	 */
	public final CacheItem getItem(String urlPath) {
		return (this.cacheMap != null)
			? this.cacheMap.getItem(urlPath)
			: CacheItem.empty()
		;
	}

	/**
	 * Get whether a cached file has been registered with cached state
	 * 
	 * @param urlPath path of the item
	 * @return true if it has been registered
	 */
	public final boolean isRegistered(String urlPath) {
		return (this.cacheMap != null)
			? this.cacheMap.isRegistered(urlPath)
			: false
		;
	}

	/**
	 * Determine if a given cache item is cached
	 * 
	 * @param urlPath path of the item
	 * @return true if the file specified in the cache map is cached
	 */
	public final boolean hasCachedFile(String urlPath) {
		return (this.cacheMap != null)
			? this.cacheMap.isCached(urlPath)
			: false
		;
	}

	/**
	 * Delete a cache item
	 * 
	 * @param urlPath path of the item
	 * @return true if the item was cached and the delete was handled
	 */
	public final boolean deleteCachedFile(final String urlPath) {
		// Delete the file
		if ((this.cacheMap != null) && (urlPath != null) && (urlPath.length() > 0)
			&& NetworkUtils.isConnected()	// do we have a network connection?
			// Only cached items need to be deleted
			&& cacheMap.isCached(urlPath)
		) {
			// Get the file path
			final String sFilePath = this.cacheMap.getPath(urlPath);
			// Returns true once the item is cached and a network connection exists, even when no
			// path is stored or the delete is still running. The outcome is reported by DELETED or
			// ERROR broadcasts.
			if ((sFilePath != null) && (sFilePath.length() > 0)) {
				// Does the file exist?
				File file = new File(sFilePath);
				// A file already missing from disk is just unflagged, synchronously and with no
				// broadcast.
				if (file.exists()) {
					// Delete the file asynchronously
					(new FileDeleteTask(
						// The callback
						new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onResult(boolean success) {
								if (success) {
									// Mark the file has been deleted
									AudioCacheService.this.cacheMap.setCached(urlPath, false);
									// Reset the status
									AudioCacheService.this.cacheMap.setStatus(urlPath, CacheItem.Status.READY);
									// Broadcast the file has been deleted
									AudioCacheService.this.broadcastDeleted(urlPath, sFilePath);
								} else {
									// Broadcast the file could not be deleted
									AudioCacheService.this.broadcastErrorMessage(
										urlPath,
										AudioCacheService.this.getString(R.string.unable_to_delete_file, sFilePath)
									);
								}
							}
						}
					)).execute(sFilePath);
				} else {
					// Mark the file has been deleted
					this.cacheMap.setCached(urlPath, false);
					// Reset the status
					this.cacheMap.setStatus(urlPath, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Get the cached file path of an item
	 * 
	 * @param urlPath path of the item
	 * @return the cached path, or an empty string if there is no cache map
	 */
	public final String getCachedPath(String urlPath) {
		return (this.cacheMap != null)
			? this.cacheMap.getPath(urlPath)
			: ""
		;
	}

	/**
	 * Set an item's progress
	 * 
	 * @param urlPath path of the item
	 * @param progress the progress value
	 */
	public final void setItemProgress(String urlPath, int progress) {
		if (this.cacheMap != null)
			this.cacheMap.setProgress(urlPath, progress);
	}

	/**
	 * Set an item's progress and status
	 * 
	 * @param urlPath path of the item
	 * @param progress the progress value
	 * @param itemStatus the status value
	 */
	public final void setItemProgressStatus(String urlPath, int progress, CacheItem.Status itemStatus) {
		if (this.cacheMap != null)
			this.cacheMap.setProgressAndStatus(urlPath, progress, itemStatus);
	}

	/**
	 * Set an item's status
	 * 
	 * @param urlPath path of the item
	 * @param itemStatus the status value
	 */
	public final void setItemStatus(String urlPath, CacheItem.Status itemStatus) {
		if (this.cacheMap != null)
			this.cacheMap.setStatus(urlPath, itemStatus);
	}

	/**
	 * Get the filename of a cached item
	 * 
	 * @param urlPath path of the item
	 */
	public final String getItemFilename(String urlPath) {
		return (this.cacheMap != null)
			? this.cacheMap.getFilename(urlPath)
			: ""
		;
	}

	/**
	 * Merge in a given cache & delete that cache
	 * 
	 * @param filenameNotNull the filename to merge & delete
	 */
	public final void mergeAndDeleteCache(String filenameNotNull) {
		// Validate the filename
		if (filenameNotNull.length() > 0) {

			// If it has previously been flagged as not existing, do nothing
			boolean bFileIsNotFound = false;
			if (filenameNotNull.length() > 0) {
				// Reads the flag written by markFileNotFound. While it is set for a name, this
				// method does not start a loader for that name.
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					bFileIsNotFound = prefs.getBoolean("notfound_" + filenameNotNull, false);
				}
			}

			// Merging the current file into itself is skipped. The loader receiver checks this
			// again when the result arrives.
			if (!bFileIsNotFound) {
				// Don't do anything if this is the current file
				if (!filenameNotNull.equals(this.currentFilename)) {

					// Start the cache load & merge
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.seldefen.family.extra.FILENAME", filenameNotNull);
					// Merge & delete the file
					intent.putExtra("com.seldefen.family.extra.MERGE_AND_DELETE", true);
					// Start the service in the background
					startService(intent);
				}
			}
		}
	}

	/**
	 * Download an item to the local filesystem
	 * 
	 * @param urlPath path of the file to download
	 * @return true if the item was released to be downloaded
	 */
	public final boolean downloadFile(String urlPath) {
		return this.download(urlPath, false, false, null);
	}

	/**
	 * Download an item to the local filesystem
	 * 
	 * @param urlPath path of the file to download
	 * @param overwrite indicates the download must overwrite the file
	 * @param autoplay set to true if the file should be played when downloaded
	 * @param playIntent an optional intent used if autoplay is true
	 * @return true if the item was released to be downloaded
	 */
	public final boolean download(String urlPath, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		// Is the file being downloaded?
		if (isPendingUrl(urlPath))
			// Return true that it is being downloaded - it's not an error
			return true;

		// Do we have a cache map and is there a URL path & file path?
		if ((this.cacheMap != null) && (urlPath != null) && (urlPath.length() > 0)) {
			// An already pending URL returned true above without touching foregroundCount. With
			// overwrite set, the cached check is skipped and a fresh download starts. The target
			// path comes from createUniquePath, and OVERWRITE is sent as false either way.
			if (!overwrite) {
				// If it's already cached, there's no need to download it
				if (this.cacheMap.isCached(urlPath)) {
					// Get the cached path
					String sCachePath = this.cacheMap.getPath(urlPath);
				
					// Does the file actually exist?
					if ((new File(sCachePath)).exists()) {
						// Set the status
						this.cacheMap.setStatus(urlPath, CacheItem.Status.READY);
						// Broadcast the file is already in the cache
						AudioCacheService.this.broadcastAlreadyInCache(urlPath, sCachePath);
						// This is OK
						return true;
					}
				}
			}

			// Do we have a network connection?
			if (NetworkUtils.isConnected()) {
				// Show the foreground notification
				showForegroundNotification(
					getNotificationBuilder()
						// Set the file being downloaded
						.setContentText("")
						.build()
				);

				// Set as queued
				this.cacheMap.setStatus(urlPath, CacheItem.Status.QUEUED);

				// Make sure the directory exists
				(new File(this.cacheMap.getDirectory())).mkdirs();

				// Get a unique path
				String sCachePath = this.cacheMap.createUniquePath(urlPath);

				// Set the cache path
				this.cacheMap.setPath(urlPath, sCachePath);

				// Call the file downloader
				Intent intent = new Intent(this, FileDownloader.class);
				// REQUIRED
				intent.putExtra("com.seldefen.family.extra.FROM_URI", urlPath);
				// The path is read back from the map after setPath, so the downloader and the map
				// use the same value.
				intent.putExtra("com.seldefen.family.extra.TO_PATH", this.cacheMap.getPath(urlPath));
				// OPTIONAL
				intent.putExtra("com.seldefen.family.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.seldefen.family.extra.AUTOPLAY", autoplay);
				// This tag lets FileDownloaderReceiver tell whether the result belongs to this map
				// or must be forwarded to AudioCacheUpdater.
				intent.putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				intent.putExtra("com.seldefen.family.extra.TIMESTAMP", System.currentTimeMillis());	// ID
				// Add an optional play intent
				if (playIntent != null)
					intent.putExtra("com.seldefen.family.extra.AUTOPLAY_INTENT", playIntent);
				// Specify the request must not overwrite the file
				intent.putExtra("com.seldefen.family.extra.OVERWRITE", false);
				// Copy the array of unacceptable mime types
				{
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					// The downloader is told to reject text/html responses.
					intent.putStringArrayListExtra("com.seldefen.family.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				}
				// The URL becomes pending after the request is sent. Further download() calls for
				// it return true early until a result removes it.
				startService(intent);

				// Make sure it's in the pending paths
				addPendingUrl(urlPath);

				// This is OK
				return true;
			}
		}
		// Returns false when there is no map, the URL is empty, or there is no network connection.
		// The item status is left as it was.
		return false;
	}

	/**
	 * Determine if there is a pending download for a given file
	 * 
	 * @param urlPath the ID
	 * @return true if the download is currently pending
	 */
	final boolean isPendingUrl(String urlPath) {
		return (this.pendingUrls != null) && (urlPath != null) && this.pendingUrls.contains(urlPath);
	}

	/**
	 * Get the cache directory
	 * 
	 * @return the cache directory, or an empty string if there is no cache map
	 */
	public final String getCacheDirectory() {
		return (this.cacheMap != null)
			? this.cacheMap.getDirectory()
			: ""
		;
	}

	/**
	 * Overrides of Service methods
	 */

    @Override
    public IBinder onBind(Intent intent) {
		// Return the service
		return new ServiceBinder<AudioCacheService>(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize local broadcast
		this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Get the notification manager
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// From Android O onwards, need to set the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// NotificationChannel exists only from Android O on. "audio_cache" is the id
			// getNotificationBuilder uses. The channel has low importance, is secret on the lock
			// screen, and shows no badge, lights or vibration.
			NotificationChannel mChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(mChannel);
		}

		// Cache map
		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
			// A map that is null or the shared EMPTY instance is replaced before the listener is
			// attached.
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// statusListener is declared after cacheMap, so the field initializer runs while it is
		// still null and the listener has to be attached here. Without it, status changes would
		// neither update lastChangeTime nor broadcast STATUS_CHANGE.
		this.cacheMap.statusListener = this.statusListener;

		// Register intent actions
		if (this.downloaderReceiver == null) {
			// Initialize intent filter
			IntentFilter filter = new IntentFilter("com.seldefen.family.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.seldefen.family.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.seldefen.family.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.seldefen.family.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.seldefen.family.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register in-app broadcast
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcast.registerReceiver(
					this.downloaderReceiver,
					filter
				);
			}
		}
		if (this.saverReceiver == null) {
			// Initialize intent filter
			IntentFilter filter = new IntentFilter("com.seldefen.family.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.seldefen.family.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.seldefen.family.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register in-app broadcast
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcast.registerReceiver(
					this.saverReceiver,
					filter
				);
				// Each receiver and its tracked filename are set up together, so a new
				// registration never matches a stale save.
				this.savingFilename = "";
			}
		}
		if (this.loaderReceiver == null) {
			// Initialize intent filter
			IntentFilter filter = new IntentFilter("com.seldefen.family.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.seldefen.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.seldefen.family.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.seldefen.family.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register in-app broadcast
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcast.registerReceiver(
					this.loaderReceiver,
					filter
				);
				// Same as for the saver: a new registration starts with no tracked load.
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null) {
			// Initialize intent filter
			IntentFilter filter = new IntentFilter("com.seldefen.family.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.seldefen.family.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.seldefen.family.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register in-app broadcast
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcast.registerReceiver(
					this.updaterReceiver,
					filter
				);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get the action
		String action = intent.getAction();
		// Every start intent must carry an action; a null action would throw here.
		if (action.equals("com.seldefen.family.AudioCache.action.START")) {
			// Instructed to start; nothing else to do
		} else if (action.equals("com.seldefen.family.AudioCache.action.SAVE_CACHE")) {
			// Instructed to save the cache
			String filenameNotNull = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
			// An empty FILENAME falls back to the current file. If that is empty too,
			// saveCacheFile receives an empty name and does nothing.
			if (((filenameNotNull == null) || (filenameNotNull.length() == 0))
				&& (this.currentFilename != null) && (this.currentFilename.length() > 0)
			) {
				// Use the current filename
				filenameNotNull = this.currentFilename;
			}
			// Save the cache file?
			if (!intent.getBooleanExtra("com.seldefen.family.extra.ONLY_IF_CHANGED", false)
				// Was the cache map changed since it was last saved?
				|| this.hasChangedSinceSave()
			) {
				// Save the current cache map
				saveCacheFile(filenameNotNull);
			}
		} else if (action.equals("com.seldefen.family.AudioCache.action.LOAD_CACHE")) {
			// Instructed to load the cache
			String filenameNotNull = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
			// Use the current filename?
			if (((filenameNotNull == null) || (filenameNotNull.length() == 0))
				&& (this.currentFilename != null) && (this.currentFilename.length() > 0)
			) {
				// Use the current filename
				filenameNotNull = this.currentFilename;
			}
			// Start the load
			startLoad(filenameNotNull);
		} else if (action.equals("com.seldefen.family.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.seldefen.family.AudioCache.action.DOWNLOAD")) {
			// Get the intent parameters
			String urlPath = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");
			// These mirror the parameters of download(). An absent URL makes download() return
			// false.
			boolean overwrite = intent.getBooleanExtra("com.seldefen.family.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.seldefen.family.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.seldefen.family.extra.AUTOPLAY_INTENT");
			// Start the download
			download(urlPath, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.seldefen.family.AudioCache.action.DELETE")) {
			// The result is ignored here; completion is reported by broadcast.
			deleteCachedFile( intent.getStringExtra("com.seldefen.family.extra.FROM_URI") );
		}

		// If this service's process is killed while it is started
		// do not recreate the service unless there are scheduled pending
		// intents to deliver
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Allow rebinding
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Called when the user dismisses app using recents
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		// Called when the total memory is low
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so no results arrive while the map is torn down. The final
	 * saveCacheIfChanged still starts AudioCacheSaver, but its SAVED result is no longer received.
	 */
	@Override
	public void onDestroy() {
		// Unregister intents
		if (this.downloaderReceiver != null) {
			// Unregister in-app broadcast
			this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			// Unregister in-app broadcast
			this.localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			// Unregister in-app broadcast
			this.localBroadcast.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			// Unregister in-app broadcast
			this.localBroadcast.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Save the cache if necessary
		saveCacheIfChanged();

		// Clean up
		if (this.cacheMap != null) {
			// The listeners are detached because the map may still be held in the static table
			// after this service is gone.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		// After this, every accessor sees a null map and returns its empty default.
		this.cacheMap = null;
		super.onDestroy();
	}
}
