/*
 * A plain track record set by the constructor; the track list shows its title and description, and
 * its path is what the info dialog downloads.
 */
package com.seldefen.family;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public String title;

    /**
     * URL of the track's file.
     */
    public String path;

    public String description;

    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
