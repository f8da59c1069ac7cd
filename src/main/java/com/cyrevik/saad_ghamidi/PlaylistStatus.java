package com.cyrevik.saad_ghamidi;

/** The states of Audio23522_PlaylistManager, stored in preferences and broadcast by name. */
enum PlaylistStatus {
    /**
     * Renaming a constant changes a name already stored or broadcast.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
