/*
 * Made by createDownloadListener for one track's download; it keeps the screen and the item so the
 * result is handled for that item.
 */
package com.seldefen.family;

/**
 * Forwards track results for one AudioItem to the activity.
 */
final class Audioplayer_1609228743_b7ce90f7ed_AudioItemLoadCallback implements DownloadProvider.DownloadListener
{

    final AudioItem item;
    final Audioplayer_1609228743_b7ce90f7ed outer;

    Audioplayer_1609228743_b7ce90f7ed_AudioItemLoadCallback(Audioplayer_1609228743_b7ce90f7ed activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        // Any error or no-network message was already stored by onStatus, since DownloadProvider
        // reports a status before it finishes.
        Audioplayer_1609228743_b7ce90f7ed.handleDownloadResult(outer, item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int level)
    {
        // Only status levels -3 and -1 are kept as the last status message. Other levels are
        // ignored.
        if (level == -3 || level == -1)
        {
            outer.lastStatusMessage = message;
        }
    }
}
