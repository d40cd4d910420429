/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand so they can reach work
 * that is already running. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers can read progress from any context without a
 * service instance. Results go out as local broadcasts carrying the file name, the playlist id or
 * the status name. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests take as their input, so those need a successful load or expand first.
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

public class Audio447748_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.selririx.lagunatal2018.Audio447748" + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.selririx.lagunatal2018" + ".PlaylistManager.extra";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX    + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX  + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX  + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX     + "ERROR";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String PREFS_PLAYLIST_MANAGER = "com.selririx.lagunatal2018.Audio447748" + ".PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by broadcastError and onDestroy; volatile so a read on
     * another thread sees the latest write.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the most recent load or save; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Set only by an expand request and cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives any single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onStartCommand when a cancel arrives, and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request with a max age of 0, which turns the staleness check off, so the file
     * is accepted however old its timestamp is; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio447748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio447748_PlaylistManager() {
        super("Audio447748_PlaylistManager");
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file, a missing file or an I/O
     * error. A cancel reported by the reader returns early and leaves the status unchanged; a file
     * that is not a playlist is an I/O error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before the read starts, so the time spent reading does not count toward
                // the file's age.
                long loadAttemptTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    return playlist;
                }
                // Example: with a one-day max age of 86,400,000 ms, a timestamp two days back
                // gives an age of 172,800,000 and is STALE; a timestamp ahead of the clock gives a
                // negative age and is STALE too.
                long fileAge = loadAttemptTimeMillisecs - playlistFile.timestamp;
                // A non-positive max age disables the staleness check
                if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The playlist is handed to AudioService here, before onHandleIntent makes it
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; in both cases playlist stays null.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a
     * string that is not a constant name, but setStatus only writes name(), so stored values map
     * back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * This and the two checks below read the persisted status rather than the field, so they work
     * from any context without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast carries the file name,
     * which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before this broadcast goes out, so a receiver that calls
                // readStatus sees it.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so the stored
     * value is current before any broadcast that follows. Callers set the status before
     * broadcastError because that method sends whatever the field holds.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled unless the status is SAVING, so a save in progress is
        // left alone while a load is cut short.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still pending or running is cancelled as the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports the request while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used when the intent has no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked after loading returns, since a cancel from
                // onStartCommand can land at any point; it wins over a loaded playlist, which is
                // then dropped without becoming current.
                if (cancelled || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader reported failure without a cancel.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is the current playlist, so an earlier load or expand must have set
                // it; otherwise the outer else reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandPlaylist = getCurrentPlaylist();
                playlist = null;
                if (expandPlaylist != null) {
                    String expandedFromPlaylistId = expandPlaylist.id;
                    // Each of the four ids must name a string array resource; each defaults to 0
                    // when the extra is missing.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this test, so with the save flag set
                    // savePlaylist is still reached and ends in ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null && (expander =
                            new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title)) != null) {
                            // The four arrays go to addTracks together; the expander keeps the
                            // source id and title and copies the description, cover, author and
                            // category below.
                            String[] audioFileNames = resources.getStringArray(filesResourceId);
                            String[] audioTitles = resources.getStringArray(titlesResourceId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.description = expandPlaylist.description;
                            expander.coverImage = expandPlaylist.coverImage;
                            expander.author = expandPlaylist.author;
                            expander.category = expandPlaylist.category;
                            playlist = expander.addTracks(audioFileNames,
                                audioTitles, audioDescriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedFromPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, not the expanded one, and before
                        // the current playlist is replaced below.
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners learn of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedFromPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again itself when its inputs are valid; both writes
                // hold the same value.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
            // waits behind the request in progress; marking the loader and expander lets the
            // running work see the cancel. super.onStartCommand still queues this intent, and
            // onHandleIntent then does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
