/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static getStatus helpers can read it from
 * any component. A loaded or expanded playlist is kept in a static field shared with other
 * classes, and SAVE and EXPAND act on whatever that field holds, as set by a load, an expansion or
 * setCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * loader, the expander and the service, so the worker thread stops and reports a cancelled status.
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

public class Audio447745_PlaylistManager extends IntentService
{

    /**
     * Written on the worker thread by loadPlaylist, savePlaylist and the expand path, and read on
     * the main thread in onStartCommand and onDestroy; volatile so a cancel reaches the loader or
     * expander in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last status passed to setStatus; the same value is persisted for getStatus, and broadcasts
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared on this instance; LOAD
     * checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and the static getter and setter expose it to other classes.
     */
    private static Playlist currentPlaylist;

    public Audio447745_PlaylistManager() {
        super("Audio447745_PlaylistManager");
    }

    /**
     * The max age of 0 overrides the one-day default that onHandleIntent would otherwise use, so a
     * stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.LOAD", null, context, Audio447745_PlaylistManager.class);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left unchanged. Stale sets STALE, a missing file sets NOT_FOUND and any other IOException,
     * such as a file that is not a playlist, sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Taken before the load starts, so age is measured from when the request began; a
                // stored timestamp later than this gives a negative age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled or failed load skips the age check and setStatus, so the status
                // stays as the caller left it (LOADING from onHandleIntent) and null is returned.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed())
                {
                    // Example with a one-day limit of 86400000 ms: a playlist stored two days ago
                    // has age 172800000, which exceeds it and yields STALE; one stored an hour ago
                    // has age 3600000 and is accepted.
                    long age = now - this.playlistLoader.timestamp;
                    // A maximum age of zero or less accepts a stored playlist of any age.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before this method returns, so before
                    // onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, because the try block always returns.
            setStatus(failureStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file and key that setStatus writes, so any component sees the service's last
        // status; with nothing stored it stays UNKNOWN. valueOf needs a constant name, which
        // setStatus writes via name().
        SharedPreferences prefs = context.getSharedPreferences("com.selririx.lagunatal2018.Audio447745.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class starts with this string; the extra keys
        // use a different prefix.
        return "com.selririx.lagunatal2018.Audio447745.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist occurs when SAVE runs while currentPlaylist is null; the error broadcast
        // then carries ERROR_SAVING and the filename, which may itself be null.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save loader in the field lets onStartCommand and onDestroy see it; with
            // status SAVING, onDestroy leaves it to finish, while a CANCEL still marks it
            // cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    // PLAYLIST_SAVED is sent only when save returns normally; an IOException goes
                    // to the catch block, which reports ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so a getStatus call right after this returns reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.selririx.lagunatal2018.Audio447745.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this STATUS extra, so every caller sets the failure
        // status before calling here.
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * and reflect the last value any instance of this service wrote.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left to finish; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancelled only while pending or running, so a finished expansion keeps its state.
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day; createLoadIntent always passes 0,
                // which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    Playlist.PlaylistLoader loader = this.playlistLoader;
                    // Cancellation wins over any result: even when a playlist came back, status
                    // becomes CANCELLED_LOADING and an ERROR broadcast replaces PLAYLIST_LOADED; a
                    // loader or expander already marked cancelled counts too.
                    if ((this.cancelled) || ((loader != null) && (loader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // STATUS carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader reported failure without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // already gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else
            {
                if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist currentPlaylist = Audio447745_PlaylistManager.currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (currentPlaylist != null)
                    {
                        String selectedPlaylistId = currentPlaylist.id;
                        int filesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFilename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                        // An empty filename turns saving off, but a missing one does not;
                        // savePlaylist then rejects the null with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // Checked once before the expander exists; a cancel arriving later is
                        // caught through the expander's own cancelled state below.
                        if (this.cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        else if (currentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Put in the field before building so onStartCommand and onDestroy
                                // can cancel it while addTracks runs.
                                this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // Id, title, description, cover, author and link all come from
                                    // the current playlist; only the tracks come from the four
                                    // resource arrays.
                                    this.playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.coverImage = currentPlaylist.coverImage;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.link = currentPlaylist.link;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                        // A cancel during the build overrides a built playlist and reports
                        // CANCELLED_EXPANDING with the id of the playlist being expanded.
                        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, selectedPlaylistId);
                        }
                        else
                        {
                            if (expandedPlaylist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(currentPlaylist);
                                if (expandedPlaylist != null)
                                {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the shared one before
                                    // PLAYLIST_EXPANDED is sent, so receivers and a later SAVE
                                    // both see it.
                                    Audio447745_PlaylistManager.currentPlaylist = expandedPlaylist;
                                    broadcast.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    this.broadcastManager.sendBroadcast(broadcast);
                                }
                                // The save runs after EXPANDED was set and broadcast, so a save
                                // failure shows as ERROR_SAVING in its own ERROR broadcast and
                                // leaves the expansion in place.
                                if (saveAfterExpanding)
                                    savePlaylist(expandedPlaylist, saveFilename);
                            }
                            else
                            {
                                // Reached when getResources returned null or build produced null.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, selectedPlaylistId);
                                return;
                            }
                        }
                    }
                    else
                    {
                        // With no current playlist there is no id to report, so filename and id
                        // are both left out.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.SAVE".equals(action))
                {
                    // SAVE writes whatever currentPlaylist holds when this intent reaches the
                    // worker thread.
                    setStatus(PlaylistStatus.SAVING);
                    String playlistFilename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, playlistFilename);
                }
                else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.CANCEL".equals(action));
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here so that a load or expansion already running in onHandleIntent is stopped at once.
        if ((intent != null) && ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // The worker thread reads this volatile flag; the loader state and expander cancel
            // below stop work already in progress.
            this.cancelled = true;
            if (this.playlistLoader != null)
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        // super still queues the intent for onHandleIntent, where CANCEL has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
