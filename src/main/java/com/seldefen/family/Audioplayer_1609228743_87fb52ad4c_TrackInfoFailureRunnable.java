/*
 * Failure outcome handed to readTrackInfo by handleDownloadResult. Unlike the other two outcomes
 * it neither cancels the info request nor calls updateTrackInfo, and showingTrackInfo keeps
 * whatever value it had.
 */
package com.seldefen.family;

import android.widget.Toast;

/**
 * This dismisses dialog 3 and shows a long toast. No track fields are changed.
 */
final class Audioplayer_1609228743_87fb52ad4c_TrackInfoFailureRunnable implements Runnable
{
    final Audioplayer_1609228743_87fb52ad4c   activity;
    
    Audioplayer_1609228743_87fb52ad4c_TrackInfoFailureRunnable (Audioplayer_1609228743_87fb52ad4c activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run ()
    {
    	activity.removeDialog (3);
 
    	Toast.makeText
		(
    	    activity,
    	    R.string.unable_to_get_track_info,
    	    Toast.LENGTH_LONG
    	).show ();
    }
}
