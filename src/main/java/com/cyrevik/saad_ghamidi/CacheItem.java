package com.cyrevik.saad_ghamidi;

/** One cached URL: where its file is, whether that file is kept (flag), and its download state. */
class CacheItem {
    /**
     * A new item starts READY.
     */
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // Volatile, as the saver reads items on its own thread while the service changes them.
    volatile String path = "";
    volatile boolean flag;
    volatile Status status = Status.READY;
    volatile int progress;

    /**
     * Always a new object, so changing it never touches another key's item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
