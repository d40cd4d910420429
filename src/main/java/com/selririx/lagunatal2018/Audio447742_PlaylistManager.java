/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. It reports each step as a broadcast through LocalBroadcastManager. Its progress is a
 * PlaylistStatus, kept in a volatile field and also written to private SharedPreferences, so other
 * components can read it through the static getters without binding. The current playlist sits in
 * a static field set when a load or expansion succeeds. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it flags the service and interrupts the running loader or
 * expander before the worker sees it.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447742_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and never cleared, so every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio447742_PlaylistManager() {
        super("Audio447742_PlaylistManager");
    }

    /**
     * The trailing dot lets actions and broadcasts be built by appending; the preferences file
     * name is this prefix with the dot cut off.
     */
    public static String getActionPrefix() {
        return "com.selririx.lagunatal2018.Audio447742.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio447742_PlaylistManager.class);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the one-day default.
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audio447742_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio447742_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the value last committed by setStatus, which may be from an earlier run of the
     * service; with no stored value it stays UNKNOWN. Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // as default
        SharedPreferences stickyPrefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (stickyPrefs != null) {
            if (stickyPrefs.contains("STATUS")) {
                String value = stickyPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio447742_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio447742_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio447742_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leave a running save alone:
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Interrupt:
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Interrupt any running expansion:
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Interrupt:
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so this reaches a loader or expander that
            // the worker is using right now. The intent is still passed on and queued, but no
            // branch in onHandleIntent matches CANCEL.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86,400,000 ms) only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000/* 1 DAY */);

                // Perform the load:
                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If we got cancelled or loading was superceded, set status
                // and
                // return:
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // set the playlist, which will broadcast the loaded status:
                if (p == null) {
                    // The broadcast carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded(filename);
                } else {
                    broadcastLoaded(filename, p);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Do the expand on the current playlist:
                final Playlist p = Audio447742_PlaylistManager.currentPlaylist;
                // Expansion works on the playlist already loaded into the static field; without
                // one it fails at once.
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Perform the expansion:
                Playlist expanded = null;

                // Cache playlist id as we will need it in case of an error:
                String pid = p.id;

                final int filesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving; a null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                } else if (p != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // The expander is stored in the field before its work starts, so a CANCEL
                        // or onDestroy on the main thread can stop it while addTracks and build
                        // run.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {

                            // The four arrays come from the resource ids in the intent extras;
                            // each id left unset defaults to 0.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = p.description;
                            expander.author = p.author;
                            expander.category = p.category;
                            expander.coverImage = p.coverImage;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }

                    }

                }

                // If we got interrupted, set status and return:
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                if (expanded != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before broadcastExpanded replaces the static playlist
                    // with the expanded one.
                    AudioService.onPlaylistExpanded(p);

                    broadcastExpanded(expanded);

                    // The save runs on this same worker thread right after the broadcast, so
                    // receivers see EXPANDED before SAVING/SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist as it is now, which may be null; savePlaylist
                // then reports ERROR_SAVING.
                savePlaylist(Audio447742_PlaylistManager.currentPlaylist, intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME"));
            }

        }

    }

    /**
     * Returns a playlist only for a load that was neither cancelled nor failed and is fresh
     * enough; every other path returns null with the status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // we've been cancelled, do nothing;
                } else {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: max
                    // age one day and a file written 25 hours earlier give 90,000,000 >
                    // 86,400,000, so STALE and null.
                    if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist, so a later CANCEL or
            // onDestroy acts on this save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is swapped in before the broadcast goes out, so a receiver
            // calling getCurrentPlaylist sees the new one.
            Audio447742_PlaylistManager.currentPlaylist = p;
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio447742_PlaylistManager.currentPlaylist = p;
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so callers must call setStatus before any
        // broadcast.
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both 'filename' and 'playlistId' are optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast" + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            // can be null in case of error expanding;
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status
        SharedPreferences stickyPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor editor = stickyPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}
