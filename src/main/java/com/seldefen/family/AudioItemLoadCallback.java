/*
 * Passes one track's finished download, together with that track, to the static
 * handleDownloadResult of Audioplayer_1609228743_522c80a025. Messages at the kept status levels go
 * into the screen's statusMessage, which createDownloadListener clears beforehand and
 * readTrackInfo shows if the download failed.
 */
package com.seldefen.family;

/**
 * Hands finished downloads to the activity. Only status levels -3 and -1 update the status message;
 * all other levels are ignored.
 */
final class AudioItemLoadCallback implements DownloadProvider.DownloadListener
{
    final AudioItem item;
    final Audioplayer_1609228743_522c80a025 activity;

    AudioItemLoadCallback(final Audioplayer_1609228743_522c80a025 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audioplayer_1609228743_522c80a025.handleDownloadResult(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onStatus(final String message, final int level) {
        switch (level) {
            case -3:
            case -1: {
                // A later message replaces an earlier one.
                this.activity.statusMessage = message;
                break;
            }
        }
    }
}
