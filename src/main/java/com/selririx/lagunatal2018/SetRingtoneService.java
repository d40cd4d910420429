/*
 * onHandleIntent runs on the IntentService worker thread. It reads the item, asset folder and
 * sound type from the intent and calls setSound. Success, or one of the caught IO, security or
 * argument exceptions, then becomes the reply broadcast and a toast posted to the main thread.
 * setSound chooses the public folder and media-store flag from the type, builds a file name and
 * opens the source through open. On Android Q and later it inserts the media entry first and
 * streams the bytes through the resolver; earlier versions write the file directly and then
 * register its path. The default sound is set only once an entry URI exists.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound: copies its sound (the asset, the
 * downloaded cache file, or else the web address) into the public folder of that kind, adds the
 * file to the media store and makes it the default of the type. Replies with a local RINGTONE_SET
 * or ERROR broadcast and a toast; the screens' receivers do nothing with the broadcasts.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.selririx.lagunatal2018.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean success = false;
        // With no item, nothing touches storage and the reply is ERROR.
        if (item != null) {
            try {
                setSound(item, folder, type);
                success = true;
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers must list CATEGORY_DEFAULT in their filter for this reply to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // An unrejected unknown type would be named "ringtone" by getSoundTypeName's default, but
        // such a type has already failed in setSound.
        showToast(success ? getString(R.string.ringtone_set, getSoundTypeName(type))
                : getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String isType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                isType = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isType = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                isType = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // Example: title "Morning Bell" and uri "http://host/bell.mp3" give "Morning Bell.mp3".
        final String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String name = (item.title != null && item.title.trim().length() > 0)
                ? item.title.trim() : Uri.parse(item.uri).getLastPathSegment();
        // Characters that file systems reject become underscores, so "A/B: C" becomes "A_B_ C".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A title that already ends with the extension, such as "bell.mp3", is not suffixed again;
        // a URL with no extension adds none.
        if (extension.length() > 0 && !name.endsWith("." + extension)) {
            name += "." + extension;
        }
        // The source is opened before the media store is touched, so a source that cannot be
        // opened leaves no entry behind.
        final InputStream in = open(item, folder);

        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // The stored title is the untrimmed title, and the file name is used only when there is no
        // title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // MIME type comes from the extension alone; an unknown or empty extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(isType, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the folder and the bytes go
            // through it. A failed copy takes the entry out again.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(table, values);
            if (uri != null) {
                try {
                    // copy closes both streams whether it finishes or fails.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder cannot be made, opening the file throws and the
            // failure reaches onHandleIntent.
            dir.mkdirs();
            final File file = new File(dir, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // A file set before is overwritten, so its old entry goes.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // DATA links the new entry to the file just written.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(table, values);
        }
        if (uri == null) {
            // On the Q path a null insert leaves the source unread, so it is closed here.
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        // Writing the default goes through system settings; without that permission, the resulting
        // SecurityException is caught in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The asset under folder, the downloaded cache file, or else the web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder opens the uri from the asset root; otherwise it opens
            // "folder/uri".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // This is the same index file that PlaylistAdapter.CACHE_FILE_NAME names.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            // A downloaded copy is read in place of the network.
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, and only the count of bytes actually read is
            // written each pass.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            // Covers TYPE_RINGTONE and any other value.
            default:
                return getString(R.string.ringtone);
        }
    }

    /** onHandleIntent runs on a worker thread; toasts need the main one. */
    private void showToast(final String text) {
        // Uses the application context, because the service may finish before the posted toast
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
