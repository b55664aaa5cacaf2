/*
 * Plugs one playlist into AudioplayerActivity. The abstract hooks forward to
 * Audioplayer_1609228736_d203e7efa3_PlaylistManager. The track info flow runs through four helper
 * classes that write this screen's package-private edit fields and downloadMessage.
 * updateTrackInfo turns those fields into dialog 2's text, and editing decides whether dialog 2
 * may be built.
 */
package com.seldefen.family;

import android.content.Intent;

/**
 * Audio player screen: its playlist and its tracks' info, through Audioplayer_1609228736_d203e7efa3_PlaylistManager.
 */
public class Audioplayer_1609228736_d203e7efa3 extends AudioplayerActivity {

    /**
     * The message recorded for a failed download.
     */
    String downloadMessage;

    /**
     * Dialog 2's fields, and whether they are filled.
     */
    String editTitle, editArtist, editAlbum, editGenre, editComment, editPath;
    boolean editing;

    public Audioplayer_1609228736_d203e7efa3() {
        // Arguments follow the base constructor's order: playlist id, action prefix, extra prefix
        // and title string, then the four arrays of files, titles, descriptions and track types.
        super("1609228736_d203e7efa3", Audioplayer_1609228736_d203e7efa3_PlaylistManager.getActionPrefix(), "com.seldefen.family.PlaylistManager.",
                R.string.audioplayer_1609228736_d203e7efa3, R.array.audioplayer_1609228736_d203e7efa3_files,
                R.array.audioplayer_1609228736_d203e7efa3_titles, R.array.audioplayer_1609228736_d203e7efa3_descriptions,
                R.array.audioplayer_1609228736_d203e7efa3_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609228736_d203e7efa3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609228736_d203e7efa3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609228736_d203e7efa3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DownloadProvider.DownloadListener createDownloadListener(AudioItem item) {
        // Cleared for each request, so a message from an earlier download is not shown for this
        // one's failure.
        downloadMessage = null;
        return new Audioplayer_1609228736_d203e7efa3_AudioItemLoadCallback(this, item);
    }

    @Override
    boolean hasTrackInfo() {
        // Set by the success and no-tags callbacks before they show dialog 2.
        return editing;
    }

    static void handleDownloadResult(Audioplayer_1609228736_d203e7efa3 screen, AudioItem item, DownloadResult downloadResult) {
        // downloadMessage is read when the result arrives and passed on for readTrackInfo to show
        // on failure.
        screen.readTrackInfo(downloadResult, screen.downloadMessage,
                new Audioplayer_1609228736_d203e7efa3_TrackInfoCallback(screen, item),
                new Audioplayer_1609228736_d203e7efa3_ShowTrackInfoRunnable(screen, item),
                new Audioplayer_1609228736_d203e7efa3_TrackInfoFailureRunnable(screen));
    }

    static void updateTrackInfo(Audioplayer_1609228736_d203e7efa3 screen) {
        // Six label/value pairs in a fixed order; a null field shows as an empty value.
        screen.setTrackInfo(
                R.string.track_title, screen.editTitle,
                R.string.track_artist, screen.editArtist,
                R.string.track_album, screen.editAlbum,
                R.string.track_genre, screen.editGenre,
                R.string.track_comment, screen.editComment,
                R.string.track_path, screen.editPath);
    }
}
