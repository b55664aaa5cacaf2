/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, genre
 * and comment blank, then shows dialog 2. It removes dialog 3, cancels the pending track-info
 * request and resets the dialog before setting the fields.
 */
package com.seldefen.family;

final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1609228743_522c80a025 activity;

    ShowTrackInfoRunnable(final Audioplayer_1609228743_522c80a025 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1609228743_522c80a025.cancelTrackInfoRequest(this.activity);
        Audioplayer_1609228743_522c80a025.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1609228743_522c80a025.updateTrackInfo(this.activity);
        // The fields are set before trackInfoReady is raised and the dialog is shown.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
