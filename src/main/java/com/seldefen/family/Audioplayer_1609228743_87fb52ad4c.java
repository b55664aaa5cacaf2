/*
 * Ties the shared audio player screen to one playlist and one set of resources, and shows a chosen
 * track's details in dialog 2. Playlist access goes through static methods of the matching
 * PlaylistManager class. Showing a track starts with createDownloadListener, whose listener stores
 * error and no-network messages in statusMessage and then calls handleDownloadResult. That passes
 * the message and three outcome objects to readTrackInfo; the outcomes that fill the six track
 * fields call updateTrackInfo and set showingTrackInfo before opening dialog 2.
 */
package com.seldefen.family;

import android.content.Intent;

/**
 * Audio player screen: its playlist and its tracks' info, through Audioplayer_1609228743_87fb52ad4c_PlaylistManager.
 */
public class Audioplayer_1609228743_87fb52ad4c extends AudioplayerActivity {

    /**
     * The message recorded for a failed download.
     */
    String statusMessage;

    /**
     * Dialog 2's fields, and whether they are filled.
     */
    String trackTitle, trackArtist, trackAlbum, trackComment, trackDescription, trackPath;
    boolean showingTrackInfo;

    public Audioplayer_1609228743_87fb52ad4c() {
        super("1609228743_87fb52ad4c", Audioplayer_1609228743_87fb52ad4c_PlaylistManager.getActionPrefix(), "com.example.family.PlaylistManager.",
                R.string.audioplayer_1609228743_87fb52ad4c, R.array.audioplayer_1609228743_87fb52ad4c_files,
                R.array.audioplayer_1609228743_87fb52ad4c_titles, R.array.audioplayer_1609228743_87fb52ad4c_descriptions,
                R.array.audioplayer_1609228743_87fb52ad4c_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609228743_87fb52ad4c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609228743_87fb52ad4c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609228743_87fb52ad4c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DownloadProvider.DownloadListener createDownloadListener(AudioItem item) {
        // Cleared for each new download, so a message from an earlier track cannot be handed to
        // this one's handleDownloadResult.
        statusMessage = null;
        return new Audioplayer_1609228743_87fb52ad4c_AudioItemLoadCallback(this, item);
    }

    @Override
    boolean hasTrackInfo() {
        // True once either outcome that fills the fields has run; no method here sets it back to
        // false.
        return showingTrackInfo;
    }

    static void handleDownloadResult(Audioplayer_1609228743_87fb52ad4c screen, AudioItem item, DownloadResult downloadResult) {
        // statusMessage is still null here unless a level -1 or -3 status came in since the last
        // createDownloadListener call.
        screen.readTrackInfo(downloadResult, screen.statusMessage,
                new Audioplayer_1609228743_87fb52ad4c_TrackInfoCallback(screen, item),
                new Audioplayer_1609228743_87fb52ad4c_ShowTrackInfoRunnable(screen, item),
                new Audioplayer_1609228743_87fb52ad4c_TrackInfoFailureRunnable(screen));
    }

    static void updateTrackInfo(Audioplayer_1609228743_87fb52ad4c screen) {
        // Each label resource is paired with its field, and both callers set all six fields first,
        // so nothing from an earlier track is shown.
        screen.setTrackInfo(
                R.string.track_title, screen.trackTitle,
                R.string.track_artist, screen.trackArtist,
                R.string.track_album, screen.trackAlbum,
                R.string.track_comment, screen.trackComment,
                R.string.track_description, screen.trackDescription,
                R.string.track_path, screen.trackPath);
    }
}
