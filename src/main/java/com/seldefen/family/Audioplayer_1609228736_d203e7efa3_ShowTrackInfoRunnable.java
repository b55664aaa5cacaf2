/*
 * Runs as readTrackInfo's fallback for a file without tags, building dialog 2 from the item alone.
 */
package com.seldefen.family;

final class Audioplayer_1609228736_d203e7efa3_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1609228736_d203e7efa3 outer;
    final AudioItem item;

    Audioplayer_1609228736_d203e7efa3_ShowTrackInfoRunnable(
        final Audioplayer_1609228736_d203e7efa3 outer,
        final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Opens the editor for the item without track info. Only title and path are filled; artist,
     * album, genre and comment are cleared.
     */
    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.cancelTrackInfoRequest(outer);
        // Drops the stored dialog 2 so that showDialog below builds it from the new text.
        outer.resetTrackInfoDialog(outer);
        outer.editTitle = item.title;
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editGenre = "";
        outer.editComment = "";
        outer.editPath = item.path;
        outer.updateTrackInfo(outer);
        // editing must be true before showDialog(2), since onCreateDialog builds dialog 2 only
        // when hasTrackInfo returns true.
        outer.editing = true;
        outer.showDialog(2);
    }
}
