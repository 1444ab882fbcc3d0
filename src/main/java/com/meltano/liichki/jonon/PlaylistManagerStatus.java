package com.meltano.liichki.jonon;

/**
 * Status of Audio279198_PlaylistManager, kept in its shared preferences under STATUS.
 */
public enum PlaylistManagerStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
