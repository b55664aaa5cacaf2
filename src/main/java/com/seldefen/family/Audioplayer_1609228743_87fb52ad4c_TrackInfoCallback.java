/*
 * Outcome handed to readTrackInfo that receives a track's tags: it closes dialog 3, cancels the
 * pending request and opens dialog 2 filled from the tags and the AudioItem.
 */
package com.seldefen.family;

/**
 * This fills the activity's track fields from the lookup for this item, then shows dialog 2.
 */
final class Audioplayer_1609228743_87fb52ad4c_TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1609228743_87fb52ad4c   activity;
    
    final AudioItem                 item;
    
    Audioplayer_1609228743_87fb52ad4c_TrackInfoCallback
    ( 
      Audioplayer_1609228743_87fb52ad4c    activity,
      AudioItem                  item
    )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
    	activity.removeDialog (3);
        Audioplayer_1609228743_87fb52ad4c.cancelTrackInfoRequest (activity);

        // The path always comes from the item, whether or not tags were found.
        activity.trackPath  = item.path;
        
        // A null trackInfo blanks artist, title and album rather than keeping values from an earlier
        // track. The comment is always cleared.
        if (trackInfo != null)
    	{
        	// Tag values are copied as given, so a null field in trackInfo stays null here.
        	activity.trackArtist = trackInfo.artist;
        	activity.trackTitle  = trackInfo.title;
        	activity.trackAlbum = trackInfo.album;
    	}
    	else
    	{
        	activity.trackArtist = "";
        	activity.trackTitle  = "";
        	activity.trackAlbum = "";
    	}
        
        activity.trackComment = "";
        // The description also comes from the item, not from the tags.
        activity.trackDescription = item.description;
        	            	    
    	Audioplayer_1609228743_87fb52ad4c.updateTrackInfo (activity);
        
    	// showingTrackInfo and the fields are set before showDialog(2), so the dialog sees the
    	// filled values.
    	activity.showingTrackInfo = true;
        // Here the reset comes after updateTrackInfo, so it runs with the new values already in
        // place.
        Audioplayer_1609228743_87fb52ad4c.resetTrackInfoDialog (activity);
        activity.showDialog (2);
    }
}
