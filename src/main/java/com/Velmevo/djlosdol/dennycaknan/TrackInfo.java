/*
 * Immutable result of TrackLoader: a prepared MediaPlayer ready to start, paired with the duration
 * it reported after preparing.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader has prepared: the player to start and the track's duration in ms.
 */
public class TrackInfo {
    public final MediaPlayer player;
    public final int duration;

    public TrackInfo(MediaPlayer player, int duration) {
        this.player = player;
        this.duration = duration;
    }
}
