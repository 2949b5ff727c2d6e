/*
 * Callback through which the tags read from a track reach the code that asked for them.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * Gets the tags read from a track, or null when the track has none.
 */
public interface LoadListener {
    void onTagsLoaded(TrackTags tags);
}
