/*
 * Value holder for four tag strings. The constructor turns each null into "", so isEmpty and other
 * readers can call length() without checking for null.
 */
package com.melmeza.noriel;

/**
 * Tags read from a track file: artist, album, year and genre. A tag the file does not carry is
 * "" (never null).
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
    public String genre;

    public TrackDetails(String artist, String album, String year, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * @return true when no tag has a value
     */
    public boolean isEmpty() {
        // A track whose tags are all blank counts as having no tags at all.
        return artist.length() == 0 && album.length() == 0 && year.length() == 0
                && genre.length() == 0;
    }
}
