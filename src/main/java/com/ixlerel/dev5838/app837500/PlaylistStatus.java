/*
 * The states fall into loading, expanding and saving groups; UNKNOWN belongs to none.
 */
package com.ixlerel.dev5838.app837500;

/**
 * What a playlist manager is doing, or how its last work ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
