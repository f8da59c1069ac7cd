/*
 * Reads a track's artist, album and year tags on a background thread and hands them to the UI
 * thread, or runs a failure callback when the source can't be opened.
 */
package com.cyrevik.saad_ghamidi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** A track's tags, read with MediaMetadataRetriever. */
class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a file path or a URL off the UI thread; the callback gets them on the UI
     * thread, or onFailure runs when the source cannot be opened.
     */
    static final class Loader extends AsyncTask<String, Void, TrackMetadata> {
        private final InfoCallback callback;
        private final Runnable onFailure;

        Loader(InfoCallback callback, Runnable onFailure) {
            this.callback = callback;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackMetadata doInBackground(String... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A leading "/" marks a local file path; anything else is treated as a URL and
                // opened with an empty header map.
                if (sources[0].startsWith("/")) {
                    retriever.setDataSource(sources[0]);
                } else {
                    retriever.setDataSource(sources[0], new HashMap<String, String>());
                }
                // Each extracted tag may be null when the source lacks it.
                return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                // setDataSource throws a RuntimeException, such as IllegalArgumentException, for a
                // source it can't open; returning null sends onPostExecute to onFailure.
                return null;
            } finally {
                try {
                    // Release runs whether or not reading succeeded; its IOException is only
                    // printed, so the result is unchanged.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackMetadata metadata) {
            if (metadata != null) {
                callback.onInfo(metadata);
            } else {
                onFailure.run();
            }
        }
    }
}
