/*
 * Opens and prepares a MediaPlayer for an item's location on the calling thread, then hands the
 * listener either the ready player or a coded error message.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for a track's location before load returns.
 */
public class TrackLoader {

    public interface TrackLoaderListener {
        void onLoaded(TrackInfo info);

        /**
         * result is -1 when the location can't be opened, -3 when the player can't prepare it.
         */
        void onError(String message, int result);
    }

    static void load(Context context, AudioItem item, TrackLoaderListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(item.location);
        } catch (IOException | RuntimeException e) {
            // Each failure releases the player before reporting, because the listener then gets no
            // player to free.
            player.release();
            listener.onError(context.getString(R.string.unable_to_open_track, item.location), -1);
            return;
        }
        try {
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError(context.getString(R.string.unable_to_play_track, item.location), -3);
            return;
        }
        // On success the player goes to the listener, which from here on must release it.
        listener.onLoaded(new TrackInfo(player, player.getDuration()));
    }
}
