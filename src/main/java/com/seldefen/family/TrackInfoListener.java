/*
 * A single-method callback, so a lambda can serve as the listener.
 */
package com.seldefen.family;

/**
 * Handed the tags read from a track's file, on the main thread.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
