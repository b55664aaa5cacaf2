/*
 * Reports a failed tag read on the given activity: it removes the activity's dialog 3, then shows
 * a long toast.
 */
package com.seldefen.family;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audioplayer_1609228743_522c80a025 activity;

    TrackInfoFailureRunnable(final Audioplayer_1609228743_522c80a025 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
