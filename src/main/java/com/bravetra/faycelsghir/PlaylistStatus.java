package com.bravetra.faycelsghir;

/**
 * Status of a playlist manager's last job. Stored by name in the manager's preferences and sent
 * as its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
