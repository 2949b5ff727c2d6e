/*
 * Holds a playlist's metadata and tracks. PlaylistLoader stores them as one JSON object, with the
 * metadata keys plus a tracks array of title, location, description and type objects, and parses
 * that back into a fresh Playlist. Its volatile state lets another thread watch progress or set
 * CANCELLED to stop a read. PlaylistExpander works on a copy of a track list, appends to it and
 * hands it to the Playlist that build creates.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * directory; PlaylistExpander makes a new playlist with tracks appended from resources.
 */
public class Playlist {

    public String id;
    public String title;
    public String author;
    public String description;
    public String comment;
    public List<AudioItem> tracks = new ArrayList<>();

    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            READING,
            WRITING,
            FAILED,
            CANCELLED
        }

        /**
         * Written by the main thread to cancel a read or write that runs on a worker thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The last-modified time of the file that was read.
         */
        public long timestamp;
        /**
         * Null until the one-argument constructor supplies it or a read succeeds; write needs it
         * to be set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. Content that is not a playlist
         * leaves hasFailed() true; a cancel stops the read between tracks.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                // The cancel check is in the loop condition, so a CANCELLED state written by
                // another thread stops reading at the next line.
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // This also covers the FileNotFoundException of a missing file: the state records
                // the failure and the caller still gets the exception.
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist result = new Playlist();
                // optString with a null fallback reads an absent key as null rather than as an
                // empty string, which matches write, since write leaves null fields out.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.comment = json.optString("comment", null);
                // getJSONArray throws when tracks is absent or is not an array, so such a file
                // fails as a whole instead of loading with no tracks.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    result.tracks.add(new AudioItem(item.optString("title", null), item.optString("location", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                playlist = result;
            } catch (JSONException e) {
                // Malformed content is reported through hasFailed rather than through an
                // exception, and the playlist held before stays in place.
                state = LoaderState.FAILED;
                return;
            }
            // Only a read still in READING returns to IDLE, so a cancel that arrived during
            // parsing stays visible through isCancelled.
            if (state == LoaderState.READING) {
                state = LoaderState.IDLE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Serializes the held playlist and replaces the private file in one pass; the state is
         * never checked for a cancel, so a write runs to the end.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // put with a null value removes the key, so a null field is left out and read
                    // restores it as null.
                    items.put(new JSONObject().put("title", track.title).put("location", track.location)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("comment", playlist.comment).put("tracks", items);
                // MODE_PRIVATE truncates an existing file. try-with-resources closes the stream
                // even when write throws, and that IOException passes up with the state still
                // WRITING.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            if (state == LoaderState.WRITING) {
                state = LoaderState.IDLE;
            }
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Collects tracks for a new playlist. The metadata fields are public and the caller sets them
     * before build, while id is fixed at construction.
     */
    public static class PlaylistExpander {

        public String title;
        public String author;
        public String description;
        public String comment;
        private final String id;
        private final List<AudioItem> tracks;
        /**
         * Volatile so another thread can poll progress: started stays true once expand begins, and
         * running is true only while its loop runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The tracks are copied, so the source playlist keeps its own list.
         */
        public PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = new ArrayList<>(tracks);
        }

        /**
         * Appends one track per file, its title, description and type taken from the same index
         * of the other arrays. A cancel stops it before the next track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // files sets the count, so the other arrays must be at least as long; with 3 files and
            // 2 titles, two tracks are added and then index 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.comment = comment;
            // The expander's own list is handed over, not copied, so an expand after build also
            // changes the built playlist's tracks.
            playlist.tracks = tracks;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
