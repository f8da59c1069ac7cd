/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras, and downloadFile holds a
 * Wi-Fi lock while HttpDownloader writes the file. The inner listener turns HttpDownloader's
 * progress callbacks into PROGRESS broadcasts. Cancel intents are acted on in onStartCommand, on
 * the main thread, by setting volatile cancelled flags that the download side reads. Each
 * broadcast copies the request intent's extras when it has one and then sets its own, so receivers
 * can tie it back to the request.
 */
package com.cyrevik.saad_ghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the request onHandleIntent is working on; onStartCommand, on the main
     * thread, compares cancel requests against them, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
     * returns to choose between a CANCELLED and a DOWNLOADED broadcast.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the most recent transfer, kept so onStartCommand and onDestroy can flag it while
     * HttpDownloader is running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Bridges HttpDownloader callbacks to broadcasts: it keeps the request URI and a copy of the
     * request intent, and onProgress hands its own cancelled flag back to HttpDownloader.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total size, but never below 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes gives 500,000, so 2,097,152 is used; before
            // setTotalBytes runs, totalBytes is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, totalBytes, this.sourceIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cyrevik.saad_ghamidi.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.cyrevik.saad_ghamidi.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean matchingTimestamps = timestamp == 0 || this.timestamp == 0 || timestamp >= this
                        .timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the running one. Example: with a running timestamp of 1000, a cancel
                // stamped 900 is ignored, one stamped 1000 or 1200 is accepted, and 0 on either
                // side passes the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchingTimestamps)) {
                    cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    // The CANCELLED broadcast carries the running URI, not the one in the cancel
                    // intent, which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    // Without a start id this asks the service to stop even while other requests
                    // are queued.
                    stopSelf();
                }
            }
        }
        // Cancel intents fall through too and get queued, so the service stops once its queue is
        // done; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so the listener returns true at its next
        // progress callback if a transfer is still running.
        cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Request extras go in first so the FROM_URI and byte counts put below replace any
            // same-named request extras.
            localIntent.putExtras(sourceIntent.getExtras());
        }
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.PROGRESS_BYTES", progress);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent);
        }
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent);
        }
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.cyrevik.saad_ghamidi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.cyrevik.saad_ghamidi.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cyrevik.saad_ghamidi.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            // A missing source or target is reported as an ERROR and nothing is downloaded.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked first, so a cancelled transfer is reported as cancelled even
        // when downloadFile returned a file; a null file means an ERROR was already broadcast.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent.getExtras());
        }
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String>
            unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL, placed inside that directory.
        if (file.isDirectory()) {
            // No Content-Disposition or MIME type is passed, so the name comes from the URL alone.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This exception is not caught here and leaves onHandleIntent without any
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite false and the file already present, no transfer happens and the existing
        // file is returned and reported as DOWNLOADED.
        if (overwrite || !file.exists()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the radio on while the transfer runs.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release below frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, file.getAbsolutePath(), sourceIntent);
                // The listener gets its own copy of the request intent for its PROGRESS
                // broadcasts.
                this.progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message, possibly null, becomes ERROR_MESSAGE; returning null
                // makes onHandleIntent send nothing more.
                broadcastError(fromUri, e.getMessage(), sourceIntent);
                return null;
            } finally {
                // isHeld guards the release because acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent.getExtras());
        }
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(localIntent);
    }
}
