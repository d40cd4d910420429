package com.selririx.lagunatal2018;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: one CacheItem per URL ("key"). The saver, loader and updater services reach it
 * from their worker threads, so every access is synchronized. Each change of an item is reported
 * to statusListener with the item's state.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Shared placeholder, never used as a live map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    /** Items of other replace items of this map under the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.status = state;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = obtain(key);
        item.fileName = fileName;
        changed(key, item);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The local path of the key's file, or "" while the key has no file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /** Example: "http://host/a/song.mp3" becomes "1a2b3c4d_song.mp3"; the hash keeps equal names apart. */
    public String createFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheState.NONE;
    }

    /** Never null: an unknown key gives CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** {"url": {"fileName": "...", "downloaded": true, "status": "DOWNLOADED", "progress": 0}, ...} */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = o.optString("fileName");
            item.downloaded = o.optBoolean("downloaded");
            item.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
