package com.selririx.lagunatal2018;

/**
 * Tags of a track file; a tag the file does not have is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
