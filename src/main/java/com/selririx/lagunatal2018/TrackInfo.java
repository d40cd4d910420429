package com.selririx.lagunatal2018;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track file; a tag the file does not have is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    /** The tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
