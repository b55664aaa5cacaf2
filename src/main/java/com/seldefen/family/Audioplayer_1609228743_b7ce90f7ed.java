/*
 * Connects the shared audio player screen to its own playlist and resources and shows a track's
 * info, year included, in dialog 2. The playlist hooks call static methods of the matching
 * PlaylistManager class. A track is shown by creating its listener with createDownloadListener;
 * the listener keeps error messages in lastStatusMessage and then calls handleDownloadResult,
 * which passes the message and three outcome objects to readTrackInfo. The filling outcomes set
 * the six info fields, push them with updateTrackInfo, set showingTrackInfo and open dialog 2.
 */
package com.seldefen.family;

import android.content.Intent;

/**
 * Audio player screen: its playlist and its tracks' info, through Audioplayer_1609228743_b7ce90f7ed_PlaylistManager.
 */
public class Audioplayer_1609228743_b7ce90f7ed extends AudioplayerActivity {

    /**
     * The message recorded for a failed download.
     */
    String lastStatusMessage;

    /**
     * Dialog 2's fields, and whether they are filled.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    boolean showingTrackInfo;

    public Audioplayer_1609228743_b7ce90f7ed() {
        super("1609228743_b7ce90f7ed", Audioplayer_1609228743_b7ce90f7ed_PlaylistManager.getActionPrefix(), "com.seldefen.family.PlaylistManager.",
                R.string.audioplayer_1609228743_b7ce90f7ed, R.array.audioplayer_1609228743_b7ce90f7ed_files,
                R.array.audioplayer_1609228743_b7ce90f7ed_titles, R.array.audioplayer_1609228743_b7ce90f7ed_descriptions,
                R.array.audioplayer_1609228743_b7ce90f7ed_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609228743_b7ce90f7ed_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609228743_b7ce90f7ed_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609228743_b7ce90f7ed_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DownloadProvider.DownloadListener createDownloadListener(AudioItem item) {
        // Reset per download, so only a status from this download can reach handleDownloadResult.
        lastStatusMessage = null;
        return new Audioplayer_1609228743_b7ce90f7ed_AudioItemLoadCallback(this, item);
    }

    @Override
    boolean hasTrackInfo() {
        return showingTrackInfo;
    }

    static void handleDownloadResult(Audioplayer_1609228743_b7ce90f7ed screen, AudioItem item, DownloadResult downloadResult) {
        // The message is null unless a level -1 or -3 status arrived since the last
        // createDownloadListener call.
        screen.readTrackInfo(downloadResult, screen.lastStatusMessage,
                new Audioplayer_1609228743_b7ce90f7ed_TrackInfoCallback(screen, item),
                new Audioplayer_1609228743_b7ce90f7ed_ShowTrackInfoRunnable(screen, item),
                new Audioplayer_1609228743_b7ce90f7ed_TrackInfoFailureRunnable(screen));
    }

    static void updateTrackInfo(Audioplayer_1609228743_b7ce90f7ed screen) {
        // Each label resource is paired with its info field; both callers set all six fields
        // before calling this.
        screen.setTrackInfo(
                R.string.track_title, screen.infoTitle,
                R.string.track_artist, screen.infoArtist,
                R.string.track_album, screen.infoAlbum,
                R.string.track_year, screen.infoYear,
                R.string.track_comment, screen.infoComment,
                R.string.track_description, screen.infoDescription);
    }
}
