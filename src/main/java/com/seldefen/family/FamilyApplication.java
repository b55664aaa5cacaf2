/*
 * Runs once as the process starts, before any screen or service, so NetworkUtils has its context
 * and AudioCacheMap its directory, an audio folder inside the app's cache directory.
 */
package com.seldefen.family;

import android.app.Application;

import java.io.File;

/**
 * The app's start: hands the application context on to the parts that have none of their own.
 */
public class FamilyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
