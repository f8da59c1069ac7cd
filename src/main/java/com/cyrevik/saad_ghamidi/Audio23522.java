package com.cyrevik.saad_ghamidi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

/** The app's screen: the playlist's tracks; a tap downloads a track into the audio cache. */
public class Audio23522 extends Activity {
    static final String PLAYLIST_FILENAME = "audio23522_playlist";
    static final String CACHE_FILENAME = "audio23522_cache";
    private static final String PLAYLIST_BROADCAST = "com.cyrevik.saad_ghamidi.Audio23522.PlaylistManager.broadcast.";
    private static final String PLAYLIST_EXTRA = "com.cyrevik.saad_ghamidi.PlaylistManager.extra.";

    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    private CacheManager cacheManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        Playlist playlist = Audio23522_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else if (!Audio23522_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio23522_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }

        Intent cacheIntent = new Intent("com.cyrevik.saad_ghamidi.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: the app's own tracks are built from its arrays, and saved. */
    private void expandPlaylist() {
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
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        adapter.notifyDataSetChanged();
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cacheManager != null) cacheManager.downloadItem(track.file);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
