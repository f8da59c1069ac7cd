/*
 * Lists the playlist's tracks and lets the user download a track or look at its info. The screen
 * listens for the playlist manager's local broadcasts. It shows the current playlist, or starts a
 * load, and if no playlist was loaded it asks the manager to build one from resource arrays. It
 * also starts and binds AudioCacheService; a tap passes the track's URL to that service's
 * download. A long press shows wait dialog 3 and starts a stream-info or tag loader, whose
 * callbacks fill the track* fields, refresh the shared info view and show dialog 2.
 */
package com.cyrevik.saad_ghamidi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the playlist's tracks; a tap downloads a track into the audio cache, a long
 * press shows its info in dialog 2, after the wait dialog 3.
 */
public class Audio23522 extends Activity {
    /**
     * Used both for the first load and as the file that an expanded playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "audio23522_playlist";
    /**
     * The cache file the bound service is switched to as soon as it connects.
     */
    static final String CACHE_FILENAME = "audio23522_cache";
    /**
     * The receiver matches actions as this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private static final String PLAYLIST_BROADCAST = "com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.";
    private static final String PLAYLIST_EXTRA = "com.cyrevik.saad_ghamidi.PlaylistManager.extra.";

    /**
     * Created once; showPlaylist only swaps its list and redraws.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the service connects and again after it disconnects, so every use checks it: a
     * tap before binding downloads nothing, and track info then reads from the URL.
     */
    private CacheManager cacheManager;
    private View trackInfoView;
    /**
     * Shared by all the info callbacks and updateTrackInfo; an empty value hides its row in dialog
     * 2.
     */
    String trackTitle = "", trackArtist = "", trackAlbum = "", trackYear = "", trackShoutcast = "", trackDescription = "";
    /**
     * True from the moment a result is put into the fields until OK is pressed;
     * prepareTrackInfoDialog refills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set by StreamInfoCallback.onError to the page text it gets with codes -3 and -1.
     */
    String lastHtml;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded action leads to building the playlist; the loaded and expanded
            // actions both re-read the manager's current playlist, which showPlaylist turns into
            // an empty list if it is null.
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio23522_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The service is switched to this screen's cache before it is published in
            // cacheManager, so downloads and isCached lookups go to that cache.
            service.switchToCache(CACHE_FILENAME, true);
            cacheManager = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio23522);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);

        // Registered before any load is started below, so the broadcast that the load ends with
        // has a receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        // An intent matches a filter only if the filter lists every one of its categories, so
        // intents tagged CATEGORY_DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        Playlist playlist = Audio23522_PlaylistManager.getCurrentPlaylist();
        // A playlist already in memory is shown at once; otherwise a load is started unless one is
        // loading or expanding, so a recreated screen does not start a second one.
        if (playlist != null) {
            showPlaylist(playlist);
        } else if (!Audio23522_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio23522_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }

        Intent cacheIntent = new Intent("com.cyrevik.saad_ghamidi.AudioCache.action.START", null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it; the
        // binding supplies the CacheManager.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate, so the receiver and the connection no longer
        // refer to this destroyed screen.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // The wait dialog; each result path removes it with removeDialog(3), so the next
            // request builds a new one.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            // Run before the builder so trackInfoView already exists for setView; later results
            // refill that same view object in place.
            prepareTrackInfoDialog(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops a dialog 2 that is built again from being
                            // refilled with old info.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** A stream's info comes from its server's status page, a file's from its tags. */
    private void showTrackInfo(AudioItem item) {
        // The wait dialog is shown first; every result and failure path removes it.
        showDialog(3);
        if ("stream".equals(item.trackType)) {
            new TrackInfoLoader(new StreamInfoCallback(this, item)).execute(item.file);
        } else {
            // A cached file is read from its local path; with no service, or with nothing cached,
            // the tags are read from the URL.
            String source = cacheManager != null && cacheManager.isCached(item.file) ? cacheManager.getItemPath(item.file) : item.file;
            new TrackMetadata.Loader(new MetadataCallback(this, item), new ReportInfoFailure(this)).execute(source);
        }
    }

    static void onTrackInfoResult(Audio23522 audio, AudioItem item, TrackInfo info) {
        // No stream info falls back to ShowItemInfo, which shows only the title and the
        // description.
        if (info == null) {
            new ShowItemInfo(audio, item).run();
            return;
        }
        audio.removeDialog(3);
        resetTrackInfo(audio);
        // For example, title "Live" with song "Intro" gives "Live – Intro"; an empty song title
        // leaves just "Live".
        audio.trackTitle = info.songTitle.length() > 0 ? item.title + " – " + info.songTitle : item.title;
        // A streamStatus of 1 reads as up and any other value as down; the five listener and
        // bitrate counts fill the rest of the format.
        audio.trackShoutcast = audio.getString(R.string.stream_status,
                audio.getString(info.streamStatus == 1 ? R.string.stream_up : R.string.stream_down),
                info.currentListeners, info.maxListeners, info.peakListeners, info.uniqueListeners, info.bitrate);
        audio.trackDescription = item.description;
        updateTrackInfo(audio);
        // Must be true before prepareTrackInfoDialog, which on first use inflates the view and
        // refills it only while the flag is set; the updateTrackInfo above does nothing when there
        // is no view yet.
        audio.showingTrackInfo = true;
        prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    static void resetTrackInfo(Audio23522 audio) {
        audio.trackTitle = audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
        audio.trackShoutcast = audio.trackDescription = "";
        audio.showingTrackInfo = false;
    }

    /** Inflates dialog 2's view once, and fills it when the track info is being shown. */
    static void prepareTrackInfoDialog(Audio23522 audio) {
        // The view is inflated once and reused by every dialog 2.
        if (audio.trackInfoView == null) {
            audio.trackInfoView = audio.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        if (audio.showingTrackInfo) updateTrackInfo(audio);
    }

    static void updateTrackInfo(Audio23522 audio) {
        View view = audio.trackInfoView;
        // Before the first inflation there is nothing to fill.
        if (view == null) return;
        showField(view, R.id.track_title, audio.trackTitle);
        showField(view, R.id.track_artist, audio.trackArtist);
        showField(view, R.id.track_album, audio.trackAlbum);
        showField(view, R.id.track_year, audio.trackYear);
        showField(view, R.id.track_shoutcast, audio.trackShoutcast);
        showField(view, R.id.track_description, audio.trackDescription);
    }

    private static void showField(View view, int id, String text) {
        TextView field = (TextView) view.findViewById(id);
        field.setText(text);
        // Null or empty text hides the row; a file track's empty trackShoutcast, for example,
        // hides the stream status row.
        field.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** No saved playlist: the app's own tracks are built from its arrays, and saved. */
    private void expandPlaylist() {
        // An empty, titled playlist becomes current at once; the service started below is given
        // the ids of the four resource arrays, the file to save to and SAVE_AFTER_EXPANDING true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio23522", new ArrayList<AudioItem>());
        expander.title = getString(R.string.app_name);
        expander.defaultTrackType = "file";
        Audio23522_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent("com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.action.EXPAND", null, this,
                Audio23522_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.audio23522_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.audio23522_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio23522_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.audio23522_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist becomes an empty list, so getItemCount never reads null.
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        adapter.notifyDataSetChanged();
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1's root is a TextView, which the cast in onBindViewHolder relies
            // on.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both listeners are set again on each bind, so a recycled row acts on its new track.
            final AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cacheManager != null) cacheManager.downloadItem(track.file);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(track);
                    // Returning true consumes the long press, so the tap's download does not run
                    // as well.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Passes TrackInfoLoader's result for a stream track back to the screen.
     */
    static final class StreamInfoCallback implements TrackInfoLoader.ResultCallback {
        final Audio23522 audio;
        final AudioItem item;

        StreamInfoCallback(Audio23522 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            Audio23522.onTrackInfoResult(this.audio, this.item, trackInfo);
        }

        @Override
        public final void onError(String html, int code) {
            // Codes -3 and -1 keep the page text in lastHtml; any other code changes nothing here.
            if(code == -3) {
                this.audio.lastHtml = html;
            } else if(code == -1) {
                this.audio.lastHtml = html;
                return;
            }

        }
    }

    /**
     * Handles the tag result for a file track; null metadata leaves artist, album and year empty,
     * so only the title and description show.
     */
    static final class MetadataCallback implements InfoCallback {
        final Audio23522 audio;
        final AudioItem item;

        MetadataCallback(Audio23522 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackMetadata metadata) {
            this.audio.removeDialog(3);
            Audio23522.resetTrackInfo(this.audio);
            this.audio.trackTitle = this.item.title;
            if(metadata != null) {
                this.audio.trackArtist = metadata.artist;
                this.audio.trackAlbum = metadata.album;
                this.audio.trackYear = metadata.year;
            } else {
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
                this.audio.trackYear = "";
            }

            // A file has no stream status, so that row stays hidden.
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            Audio23522.updateTrackInfo(this.audio);
            this.audio.showingTrackInfo = true;
            Audio23522.prepareTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    /**
     * The fallback used when a stream's info is null: dialog 2 with the title and description
     * only.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio23522 audio;
        final AudioItem item;

        ShowItemInfo(Audio23522 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Audio23522.resetTrackInfo(this.audio);
            // Runs while showingTrackInfo is false after the reset, so it only makes sure the view
            // exists; updateTrackInfo then fills it.
            Audio23522.prepareTrackInfoDialog(this.audio);
            this.audio.trackTitle = this.item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            Audio23522.updateTrackInfo(this.audio);
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * The failure action handed to TrackMetadata.Loader: the wait dialog ends and no info dialog
     * is shown.
     */
    static final class ReportInfoFailure implements Runnable {
        final Audio23522 audio;

        ReportInfoFailure(Audio23522 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and reports failure with a long toast.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
