/*
 * Immutable outcome of one DownloadProvider request; a failed or cancelled request has a null path
 * and success false.
 */
package com.seldefen.family;

/**
 * How a download through DownloadProvider ended.
 */
public class DownloadResult {

    public final String url;

    /**
     * Path of the downloaded file, when there is one.
     */
    public final String path;

    public final boolean success;

    public DownloadResult(String url, String path, boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
