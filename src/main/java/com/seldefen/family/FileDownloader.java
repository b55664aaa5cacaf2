/*
 * Runs each download intent in turn on IntentService's single worker thread, and receivers match
 * its broadcasts to their request by the copied extras. A CANCEL intent is read twice:
 * onStartCommand marks its URL at once on the main thread, and the copy queued behind the
 * downloads clears the mark when it is handled. The download loop checks the mark before each
 * read, so a cancel stops a running transfer within one buffer.
 */
package com.seldefen.family;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent on the IntentService worker thread to the path the intent names.
 * Its course goes out as local broadcasts, DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action carry the URL to stop in FROM_URI.
     */
    private static String cancelAction = "com.seldefen.family.FileDownloader.action.CANCEL";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * URLs whose downloads are cancelled, until the CANCEL intent itself comes out of the queue.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every broadcast carries all of the request's extras plus the error message and byte counts,
     * so a receiver can match it to its URL and path.
     */
    private void broadcast(String result, Intent intent, String errorMessage, long progressBytes, long totalBytes) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.seldefen.family.FileDownloader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        resultIntent.putExtra("com.seldefen.family.extra.ERROR_MESSAGE", errorMessage);
        resultIntent.putExtra("com.seldefen.family.extra.PROGRESS_BYTES", progressBytes);
        resultIntent.putExtra("com.seldefen.family.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra("com.seldefen.family.extra.FROM_URI");

        // Every download of the URL queued before the cancel has been handled by now.
        if (cancelAction.equals(intent.getAction())) {
            // Removing the mark here lets downloads of the URL queued after the cancel run
            // normally.
            cancelledUrls.remove(url);
            return;
        }

        // The target path comes from the request; the file is created only after the status and
        // type checks pass.
        File file = new File(intent.getStringExtra("com.seldefen.family.extra.TO_PATH"));
        long progressBytes = 0;
        long totalBytes = 0;

        try {

            // Sent before connecting, so even a download that is already marked cancelled reports
            // DOWNLOADING before CANCELLED.
            broadcast("DOWNLOADING", intent, null, 0, 0);
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try {
                String acceptHeader = intent.getStringExtra("com.seldefen.family.extra.ACCEPT_HEADER");
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int responseCode = connection.getResponseCode();
                // A status of 400 or more becomes an IOException, for example "HTTP 404 Not Found:
                // " plus the URL, which ends in an ERROR broadcast.
                if (responseCode >= 400) {
                    throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url);
                }
                // The MIME type is the content type without its parameters.
                String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
                // The optional list is compared with the lowercased type: "text/HTML;
                // charset=UTF-8" gives "text/html", and a missing content type gives the string
                // "null".
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.seldefen.family.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
                // getContentLengthLong gives -1 when the length is unknown, and PROGRESS
                // broadcasts then carry -1 as the total.
                totalBytes = connection.getContentLengthLong();

                InputStream input = connection.getInputStream();
                // Opening the stream creates or truncates the target file.
                OutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // The loop stops at end of stream or as soon as the URL is marked cancelled,
                    // checked before each read of up to 8192 bytes.
                    for (int count; !cancelledUrls.contains(url) && (count = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        // One PROGRESS broadcast per chunk: a 20000-byte body read in full buffers
                        // gives progress 8192, 16384 and 20000.
                        broadcast("PROGRESS", intent, null, progressBytes, totalBytes);
                    }
                } finally {
                    output.close();
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

            // Checked again after the streams close: a cancelled transfer deletes its partial file
            // and reports CANCELLED instead of DOWNLOADED.
            if (cancelledUrls.contains(url)) {
                file.delete();
                broadcast("CANCELLED", intent, null, progressBytes, totalBytes);
            } else {
                broadcast("DOWNLOADED", intent, null, progressBytes, totalBytes);
            }

        } catch (IOException e) {
            // Any I/O failure, the status and type checks included, deletes the partial file; the
            // message falls back to toString when getMessage is null.
            file.delete();
            broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString(), progressBytes, totalBytes);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is acted on here, on the main thread, instead of waiting in the queue behind
        // the download it is meant to stop.
        if (intent != null && cancelAction.equals(intent.getAction())) {
            // Only the mark is set here; the intent still goes to the queue below, where it later
            // clears the mark.
            cancelledUrls.add(intent.getStringExtra("com.seldefen.family.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);

    }
}
