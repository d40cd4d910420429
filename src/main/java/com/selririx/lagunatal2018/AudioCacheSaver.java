/*
 * Saves a registered AudioCacheMap as JSON in the app's private files and reports the outcome by
 * local broadcast. onCreate brings the service to the foreground before any intent is handled;
 * onHandleIntent, run on the worker thread one intent at a time, looks up the map, calls the
 * static save and broadcasts the result. AudioCacheUpdater reuses the static
 * foregroundNotification and save.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA FILENAME (AudioCacheService.getCache) to the file of that
 * name in the app's files dir, and replies SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it must come to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /** On the channel that AudioCacheService creates. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // toJson is synchronized, so the snapshot is taken under the map's lock and the file is
        // written after the lock is released.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // A name with no registered map gives ERROR without touching the file.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // A failed write or serialization leaves result as ERROR; the reply is still sent.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.selririx.lagunatal2018.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
