package com.seldefen.family;

/**
 * Forwards track results for one AudioItem to the activity.
 */
final class Audioplayer_1609228743_b7ce90f7ed_AudioItemLoadCallback implements DownloadProvider.DownloadListener
{

    final AudioItem item;
    final Audioplayer_1609228743_b7ce90f7ed outer;

    Audioplayer_1609228743_b7ce90f7ed_AudioItemLoadCallback(Audioplayer_1609228743_b7ce90f7ed activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult trackresult)
    {
        Audioplayer_1609228743_b7ce90f7ed.handleDownloadResult(outer, item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 are kept as the last status message. Other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastStatusMessage = s;
        }
    }
}
