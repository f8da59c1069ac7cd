/*
 * Records a finished download in a named cache, which may differ from the one in use. It takes the
 * map registered with AudioCacheService, else loads the file, else starts a new map. It then sets
 * the key's path, flag and status and saves the map, all in the foreground. The local broadcast
 * ends in SAVED, CANCELLED or ERROR, and KEY is added in every case.
 */
package com.cyrevik.saad_ghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another audio cache than the active one: KEY is downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id 2.
     */
    private static final int NOTIFICATION_ID = 3;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workingNotification(this));
        String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.PATH");
        Intent localIntent = new Intent();
        try {
            // The cache in memory, else its file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so the service sees the download; a map loaded
            // from the file or made new here has no delete callback.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Setting a different path deletes this key's previous file if it still exists.
            cache.setPath(key, path);
            // With the flag true and a non-empty path, isCached reports the key as cached.
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            // The file is already saved when a cancel is seen; only the broadcast differs.
            if (cancelled) {
                localIntent.setAction("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                localIntent.setAction("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.SAVED");
                // SAVED carries every extra of the request, so the receiver gets back the
                // filename, key and path.
                localIntent.putExtras(intent.getExtras());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Covers both an unreadable cache file and a failed save; ERROR and CANCELLED carry
            // only KEY.
            localIntent.setAction("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.ERROR");
        }
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        stopForeground(true);
    }
}
