package com.selririx.lagunatal2018;

/**
 * The status of a SHOUTcast v1 server, as its "7.html" page gives it.
 */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** Arguments in the order of the page's fields. */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no metadata" value; callers compare with ==. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing, or "". */
    String getSummary() {
        return songTitle;
    }
}
