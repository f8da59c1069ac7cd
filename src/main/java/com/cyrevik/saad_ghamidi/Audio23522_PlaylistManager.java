/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * to in-process receivers through local broadcasts. onStartCommand sees every incoming intent on
 * the main thread, so a CANCEL can flag the running job before the worker thread reaches it;
 * onHandleIntent then handles LOAD, EXPAND and SAVE one at a time. Every step writes its
 * PlaylistStatus both to a field and to shared preferences, so the static status queries work
 * without a service instance. The playlist that was last loaded or expanded is kept in a static
 * field, which EXPAND and SAVE then work on.
 */
package com.cyrevik.saad_ghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23522_PlaylistManager extends IntentService {
    /**
     * Builds a LOAD intent whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.LOAD", null, packageContext, Audio23522_PlaylistManager.class);
        intent.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Set from the main thread by a CANCEL intent and read on the worker thread, so it and the job
     * fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance and by the static accessors; replaced only after a successful load
     * or expansion.
     */
    private static Playlist s_currentPlaylist;

    // Load playlist from file
    // Return null if fails, file doesn't exist or is too old
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Example: lastModified 10:00 and now 10:30 give an age of 1,800,000 ms, well inside the
        // 24-hour default of 86,400,000 ms, so the playlist counts as fresh.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader still running after load() returns has been cancelled. In this case and
                // on FAILED, no status is set here; the caller tells these outcomes apart by
                // checking the loader itself.
                if (playlistLoader.isRunning() || playlistLoader.state == Playlist.PlaylistFile.State.FAILED) {
                    return null;
                }

                // The clock is read before load() runs, so the time spent loading is not counted
                // in the age.
                long ageMillisecs = nowMillisecs - playlistLoader.lastModified;

                // A negative age means the file time is ahead of the clock; it is treated as stale
                // like an over-age file. A max age of 0 or less skips this check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = new Playlist(playlistLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller publishes it to
                // s_currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return s_currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.";
    }

    /**
     * Reads the persisted value that setStatus commits, so callers outside the service can query
     * progress. Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expansion may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        s_currentPlaylist = playlist;
    }

    public Audio23522_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio23522_PlaylistManager.class.getSimpleName());

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're in the middle of saving a playlist, we can't cancel it
        // We can only cancel if its only being loaded - let's make sure we do this cleanly
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistFile.State.STARTING
                    || playlistLoader.state == Playlist.PlaylistFile.State.RUNNING))
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // An expansion is cancelled whatever the current status is, even while saving.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.STARTING
                || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))
            playlistExpander.cancel();

        super.onDestroy();
    }

    // Process tasks asynchronously - broadcast results to receivers in this app
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents arrive here one at a time on the worker thread, so a LOAD never overlaps an
            // EXPAND or SAVE from this service.
            if (("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours

                // An empty or missing name is rejected before any file access. broadcastError
                // leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result: a set cancel flag, or a loader or
                    // expander left running, means the job was stopped partway through.
                    if (cancelled || (playlistLoader != null && playlistLoader.isRunning())
                            || (playlistExpander != null && playlistExpander.isRunning())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist() see the new one.
                            s_currentPlaylist = playlist;
                            broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
                        broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already held in memory, so a LOAD must have
                // succeeded first.
                final Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;

                    // The id is captured before expansion, so error broadcasts name the playlist
                    // the job started from.
                    final String currentPlaylistId = playlist.playlistId;

                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four arrays.
                    final int filesResId = intent.getIntExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveToFilename = intent.getStringExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveToFilename) && intent.getBooleanExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.tracks);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.folder = playlist.folder;
                                playlistExpander.title = playlist.title;
                                // The expander's id is overridden with the source id after
                                // construction.
                                playlistExpander.playlistId = playlist.sourceId;
                                playlistExpander.defaultTrackType = playlist.defaultTrackType;
                                expandedPlaylist = playlistExpander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // An expander still running after build() returns was cancelled from
                    // onStartCommand, so its partial result is discarded.
                    if (playlistExpander != null && playlistExpander.isRunning()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            s_currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs on this same worker thread, so its SAVING and SAVED
                        // statuses follow EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveToFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.CANCEL").equals(action)) {
                // nothing to do here - cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while a queued job is still running on
        // the worker thread.
        if (intent != null && ("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // stopSelf() leads to onDestroy, which repeats the cancellation for jobs in the
            // STARTING state.
            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported at once without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so a CANCEL arriving mid-save marks this writer
            // CANCELLED. onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
                return;

            try {
                DataOutputStream out = null;
                playlistLoader.state = Playlist.PlaylistFile.State.RUNNING;
                try {
                    // MODE_PRIVATE opens the file in the app's internal storage and replaces any
                    // existing file with that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistLoader.write(out);
                    playlistLoader.state = Playlist.PlaylistFile.State.FINISHED;
                } catch (IOException e) {
                    playlistLoader.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown so the outer catch sets ERROR_SAVING and broadcasts the failure;
                    // the finally block still closes the stream.
                    throw e;
                } finally {
                    if (out != null) {
                        // Flushing writes out what is still buffered; a failure here leads to
                        // ERROR_SAVING, and the stream is closed all the same.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                // SAVED is reported only after the stream has been flushed and closed without
                // error.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every broadcastError call is preceded by a call here, because the error broadcast reads the
     * status field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Also store in preferences so that getStatus() can read it
        SharedPreferences sharedPrefs = getSharedPreferences("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus() in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only within this app's process. Filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.cyrevik.saad_ghamidi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
}
