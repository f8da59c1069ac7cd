/*
 * Holds a playlist's ids, title, folder, default track type and tracks, and moves them in and out
 * of storage. PlaylistFile reads and writes a binary form: a magic number, five strings, a track
 * count, then four strings per track, so load must read fields in exactly the order write emits
 * them. PlaylistExpander builds a new Playlist by appending tracks from parallel arrays. Either
 * helper can be stopped part way through its volatile state field.
 */
package com.cyrevik.saad_ghamidi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist of tracks; PlaylistFile stores it in app-private storage and PlaylistExpander adds tracks to it. */
class Playlist {
    final String playlistId;
    final String sourceId;
    final String title;
    final String folder;
    final String defaultTrackType;
    /**
     * Shared, not copied: a Playlist built by either helper keeps the very list that helper
     * filled.
     */
    final List<AudioItem> tracks;

    private Playlist(String playlistId, String sourceId, String title, String folder, String defaultTrackType,
                     List<AudioItem> tracks) {
        this.playlistId = playlistId;
        this.sourceId = sourceId;
        this.title = title;
        this.folder = folder;
        this.defaultTrackType = defaultTrackType;
        this.tracks = tracks;
    }

    Playlist(PlaylistFile file, Context context) {
        this(file.playlistId, file.sourceId, file.title, file.folder, file.defaultTrackType, file.tracks);
    }

    static final class PlaylistFile {
        enum State { STARTING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5331; // "PLS1"

        /**
         * Volatile because another thread may set CANCELLED while load runs; load checks it before
         * each track.
         */
        volatile State state = State.STARTING;
        long lastModified;
        private String playlistId, sourceId, title, folder, defaultTrackType;
        private List<AudioItem> tracks = new ArrayList<>();

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            playlistId = playlist.playlistId;
            sourceId = playlist.sourceId;
            title = playlist.title;
            folder = playlist.folder;
            defaultTrackType = playlist.defaultTrackType;
            tracks = playlist.tracks;
        }

        // A cancelled load stops part way and stays unfinished.
        boolean isRunning() {
            // STARTING, RUNNING and CANCELLED all count as running, so only a load that completed
            // or threw reports false.
            return state != State.FINISHED && state != State.FAILED;
        }

        void load(Context context, String filename) throws IOException {
            if (state == State.STARTING) state = State.RUNNING;
            // The file is opened inside the try, so a missing file is caught below and also marks
            // the load FAILED; the reads after it must mirror write field by field, or a read
            // throws and the load fails.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                if (in.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist file");
                }
                playlistId = in.readUTF();
                sourceId = in.readUTF();
                title = in.readUTF();
                folder = in.readUTF();
                defaultTrackType = in.readUTF();
                int count = in.readInt();
                tracks = new ArrayList<>();
                // A cancel stops reading between tracks, leaving tracks with only those read so
                // far and state CANCELLED rather than FINISHED.
                for (int i = 0; i < count && state != State.CANCELLED; i++) {
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (state != State.CANCELLED) state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            // Null strings are written as empty ones, so a written file loads back with "" where
            // null was, never null.
            for (String value : new String[]{playlistId, sourceId, title, folder, defaultTrackType}) {
                writeString(out, value);
            }
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                for (String value : new String[]{track.file, track.title, track.description, track.trackType}) {
                    writeString(out, value);
                }
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeUTF(value == null ? "" : value);
        }
    }

    static final class PlaylistExpander {
        enum State { STARTING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.STARTING;
        String folder;
        String title;
        String playlistId;
        String defaultTrackType;
        private final String sourceId;
        private final List<AudioItem> tracks;

        PlaylistExpander(String playlistId, List<AudioItem> tracks) {
            this.playlistId = playlistId;
            // sourceId stays fixed to the id given here, even if playlistId is later changed
            // through its package-visible field.
            this.sourceId = playlistId;
            // A copy, so appending tracks never changes the caller's list.
            this.tracks = new ArrayList<>(tracks);
        }

        // A cancelled expansion stops part way and stays unfinished.
        boolean isRunning() {
            return state != State.FINISHED;
        }

        void cancel() {
            // Only a STARTING or RUNNING expander is cancelled; a FINISHED one stays finished.
            if (state == State.STARTING || state == State.RUNNING) state = State.CANCELLED;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.STARTING) state = State.RUNNING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                String trackType = at(trackTypes, i);
                // An empty or missing type falls back to defaultTrackType, which is null unless
                // set before this call. For files {"a","b"} and trackTypes {"stream"}, "a" gets
                // "stream" and "b" gets defaultTrackType.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        trackType.length() > 0 ? trackType : defaultTrackType));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Missing arrays, short arrays and null entries all read as "", so titles,
            // descriptions and types may be shorter than files; files itself must be non-null.
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        Playlist build() {
            // A cancelled expander yields null; otherwise it is marked FINISHED and the Playlist
            // takes its tracks list as is.
            if (state == State.CANCELLED) return null;
            state = State.FINISHED;
            return new Playlist(playlistId, sourceId, title, folder, defaultTrackType, tracks);
        }
    }
}
