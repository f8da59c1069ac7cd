/*
 * Runs FileDownloader against a local TestServer and checks the local broadcasts it sends:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Most tests run one intent synchronously
 * through handleIntent. The cancel test starts the service so the transfer runs on its worker
 * thread while the test sends a cancel. The last two tests cover Glide's decode format and
 * DetachingRecyclerView dropping its adapter when detached.
 */
package com.cyrevik.saad_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.cyrevik.saad_ghamidi.extra.";
    private TestServer server;
    private Broadcasts broadcasts;
    /**
     * External-storage folder the downloads are written to; setUp creates it so paths inside it
     * are valid.
     */
    private File folder;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        broadcasts = new Broadcasts("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADING",
                "com.cyrevik.saad_ghamidi.FileDownloader.broadcast.PROGRESS",
                "com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADED",
                "com.cyrevik.saad_ghamidi.FileDownloader.broadcast.CANCELLED",
                "com.cyrevik.saad_ghamidi.FileDownloader.broadcast.ERROR");
        folder = new File(Environment.getExternalStorageDirectory(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A download request with source, target, an Accept header and a cache filename that the
     * downloader echoes back in its broadcasts.
     */
    private Intent download(String url, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "caller");
        return intent;
    }

    private void run(Intent intent) {
        // handleIntent runs the work on the test thread, so every broadcast has been sent when it
        // returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws IOException {
        File file = new File(folder, "001.mp3");
        run(download(server.url("/001.mp3"), file.getPath()));

        // The small body yields exactly one PROGRESS broadcast between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        assertEquals("caller", broadcasts.last("PROGRESS").getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        Intent downloaded = broadcasts.last("DOWNLOADED");
        assertEquals("caller", downloaded.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // TO_PATH in the reply is the absolute path written.
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));
        // The Accept header from the request reaches the server.
        assertEquals("audio/*", server.lastAccept);

        // With a folder as TO_PATH the file is named after the URL's last segment, here 002.mp3,
        // inside that folder.
        run(download(server.url("/002.mp3"), folder.getPath()));
        File landed = new File(broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(folder.getAbsolutePath(), landed.getParent());
        assertEquals("002.mp3", landed.getName());
        assertTrue(landed.isFile());
    }

    @Test
    public void errorsAreBroadcastAndLeaveNoFile() {
        Intent noPath = download(server.url("/001.mp3"), null);
        // Without TO_PATH the downloader reports invalid parameters before any DOWNLOADING
        // broadcast, as the final action list shows.
        run(noPath);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        server.contentType = "text/html; charset=utf-8";
        File page = new File(folder, "page.mp3");
        Intent html = download(server.url("/page.mp3"), page.getPath());
        // The server's type carries a charset parameter yet still matches the listed text/html;
        // the error names the type and no file is left.
        html.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        run(html);
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());

        server.contentType = "audio/mpeg";
        // A 404 gives an error message that includes the status code, and again no partial file
        // remains.
        server.status = 404;
        File missing = new File(folder, "missing.mp3");
        run(download(server.url("/missing.mp3"), missing.getPath()));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());
        // Only the two requests that reached the server were preceded by DOWNLOADING.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws IOException {
        File file = new File(folder, "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        Intent intent = download(server.url("/kept.mp3"), file.getPath());
        // With OVERWRITE false and the target present, the downloader reports DOWNLOADED at once,
        // keeps the old bytes and sends no request.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        run(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void aCancelStopsTheRunningTransfer() throws Exception {
        CountDownLatch halfway = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        server.stop();
        // A server that sends half the body, signals halfway, then waits up to 10 s for resume
        // before sending the rest, holding the transfer open mid-stream.
        server = new TestServer() {
            @Override
            void write(OutputStream out) throws IOException {
                out.write(body, 0, body.length / 2);
                out.flush();
                halfway.countDown();
                try {
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        };
        // A 5 MiB body; the pause after its first half keeps the download running while the cancel
        // arrives.
        server.body = new byte[5 * 1024 * 1024];
        File file = new File(folder, "long.mp3");
        String url = server.url("/long.mp3");
        // Started as Android starts it, so the download runs on the service's own worker thread.
        FileDownloader service = Robolectric.buildService(FileDownloader.class, download(url, file.getPath()))
                .create().startCommand(0, 1).get();
        // Cancel only after bytes are flowing, so it hits a running transfer.
        assertTrue(halfway.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.cyrevik.saad_ghamidi.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", url);
        // Delivered on the test thread while the worker waits for the rest of the body, naming the
        // URL of the running download.
        service.onStartCommand(cancel, 0, 2);
        resume.countDown();
        // Lets the server finish, then waits until the worker thread has handled the download
        // intent.
        Broadcasts.idleWorker(service);

        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        // The partly written file is removed.
        assertFalse(file.exists());

        // A cancel with only its action cancels whatever runs.
        service.onStartCommand(new Intent("com.cyrevik.saad_ghamidi.FileDownloader.action.CANCEL"), 0, 3);
        // The newest recorded action must be CANCELLED.
        assertEquals("CANCELLED", broadcasts.actions().get(broadcasts.actions().size() - 1));
    }

    @Test
    public void glideDecodesAsArgb8888ThroughTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's private decodeFormat field by reflection, so the check depends on that
        // field's name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A one-item adapter whose rows are plain Views, enough for the list to hold an adapter.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Removing the list from a root shown by the activity detaches it from the window, which
        // must clear its adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
