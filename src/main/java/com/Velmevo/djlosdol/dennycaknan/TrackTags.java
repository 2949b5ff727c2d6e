/*
 * Reads a file's artist, album and genre tags through MediaMetadataRetriever, and releases the
 * retriever on every path.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track that the info dialog shows besides its title and location.
 */
public class TrackTags {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of the file at location, a missing one as ""; null when it has none. Call it
     * off the main thread: it throws a RuntimeException when the file can't be read.
     */
    static TrackTags read(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(location);
            TrackTags tags = new TrackTags();
            tags.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Joining the three strings tests them all at once, since extract turns missing tags
            // into empty strings: only a file with no artist, album and genre gives null.
            return (tags.artist + tags.album + tags.genre).isEmpty() ? null : tags;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free
            }
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
