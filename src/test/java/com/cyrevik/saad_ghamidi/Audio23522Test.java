package com.cyrevik.saad_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the app: Audio23522 under Robolectric, with the services it starts run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio23522Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    AudioCacheService cacheService;
    ActivityController<Audio23522> controller;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        Audio23522_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(Audio23522.CACHE_FILENAME, null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<>(cacheService));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    RecyclerView launch() throws ClassNotFoundException {
        controller = Robolectric.buildActivity(Audio23522.class).setup();
        Broadcasts.runStartedServices(cacheService);
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    @Test
    public void firstLaunchBuildsThePlaylistFromTheArrays() throws Exception {
        RecyclerView list = launch();

        assertEquals(Arrays.asList("Al-Fatiha", "Al-Baqarah", "Al Imran"), titles(list));
        assertTrue(app.getFileStreamPath(Audio23522.PLAYLIST_FILENAME).exists());

        controller.destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aSavedPlaylistIsShownAndATapDownloadsTheTrack() throws Exception {
        String url = server.url("/001.mp3");
        PlaylistManagerTest.save(Audio23522.PLAYLIST_FILENAME, url, server.url("/002.mp3"));
        Broadcasts broadcasts = new Broadcasts("com.cyrevik.saad_ghamidi.AudioCache.broadcast.DOWNLOADED");
        RecyclerView list = launch();
        assertEquals(Arrays.asList(url, server.url("/002.mp3")), titles(list));

        list.getChildAt(0).performClick();
        Broadcasts.runStartedServices(cacheService);
        assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI"));
        assertTrue(cacheService.isCached(url));
    }
}
