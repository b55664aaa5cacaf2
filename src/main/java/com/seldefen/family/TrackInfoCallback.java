/*
 * Receives looked-up track info for an AudioItem, copies it into the activity's fields and shows
 * dialog 2, after removing dialog 3 and cancelling the pending request. The title and path always
 * come from the item.
 */
package com.seldefen.family;

final class TrackInfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1609228743_522c80a025 activity;

    TrackInfoCallback(final Audioplayer_1609228743_522c80a025 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1609228743_522c80a025.cancelTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // With no trackInfo, artist, album and genre are blanked, giving the same result as
        // ShowTrackInfoRunnable.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is blank even when trackInfo is present.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1609228743_522c80a025.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        // Unlike ShowTrackInfoRunnable, the dialog is reset only after the fields are filled and
        // trackInfoReady is set.
        Audioplayer_1609228743_522c80a025.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
