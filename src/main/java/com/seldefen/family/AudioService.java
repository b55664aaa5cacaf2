/*
 * Publishes the most recent playlist through one static volatile field, so a thread that reads it
 * sees the newest reference; loading and expanding replace it the same way.
 */
package com.seldefen.family;

/**
 * Keeps the playlist that a playlist manager hands on once it has loaded or expanded it.
 */
public final class AudioService {

    /**
     * The playlist last handed on.
     */
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
