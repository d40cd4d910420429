/*
 * Keeps the in-memory list of cached audio items for one named list file and hands the slow work
 * to other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read list files, and AudioCacheUpdater records downloads that belong to a list other than the
 * current one. Requests arrive as action intents in onStartCommand or as direct calls from bound
 * clients. Replies come back as local broadcasts that the four inner receivers handle. Maps pass
 * to the saver and from the loader through the static registry keyed by list file name.
 * savingFileName, loadingFileName and pendingUrls stop a repeated save, load or download of the
 * same name or key from starting twice, while activeCount holds the service in the foreground
 * until the tracked downloads end and then triggers a save if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.selririx.lagunatal2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi on the service itself, so the binder returned by onBind gives clients
 * these public methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Receivers for the helper services' replies. onCreate creates and registers them, and
     * onDestroy unregisters them and sets them back to null; the null checks in onCreate keep a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to repost the download notification as progress arrives; set in onCreate.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same foreground notification instead
     * of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts queued downloads that keep the service in the foreground. enqueueDownload raises it,
     * and the end of a tracked download or releaseForeground lowers it. It is clamped at zero, and
     * reaching zero saves any unsaved change and drops the foreground state. Example: two queued
     * downloads give 2. The first DOWNLOADED reply gives 1 and the service stays in the
     * foreground; the second gives 0 and stops it.
     */
    private int activeCount;
    /**
     * Keys with a download queued or running. The set is created on first use and set back to null
     * when its last key is removed, so null and empty mean the same to isPending.
     */
    private Set<String> pendingUrls;
    /**
     * Stamped on every item status change and after a load or merge; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save confirmed by a SAVED reply. It stays unchanged on cancel or
     * error, so changes made before such a save still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * List file whose items are held in cache. Empty means no file has been chosen yet; in that
     * case switchFile adopts the next file and keeps the items gathered so far.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty when there is none. startSave skips a second save under
     * this name, and the saver receiver drops replies for any other name. It is null before
     * onCreate sets it, and no name equals null.
     */
    private String savingFileName;
    /** When the save in flight started: changes made after it are not in that save. */
    private long savingStartTime;
    /**
     * Name of the load in flight, or empty when there is none. loadFile skips a second load under
     * this name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies act only for this
     * name.
     */
    private String loadingFileName;
    /**
     * List file to load once the save in flight ends. Each matched saver reply starts and clears
     * it, and loadFile clears it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * Optional listener told about each item status change after the STATUS_CHANGE broadcast goes
     * out.
     */
    private StatusListener clientListener;

    /**
     * Given to each map this service uses. It turns the map's deletion result into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String aKey, String aPath, boolean aSuccess)
        {
            if (aSuccess)
                broadcastDeleted(aKey, aPath);
            else
                broadcastErrorMessage(aKey, getString(R.string.unable_to_delete_file, aPath));
        }
    };

    /**
     * Local broadcast manager set in onCreate. Every broadcast and receiver in this class goes
     * through it, so the messages stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Declared after deleteListener because field initializers run in textual order, so this map
     * receives a non-null listener. onCreate attaches its status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map as its status listener. Any state change then marks the list as
     * unsaved and is broadcast as STATUS_CHANGE, carrying the state's enum name and the key.
     */
    private StatusListener itemListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            // hasUnsavedChanges compares this stamp. A change made while a save is running is
            // newer than that save's start, so it gets saved again later.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selririx.lagunatal2018.extra.STATUS", state.name());
            intent.putExtra("com.selririx.lagunatal2018.extra.FILE", key);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.clientListener != null)
                AudioCacheService.this.clientListener.onStatusChanged(key, state);
        }
    };

    /**
     * Registry shared by every instance in the process and keyed by list file name. The first
     * putCache creates it, so getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers a map under a file name, or removes the entry when the map is null. Null or empty
     * names are ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or a registry that has not been
     * created yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * This only starts the save. lastSaveTime moves forward, to the time the save started, when
     * the SAVED reply for savingFileName arrives.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Records the list file in the private "AudioCacheService" preferences under "notfound_" plus
     * its name; requestLoad reads the same key and skips the file. apply writes in the background.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context aContext, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = aContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one list file. A null or empty name or a null map does nothing,
     * and a save under the name already in flight is not restarted. A different name replaces
     * savingFileName, so replies for the earlier save are dropped from then on.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver receives only the file name in its intent, so the map must be in the
                // registry under that name before the saver starts.
                putCache(fileName, map);
                intent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Taken before the saver starts. On SAVED it becomes lastSaveTime, so changes
                // stamped after this moment still count as unsaved.
                savingStartTime = System.currentTimeMillis();
                // ContextCompat starts it as a foreground service on API 26 and later, and with
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for fileName, a new map becomes current at once and is registered
     * before the load starts. Items touched during the load go into that map. When sameContent is
     * true, the map in use is merged into the new or the registered map before it is replaced.
     * With false, the previous map is simply dropped as current.
     */
    private void setCurrentFile(String fileName, boolean sameContent) {
        AudioCacheMap registered = getCache(fileName);
        // Example: switching from "a" to "b" when nothing is registered for "b" creates an empty
        // map for "b", registers it and starts its load. With sameContent false, the items of "a"
        // are not carried over.
        if (registered == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            // The new map reports status changes to this service, like the map it replaces.
            cache.statusListener = itemListener;
            if (sameContent && (previous != null)) {
                cache.mergeFrom(previous);
            }
            // Registered before the load starts, so getCache returns this map at once for this
            // name, including inside the LOADED handler.
            putCache(fileName, cache);
            // Файл для заданного ключа отсутствует или еще не загружен в память. Следует его загрузить.
            loadFile(fileName);
        } else {
            // A map taken from the registry may have had its listeners cleared by onDestroy, so
            // this service's own listeners are attached again.
            registered.deleteListener = deleteListener;
            registered.statusListener = itemListener;
            if (sameContent) {
                // The identity check keeps a map from being merged into itself when it is already
                // current.
                if ((cache != null) && (registered != cache)) {
                    registered.mergeFrom(cache);
                }
            }
            cache = registered;
        }
        // From here on, downloads are tagged with this name, and a plain LOADED reply for it goes
        // through setCurrentFile again.
        currentFileName = fileName;
    }

    /**
     * Example: an item changes at t=1000 and a save starts at 1200 and is confirmed, so
     * lastSaveTime is 1200 and 1000 > 1200 is false. A change at 1300 during that save gives 1300
     * > 1200, so the next saveIfChanged writes the list again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Lazily creates the builder on the "audio_cache" channel that onCreate makes. The
     * notification is ongoing and alerts only once, so progress reposts do not alert again.
     * Callers set the content text and the progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whatever file the map was loaded from. startSave
     * ignores a null or empty name.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Error broadcast with no message and an empty FILE extra. It is used for failed loads and
     * saves, and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader without the merge flag, so its LOADED reply goes through
     * setCurrentFile. Null or empty names and the name of the load in flight are ignored.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
                loadingFileName = fileName;
                // Starts the loader with plain startService, unlike the saver. The name stays in
                // loadingFileName until a loader reply for it clears it.
                startService(intent);
                // A queued load of this same file is now running, so it must not start again after
                // the next save.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Forwards to the current map. After onDestroy sets cache to null, this method, setStatus and
     * setDownloaded do nothing.
     */
    public final void setProgress(String key, int aProgress) {
        if (cache != null) {
            cache.setProgress(key, aProgress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Tells clients that fromUri now has a file at toPath. It is sent for downloads of the current
     * list and for those the updater has recorded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.selririx.lagunatal2018.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * aKick is passed unchanged to the map.
     */
    public final void setDownloaded(String key, boolean aKick) {
        if (cache != null) {
            cache.setDownloaded(key, aKick);
        }
    }

    /**
     * Returns true if the key is already pending, already on disk, or queued now. Returns false if
     * the key is null or empty, there is no map, or caching is turned off. The counter is raised
     * and foreground is started before those checks are made, and dropped again when nothing is
     * queued.
     */
    public final boolean enqueueDownload(String key, boolean aForceDownload, boolean aAutoPlay, PendingIntent aAutoPlayIntent) {
        // A key that is already tracked returns at once without raising activeCount, so one
        // download holds at most one count.
        if (isPending(key)) {
            return true;
        }
        // The service enters the foreground before any check. Every path below that queues nothing
        // hands the count back through releaseForeground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        this.activeCount += 1;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && key != null && key.length() > 0) {
            // A key the map lists as cached is served from disk only if its file still exists. If
            // the file is missing, or aForceDownload is set, control falls through and the file is
            // downloaded again.
            if (!aForceDownload && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    // READY goes through the status listener, so clients also get a STATUS_CHANGE
                    // before ALREADY_IN_CACHE.
                    cache.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", key);
                    intent.putExtra("com.selririx.lagunatal2018.extra.TO_PATH", path);
                    this.broadcaster.sendBroadcast(intent);
                    releaseForeground();
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // QUEUED is set first, so cancelDownload can act on this key before the downloader
                // reports back.
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // The mkdirs result is ignored; it is false when the directory already exists.
                new File(cache.getDirectory()).mkdirs();
                // Each queueing creates and stores a new file name for the key. TO_PATH is read
                // after this, so it points at the new name.
                String fileName = cache.createFileName(key);
                cache.setFileName(key, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", key);
                intent.putExtra("com.selririx.lagunatal2018.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.selririx.lagunatal2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", aAutoPlay);
                // Tags the download with the list it was queued for. FileDownloaderReceiver
                // compares this tag with currentFileName to decide whether a reply updates the
                // current map or goes to AudioCacheUpdater.
                intent.putExtra("com.selririx.lagunatal2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.selririx.lagunatal2018.extra.TIMESTAMP", System.currentTimeMillis());
                if (aAutoPlayIntent != null) {
                    intent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT", aAutoPlayIntent);
                }
                // The downloader's overwrite flag is off. aForceDownload only decides above
                // whether an existing file is skipped.
                intent.putExtra("com.selririx.lagunatal2018.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.selririx.lagunatal2018.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Tracked after the start request. The count raised above stays until a
                // DOWNLOADED, CANCELLED or ERROR reply for this key lowers it.
                trackPending(key);
                return true;
            }
        }
        // Reached for a null or empty key, no map, or caching turned off.
        releaseForeground();
        return false;
    }

    /** Takes back the count that enqueueDownload raised for a key that it did not queue. */
    private void releaseForeground() {
        // Clamped so that extra decrements do not leave a negative count. At zero, the list is
        // saved before the foreground state and its notification are removed.
        activeCount -= 1;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sent by the map's delete listener and by deleteItem's callback, with the key and the removed
     * path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", key);
        intent.putExtra("com.selririx.lagunatal2018.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * fileName must not be null, since its length is read first. This loads an older list file
     * once, to merge it into the current one. Files marked by markNotFound and the current file
     * are skipped. The loader receives MERGE_AND_DELETE, so its replies take the merge branch of
     * AudioCacheLoaderReceiver. loadingFileName is left alone, so a merge load neither blocks nor
     * replaces a normal load.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean hasBeenLoadedAndNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    hasBeenLoadedAndNotFound = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!hasBeenLoadedAndNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
                intent.putExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error broadcast that carries a message. The delete paths put the item key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selririx.lagunatal2018.extra.FILE", key);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. For the current name, nothing happens. When no file is current
     * yet, the new file is adopted with a merge, which keeps the items gathered before any file
     * was chosen. Otherwise the current map is registered and saved under its own name, and then
     * the switch happens without a merge. When cache is null, control goes straight to
     * setCurrentFile with merging off.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Registering first lets the saver find the outgoing map under its old name, even
                // after cache moves to the new file.
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Returns false for a null key and while no download is tracked.
     */
    final boolean isPending(String aUrl) {
        return (pendingUrls != null) && (aUrl != null) && pendingUrls.contains(aUrl);
    }

    /**
     * Queues the key without forcing a new download and without autoplay.
     */
    public final boolean downloadItem(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Only a key in the QUEUED or DOWNLOADING state is cancelled; other states are ignored. This
     * only asks the downloader to stop. The state, pendingUrls and activeCount change when the
     * downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cache.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.selririx.lagunatal2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", key);
                intent.putExtra("com.selririx.lagunatal2018.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selririx.lagunatal2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
                return;
            }
        }
    }

    /**
     * Returns false when there is no map, the url is null or empty, caching is off or the key is
     * not cached; every other path returns true. An existing file is removed by FileDeleteTask and
     * its result comes back through the callback, so true means only that the deletion has
     * started. If the path is set but the file is gone, the item is reset at once. With an empty
     * path nothing changes.
     */
    public final boolean deleteItem(String url) {
        if ((this.cache != null) && (url != null) && (url.length() > 0)) {
            if (CacheSettings.isCacheEnabled()) {
                if (this.cache.isCached(url)) {
                    String path = this.cache.getFilePath(url);
                    if ((path != null) && (path.length() > 0)) {
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                            {
                                @Override
                                public final void onResult(boolean result)
                                {
                                    // On success the item is marked not downloaded and READY
                                    // again, so it stays in the list and can be downloaded again.
                                    if (result) {
                                        cache.setDownloaded(url, false);
                                        cache.setState(url, CacheItem.CacheState.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(new String[]{path});
                            return true;
                        }
                        // The file is already gone, so the item gets the same reset as after a
                        // successful deletion, but without a DELETED broadcast.
                        this.cache.setDownloaded(url, false);
                        this.cache.setState(url, CacheItem.CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map this returns CacheItem.empty() rather than null. In the same case containsItem
     * and isCached return false and getFilePath returns an empty string.
     */
    public final CacheItem getCacheItem(String key) {
        return (this.cache != null) ? this.cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return (this.cache != null) && this.cache.contains(key);
    }

    public final boolean isCached(String key) {
        return (this.cache != null) && this.cache.isCached(key);
    }

    public final String getFilePath(String key) {
        return (this.cache != null) ? this.cache.getFilePath(key) : "";
    }

    /**
     * Sent after a list has been loaded or merged in.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, with the list file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, and clients reach the
        // AudioCacheApi methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Sets the download directory in CacheSettings to an "audio" folder under the app's
        // private files directory.
        CacheSettings.setDirectory(new File(getFilesDir(), "audio").getAbsolutePath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on, and the builder's "audio_cache" id refers to
        // this one. The channel has low importance, is hidden on the lock screen, and shows no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map built at construction is kept unless it is missing or is the shared EMPTY map,
        // in which case a new map is created.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here so that status changes in the start-up map mark the list as unsaved and
        // are broadcast.
        cache.statusListener = itemListener;
        if (downloaderReceiver == null) {
            // Downloader replies: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selririx.lagunatal2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selririx.lagunatal2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selririx.lagunatal2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selririx.lagunatal2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // A freshly registered saver receiver starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater replies, for downloads recorded in a list other than the current one.
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply reaches a service that is being torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This last save starts after the saver receiver is gone, so its SAVED reply is not
        // handled here. Any save started here has already put the map in the registry under its
        // name for the saver.
        saveIfChanged();
        if (cache != null) {
            // Listeners are cleared because the map can stay in the static registry after this
            // service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it. Unknown actions
        // are ignored.
        String action = intent.getAction();

        if (action.equals("com.selririx.lagunatal2018.AudioCache.action.START")) {
            // Служба была успешно запущена
        } else if (action.equals("com.selririx.lagunatal2018.AudioCache.action.SAVE_CACHE")) {
            // Служба получила запрос на сохранение списка кэша
            String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
            // A missing name falls back to the current list file. If there is neither, fileName
            // stays null or empty and startSave ignores it.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last confirmed save. Without it, the map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selririx.lagunatal2018.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.selririx.lagunatal2018.AudioCache.action.LOAD_CACHE")) {
            // Служба получила запрос на загрузку списка кэша
            String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // loadFile ignores a null or empty name and a load already in flight under that name.
            loadFile(fileName);
        } else if (action.equals("com.selririx.lagunatal2018.AudioCache.action.SET_ITEM")) {
            // Запрос не обрабатывается
        } else if (action.equals("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD")) {
            // Служба получила запрос ан скачивание элемента
            enqueueDownload(
                    intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI"),
                    intent.getBooleanExtra("com.selririx.lagunatal2018.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.selririx.lagunatal2018.AudioCache.action.DELETE")) {
            // The return value is ignored. An actual file deletion reports back through a DELETED
            // or ERROR broadcast.
            deleteItem(intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI"));
        }

        // After the process is killed, the system does not recreate the service unless start
        // intents are still waiting for it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Handles loader replies. A LOADED reply with the merge flag comes from requestLoad. Without
     * the flag, only a reply for the current file or for the load in flight has any effect.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE", false))
                    {
                        // Слить загруженный список с текущим и удалить файл загруженного списка
                        if (!fileName.equals(currentFileName))
                        {
                            // The loaded list is taken from the registry under its own name. If
                            // nothing is registered there, the reply does nothing.
                            AudioCacheMap loaded = getCache(fileName);
                            if (loaded != null)
                            {
                                if (loaded != null)
                                {
                                    loaded.deleteListener = deleteListener;
                                    loaded.statusListener = itemListener;
                                    // The current map's items are merged into the loaded map. The
                                    // loaded map then becomes current and is registered under the
                                    // current file name, so the older list's items now belong to
                                    // the current list.
                                    if ((loaded != cache) && (cache != null)) {
                                        loaded.mergeFrom(cache);
                                    }
                                    cache = loaded;
                                    putCache(currentFileName, cache);
                                }
                                // The merged file is deleted from the app's private files and is
                                // also marked. The mark means requestLoad does not ask for it
                                // again, even if the deletion fails; the deletion result is not
                                // used.
                                File fileStreamPath = getFileStreamPath(fileName);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {
                                            // Результат удаления не используется
                                        }
                                    }).execute(new String[] { absolutePath });
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // Its registry entry is dropped too, since its items now live
                                // under the current name.
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                // Marks the merged list as unsaved, so the next saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // A normal load of the current file. setCurrentFile takes the map
                        // registered under this name, merges the current map into it if the two
                        // differ, and makes it current.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamped so that the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName))
                    {
                        // Another file became current while this one loaded.
                        loadingFileName = "";
                    }
                }
                // LOADED replies with an empty name, or for any other file, are dropped.
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Replies for merge loads or
                // older loads do nothing.
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                // A missing merge file is marked so that requestLoad stops asking for it, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A missing file for the normal load is reported as an error without a message. It
                // is not marked, so it can be loaded again later.
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                // Errors in merge loads are dropped without marking the file, so a later
                // requestLoad tries it again.
                if ((!intent.getBooleanExtra("com.selririx.lagunatal2018.extra.MERGE_AND_DELETE", false)) && (fileName != null) && (fileName.equals(loadingFileName)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies. Each reply is matched against savingFileName, so replies for a
     * replaced or unknown save are dropped. Each matched reply clears the in-flight name and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                if ((fileName == null) || (!fileName.equals(AudioCacheService.this.savingFileName))) {
                    return;
                }
                // The save's start time is used, not the reply time, so a change stamped while the
                // file was being written still counts as unsaved.
                lastSaveTime = savingStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.selririx.lagunatal2018.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(savedIntent);
                AudioCacheService.this.savingFileName = "";
                // A load that was waiting on this save starts now that the save is done.
                if ((queuedFileName != null) && (queuedFileName.length() > 0))
                {
                    AudioCacheService.this.loadFile(queuedFileName);
                    AudioCacheService.this.queuedFileName = "";
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                if ((fileName == null) || (!fileName.equals(AudioCacheService.this.savingFileName))) {
                    return;
                }
                // A cancel leaves lastSaveTime as it was, so the list is still unsaved and the
                // next saveIfChanged tries again.
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFileName = "";
                if ((queuedFileName != null) && (queuedFileName.length() > 0))
                {
                    AudioCacheService.this.loadFile(queuedFileName);
                    AudioCacheService.this.queuedFileName = "";
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.FILENAME");
                if ((fileName == null) || (!fileName.equals(AudioCacheService.this.savingFileName))) {
                    return;
                }
                // Errors work the same way and are reported as a broadcast without a message.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if ((queuedFileName != null) && (queuedFileName.length() > 0))
                {
                    AudioCacheService.this.loadFile(queuedFileName);
                    AudioCacheService.this.queuedFileName = "";
                }
            }

        }
    }

    /**
     * Handles downloader replies. A reply applies to the current map when its AUDIO_CACHE_FILENAME
     * tag equals currentFileName, or when the current map already contains the key. Other replies
     * are ignored, except DOWNLOADED, which is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.selririx.lagunatal2018.extra.AUDIO_CACHE_FILENAME");
            // Загрузка относится к текущему файлу кэша
            boolean isCurrent = (cacheFileName != null) && (cacheFileName.equals(currentFileName));
            if ("com.selririx.lagunatal2018.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key as pending, so a later enqueueDownload for it returns at once
                    // instead of queuing a second download.
                    trackPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.selririx.lagunatal2018.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.selririx.lagunatal2018.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrent || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent is fired only when the reply asks for autoplay. A
                        // CanceledException, thrown when the target is gone, is ignored.
                        if (intent.getBooleanExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the key is removed below, because isPending would return
                        // false after that.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(key);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast after the pending set is cleaned, so a listener that queues
                        // the key again is not stopped by the old entry.
                        broadcastDownloaded(key, path);
                        // The count is lowered only for downloads tracked here or tagged with the
                        // current list.
                        if (wasPending) {
                            AudioCacheService.this.activeCount -= 1;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another list goes to AudioCacheUpdater with all the
                    // original extras plus the list name, key and path, so that list's file is
                    // updated. If the current map also contains the key, both that map and the
                    // other list are updated.
                    if (!isCurrent)
                    {
                        // Элемент относится к другому файлу кэша: его отметит AudioCacheUpdater
                        String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.TO_PATH");
                        // The hand-off needs a non-empty list name and a non-empty path.
                        if ((cacheFileName != null) && (cacheFileName.length() > 0) && (path != null) && (path.length() > 0))
                        {
                            Intent updaterIntent = new Intent("com.selririx.lagunatal2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.selririx.lagunatal2018.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.selririx.lagunatal2018.extra.KEY", key);
                            updaterIntent.putExtra("com.selririx.lagunatal2018.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.selririx.lagunatal2018.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cache.contains(key)))
                {
                    // Both byte counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.selririx.lagunatal2018.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.selririx.lagunatal2018.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.TO_PATH");
                    String name = "";
                    if (path != null)
                    {
                        // Имя файла без каталога
                        name = path;
                        // Keeps the part after the last '/', or after the last '\\' when there is
                        // no '/'. For example, "x/y/clip.mp3" gives "clip.mp3", and a path with no
                        // separator is used whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            name = path.substring(separator + 1);
                        }
                    }
                    // The narrowing casts keep only the low 32 bits of each count. The
                    // notification id is the same one startForeground used, so this updates the
                    // foreground notification.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.selririx.lagunatal2018.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cache.contains(key)))
                {
                    // The state is set even for an untracked key, but the count is lowered only
                    // for a key that is tracked or tagged with the current list.
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeCount -= 1;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.selririx.lagunatal2018.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cache.contains(key)))
                {
                    // The downloader's message is passed on with the key in FILE. Without a
                    // message, the generic error broadcast is sent.
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selririx.lagunatal2018.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE", errorMessage).putExtra("com.selririx.lagunatal2018.extra.FILE", key);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                    // Releases the key and its count the same way the cancel branch does.
                    if (isCurrent || AudioCacheService.this.isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeCount -= 1;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another list. Only keys still in
     * pendingUrls give back their activeCount. A SAVED reply for an untracked key only fires
     * autoplay and sends the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                String path = intent.getStringExtra("com.selririx.lagunatal2018.extra.PATH");
                // The PendingIntent is fired only when the reply asks for autoplay, and a
                // CanceledException is ignored.
                if (intent.getBooleanExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false))
                {
                    PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try
                        {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }
                if (!AudioCacheService.this.isPending(key))
                {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    return;
                }
                if (pendingUrls != null)
                {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                // Clients learn of the finished download before the count is lowered and the
                // service may stop its foreground state.
                broadcastDownloaded(key, path);
                AudioCacheService.this.activeCount -= 1;
                if (activeCount <= 0)
                {
                    activeCount = 0;
                    saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.KEY");
                // Cancel and error only release a tracked key. No broadcast goes to clients for
                // either.
                if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount -= 1;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.selririx.lagunatal2018.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.selririx.lagunatal2018.extra.KEY");
                if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount -= 1;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
