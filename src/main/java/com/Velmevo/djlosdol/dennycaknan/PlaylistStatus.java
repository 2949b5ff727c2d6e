/*
 * Lists the stages a playlist load, expand or save passes through, each with an in-progress state
 * followed by its possible outcomes.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * The states a playlist manager stores and broadcasts for its LOAD, EXPAND and SAVE requests.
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
