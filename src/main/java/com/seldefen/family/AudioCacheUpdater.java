/*
 * Marks one entry of a file-backed audio cache map as downloaded. The SET_DOWNLOADED path checks
 * three extras, loads the map from its file, sets the entry's path, cached flag and DOWNLOADED
 * status, and saves the map back. Each step ends in exactly one local broadcast: ERROR, CANCELLED
 * or SAVED. As in AudioCacheSaver, onStartCommand enters the foreground on Android O and later and
 * cancels through the shared cancelable field. The load and the save each get their own
 * CancelFlag.
 */
package com.seldefen.family;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Flag of whichever load or save step is running. It is null between the steps, and a cancel
     * request arriving then only stops the service.
     */
    private Cancelable cancelable;
    private boolean foregroundActive;
    /**
     * Obtained in onCreate. All result broadcasts go through it, so they stay inside this app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mgr.createNotificationChannel(channel);

        }


    }

    @Override
    public void onDestroy() {
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
        super.onDestroy();
    }

    /**
     * Broadcasts ERROR with the request's extras, which are copied only when present.
     */
    private void sendError(Intent intent) {

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.seldefen.family.AudioCacheUpdater.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);

    }

    /**
     * Broadcasts CANCELLED with the request's extras so receivers can match it to the request.
     */
    private void sendCancelled(Intent intent) {

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.seldefen.family.AudioCacheUpdater.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each failure sends its broadcast and breaks out of this labelled block, so the
        // foreground cleanup at the end still runs and no second broadcast follows.
        handling:
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.seldefen.family.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                // All three extras are required. A null or empty value sends ERROR before the file
                // is touched.
                String audioCacheFilename = intent.getStringExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME");
                if (audioCacheFilename == null || audioCacheFilename.length() == 0) { sendError(intent); break handling; }

                String key = intent.getStringExtra("com.seldefen.family.extra.KEY");
                if (key == null || key.length() == 0) { sendError(intent); break handling; }

                String localPathWithFilename = intent.getStringExtra("com.seldefen.family.extra.PATH");
                if (localPathWithFilename == null || localPathWithFilename.length() == 0) { sendError(intent); break handling; }

                // The map is read fresh from the named file rather than taken from
                // AudioCacheService, so the change applies to what is stored on disk.
                AudioCacheMap map = new AudioCacheMap();

                // The flag is both kept in a local and published in the field, so onStartCommand
                // can cancel the load while this thread checks it afterwards.
                Cancelable flag = cancelable = new CancelFlag();
                try {
                    map.load(this, audioCacheFilename, flag);
                    if (flag.isCancelled()) {
                        sendCancelled(intent);
                        cancelable = null;
                        break handling;
                    } else {
                        cancelable = null;
                    }
                } catch (FileNotFoundException e) {
                    // a missing cache file is not an error
                } catch (IOException e) {
                    // Any other read failure aborts the update, so an unreadable file is not
                    // overwritten.
                    e.printStackTrace();
                    sendError(intent);
                    cancelable = null;
                    break handling;
                }

                // Only the entry for key changes: it gets its local path, is marked cached, and
                // its status is set to DOWNLOADED.
                map.setPath(key, localPathWithFilename);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // A new flag is used for the save so it starts uncancelled.
                flag = cancelable = new CancelFlag();
                try {
                    map.save(this, audioCacheFilename, flag);
                    if (flag.isCancelled()) {
                        sendCancelled(intent);
                        break handling;
                    } else {
                        cancelable = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    break handling;
                }

                // SAVED is reached only after the load and the save both finished without error or
                // cancellation.
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.seldefen.family.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    resultIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(resultIntent);

            } else if ("com.seldefen.family.AudioCacheUpdater.action.CANCEL".equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

        // This runs for every intent, including invalid or CANCEL ones, so the saving notification
        // never outlives the work.
        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // From Android O the service promotes itself to the foreground before the intent is
            // queued for the worker thread.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundActive = true;
                startForeground(notificationId, notification);

            }

            String action = intent.getAction();

            // The worker thread may be busy with a load or save, so cancel acts here on the main
            // thread. It flags the running step, removes the notification and stops the service.
            if (action != null && action.equals("com.seldefen.family.AudioCacheUpdater.action.CANCEL")) {
                if (cancelable != null) {
                    cancelable.cancel();
                }
                stopForeground(true);
                foregroundActive = false;
                stopSelf();
            }

        }

        // The superclass queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);

    }

}
