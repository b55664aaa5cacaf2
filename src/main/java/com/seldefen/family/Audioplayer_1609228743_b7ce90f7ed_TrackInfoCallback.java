/*
 * Listener handed to readTrackInfo for one AudioItem's tag lookup; when the answer comes it fills
 * the info fields from the tags and the item and opens dialog 2.
 */
package com.seldefen.family;

final class Audioplayer_1609228743_b7ce90f7ed_TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1609228743_b7ce90f7ed outer;

    Audioplayer_1609228743_b7ce90f7ed_TrackInfoCallback(Audioplayer_1609228743_b7ce90f7ed activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2, filling the info fields first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1609228743_b7ce90f7ed.cancelTrackInfoRequest(outer);
        // The title is taken from the item, not from the tags, whether or not trackInfo is null.
        outer.infoTitle = item.title;
        // When trackInfo is null, artist, album and year are blanked so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            // Copied as given, so a null field in trackInfo stays null.
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, even when tag data exists.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1609228743_b7ce90f7ed.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        // The reset follows updateTrackInfo and the showingTrackInfo flag, so it runs with the new
        // values set.
        Audioplayer_1609228743_b7ce90f7ed.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
