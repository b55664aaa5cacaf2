/*
 * Each test gets a fresh AndroidHost and a recorder for every broadcast that the cache service,
 * the saver and the updater send. It drives the service through intents or direct calls, then
 * checks the broadcasts, the files in app storage and the state of the items. host.run flushes the
 * work after each start; waitUntil is used where the service finishes on a thread of its own.
 * cancelWhileOpening holds a worker inside a file open with a named pipe, so a cancel lands
 * mid-job every time. That helper needs an mkfifo command on the machine running the tests.
 */
package com.seldefen.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio cache's jobs, started as Android starts them: saving, loading, selecting, merging,
 * deleting, the bound item calls, eviction and the updater; then the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix shared by the service's action and broadcast names; start() appends "action." and
     * the action.
     */
    private static final String CACHE = "com.seldefen.family.AudioCache.";
    private static final String URL = "http://127.0.0.1/family/one.mp3";

    private AndroidHost host;
    private AndroidHost.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        broadcasts = new AndroidHost.Broadcasts(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.STATUS_CHANGE",
                CACHE + "broadcast.DOWNLOADED", "com.seldefen.family.AudioCacheUpdater.broadcast.SAVED",
                "com.seldefen.family.AudioCacheUpdater.broadcast.ERROR", "com.seldefen.family.AudioCacheUpdater.broadcast.CANCELLED",
                "com.seldefen.family.AudioCacheSaver.broadcast.ERROR", "com.seldefen.family.AudioCacheSaver.broadcast.CANCELLED");
    }

    /**
     * Every extra goes in as a string under com.seldefen.family.extra.; host.run then flushes the
     * job and its broadcasts before the caller asserts.
     */
    private void start(String action, String extra, String value) throws Exception {
        host.application.startService(new Intent(CACHE + "action." + action, null, host.application,
                AudioCacheService.class).putExtra("com.seldefen.family.extra." + extra, value));
        host.run();
    }

    /**
     * A cached item of the current map, with a file of its own.
     */
    private File cachedFile(String filename) throws Exception {
        // The file is always named one.mp3 whatever the argument; filename only picks which cache
        // map gets the path.
        File file = new File(host.cache.getCacheDirectory(), "one.mp3");
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file is already there, so either outcome passes,
        // including a second call within one test.
        assertTrue(file.createNewFile() || file.exists());
        AudioCacheService.getCacheMap(filename).setPath(URL, file.getPath());
        host.cache.setItemFlag(URL, true);
        return file;
    }

    /**
     * Starts a request whose cache file, or when saving its part file, stays shut until a CANCEL
     * has come and the service has been destroyed, as Android destroys it after the cancel's
     * stopSelf; the request then ends cancelled and writes no cache file.
     */
    private void cancelWhileOpening(Class<? extends IntentService> type, Intent request, String filename, boolean loading) throws Exception {
        // Opening a named pipe blocks until its other end opens. When loading, the worker stalls
        // opening the cache file to read it; when saving, it stalls opening the .part file to
        // write it.
        File fifo = host.application.getFileStreamPath(loading ? filename : filename + ".part");
        // Exit status 0 means the pipe now exists under that name.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        IntentService service = host.service(type);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // The worker thread is taken before the request is sent, so its stack can be inspected and
        // the thread joined later.
        Thread worker = ((Looper) looper.get(service)).getThread();
        host.application.startService(request);
        host.startNext();
        // Polls the worker's stack until it sits inside FileInputStream or FileOutputStream code,
        // which shows it is blocked on the pipe before the cancel is sent.
        AndroidHost.waitUntil(() -> Arrays.toString(worker.getStackTrace()).contains(loading ? "FileInputStream" : "FileOutputStream"));
        String name = "com.seldefen.family." + type.getSimpleName();
        // The cancel is just another start intent for the same service, sent while the worker is
        // still blocked.
        host.application.startService(new Intent(name + ".action.CANCEL", null, host.application, type));
        host.startNext();
        // The service is destroyed before the pipe opens, so the worker resumes in a service that
        // is already torn down.
        service.onDestroy();
        if (loading) {
            // Opening the writing end releases the worker's read. The bytes come from other.cache,
            // so this branch relies on that file having been saved earlier in the same test.
            try (FileOutputStream output = new FileOutputStream(fifo)) {
                output.write(Files.readAllBytes(host.application.getFileStreamPath("other.cache").toPath()));
            }
        } else {
            // Opening the reading end releases the worker's write; whatever is written is read and
            // dropped, so the worker never blocks on a full pipe.
            try (FileInputStream input = new FileInputStream(fifo)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
        }
        // Waits up to 10 s for the worker; join does not fail on a timeout, so the asserts below
        // decide the outcome.
        worker.join(10000);
        // Delivers the broadcasts queued for the main thread, the CANCELLED one among them.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcasts.last(name + ".broadcast.CANCELLED"));
        // isFile is false for a pipe, so in the loading case this passes even though the pipe
        // still sits under filename; it fails only if a regular file was written there.
        assertFalse(host.application.getFileStreamPath(filename).isFile());
    }

    @Test
    public void savesLoadsAndSelectsCacheFiles() throws Exception {
        // one.cache has never been written, so loading it fails.
        host.cache.selectFile("one.cache");
        host.run();
        assertNotNull("a missing file is an error", broadcasts.last(CACHE + "broadcast.ERROR"));

        // Gives the current map an item, so that loading one.cache later has something to bring
        // back.
        host.cache.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        // An empty FILENAME saves under the currently selected name, as the one.cache in the SAVED
        // broadcast shows.
        start("SAVE_CACHE", "FILENAME", "");
        assertEquals("one.cache", broadcasts.last(CACHE + "broadcast.SAVED").getStringExtra("com.seldefen.family.extra.FILENAME"));
        assertTrue(host.application.getFileStreamPath("one.cache").exists());

        broadcasts.received.clear();
        // ONLY_IF_CHANGED is a boolean extra, so this intent is built by hand rather than through
        // start().
        host.application.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.application, AudioCacheService.class)
                .putExtra("com.seldefen.family.extra.ONLY_IF_CHANGED", true));
        host.run();
        // received was cleared just before, so an older SAVED cannot satisfy this check.
        assertNull("nothing changed since the save", broadcasts.last(CACHE + "broadcast.SAVED"));

        start("LOAD_CACHE", "FILENAME", "one.cache");
        assertEquals("one.cache", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra("com.seldefen.family.extra.FILENAME"));

        // Switching saves the current cache and loads the other; the first comes back as saved.
        host.cache.setItemFlag(URL, true);
        // two.cache does not exist, so the newly selected map starts empty.
        host.cache.selectFile("two.cache");
        host.run();
        assertFalse(host.cache.isRegistered(URL));
        // Drops the in-memory map for one.cache, so the next select must read it back from the
        // file just saved.
        AudioCacheService.putCacheMap("one.cache", null);
        host.cache.selectFile("one.cache");
        host.run();
        // Both the status and the cached-file flag survive the round trip through the file.
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(URL).status);
        assertTrue(host.cache.hasCachedFile(URL));

        // An intent with no action and no extras at all.
        host.application.startService(new Intent(host.application, AudioCacheSaver.class));
        host.run();
        assertNotNull("a request without a filename is an error", broadcasts.last("com.seldefen.family.AudioCacheSaver.broadcast.ERROR"));
        // Registers an empty map under the name, so the saver has a map to write and blocks only
        // on the .part pipe.
        AudioCacheService.putCacheMap("cancelled.cache", new AudioCacheMap());
        cancelWhileOpening(AudioCacheSaver.class, new Intent(host.application, AudioCacheSaver.class)
                .putExtra("com.seldefen.family.extra.FILENAME", "cancelled.cache"), "cancelled.cache", false);
    }

    @Test
    public void mergesAndDeletesAnotherCache() throws Exception {
        // Written straight to app storage without going through the service, as the file to be
        // merged in.
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus(URL, CacheItem.Status.DOWNLOADED);
        other.save(host.application, "other.cache", new CancelFlag());
        host.cache.selectFile("main.cache");
        host.run();

        // Items from the merged file win over the current map's, as cacheMapRules also checks.
        host.cache.mergeAndDeleteCache("other.cache");
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(URL).status);
        // The file is deleted on a thread of the app's own, so host.run alone does not wait for
        // it.
        AndroidHost.waitUntil(() -> !host.application.getFileStreamPath("other.cache").exists());

        // The first call finds no file. The repeat right after must start nothing; startService
        // would queue at once, so no run is needed before the check.
        host.cache.mergeAndDeleteCache("missing.cache");
        host.run();
        host.cache.mergeAndDeleteCache("missing.cache");
        assertNull("a missing file is not looked for again", shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void deletesCachedFiles() throws Exception {
        host.cache.selectFile("main.cache");
        host.run();
        File file = cachedFile("main.cache");
        broadcasts.received.clear();
        // The removal runs off the main thread, so waitUntil, not run, decides when DELETED has
        // arrived.
        start("DELETE", "FROM_URI", URL);
        AndroidHost.waitUntil(() -> broadcasts.last(CACHE + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(host.cache.hasCachedFile(URL));

        // A folder that holds a file cannot be deleted.
        assertTrue(file.mkdir() && new File(file, "inside").createNewFile());
        // Restores the flag that the earlier delete cleared; the item's path still points at file.
        host.cache.setItemFlag(URL, true);
        // The call returns true even though the delete later fails; the failure arrives as an
        // ERROR broadcast.
        assertTrue(host.cache.deleteCachedFile(URL));
        AndroidHost.waitUntil(() -> broadcasts.last(CACHE + "broadcast.ERROR") != null);
        // The message names the path that could not be removed.
        assertEquals(host.application.getString(R.string.unable_to_delete_file, file.getPath()),
                broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra("com.seldefen.family.extra.ERROR_MESSAGE"));
        // A failed delete leaves the item counted as cached.
        assertTrue(host.cache.hasCachedFile(URL));
    }

    @Test
    public void answersBoundItemCalls() throws Exception {
        // A one-element array, so the anonymous connection can hand the controller back out.
        AudioCacheController[] bound = new AudioCacheController[1];
        host.application.bindService(new Intent(host.application, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the ServiceBinder registered by AndroidHost, so the controller is
                // host.cache itself.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is called back through the main looper, so the looper is idled before
        // bound[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheController controller = bound[0];
        controller.selectFile("main.cache");
        host.run();

        // Setting progress and status in one call broadcasts STATUS_CHANGE, carrying the key and
        // the status by name.
        controller.setItemProgressStatus(URL, 40, CacheItem.Status.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = broadcasts.last(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals(URL, change.getStringExtra("com.seldefen.family.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("com.seldefen.family.extra.STATUS"));
        controller.setItemProgress(URL, 60);
        controller.setItemStatus(URL, CacheItem.Status.ERROR);
        assertEquals(60, controller.getItem(URL).progress);
        assertEquals(CacheItem.Status.ERROR, controller.getItem(URL).status);
        assertTrue(controller.isRegistered(URL));
        // A different query string makes a different key.
        assertFalse(controller.isRegistered(URL + "?other"));
        // Being registered is not the same as having a file: no path has been set yet.
        assertFalse(controller.hasCachedFile(URL));

        File file = cachedFile("main.cache");
        assertTrue(controller.hasCachedFile(URL));
        assertEquals(file.getPath(), controller.getCachedPath(URL));
        // The item's filename is the last part of its cached path.
        assertEquals("one.mp3", controller.getItemFilename(URL));
        assertEquals(file.getParent(), controller.getCacheDirectory());
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemPastTheCapacity() throws Exception {
        host.cache.selectFile("main.cache");
        host.run();
        File file = cachedFile("main.cache");
        // Adds as many new READY items as the default capacity. With URL already present that is
        // one item too many, and URL, the least recently used, is evicted.
        for (int index = 0; index < AudioCacheService.getDefaultCacheSize(); ++index) {
            host.cache.setItemStatus(URL + "?" + index, CacheItem.Status.READY);
        }
        // Delivers the DELETED broadcast that eviction posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra("com.seldefen.family.extra.FROM_URI"));
        // Eviction removes the file from disk as well as the entry from the map.
        assertFalse(file.exists());
        assertFalse(host.cache.isRegistered(URL));
    }

    @Test
    public void updaterMarksAKeyDownloadedInANamedCacheFile() throws Exception {
        String updater = "com.seldefen.family.AudioCacheUpdater.";
        // SET_DOWNLOADED writes into the named file, here other.cache, and not into the selected
        // map.
        host.application.startService(new Intent(updater + "action.SET_DOWNLOADED", null, host.application, AudioCacheUpdater.class)
                .putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", "other.cache")
                .putExtra("com.seldefen.family.extra.KEY", URL)
                .putExtra("com.seldefen.family.extra.PATH", "/music/one.mp3"));
        host.run();
        assertNotNull(broadcasts.last(updater + "broadcast.SAVED"));
        // Read back apart from the service, to confirm that the file itself changed.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.application, "other.cache", new CancelFlag());
        assertTrue(saved.isCached(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(URL));
        assertEquals("/music/one.mp3", saved.getPath(URL));

        // With KEY and PATH missing, the request must end in ERROR.
        host.application.startService(new Intent(updater + "action.SET_DOWNLOADED", null, host.application, AudioCacheUpdater.class)
                .putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", "other.cache"));
        host.run();
        assertNotNull(broadcasts.last(updater + "broadcast.ERROR"));
        // Cleared so that the next ERROR can only come from the request with no extras.
        broadcasts.received.clear();
        host.application.startService(new Intent(updater + "action.SET_DOWNLOADED", null, host.application, AudioCacheUpdater.class));
        host.run();
        assertNotNull(broadcasts.last(updater + "broadcast.ERROR"));

        // Cancels once while the updater opens its .part file for writing, and once while it opens
        // the cache file to read it.
        for (boolean loading : new boolean[] { false, true }) {
            // Called by hand, because every run needs a fresh host after the service is destroyed;
            // files in app storage, such as other.cache, are kept.
            setUp();
            cancelWhileOpening(AudioCacheUpdater.class, new Intent(updater + "action.SET_DOWNLOADED", null, host.application, AudioCacheUpdater.class)
                    .putExtra("com.seldefen.family.extra.AUDIO_CACHE_FILENAME", "cancelled.cache")
                    .putExtra("com.seldefen.family.extra.KEY", URL)
                    .putExtra("com.seldefen.family.extra.PATH", "/music/one.mp3"), "cancelled.cache", loading);
        }
    }

    @Test
    public void cacheMapRules() throws Exception {
        Context context = host.application;
        // Capacity 2, so adding a third item evicts one.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes b the least recently used item.
        map.getItem("a");
        // c is the third item, so b is evicted.
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue("a was used after b", map.isRegistered("a") && !map.isRegistered("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.merge(other);
        assertEquals("the other map's items win", CacheItem.Status.DOWNLOADED, map.getStatus("a"));

        map.save(context, "rules.cache", new CancelFlag());
        CancelFlag cancelled = new CancelFlag();
        // A flag cancelled before use, so the next save and load stop without doing their work.
        cancelled.cancel();
        map.setStatus("a", CacheItem.Status.ERROR);
        map.save(context, "rules.cache", cancelled);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "rules.cache", new CancelFlag());
        assertEquals("a cancelled save leaves the file as it was", CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        AudioCacheMap notLoaded = new AudioCacheMap();
        // A cancelled load reads nothing into the map.
        notLoaded.load(context, "rules.cache", cancelled);
        assertFalse(notLoaded.isRegistered("a"));

        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "x.mp3").createNewFile());
        map.setPath("c", new File(map.getDirectory(), "x-1.mp3").getPath());
        // x.mp3 exists on disk and x-1.mp3 is already another item's path, so the next free name
        // is x-2.mp3; the query string is dropped from the name.
        assertEquals(new File(map.getDirectory(), "x-2.mp3").getPath(), map.createUniquePath("http://host/x.mp3?y=1"));
    }
}
