package com.cyrevik.saad_ghamidi;

/** Gets a track's tags on the UI thread. */
interface InfoCallback {
    /**
     * Never called with null tags, though any of its fields may be null.
     */
    void onInfo(TrackMetadata metadata);
}
