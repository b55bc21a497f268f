/*
 * Lists the outcomes a playlist manager records. Broadcasts carry them as names, and the player
 * screen parses those names with valueOf.
 */
package com.mivorio.dev130378.app146353;

/**
 * What a playlist manager last did with its playlist; the managers keep it in their preferences.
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
