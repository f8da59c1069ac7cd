/*
 * Drives the Audio23522 activity end to end against a local TestServer. setUp clears static
 * playlist and cache state and binds AudioCacheService to one shared instance. launch then starts
 * the activity, runs every service it started, and lays out the track list so its rows exist.
 * Tests read the rows as TextViews, tap or long-press them, and check the broadcasts, files,
 * dialog or toast that follow.
 */
package com.cyrevik.saad_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
        // Both statics outlive a test, so they are cleared here to keep a playlist or cache from
        // an earlier test out of this one.
        Audio23522_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(Audio23522.CACHE_FILENAME, null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to AudioCacheService now gets this instance, so the activity and the
        // test see the same cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<>(cacheService));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    RecyclerView launch() throws ClassNotFoundException {
        controller = Robolectric.buildActivity(Audio23522.class).setup();
        // Runs the services the activity started during setup, so their work is done before the
        // list is inspected.
        Broadcasts.runStartedServices(cacheService);
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        list.measure(0, 0);
        // Without a measure and layout pass RecyclerView creates no child rows; this size gives
        // room for the few rows these tests use.
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Assumes each row is itself a TextView.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    @Test
    public void firstLaunchBuildsThePlaylistFromTheArrays() throws Exception {
        RecyclerView list = launch();

        // No saved playlist exists after setUp, so the list comes from the app's arrays and is
        // then written to PLAYLIST_FILENAME.
        assertEquals(Arrays.asList("Al-Fatiha", "Al-Baqarah", "Al Imran"), titles(list));
        assertTrue(app.getFileStreamPath(Audio23522.PLAYLIST_FILENAME).exists());

        controller.destroy();
        // Destroying the activity must leave the list with no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void aSavedPlaylistIsShownAndATapDownloadsTheTrack() throws Exception {
        String url = server.url("/001.mp3");
        // Saved with null track types; the rows then show each track's URL as its title.
        PlaylistManagerTest.save(Audio23522.PLAYLIST_FILENAME, null, url, server.url("/002.mp3"));
        Broadcasts broadcasts = new Broadcasts("com.cyrevik.saad_ghamidi.AudioCache.broadcast.DOWNLOADED");
        RecyclerView list = launch();
        assertEquals(Arrays.asList(url, server.url("/002.mp3")), titles(list));

        list.getChildAt(0).performClick();
        // The tap only starts the download; running the started services carries it through to the
        // DOWNLOADED broadcast.
        Broadcasts.runStartedServices(cacheService);
        assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI"));
        assertTrue(cacheService.isCached(url));
    }

    /** Long-presses the track, waits for its info, and gives the dialog's text, or null when none shows. */
    private String trackInfo(RecyclerView list, int position) throws InterruptedException {
        // Clearing the shadow's record keeps a dialog from an earlier call from being taken for
        // this one's.
        ShadowDialog.reset();
        list.getChildAt(position).performLongClick();
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so the
        // background lookup's onPostExecute can run and show a dialog or toast.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.track_title) == null
                && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View title = ShadowDialog.getLatestDialog().findViewById(R.id.track_title);
        if (title == null) return null;
        StringBuilder text = new StringBuilder();
        ViewGroup view = (ViewGroup) title.getParent();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Joins the text of each visible sibling of the title view, each followed by '|'.
            if (view.getChildAt(i).getVisibility() == View.VISIBLE) text.append(((TextView) view.getChildAt(i)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void aLongPressShowsTheTagsOfAFileAndTheStatusOfAStream() throws Exception {
        String file = server.url("/001.mp3");
        String stream = server.url("/live");
        PlaylistManagerTest.save(Audio23522.PLAYLIST_FILENAME, new String[]{"file", "stream"}, file, stream);
        // The key must match how TrackMetadata.Loader opens a URL, with an empty header map, or
        // the shadow returns no tags.
        DataSource source = DataSource.toDataSource(file, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saad Al-Ghamidi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Quran");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        server.contentType = "text/html";
        // A status line wrapped in HTML; with the tags stripped it gives 12 current, 30 peak, 100
        // max and 25 unique listeners, bitrate 128 and the song title, as the expected dialog text
        // shows.
        server.body = "<html><body>12,1,30,100,25,128,Surah Yasin</body></html>".getBytes();
        RecyclerView list = launch();

        assertEquals(file + "|Saad Al-Ghamidi|The Quran|2001|" + file + "|", trackInfo(list, 0));
        assertEquals(stream + " – Surah Yasin|Stream is up\nListeners: 12 of 100\nPeak listeners: 30\n"
                + "Unique listeners: 25\nBitrate: 128 kbps|" + stream + "|", trackInfo(list, 1));
        // Shows the stream's status was fetched from /7.html on its host, not from the stream's
        // own path.
        assertEquals("/7.html", server.lastPath);
    }

    @Test
    public void aFailedLookupShowsTheTrackOrAToast() throws Exception {
        String file = server.url("/missing.mp3");
        String stream = server.url("/live");
        PlaylistManagerTest.save(Audio23522.PLAYLIST_FILENAME, new String[]{"file", "stream"}, file, stream);
        // setDataSource then throws, so the file's lookup fails and a toast shows instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<>()), new IllegalArgumentException());
        server.status = 404;
        server.body = "no status here".getBytes();
        RecyclerView list = launch();

        // The stream's 404 still opens a dialog with only its URL, and the error page's body is
        // kept in the activity's lastHtml.
        assertEquals(stream + "|" + stream + "|", trackInfo(list, 1));
        assertEquals("no status here", controller.get().lastHtml);
        // The file gives no dialog, so the helper returns null once the toast shows.
        assertNull(trackInfo(list, 0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
