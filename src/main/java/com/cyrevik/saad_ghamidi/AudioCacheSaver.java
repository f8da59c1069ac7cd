/*
 * Saves the cache map that AudioCacheService has registered under FILENAME to the app-private file
 * of the same name. The save runs in the foreground with an ongoing notification, and its outcome
 * is sent as a local broadcast ending in SAVED, CANCELLED or ERROR, carrying the filename.
 * workingNotification is also used by AudioCacheUpdater.
 */
package com.cyrevik.saad_ghamidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the audio cache registered under FILENAME to that app-private file, for AudioCacheService. */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 3.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a cache service started with startForegroundService shows while it works. */
    static Notification workingNotification(Context context) {
        // Ongoing, so the notification stays up for as long as the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, as a service started with startForegroundService must call startForeground
        // soon after it starts.
        startForeground(NOTIFICATION_ID, workingNotification(this));
        String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
        // Remains ERROR both when no map is registered under the name and when the write fails.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                // A cancelled save has still written the file; only the reported result differs.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        // The notification is removed only after the outcome has been broadcast.
        stopForeground(true);
    }
}
