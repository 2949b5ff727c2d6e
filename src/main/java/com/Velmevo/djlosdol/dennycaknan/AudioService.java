/*
 * Both hooks write the same volatile field, so getPlaylist returns whichever playlist was set
 * last, from any thread, or null before either.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * Records the playlist that playback follows; the playlist managers hand it on through the hooks.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
