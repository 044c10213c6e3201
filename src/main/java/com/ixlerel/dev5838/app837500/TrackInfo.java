package com.ixlerel.dev5838.app837500;

import android.content.res.AssetFileDescriptor;

/**
 * A track that TrackLoader resolved: its URI and, for a track shipped with the app, the asset to
 * play.
 */
public class TrackInfo {
    public final String uri;
    public final AssetFileDescriptor asset;

    public TrackInfo(String uri, AssetFileDescriptor asset) {
        this.uri = uri;
        this.asset = asset;
    }
}
