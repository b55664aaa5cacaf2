/*
 * Runs when the download itself failed: dialog 3 closes and a fixed failure toast shows, while the
 * edit fields and dialog 2 stay untouched.
 */
package com.seldefen.family;

import android.widget.Toast;

final class Audioplayer_1609228736_d203e7efa3_TrackInfoFailureRunnable implements Runnable {

    final Audioplayer_1609228736_d203e7efa3 outer;

    Audioplayer_1609228736_d203e7efa3_TrackInfoFailureRunnable(
        final Audioplayer_1609228736_d203e7efa3 outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 and shows a long toast saying the track info could not be fetched. The
     * editor is not opened.
     */
    @Override
    public final void run() {

        outer.removeDialog(3);
        // readTrackInfo shows the recorded download message, if any, right after this toast.
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();

    }
}
