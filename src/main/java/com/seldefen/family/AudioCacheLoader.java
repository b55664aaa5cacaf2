/*
 * Loads saved audio cache maps one request at a time on the IntentService worker thread. The file
 * name extra is read into a new AudioCacheMap. That map is handed to AudioCacheService.putCacheMap
 * only if the load ran uncancelled. The outcome goes out as a local broadcast that carries the
 * request's extras. The cancel flag is the only state shared with the main thread, which trips it
 * from onStartCommand or onDestroy.
 */
package com.seldefen.family;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache map per intent on the IntentService worker thread and stores it with
 * AudioCacheService.putCacheMap. The result goes out as a local broadcast, LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static String cancelAction = "com.seldefen.family.AudioCacheLoader.action.CANCEL";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each request, so a cancel reaches only the load running at that moment.
     */
    private Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // cancelling is handled in onStartCommand
        if (cancelAction.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.seldefen.family.extra.FILENAME");
        // Stays ERROR for a missing or empty file name, and for any read failure other than a
        // missing file.
        String result = "ERROR";

        if (filename != null && filename.length() > 0) {

            AudioCacheMap map = new AudioCacheMap();
            cancelable = new CancelFlag();

            try {
                map.load(this, filename, cancelable);
                // load returns normally when cancelled, so the flag is checked here and a partly
                // read map is never stored.
                if (cancelable.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        Intent loadedIntent = new Intent();
        // The action ends in the result, e.g.
        // com.seldefen.family.AudioCacheLoader.broadcast.LOADED, while the copied extras tell
        // receivers which file it was.
        loadedIntent.setAction("com.seldefen.family.AudioCacheLoader.broadcast." + result);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(loadedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is acted on here, on the main thread, instead of waiting in the queue behind
        // the load it is meant to stop.
        if (intent != null && cancelAction.equals(intent.getAction())) {
            if (cancelable != null) {
                cancelable.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);

    }
}
