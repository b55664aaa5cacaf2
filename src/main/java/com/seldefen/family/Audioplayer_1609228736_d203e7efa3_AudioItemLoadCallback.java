/*
 * Links one download to the Audioplayer_1609228736_d203e7efa3 screen. The result goes to the
 * screen's static handleDownloadResult, which starts the tag read. Messages at the two kept levels
 * are stored in downloadMessage for the failure toast.
 */
package com.seldefen.family;

/**
 * Download listener bound to one item. The result is handed to the outer object together with that
 * item.
 */
final class Audioplayer_1609228736_d203e7efa3_AudioItemLoadCallback implements DownloadProvider.DownloadListener {

    final Audioplayer_1609228736_d203e7efa3 outer;
    final AudioItem item;

    Audioplayer_1609228736_d203e7efa3_AudioItemLoadCallback(
        final Audioplayer_1609228736_d203e7efa3 outer,
        final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {

        // handleDownloadResult is static; outer is passed as its screen argument.
        outer.handleDownloadResult(outer, item, downloadResult);

    }

    @Override
    public final void onStatus(String message, int level) {

        // Only status levels -3 and -1 replace the outer downloadMessage. All other levels are
        // ignored.
        if (level == -3
            || level == -1) {
            outer.downloadMessage = message;
        }

    }
}
