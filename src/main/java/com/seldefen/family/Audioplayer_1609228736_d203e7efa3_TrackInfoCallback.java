/*
 * Takes readTrackInfo's tag result for one item on the main thread, fills the screen's edit fields
 * from the tags and the item, and shows dialog 2.
 */
package com.seldefen.family;

final class Audioplayer_1609228736_d203e7efa3_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1609228736_d203e7efa3 outer;
    final AudioItem item;

    Audioplayer_1609228736_d203e7efa3_TrackInfoCallback(
        final Audioplayer_1609228736_d203e7efa3 outer,
        final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Runs when track info arrives. It closes dialog 3, fills the edit fields and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        // Clears the token and stops the download side, so no other result for this request
        // follows.
        outer.cancelTrackInfoRequest(outer);
        // Title and path always come from the item, never from trackInfo.
        outer.editTitle = item.title;

        // A null trackInfo still opens the editor, with artist, album and genre left blank.
        if (trackInfo != null) {

            // A tag the file lacks stays null here and is shown as an empty value by setTrackInfo.
            outer.editArtist = trackInfo.artist;
            outer.editAlbum = trackInfo.album;
            outer.editGenre = trackInfo.genre;

        } else {

            outer.editArtist = "";
            outer.editAlbum = "";
            outer.editGenre = "";

        }

        outer.editComment = "";
        outer.editPath = item.path;
        outer.updateTrackInfo(outer);
        outer.editing = true;
        // Dropped after editing is set and before showDialog, so the rebuilt dialog 2 passes the
        // hasTrackInfo check with the new text.
        outer.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
