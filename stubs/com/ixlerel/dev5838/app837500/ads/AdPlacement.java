package com.ixlerel.dev5838.app837500.ads;

/**
 * Stand-in: the ad network is not rebuilt here. The places on a screen that an ad banner can
 * take.
 */
public enum AdPlacement {
    /**
     * Holds only the CONTENT placement.
     */
    CONTENT
}
