/*
 * Lists the stages of loading, expanding and saving a playlist. Loading and expanding each have
 * running, done, error and cancelled states; saving has no cancelled state.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * The status of a playlist manager, stored in its preferences by name.
 */
enum PlaylistStatus {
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
