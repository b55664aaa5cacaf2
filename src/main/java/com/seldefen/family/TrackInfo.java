/*
 * A plain holder with public fields, each null until set.
 */
package com.seldefen.family;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
}
