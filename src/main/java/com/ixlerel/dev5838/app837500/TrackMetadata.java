/*
 * Filled by TrackLoader.readMetadata, which stores "" rather than null for absent keys.
 */
package com.ixlerel.dev5838.app837500;

/**
 * What a track's file says of itself.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
