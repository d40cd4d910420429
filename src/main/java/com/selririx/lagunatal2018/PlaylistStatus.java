package com.selririx.lagunatal2018;

/**
 * Status of a playlist manager's work. The managers persist it by name() and read it back with
 * valueOf, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    EXPANDED,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
