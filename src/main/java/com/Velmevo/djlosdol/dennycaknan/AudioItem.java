/*
 * A plain holder with public, mutable fields; the player shows title in its list and uses location
 * to play the track and to read its tags.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * One track of a playlist: where it is played from and what the list shows for it.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
