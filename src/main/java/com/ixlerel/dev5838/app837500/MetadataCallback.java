/*
 * A single-method callback; the implementation shown also accepts null metadata.
 */
package com.ixlerel.dev5838.app837500;

/**
 * Told on the main thread of the metadata read from a track.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
