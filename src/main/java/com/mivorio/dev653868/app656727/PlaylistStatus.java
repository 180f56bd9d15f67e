/*
 * The constants pair the loading, expanding and saving stages with their outcomes, besides
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev653868.app656727;

/**
 * Status of a playlist manager. name() is stored in shared preferences and in the STATUS extra,
 * and valueOf reads it back, so the names must not change.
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
