/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent checks that the
 * file exists, parses it through the static load, registers the map, and always ends with a local
 * broadcast whose action ends in the outcome.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index file named by EXTRA FILENAME from the app's files dir and registers the
 * map under that name (AudioCacheService.putCache). Replies LOADED, FILE_NOT_FOUND or ERROR with
 * the name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // readFully fills the whole buffer or throws EOFException when the file is shorter
            // than the length read just before.
            in.readFully(data);
        } finally {
            // Closed in finally so the stream is released when reading throws.
            in.close();
        }
        // UTF-8 matches the encoding that AudioCacheSaver.save writes.
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.putCache(fileName, load(this, fileName));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.selririx.lagunatal2018.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
        // The flag is echoed back unchanged, and is false when the request lacked it.
        reply.putExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
