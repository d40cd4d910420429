package com.selririx.lagunatal2018;

/**
 * One entry of an AudioCacheMap: the local file of a URL, whether it is downloaded, its state and
 * the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState status = CacheState.NONE;
    public boolean downloaded;
    /** Name of the local file inside the cache directory, or "". */
    public String fileName = "";
    public int progress;

    /** A fresh item for callers that must not get null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
