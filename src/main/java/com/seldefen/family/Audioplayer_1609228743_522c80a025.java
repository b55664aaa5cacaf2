/*
 * Plugs one playlist into AudioplayerActivity through
 * Audioplayer_1609228743_522c80a025_PlaylistManager. Downloads report through
 * AudioItemLoadCallback into statusMessage. The result goes on to TrackInfoCallback,
 * ShowTrackInfoRunnable and TrackInfoFailureRunnable, each built with this screen. updateTrackInfo
 * formats the six track fields into dialog 2's text, and trackInfoReady decides whether dialog 2
 * may be built.
 */
package com.seldefen.family;

import android.content.Intent;

/**
 * Audio player screen: its playlist and its tracks' info, through Audioplayer_1609228743_522c80a025_PlaylistManager.
 */
public class Audioplayer_1609228743_522c80a025 extends AudioplayerActivity {

    /**
     * The message recorded for a failed download.
     */
    String statusMessage;

    /**
     * Dialog 2's fields, and whether they are filled.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoReady;

    public Audioplayer_1609228743_522c80a025() {
        // Same argument order as the base constructor: id, action prefix, extra prefix and title,
        // then files, titles, descriptions and track types.
        super("1609228743_522c80a025", Audioplayer_1609228743_522c80a025_PlaylistManager.getActionPrefix(), "com.seldefen.family.PlaylistManager.",
                R.string.audioplayer_1609228743_522c80a025, R.array.audioplayer_1609228743_522c80a025_files,
                R.array.audioplayer_1609228743_522c80a025_titles, R.array.audioplayer_1609228743_522c80a025_descriptions,
                R.array.audioplayer_1609228743_522c80a025_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609228743_522c80a025_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609228743_522c80a025_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609228743_522c80a025_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DownloadProvider.DownloadListener createDownloadListener(AudioItem item) {
        // Cleared for each request, so a message left from an earlier download is not shown for
        // this one.
        statusMessage = null;
        return new AudioItemLoadCallback(this, item);
    }

    @Override
    boolean hasTrackInfo() {
        return trackInfoReady;
    }

    static void handleDownloadResult(Audioplayer_1609228743_522c80a025 screen, AudioItem item, DownloadResult downloadResult) {
        // statusMessage is read when the result arrives and passed to readTrackInfo, which shows
        // it only when the download failed.
        screen.readTrackInfo(downloadResult, screen.statusMessage, new TrackInfoCallback(screen, item),
                new ShowTrackInfoRunnable(screen, item), new TrackInfoFailureRunnable(screen));
    }

    static void updateTrackInfo(Audioplayer_1609228743_522c80a025 screen) {
        // Six label/value pairs in a fixed order; null fields appear as empty values.
        screen.setTrackInfo(
                R.string.track_title, screen.trackTitle,
                R.string.track_artist, screen.trackArtist,
                R.string.track_album, screen.trackAlbum,
                R.string.track_genre, screen.trackGenre,
                R.string.track_comment, screen.trackComment,
                R.string.track_path, screen.trackPath);
    }
}
