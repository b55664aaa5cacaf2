package com.seldefen.family;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void saves() throws Exception {
        AndroidHost host = new AndroidHost();
        host.cache.selectFile("a.cache");
        host.run();
        host.cache.setItemStatus("http://x/a.mp3", CacheItem.Status.READY);
        host.cache.onStartCommand(new android.content.Intent("com.seldefen.family.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(host.application.getFileStreamPath("a.cache").exists());
        assertTrue(NetworkUtils.isConnected());
    }
}
