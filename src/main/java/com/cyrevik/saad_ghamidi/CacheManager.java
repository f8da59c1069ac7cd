package com.cyrevik.saad_ghamidi;

/** The audio cache as its clients see it; AudioCacheService implements it. */
interface CacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean downloadItem(String key);

    boolean isCached(String key);

    /**
     * Audio23522 asks for this only after isCached is true for the key.
     */
    String getItemPath(String key);
}
