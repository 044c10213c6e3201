/*
 * Stored by name, so renaming a value loses choices already saved.
 */
package com.ixlerel.dev5838.app837500;

/**
 * How a podcast episode is played by default: streamed from its URL, or downloaded first.
 * Stored by name under the preference "DEFAULT_PLAY_MODE".
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
