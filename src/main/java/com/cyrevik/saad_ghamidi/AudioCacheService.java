/*
 * Runs the Android service that owns the audio download cache: an in-memory AudioCacheMap for the
 * current cache file, plus a static registry of maps keyed by cache file name. It does not load,
 * save or download anything itself. It starts AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater by intent, and their local broadcasts return to the four inner receivers
 * registered in onCreate. The receivers update item status, and each status change is stamped and
 * rebroadcast, so a changed map is saved when the last download ends or the service is destroyed.
 * Requests arrive as onStartCommand actions or through the public methods reached via the binder.
 */
package com.cyrevik.saad_ghamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted there but do nothing.
     */
    private final static String IPC_ACTION_START = "com.cyrevik.saad_ghamidi.AudioCache.action.START";
    private final static String IPC_ACTION_SAVE_CACHE = "com.cyrevik.saad_ghamidi.AudioCache.action.SAVE_CACHE";
    private final static String IPC_ACTION_LOAD_CACHE = "com.cyrevik.saad_ghamidi.AudioCache.action.LOAD_CACHE";
    private final static String IPC_ACTION_SET_ITEM = "com.cyrevik.saad_ghamidi.AudioCache.action.SET_ITEM";
    private final static String IPC_ACTION_DOWNLOAD = "com.cyrevik.saad_ghamidi.AudioCache.action.DOWNLOAD";
    private final static String IPC_ACTION_DELETE = "com.cyrevik.saad_ghamidi.AudioCache.action.DELETE";
    /**
     * Actions of the local broadcasts this service sends; each carries CATEGORY_DEFAULT and its
     * own extras.
     */
    private final static String IPC_ACTION_SAVED = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.SAVED";
    private final static String IPC_ACTION_CANCELLED = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.CANCELLED";
    private final static String IPC_ACTION_ERROR = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.ERROR";
    private final static String IPC_ACTION_STATUS_CHANGE = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.STATUS_CHANGE";
    private final static String IPC_ACTION_DOWNLOADING = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.DOWNLOADING";
    private final static String IPC_ACTION_DOWNLOADED = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.DOWNLOADED";
    private final static String IPC_ACTION_ALREADY_IN_CACHE = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String IPC_ACTION_DELETED = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.DELETED";
    private final static String IPC_ACTION_CACHE_LOADED = "com.cyrevik.saad_ghamidi.AudioCache.broadcast.LOADED";

    /**
     * Shared by every instance of the service and keyed by cache file name. It is created by the
     * first putCache with a non-empty name, so getCache returns null until then. The current map
     * is normally registered here under currentFilename.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Names of the one save and the one load in flight. The saver's replies, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR replies, are acted on only when their FILENAME equals
     * these. A request for the same name while it is in flight is dropped. A different name
     * replaces the value, and replies for the earlier name are then ignored.
     */
    private String pendingSaveName, loadingName;
    /**
     * URLs whose download this service is tracking. It is an ArraySet, so a URL added by
     * startDownload and again on DOWNLOADING is held once. It is null rather than empty when
     * nothing is pending.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads begun by startDownload and not yet ended; the foreground notification stays up
     * while this is above zero.
     */
    private int activeDownloads;
    /**
     * Millisecond wall-clock stamps. lastChangeTime is set on every item status change and after a
     * cache is loaded or merged. saveStartTime is set when a save intent is sent, and lastSaveTime
     * is copied from it when that save is confirmed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /* package */String currentFilename = "";
    /**
     * A cache file to load once the pending save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR; loadCache and the loader's LOADED branch clear it when that file is
     * loaded.
     */
    private String queuedFilename = "";
    /* package */ LocalBroadcastManager broadcastManager;
    /**
     * Optional in-process observer; statusListener forwards each status change to it after
     * broadcasting, and skips it while null.
     */
    private CacheManager.StatusListener listener;

    /**
     * Adopts the map registered for filename as the current map, then removes that file. The
     * loaded map gets this service's callbacks and has mergeFrom called on it with the current
     * map. It then becomes cacheMap and is registered under currentFilename. The file itself is
     * deleted in the background, flagged not-found in the preferences, and dropped from caches.
     * Example: with current "a" and a merge LOADED for "b", caches ends up holding the merged map
     * under "a" and nothing under "b". Returns false, changing nothing, for a null or empty name,
     * the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap m = getCache(filename);
            if (m != null) {
                if (m != null) {
                    m.deleteCallback = deleteCallback;
                    m.statusListener = statusListener;
                    // No merge is done into the same map; a null current map, as after onDestroy,
                    // is simply replaced.
                    if (m != cacheMap) {
                        if (cacheMap != null) {
                            m.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = m;
                    putCache(currentFilename, cacheMap);
                }
                // The deletion runs as a task whose result is ignored, so this method returns
                // before the file is gone.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean successful) {
                            // Nothing to do once the merged cache file is gone
                        }
                    });
                    deleteTask.execute(path);
                }
                // Recorded so that wasNotFound reports this file as gone from now on.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Asks AudioCacheUpdater, started as a foreground service, to record key's downloaded file at
     * path in cache file cacheFilename. All extras of loadedIntent are copied first, such as
     * AUTOPLAY and AUTOPLAY_INTENT when present. The three explicit extras are put after them, so
     * they override copies with the same keys. Nothing starts when any of the three strings is
     * null or empty. The outcome returns to AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent loadedIntent) {
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.cyrevik.saad_ghamidi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (loadedIntent != null) {
                        intent.putExtras(loadedIntent.getExtras());
                    }
                    intent.putExtra("com.cyrevik.saad_ghamidi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent.putExtra("com.cyrevik.saad_ghamidi.extra.KEY", key);
                    intent.putExtra("com.cyrevik.saad_ghamidi.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Registers cache under filename, or removes the entry when cache is null; a null or empty
     * filename is ignored. The registry is created lazily as a ConcurrentHashMap, which rejects
     * null keys and values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name, in the private
     * "AudioCacheService" preferences. Returns false when the name was never marked or filename is
     * empty; filename must not be null.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * A save starts only when a status change is newer than the last confirmed save. lastSaveTime
     * is set only when the saver reports SAVED for the pending name, to the time that save started.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for filename, passing only the name in the intent; the map is
     * registered in caches under that name just before. A repeat for the name already pending is
     * dropped, and a null or empty name or a null map does nothing. saveStartTime is the value
     * lastSaveTime takes if this save is confirmed.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
                pendingSaveName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag that wasNotFound reads; apply() stores it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at t=1000 after a save confirmed with start time 900 gives true,
     * while a confirmed save that started at 1200 gives false. Both stamps start at 0, so a fresh
     * instance has nothing to save until something changes.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds the notification once for the "audio_cache" channel created in onCreate, then reuses
     * it. Callers set content text and progress on this shared builder before build(), so values
     * from the last use stay unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true) // Make the notification un-dismissible
                            .setShowWhen(false)
            ; // Don't show notification time
        }
        return notificationBuilder;
    }

    /**
     * Each startDownload that passes the isDownloading check adds one, and each of them ends
     * here, the already-cached and refused ones at once. The count is clamped at zero. The
     * foreground notification is removed, and a pending change is saved, only when the last
     * download ends.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        // A finish can arrive for a download never counted here, such as one put in pendingUrls
        // only by a DOWNLOADING broadcast or one matched only by ours. Without the clamp, such
        // finishes would drive the count below zero.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Nulls the set once it is empty, keeping the null-means-none rule that isDownloading relies
     * on.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Generic error: the FILE extra is empty and no ERROR_MESSAGE is set, unlike
     * broadcastErrorFor.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(IPC_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Given to every AudioCacheMap created or adopted here; it reports deletions done by the map
     * itself, either as DELETED or as an error naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Saves the current map under any given name, not necessarily currentFilename; as a side
     * effect the map is registered in caches under that name.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * This and the other item setters do nothing once onDestroy has nulled cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Also sent for downloads finished through AudioCacheUpdater, with the same extras.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(IPC_ACTION_DOWNLOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", key);
        downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Makes filename's cache current. If nothing is registered for it, an empty map is created,
     * registered, and a load is started; the loader's LOADED then calls back here with selective
     * true. If a map is registered, it takes this service's callbacks and replaces cacheMap. When
     * selective is true and the map differs, mergeFrom is first called on it with the outgoing
     * map; otherwise the outgoing entries are not carried over. currentFilename is set before
     * loading ends, which lets the loader's LOADED, matched against currentFilename, be accepted.
     */
    final void switchToCache(String filename, boolean selective) {
        AudioCacheMap m = getCache(filename);
        if (m == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        } else {
            m.deleteCallback = deleteCallback;
            m.statusListener = statusListener;
            if (selective && cacheMap != null && m != cacheMap) {
                m.mergeFrom(cacheMap);
            }
            cacheMap = m;
        }
        currentFilename = filename;
    }

    final void broadcastErrorFor(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(IPC_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.saad_ghamidi.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isDownloading(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Downloads without overwrite, autoplay or a finish intent; the return value is the one
     * startDownload gives.
     */
    public final boolean downloadItem(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader.
     * Returns false for a null map, an empty URL, or no network. A pending URL returns at once,
     * with no counting and no notification. A cached URL whose file is missing on disk falls
     * through and is downloaded again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent onFinish) {
        if (isDownloading(url)) return true;

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter rises and the service goes into the foreground before the URL is validated,
        // so the false-return and already-cached paths end through onDownloadFinished.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            // overwrite only skips this cached check.
            if (!overwrite && cacheMap.isCached(url)) {
                String destPath = cacheMap.getPath(url);
                if (new File(destPath).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(IPC_ACTION_ALREADY_IN_CACHE);
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", url);
                    downloadedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", destPath);
                    broadcastManager.sendBroadcast(downloadedIntent);
                    onDownloadFinished();
                    return true;
                }
            }
            // Status goes to QUEUED before the intent is sent; FileDownloaderReceiver later moves
            // it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            if (NetworkUtil.isNetworkAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // The cache directory is created if it is missing, and createPath's result is
                // stored so that getPath below and later lookups return it.
                new File(cacheMap.getDirectory()).mkdirs();
                String destPath = cacheMap.createPath(url);
                cacheMap.setPath(url, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", url);
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is current now. FileDownloaderReceiver
                // compares the tag with currentFilename at reply time to decide whether the result
                // belongs to the current map or goes to AudioCacheUpdater.
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TIMESTAMP", System.currentTimeMillis());
                if (onFinish != null) {
                    downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY_INTENT", onFinish);
                }
                // The downloader is told not to overwrite in every case; the overwrite parameter
                // only governs the cached check above.
                downloadIntent.putExtra("com.cyrevik.saad_ghamidi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyrevik.saad_ghamidi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked after the intent is sent, so a repeat call returns early through
                // isDownloading.
                addPendingUrl(url);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of the same name is in flight; the result
     * arrives at AudioCacheLoaderReceiver. A queued load of this name is dropped, because it is
     * now running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(IPC_ACTION_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", key);
        deletedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(IPC_ACTION_CACHE_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(IPC_ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Deletes key's cached file in the background. Returns false when there is no map, the key is
     * empty or not cached, or no network is available, and true otherwise. With a file on disk,
     * the item's flag is cleared, its status set to READY and DELETED sent, but only after a
     * successful delete. With no file, the flag and status are set at once and nothing is
     * broadcast. An empty path changes nothing.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && NetworkUtil.isNetworkAvailable()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean successful) {
                            if (successful) {
                                // cacheMap is read when the task ends, not when the delete was
                                // started.
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else { // Failed to delete file ...
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map; hasItem, isCached and
     * getItemPath likewise give false or an empty string then.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    /* package */ AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    public final boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     * Attached to every map the service uses; stamping lastChangeTime here is what makes
     * saveIfChanged save. It is declared after cacheMap, so it is still null while cacheMap's
     * initializer runs, and onCreate attaches it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(IPC_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyrevik.saad_ghamidi.extra.STATUS", newStatus.name());
            intent.putExtra("com.cyrevik.saad_ghamidi.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/'. A
     * path with neither comes back whole, and null gives an empty string. Example: "/x/y/a.mp3"
     * gives "a.mp3".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Each bind gets a new ServiceBinder holding this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel on Android O and later, the current
     * map's listener, and the four receivers. Registering the saver and loader receivers resets
     * pendingSaveName and loadingName, so the first save or load is not blocked by a stale name.
     */
    @Override
    public void onCreate() {
        NetworkUtil.setContext(this);
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the "audio_cache" id used in getNotificationBuilder. Low
        // importance and secret lock-screen visibility keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) { // Should not occur
            cacheMap = new AudioCacheMap(deleteCallback); // Create if it wasn't already done ...
        }
        cacheMap.statusListener = statusListener; // reinstate statusListener which was removed in onDestroy()
        if (downloaderReceiver == null) {
            //
            // Register downloader broadcast listener ...
            //
            IntentFilter downloaderFilter = new IntentFilter("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            //
            // Register saver broadcast listener ...
            //
            IntentFilter saverFilter = new IntentFilter("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            //
            // Register loader broadcast listener ...
            //
            IntentFilter loaderFilter = new IntentFilter("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            //
            // Register updater broadcast listener ...
            //
            IntentFilter updaterFilter = new IntentFilter("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first and the in-flight names reset, so the final saveIfChanged is not
     * blocked by a pending name, but its SAVED reply no longer reaches this instance. The map's
     * listener and callback are then detached and cacheMap nulled; a map registered in caches
     * stays there.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the action constants declared above. An empty FILENAME for a save or load means
     * currentFilename, and with ONLY_IF_CHANGED true a save starts only if hasChangedSinceSave.
     * DOWNLOAD and DELETE take the URL from FROM_URI, and their results are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(IPC_ACTION_START)) {
            // Nothing to do
        } else if (action.equals(IPC_ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(IPC_ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(IPC_ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(IPC_ACTION_DOWNLOAD)) {
            startDownload(intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(IPC_ACTION_DELETE)) {
            deleteItem(intent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY; // No intents are delivered if (and when) service is restarted
    }

    /**
     * Completes the save started by startSave. Replies are matched on pendingSaveName, so those
     * for a superseded or unknown name are ignored. Every outcome clears pendingSaveName and then
     * runs a queued load, if any, so a load waits for the save to end. Only SAVED advances
     * lastSaveTime, so after CANCELLED or ERROR the next saveIfChanged still saves.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // A change made while the file was written is newer, so it is saved again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(IPC_ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);

                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();

                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE load folds the loaded file into the current cache
     * through mergeAndDelete. Otherwise a LOADED result is applied only while its file is still
     * currentFilename, so a load overtaken by a switch to another cache is dropped. Stamping
     * lastChangeTime after a load or merge makes the next saveIfChanged write the combined map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (broadcastIntent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingName = "";
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);

                    loadingName = "";
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (broadcastIntent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FILENAME");
                if (!broadcastIntent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache that was not current.
     * A key still in pendingUrls was not cleared by FileDownloaderReceiver, so its download is
     * ended here; otherwise only DOWNLOADED is rebroadcast. The autoplay PendingIntent is sent
     * when AUTOPLAY is set, and a cancelled one is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.PATH");
                    if (broadcastIntent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = broadcastIntent.getParcelableExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored ...
                            }
                        }
                    }
                    if (isDownloading(key)) { // Finished downloading via updater
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else { // Finished updating ...
                        broadcastDownloaded(key, path);
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            } else

            if ("com.cyrevik.saad_ghamidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the current map. ours is true when the download was
     * tagged with the cache that is current now; other broadcasts apply only if the current map
     * already holds the URL. A DOWNLOADED file is also passed to AudioCacheUpdater when its tag
     * differs from currentFilename.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            String intentFilename = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.AUDIO_CACHE_FILENAME");
            boolean ours = (intentFilename != null && intentFilename.equals(currentFilename));
            if ("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Tracks the URL as pending even when startDownload did not start it, so the
                    // later DOWNLOADED, CANCELLED or ERROR ends it through onDownloadFinished.
                    if (ours || cacheMap.contains(url)) {
                        String destPath = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(IPC_ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH", destPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.contains(url)) {
                        String destPath = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH");
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (broadcastIntent.getBooleanExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = broadcastIntent.getParcelableExtra("com.cyrevik.saad_ghamidi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // Read before removePendingUrl, which would otherwise make isDownloading
                        // false and skip onDownloadFinished.
                        boolean isDownloading = ours || isDownloading(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, destPath);
                        if (isDownloading) {
                            onDownloadFinished();
                        }
                    }
                    // Runs whether or not the current map also took the result; startUpdater does
                    // nothing when the tag is null or empty.
                    if (!ours) { // Save to another cache
                        String path = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH");
                        startUpdater(intentFilename, url, path, broadcastIntent);
                    }
                }
            } else
            if ("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.contains(url)) {
                        // Both counts default to 0 when absent and are cast to int for
                        // setProgress. Example: 2,500,000 of 10,000,000 bytes draws a quarter-full
                        // bar captioned with the file's base name.
                        long progressBytes = broadcastIntent.getLongExtra("com.cyrevik.saad_ghamidi.extra.PROGRESS_BYTES", 0);
                        long contentLength = broadcastIntent.getLongExtra("com.cyrevik.saad_ghamidi.extra.TOTAL_BYTES", 0);
                        String destPath = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.TO_PATH");
                        String destName = (destPath != null) ? baseName(destPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(destName)
                                .setProgress((int) contentLength, (int) progressBytes, false)
                                .build();
                        // Reuses the id passed to startForeground, so progress appears in the
                        // foreground notification itself.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.contains(url)) {
                        // The status is set for any matched URL, but the download is ended only
                        // when it is ours or pending.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (ours || isDownloading(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
            } else
            if ("com.cyrevik.saad_ghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        // A message from the downloader is passed on with the URL; without one, a
                        // generic error is sent.
                        String errorMessage = broadcastIntent.getStringExtra("com.cyrevik.saad_ghamidi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(url, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (ours || isDownloading(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
}
