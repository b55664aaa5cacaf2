/*
 * Failure outcome given to readTrackInfo; it leaves the info fields and showingTrackInfo as they
 * were and does not cancel the info request.
 */
package com.seldefen.family;

import android.widget.Toast;

final class Audioplayer_1609228743_b7ce90f7ed_TrackInfoFailureRunnable
    implements Runnable
{

    final Audioplayer_1609228743_b7ce90f7ed outer;

    Audioplayer_1609228743_b7ce90f7ed_TrackInfoFailureRunnable(Audioplayer_1609228743_b7ce90f7ed activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Drops dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
