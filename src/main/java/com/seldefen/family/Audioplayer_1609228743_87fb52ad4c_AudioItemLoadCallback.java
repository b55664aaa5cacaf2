/*
 * Made by createDownloadListener for each track download. Error and no-network messages are stored
 * on the screen, and the result goes to handleDownloadResult together with the item, which then
 * reads the stored message.
 */
package com.seldefen.family;

/**
 * This holds the activity and the audio item so that lookup callbacks apply to that particular
 * item.
 */
final class Audioplayer_1609228743_87fb52ad4c_AudioItemLoadCallback implements DownloadProvider.DownloadListener
{
    final Audioplayer_1609228743_87fb52ad4c activity;
    
    final AudioItem item;
    
    Audioplayer_1609228743_87fb52ad4c_AudioItemLoadCallback
    (
          Audioplayer_1609228743_87fb52ad4c             activity,
          AudioItem           item
    )
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStatus (String message, int level)
    {
        // Only levels -3 and -1 record the message in statusMessage. Any other level leaves the
        // field as it was.
        if (level == -3 ||
            level == -1)
            activity.statusMessage = message;
    }
    
    // ########################################################################
    /**! 
    \brief Hands the lookup result for the track on to the activity.
    */ 
    @Override
    public final void onResult (DownloadResult downloadResult)
    {
        // Whenever DownloadProvider reports a status it does so before finishing, so any message
        // is already stored when this runs.
        Audioplayer_1609228743_87fb52ad4c.handleDownloadResult (activity, item, downloadResult);
    }
}
