/*
 * Names one state of a playlist manager per constant; because the values are stored by name,
 * renaming a constant makes saved values unreadable by valueOf.
 */
package com.ixlerel.dev6716.app121229;

/**
 * What a playlist manager is doing or last did; the managers keep it in their shared preferences by
 * name and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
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
