/*
 * Plain holder of one track's four strings, all public and mutable; the constructor stores them as
 * given.
 */
package com.ixlerel.dev5838.app837500;

/**
 * One track of a playlist: its title, where it is (a URL, or file:///android_asset/ for a track
 * shipped with the app), its description and its type.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String trackType;

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
