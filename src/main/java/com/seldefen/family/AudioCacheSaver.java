/*
 * Writes an in-memory audio cache map to its file on a background worker thread and reports the
 * outcome as a local broadcast. onStartCommand runs first on the main thread: from Android O it
 * puts the service in the foreground with a saving notification, and it handles the cancel action
 * right away. onHandleIntent looks up the map through AudioCacheService.getCacheMap and saves it
 * with a CancelFlag. It then broadcasts ERROR, CANCELLED or SAVED. The cancelable and
 * foregroundActive fields are shared between these callbacks and onDestroy.
 */
package com.seldefen.family;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * A resource id serves as the notification id, and the id and channel are the same values
     * AudioCacheUpdater uses, so both services share one channel and one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Flag of the save in progress. It is set on the worker thread and read on the main thread by
     * onStartCommand and onDestroy so they can stop a save early.
     */
    private Cancelable cancelable;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground, so the
     * later cleanup paths leave the foreground only if it was entered.
     */
    private boolean foregroundActive;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Low importance, secret lock-screen
        // visibility and no badge, lights or vibration keep the saving notification quiet.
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
        // Cancelling here lets a save that is still running stop early when the service is
        // destroyed, for example after stopSelf on a cancel request.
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

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");

        // A null map or a null or empty filename counts as failure, and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean failed = false;
        Cancelable flag = null;

        if (map == null || filename == null || filename.length() == 0) {
            failed = true;
        } else {

            // The flag is also kept in a local so the outcome check below still sees it after
            // onDestroy clears the field.
            flag = cancelable = new CancelFlag();

            try {
                map.save(this, filename, flag);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

        }

        // Failure is checked first. flag is non-null whenever failed is false, so isCancelled is
        // only asked after a save was attempted: a save stopped by cancel gives CANCELLED, and a
        // completed save gives SAVED.
        if (failed) {

            // The request's extras are copied so receivers can tell which file the result is for.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.seldefen.family.AudioCacheSaver.broadcast.ERROR");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(resultIntent);

        } else if (flag.isCancelled()) {

            Intent resultIntent = new Intent();
            resultIntent.setAction("com.seldefen.family.AudioCacheSaver.broadcast.CANCELLED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(resultIntent);

        } else {

            Intent resultIntent = new Intent();
            resultIntent.setAction("com.seldefen.family.AudioCacheSaver.broadcast.SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(resultIntent);

        }

        // The foreground is left after each intent, and true removes the notification.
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

            // Cancel must be handled here because the worker thread is busy with the running save.
            // It flags that save, drops the notification and stops the service.
            if (action != null && action.equals("com.seldefen.family.AudioCacheSaver.action.CANCEL")) {
                if (cancelable != null) {
                    cancelable.cancel();
                }
                stopForeground(true);
                foregroundActive = false;
                stopSelf();
            }

        }

        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    }


}
