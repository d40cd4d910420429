package com.selririx.lagunatal2018;

/**
 * Settings of the download cache. The app has no settings screen for them, so they are fixed.
 * The directory is set by AudioCacheService when it is created.
 */
public final class CacheSettings {
    private static String directory = "";

    private CacheSettings() {}

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether items left QUEUED are downloaded when a screen syncs its list with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static String getDirectory() {
        return directory;
    }

    public static void setDirectory(String path) {
        directory = path;
    }
}
