/*
 * Exercises AudioCacheService directly: download and delete requests, saving and loading its cache
 * file, merging another cache file through AudioCacheLoader, and recording a download in a cache
 * other than the current one. Requests go in through onStartCommand or the service's methods.
 * Broadcasts records the local broadcasts, and runStartedServices runs the services the cache
 * service starts, feeding AudioCacheService intents back to the same instance.
 */
package com.cyrevik.saad_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's broadcast actions and extra keys; each use appends the short name.
     */
    private static final String BROADCAST = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyrevik.saad_ghamidi.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String action, String extra, String value) {
        // An explicit intent for the service carrying one string extra under the shared extra
        // prefix.
        return new Intent("com.cyrevik.saad_ghamidi.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    @Test
    public void downloadsDeletesAndRefusesWithoutNetwork() throws Exception {
        String url = server.url("/s_gmd/001.mp3");
        service.onStartCommand(request("DOWNLOAD", "FROM_URI", url), 0, 1);
        // The download runs in the started service, and its results come back to this instance
        // before the broadcasts are read.
        Broadcasts.runStartedServices(service);

        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        // Three STATUS_CHANGE broadcasts give QUEUED, DOWNLOADING and DOWNLOADED; the DOWNLOADED
        // broadcast itself has no STATUS extra, hence the trailing null.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", null), statuses);
        File file = new File(broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The file lands in the cache map's directory under the URL's last path segment.
        assertEquals(new File(service.cacheMap.getDirectory(), "001.mp3"), file);
        assertTrue(file.isFile() && service.isCached(url));
        // The service has left the foreground by the time the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL returns true and broadcasts ALREADY_IN_CACHE.
        assertTrue(service.downloadItem(url));
        assertNotNull(broadcasts.last("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(request("DELETE", "FROM_URI", url), 0, 2);
        // The delete finishes off the main thread, so await polls for DELETED; its TO_PATH names
        // the removed file.
        assertEquals(file.getPath(), broadcasts.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || service.isCached(url));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network NetworkUtil reports none, and downloadItem refuses at once by
        // returning false.
        assertFalse(service.downloadItem(server.url("/002.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        service.switchToCache("saved", false);
        File file = new File(app.getFilesDir(), "kept.mp3");
        file.createNewFile();
        // Records a path and flag for a made-up URL, so the saved file has one entry to restore.
        service.cacheMap.setPath("http://kept", file.getPath());
        service.setItemFlag("http://kept", true);
        service.onStartCommand(request("SAVE_CACHE", "FILENAME", "saved"), 0, 1);
        // A change made while the save is still being written is saved by the next save if changed.
        Thread.sleep(2);
        service.setItemStatus("http://kept", CacheItem.Status.DOWNLOADED);
        Broadcasts.runStartedServices(service);
        // SAVED carries the name of the cache file it wrote.
        assertEquals("saved", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        broadcasts.received.clear();
        // ONLY_IF_CHANGED after the status changed once the first save had started; exactly one
        // SAVED and no other action is expected.
        service.onStartCommand(request("SAVE_CACHE", "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        Broadcasts.runStartedServices(service);
        assertEquals(Arrays.asList("SAVED"), broadcasts.actions());
        controller.destroy();

        // Clears what the service keeps under "saved", so the new instance has to load it from the
        // file.
        AudioCacheService.putCache("saved", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.switchToCache("saved", true);
        Broadcasts.runStartedServices(loaded);
        assertEquals("saved", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The path and cached state survive the round trip through the file.
        assertEquals(file.getPath(), loaded.getItemPath("http://kept"));
        assertTrue(loaded.isCached("http://kept"));

        broadcasts.received.clear();
        loaded.switchToCache("missing", false);
        Broadcasts.runStartedServices(loaded);
        // A cache file that does not exist yields a single ERROR broadcast.
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.switchToCache("current", false);
        // A map saved as "other", to be merged into the current cache.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://other", "/sdcard/other.mp3");
        other.setFlag("http://other", true);
        other.save(app, "other");
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Runs the loader's work synchronously on the test thread.
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();

        assertEquals("other", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://other"));
        // Deletion of the merged file can finish later, so the test polls up to about 10 s for it.
        for (int i = 0; i < 500 && app.getFileStreamPath("other").exists(); i++) Thread.sleep(20);
        assertFalse(app.getFileStreamPath("other").exists());
        // Once deleted, the merged file reports as not found.
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThereAndAutoplays() throws Exception {
        String url = server.url("/003.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.switchToCache("other", false);
        // Starts the download while "other" is current, with a PendingIntent to fire on
        // completion; switching to "current" before the services run checks that the result still
        // goes to "other".
        service.startDownload(url, false, true, autoplay);
        service.switchToCache("current", false);
        Broadcasts.runStartedServices(service);

        // The entry lands in the saved "other" file, not in the now-current cache.
        assertTrue(AudioCacheMap.load(app, "other").isCached(url));
        assertFalse(service.isCached(url));
        // The autoplay PendingIntent is sent as an ordinary app broadcast, recorded by the
        // application shadow rather than by Broadcasts.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
