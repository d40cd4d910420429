package com.selririx.lagunatal2018;

/**
 * Receives the tags read by an AssetInfoTask or FileInfoTask, on the main thread. info is null
 * when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
