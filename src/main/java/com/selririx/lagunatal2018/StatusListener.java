/*
 * Callback taking a key and its new cache state.
 */
package com.selririx.lagunatal2018;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
