/*
 * Gets one track file at a time through AudioCacheService for a screen. request stores the URL and
 * listener; the first call also registers a local broadcast receiver and binds the service, and
 * once connected the controller selects the cache file and starts the download. The receiver turns
 * the cache's broadcasts for that URL into onStatus and onResult calls, and finish clears the
 * listener so each request yields one result. cancel drops the current listener, and release also
 * unregisters and unbinds, so it comes last.
 */
package com.seldefen.family;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the audio cache: binds AudioCacheService, selects the cache file it
 * is given, downloads the URL there and tells a listener how that went.
 */
public class DownloadProvider {

    /**
     * Told how a download goes, on the main thread.
     */
    public interface DownloadListener {

        /**
         * The download ended, or the file was in the cache already.
         */
        void onResult(DownloadResult downloadResult);

        /**
         * A readable message; level -1 for an error, -3 when there is no network.
         */
        void onStatus(String message, int level);
    }

    /**
     * Every action the receiver filters on is this prefix plus DOWNLOADED, ALREADY_IN_CACHE,
     * STATUS_CHANGE or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.seldefen.family.AudioCache.broadcast.";

    private final Context context;
    private final String cacheFilename;
    private AudioCacheController controller;
    /**
     * Set from bindService's answer; request registers and binds only while it is false, and
     * release undoes both only while it is true.
     */
    private boolean bound;
    private String url;
    private DownloadListener listener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            controller = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The file is selected before the first download starts, and the URL and listener
            // stored by the latest request call are the ones used.
            controller.selectFile(cacheFilename);
            startDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later request calls then only store the URL and listener; nothing starts until the
            // service connects again.
            controller = null;
        }
    };

    /**
     * Turns the cache's broadcasts for the requested URL into the listener's calls.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished or cancelled request has no listener, so its late broadcasts are dropped;
            // this also keeps finish from running twice for one request.
            if (listener == null) {
                return;
            }
            if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action) || (BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)) {
                // Matched on the source URL, so broadcasts for other downloads in the cache are
                // ignored.
                if (url.equals(intent.getStringExtra("com.seldefen.family.extra.FROM_URI"))) {
                    finish(intent.getStringExtra("com.seldefen.family.extra.TO_PATH"), true);
                }
            } else if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                // Only a change to CANCELLED for this URL ends the request; other status changes
                // are ignored.
                if (url.equals(intent.getStringExtra("com.seldefen.family.extra.FILE"))
                        && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.seldefen.family.extra.STATUS"))) {
                    finish(null, false);
                }
            } else if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
                // A download error sets the item's status before it is broadcast, with the reason.
                if (controller != null && controller.getItem(url).status == CacheItem.Status.ERROR) {
                    listener.onStatus(intent.getStringExtra("com.seldefen.family.extra.FILE"), -1);
                    finish(null, false);
                }
            }
        }
    };

    public DownloadProvider(Context context, String cacheFilename) {
        this.context = context;
        this.cacheFilename = cacheFilename;
    }

    /**
     * Downloads a URL into the cache and tells the listener; a request under way is dropped.
     */
    public void request(String url, DownloadListener listener) {
        // A new call replaces the stored URL and listener, so an earlier request still in progress
        // no longer reaches its listener.
        this.url = url;
        this.listener = listener;
        if (!bound) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR" }) {
                filter.addAction(BROADCAST_PREFIX + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // The download itself starts in onServiceConnected, not here.
            bound = context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        } else if (controller != null) {
            // Already connected, so the download starts at once; if bound but not yet connected,
            // onServiceConnected starts it with the stored values.
            startDownload();
        }
    }

    private void startDownload() {
        // A false answer from download is taken as no network: the listener hears level -3 first,
        // then a failed result.
        if (listener != null && !controller.download(url, false, false, null)) {
            listener.onStatus(context.getString(R.string.network_unavailable), -3);
            finish(null, false);
        }
    }

    private void finish(String path, boolean success) {
        DownloadListener resultListener = listener;
        // The listener is cleared before onResult, so a request made from inside onResult keeps
        // its new listener.
        listener = null;
        resultListener.onResult(new DownloadResult(url, path, success));
    }

    /**
     * Stops the request under way; its listener hears no more.
     */
    public void cancel() {
        // The controller is asked to cancel only for a live request over a connected service.
        if (listener != null && controller != null) {
            controller.cancelDownload(url);
        }
        // Cleared even when nothing was cancelled, so no later broadcast reaches the old listener.
        listener = null;
    }

    /**
     * Lets the cache go, when the screen is done.
     */
    public void release() {
        cancel();
        if (bound) {
            // bound is reset afterwards, so a later request would register and bind again.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            context.unbindService(connection);
            bound = false;
        }
    }
}
