/*
 * Runs playlist work on the IntentService worker thread: callers send LOAD, EXPAND, SAVE or CANCEL
 * intents, and each outcome goes out as a local broadcast carrying a file name, playlist id or
 * status name. LOAD reads a file through a Playlist.PlaylistLoader, rejects it when too old, and
 * stores the result in the static currentPlaylist. EXPAND rebuilds that playlist with tracks from
 * four string-array resources and can chain into a save. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, which the static helpers read without needing a running
 * service. EXPAND and SAVE act on currentPlaylist, so a successful LOAD or a setCurrentPlaylist
 * call must come first.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the outcome through local broadcasts.
 */
public class Audio447751_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT; ERROR
     * and PLAYLIST_NOT_LOADED also carry EXTRA_STATUS with the PlaylistStatus name.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
            "com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
            "com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
            "com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
            "com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR_BROADCAST =
            "com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.selririx.lagunatal2018.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the last PlaylistStatus name, written by setStatus and read
     * by the static getStatus.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.selririx.lagunatal2018.Audio447751.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Age limit used when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS: one day, 86,400,000
     * ms.
     */
    private static final long MAX_AGE_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and reaches later
     * EXPAND and SAVE jobs and the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for each job; volatile so onStartCommand and onDestroy on the main thread can
     * cancel whatever the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; read after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio447751_PlaylistManager() {
        super("Audio447751_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio447751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so this intent loads the file however old
        // it is; leaving the extra out gives the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

//<editor-fold desc="Load and Save">
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when loading was cancelled or failed, the file is too old, or an exception
        // was thrown; the stale and exception paths record which case through setStatus.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age counts from when loading started rather than when
                // reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns without changing the status; the caller
                // checks loader.isCancelled itself.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                
                long fileAgeMillis = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives an
                // age over the limit, so STALE and null. A timestamp in the future gives a
                // negative age and is also stale. With maxAge 0 the file is always accepted.
                if (maxAge > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the file name; a null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, so a CANCEL arriving meanwhile can mark it cancelled;
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
//</editor-fold>

//<editor-fold desc="Status (business)">
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when nothing was ever stored; valueOf needs the stored text to be a
        // PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                // commit writes synchronously, so the stored status is updated before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, not the instance field, so they report the last
     * step recorded rather than whether a worker is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
//</editor-fold>

//<editor-fold desc="Lifecycle">
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only while it is loading or saving and the status is not
        // SAVING, so a save under way can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override // Always invoked on a single, "worker" thread
    protected void onHandleIntent(Intent intent) {
        if (intent != null)  {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a CANCEL that arrived during
                    // loading wins even over a playlist that was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else { // playlist != null
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a stale or failed load keeps the
                            // previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured up front so the later error broadcasts can name the playlist.
                    final String playlistId = playlist.id;
                    // Ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here; a null name passes this test and
                    // is then rejected inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this job ran stops it before anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata other than id and title, which went to the
                                    // constructor, is copied so the rebuilt playlist keeps it.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.language = playlist.language;
                                    expander.coverImage = playlist.coverImage;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during addTracks or build takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before a possible save, so savePlaylist and later SAVE jobs
                            // write the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Runs in the same job, so PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED
                        // or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no currentPlaylist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
        // running on the worker.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The worker reads the flag and the cancelled loader and expander after its
                // current step; stopSelf leads to the IntentService onDestroy, which quits the
                // worker looper so intents still queued are not handled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
//</editor-fold>

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status name, so callers set the status before calling this; file
        // name and playlist id are added only when non-null.
        Intent error = new Intent();
        error.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Prefix shared by every action and broadcast action above; the extra keys use a different,
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.selririx.lagunatal2018.Audio447751.PlaylistManager.";
    }
}
