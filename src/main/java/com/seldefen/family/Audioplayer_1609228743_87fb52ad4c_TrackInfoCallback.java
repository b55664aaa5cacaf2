package com.seldefen.family;

/**
 * This fills the activity's track fields from the lookup for this item, then shows dialog 2.
 */
final class Audioplayer_1609228743_87fb52ad4c_TrackInfoCallback implements TrackInfoListener
{
    final /* synthetic */ Audioplayer_1609228743_87fb52ad4c   activity;
    
    final /* synthetic */ AudioItem                 val$ai;
    
    Audioplayer_1609228743_87fb52ad4c_TrackInfoCallback
    ( 
      Audioplayer_1609228743_87fb52ad4c    activity,
      AudioItem                  ai
    )
    {
        this.activity = activity;
        val$ai = ai;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo result)
    {
    	activity.removeDialog (3);
        Audioplayer_1609228743_87fb52ad4c.cancelTrackInfoRequest (activity);

        activity.trackPath  = val$ai.path;
        
        // A null result blanks artist, title and album rather than keeping values from an earlier
        // track. The comment is always cleared.
        if (result != null)
    	{
        	activity.trackArtist = result.artist;
        	activity.trackTitle  = result.title;
        	activity.trackAlbum = result.album;
    	}
    	else
    	{
        	activity.trackArtist = "";
        	activity.trackTitle  = "";
        	activity.trackAlbum = "";
    	}
        
        activity.trackComment = "";
        activity.trackDescription = val$ai.description;
        	            	    
    	Audioplayer_1609228743_87fb52ad4c.updateTrackInfo (activity);
        
    	// showingTrackInfo and the fields are set before showDialog(2), so the dialog sees the
    	// filled values.
    	activity.showingTrackInfo = true;
        Audioplayer_1609228743_87fb52ad4c.resetTrackInfoDialog (activity);
        activity.showDialog (2);
    }
}
