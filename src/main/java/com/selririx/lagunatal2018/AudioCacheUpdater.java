package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA KEY as downloaded at EXTRA PATH in the cache index named by
 * AUDIO_CACHE_FILENAME (the registered map, else its file) and saves that file. Replies SAVED or
 * ERROR with all extras of the request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it must come to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.KEY");
        String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.load(this, fileName) : new AudioCacheMap(null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
