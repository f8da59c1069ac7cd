/*
 * Exercises the playlist IntentService under Robolectric by sending it LOAD, EXPAND, SAVE and
 * CANCEL intents and then checking the broadcasts it sends and the playlist it holds. Intents are
 * run synchronously through run, except in the cancel test, which queues two start commands on one
 * service instance. Playlists written by save go to the app's private files, where the service's
 * LOAD reads them. The current playlist is static state on the service, so setUp clears it before
 * each test.
 */
package com.cyrevik.saad_ghamidi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Request intents are built from this prefix plus a short verb such as "LOAD", and extras from
     * EXTRA plus a key name.
     */
    private static final String ACTION = "com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.";
    private static final String EXTRA = "com.cyrevik.saad_ghamidi.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Without this reset, a playlist left by an earlier test would make the missing-playlist
        // error cases pass or fail by test order.
        Audio23522_PlaylistManager.setCurrentPlaylist(null);
        String prefix = Audio23522_PlaylistManager.getActionPrefix() + "broadcast.";
        // Tests refer to broadcasts by their short suffix, such as "ERROR", and never by the full
        // action name.
        broadcasts = new Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    static Intent request(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio23522_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void run(Intent intent) {
        // handleIntent delivers the intent straight to the service's handler on the test thread,
        // so all broadcasts have been sent by the time run returns.
        Robolectric.buildIntentService(Audio23522_PlaylistManager.class, intent).create().handleIntent();
    }

    /** Saves a playlist with the app's own PlaylistFile, as a finished EXPAND would. */
    static void save(String filename, String[] trackTypes, String... files) throws IOException {
        // Every playlist saved here gets the id "saved", which loadsASavedPlaylist then checks
        // against the PLAYLIST_ID extra.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", new ArrayList<>());
        expander.defaultTrackType = "file";
        // The file names are also used as titles and descriptions. A null trackTypes leaves each
        // track on defaultTrackType, which is why the loaded track type is "file".
        Playlist playlist = expander.addTracks(files, files, files, trackTypes).build();
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(filename, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    private String status(String action) {
        // Reads STATUS from the most recent broadcast of that kind, so each check in a test sees
        // only the outcome of the run just before it.
        return broadcasts.last(action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        save("list", null, "a.mp3", "b.mp3");
        run(Audio23522_PlaylistManager.createLoadIntent(app, "list"));

        assertEquals("saved", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio23522_PlaylistManager.getCurrentPlaylist();
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("file", playlist.tracks.get(1).trackType);
        assertEquals(PlaylistStatus.FRESH, Audio23522_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadFailuresSayWhy() throws IOException {
        run(Audio23522_PlaylistManager.createLoadIntent(app, "none"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        save("old", null, "a.mp3");
        // The file is backdated 60000 ms, and the 1000 ms limit below is far shorter than that, so
        // the load must be rejected as STALE.
        app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 60000);
        run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        Files.write(app.getFileStreamPath("damaged").toPath(), "not a playlist".getBytes());
        run(request("LOAD", "damaged"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio23522_PlaylistManager.getStatus(app));

        // An empty name is reported on the ERROR broadcast rather than on PLAYLIST_NOT_LOADED.
        run(request("LOAD", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandsFromTheArraysAndSaves() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio23522", new ArrayList<>());
        // EXPAND adds tracks to the current playlist, so an empty one with the wanted id has to be
        // installed first.
        Audio23522_PlaylistManager.setCurrentPlaylist(expander.build());
        run(request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio23522_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio23522_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio23522_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio23522_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING set, both broadcasts are expected in exactly this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());

        // Clearing the playlist first makes the checks below see only what was read back from the
        // saved file.
        Audio23522_PlaylistManager.setCurrentPlaylist(null);
        run(Audio23522_PlaylistManager.createLoadIntent(app, "expanded"));
        Playlist loaded = Audio23522_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio23522", loaded.playlistId);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Al Imran", loaded.tracks.get(2).title);
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() {
        // setUp left no current playlist, so there is nothing to expand.
        run(request("EXPAND", "x"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));

        Audio23522_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", new ArrayList<>()).build());
        // This SAVE intent carries no FILENAME extra, so the save has no file to write to.
        run(new Intent(ACTION + "SAVE", null, app, Audio23522_PlaylistManager.class));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    @Test
    public void aCancelStopsTheLoadQueuedBehindIt() throws Exception {
        save("list", null, "a.mp3");
        Audio23522_PlaylistManager manager = Robolectric.buildIntentService(Audio23522_PlaylistManager.class).create().get();
        // Start ids 1 and 2 queue the CANCEL ahead of the LOAD on the same service instance.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onStartCommand(Audio23522_PlaylistManager.createLoadIntent(app, "list"), 0, 2);
        Broadcasts.idleWorker(manager);

        assertEquals("CANCELLED_LOADING", status("ERROR"));
        // Because the load was cancelled, the playlist cleared in setUp is still absent.
        assertEquals(null, Audio23522_PlaylistManager.getCurrentPlaylist());
    }
}
