/*
 * Most methods take a cache key, which is the track's URL; switchFile and requestLoad instead name
 * a cache index file.
 */
package com.selririx.lagunatal2018;

import android.app.PendingIntent;

/**
 * What the screens use of the bound AudioCacheService.
 */
public interface AudioCacheApi {
    void switchFile(String fileName);
    void requestLoad(String fileName);
    boolean enqueueDownload(String key, boolean aForceDownload, boolean aAutoPlay, PendingIntent aAutoPlayIntent);
    boolean downloadItem(String key);
    void cancelDownload(String key);
    boolean deleteItem(String url);
    void setProgress(String key, int aProgress);
    void setStatus(String key, CacheItem.CacheState state);
    void setDownloaded(String key, boolean aKick);
    CacheItem getCacheItem(String key);
    boolean containsItem(String key);
    /**
     * The map's own getFilePath returns an empty string, not null, when the key has no file name.
     */
    String getFilePath(String key);
}
