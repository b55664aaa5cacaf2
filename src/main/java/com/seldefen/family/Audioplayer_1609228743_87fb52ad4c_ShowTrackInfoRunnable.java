/*
 * Outcome handed to readTrackInfo for a track whose info comes from the AudioItem alone: it closes
 * dialog 3, cancels the pending info request and opens dialog 2.
 */
package com.seldefen.family;

/**
 * This shows dialog 2 with only the item's path and description. All tag fields are blanked.
 */
final class Audioplayer_1609228743_87fb52ad4c_ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1609228743_87fb52ad4c   activity;
    
    final AudioItem                 item;
    
    Audioplayer_1609228743_87fb52ad4c_ShowTrackInfoRunnable
    (
          Audioplayer_1609228743_87fb52ad4c      activity,
          AudioItem                    item
    )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run ()
    {
    	// removeDialog drops the managed dialog, so dialog 3 is created anew if it is shown again.
    	activity.removeDialog (3);
        Audioplayer_1609228743_87fb52ad4c.cancelTrackInfoRequest (activity);
        // Unlike the TrackInfo callback, resetTrackInfoDialog runs here before the fields are filled.
        Audioplayer_1609228743_87fb52ad4c.resetTrackInfoDialog (activity);

        activity.trackPath  = item.path;
        // Set to empty strings rather than left alone, so the last track's values are not shown
        // for this item.
        activity.trackArtist = "";
        activity.trackTitle  = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;

        Audioplayer_1609228743_87fb52ad4c.updateTrackInfo (activity);

        // Set before showDialog(2), so hasTrackInfo already answers true while dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog (2);
    }
}
