/*
 * Loads an audio cache map from its app-private file on the IntentService's worker thread and
 * registers it with AudioCacheService.putCache. The outcome is sent as a local broadcast whose
 * action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast echoes back FILENAME
 * and MERGE_AND_DELETE. onDestroy sets the cancelled flag that the worker checks.
 */
package com.cyrevik.saad_ghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the audio cache file FILENAME and registers it with AudioCacheService under that name. */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // A cancelled load has read the whole file but does not register the map.
            result = cancelled ? "CANCELLED" : "LOADED";
            if (!cancelled) AudioCacheService.putCache(filename, cache);
        } catch (FileNotFoundException e) {
            // A file that does not exist is reported apart from other I/O failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
        // The request's flag is echoed back, false if it was absent, so the receiver knows whether
        // this load was meant to be merged.
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
