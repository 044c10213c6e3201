/*
 * A single-method interface that hands the picked position to whoever opens the detail.
 */
package com.ixlerel.dev5838.app837500;

/**
 * Told when a photo of a list is picked, with its position.
 */
public interface PhotoItemListener {
    void openDetail(int position);
}
