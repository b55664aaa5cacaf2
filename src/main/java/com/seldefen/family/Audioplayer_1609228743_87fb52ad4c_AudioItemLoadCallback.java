package com.seldefen.family;

/**
 * This holds the activity and the audio item so that lookup callbacks apply to that particular
 * item.
 */
final class Audioplayer_1609228743_87fb52ad4c_AudioItemLoadCallback implements DownloadProvider.DownloadListener
{
    final /* synthetic */ Audioplayer_1609228743_87fb52ad4c activity;
    
    final /* synthetic */ AudioItem val$ai;
    
    Audioplayer_1609228743_87fb52ad4c_AudioItemLoadCallback
    (
          Audioplayer_1609228743_87fb52ad4c             activity,
          AudioItem           ai
    )
    {
        this.activity = activity;
        val$ai = ai;
    }
    
    @Override
    public final void onStatus (String fn, int result)
    {
        // Only results -3 and -1 record the message in trackFileToUpdate. Any other result leaves
        // the field as it was.
        if (result == -3 ||
            result == -1)
            activity.trackFileToUpdate = fn;
    }
    
    // ########################################################################
    /**! 
    \brief Hands the lookup result for the track on to the activity.
    */ 
    @Override
    public final void onResult (DownloadResult result)
    {
        Audioplayer_1609228743_87fb52ad4c.handleDownloadResult (activity, val$ai, result);
    }
}
