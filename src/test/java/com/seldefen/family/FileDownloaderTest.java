package com.seldefen.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads into the audio cache, started through the bound AudioCacheController, from a
 * loopback HTTP server: a whole download, a cancelled one, failed ones, and one whose cache file
 * was switched while it ran.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The prefix of the cache's broadcast actions, which is joined with DOWNLOADED,
     * ALREADY_IN_CACHE, ERROR and SAVED.
     */
    private static final String CACHE = "com.seldefen.family.AudioCache.broadcast.";

    /**
     * The 100000-byte body is the same for every test; its length is also the expected progress
     * value and maximum.
     */
    private final byte[] audio = new byte[100000];
    private AndroidHost host;
    private LoopbackServer server;
    private AndroidHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        for (int index = 0; index < audio.length; ++index) {
            // index*31 keeps only its low byte (index 9 gives 279, stored as 23), so the bytes
            // vary and a shifted or truncated copy fails the array comparison.
            audio[index] = (byte) (index * 31);
        }
        host = new AndroidHost();
        server = new LoopbackServer();
        // Records these four actions so that a test can later read the last intent of each.
        broadcasts = new AndroidHost.Broadcasts(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "SAVED");
        // "downloads.cache" must be the selected file before any download, because the last test
        // expects downloads to be recorded there after a switch.
        host.cache.selectFile("downloads.cache");
        host.run();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsAFileIntoTheCache() throws Exception {
        String url = server.serve("/one.mp3", 200, "audio/mpeg", audio, false);
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<Notification>();
        // Registered after the cache's own receiver, so it sees the notification that a PROGRESS broadcast made.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, new IntentFilter("com.seldefen.family.FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        // The play intent is expected to be broadcast once the download finishes, which the check
        // on the first recorded broadcast confirms.
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("com.seldefen.family.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The foreground notification must already exist when download returns true, before the
        // host runs the download.
        assertTrue(host.cache.download(url, false, true, play));
        assertNotNull(shadowOf(host.cache).getLastForegroundNotification());
        host.run();

        String path = host.cache.getCachedPath(url);
        // The file is stored directly in the cache directory and must be byte-for-byte equal to
        // the served body.
        assertEquals(host.cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.hasCachedFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(url).status);
        assertEquals(path, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra("com.seldefen.family.extra.TO_PATH"));
        // The last snapshot must read 100000 of 100000, which shows the progress reached the full
        // length.
        Notification last = progress.get(progress.size() - 1);
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("com.seldefen.family.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // The last pending download ended: the changed cache is saved and the notification goes.
        assertNotNull(broadcasts.last(CACHE + "SAVED"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        // Asking again for a cached URL still returns true, but the answer is ALREADY_IN_CACHE
        // with the same path, not a new download.
        assertTrue(host.cache.downloadFile(url));
        host.run();
        assertEquals(path, broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra("com.seldefen.family.extra.TO_PATH"));

        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once and returns false, and no
        // foreground notification is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.cache.downloadFile(server.serve("/two.mp3", 200, "audio/mpeg", audio, false)));
        assertTrue("nothing was downloaded, so no notification", shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // A slow response sends 50000 bytes, then blocks until server.rest is released.
        String url = server.serve("/slow.mp3", 200, "audio/mpeg", audio, true);
        host.cache.download(url, false, false, null);
        // startNext is used in place of run so the test can wait on halfSent while the download is
        // still in progress.
        host.startNext();
        // A 10-second limit keeps the test from hanging if the server never sends the first half.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        host.cache.cancelDownload(url);
        // The second startNext follows the cancel; only then is the rest of the body released, so
        // the download ends as cancelled, not completed.
        host.startNext();
        server.rest.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, host.cache.getItem(url).status);
        // A cancelled download must leave no file at its cache path.
        assertFalse(new File(host.cache.getCachedPath(url)).exists());
    }

    @Test
    public void failsOnAServerErrorOrAPage() throws Exception {
        String broken = server.serve("/broken.mp3", 500, "text/plain", "broken".getBytes(), false);
        String page = server.serve("/page.mp3", 200, "text/html", "<html></html>".getBytes(), false);
        // Each pair is a URL and text that the ERROR broadcast's FILE extra must contain: a 500
        // status, and a 200 answer whose content type is text/html.
        for (String[] failure : new String[][] { { broken, "500" }, { page, "text/html" } }) {
            host.cache.downloadFile(failure[0]);
            host.run();
            assertEquals(CacheItem.Status.ERROR, host.cache.getItem(failure[0]).status);
            assertTrue(broadcasts.last(CACHE + "ERROR").getStringExtra("com.seldefen.family.extra.FILE").contains(failure[1]));
            // A failed download must also leave no file behind.
            assertFalse(new File(host.cache.getCachedPath(failure[0])).exists());
        }
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasTaggedWith() throws Exception {
        String url = server.serve("/other.mp3", 200, "audio/mpeg", audio, false);
        host.cache.downloadFile(url);
        // Switching the cache file after the download is queued but before it runs checks that the
        // result goes to the file that was selected when the download was started.
        host.cache.selectFile("second.cache");
        host.run();
        AudioCacheMap first = new AudioCacheMap();
        // Loading "downloads.cache" into a fresh map reads what was saved to disk, not the cache's
        // in-memory state.
        first.load(host.application, "downloads.cache", new CancelFlag());
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        // The newly selected "second.cache" must not list the URL.
        assertFalse(host.cache.isRegistered(url));
    }
}
