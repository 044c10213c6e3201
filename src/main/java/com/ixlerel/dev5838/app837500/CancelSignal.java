/*
 * A one-way flag: cancel sets it for good, and volatile lets another thread see the change without
 * a lock.
 */
package com.ixlerel.dev5838.app837500;

/**
 * Set from one thread to make a load or save running on another stop.
 */
public class CancelSignal {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
