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

/**
 * An IntentService handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts
 * from onStartCommand on the main thread, so the fields shared between the two threads are
 * volatile. The status is also kept in SharedPreferences, so other components can read it with
 * getStatus.
 */
public class Audio447745_PlaylistManager extends IntentService
{

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Nothing in this class clears the flag. Once CANCEL has arrived, every later LOAD or EXPAND
     * handled by this instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist. A successful LOAD or EXPAND replaces it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio447745_PlaylistManager() {
        super("Audio447745_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.LOAD", null, paramContext, Audio447745_PlaylistManager.class);
        localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left unchanged. Stale sets STALE, a missing file sets NOT_FOUND and any other IOException,
     * such as a file that is not a playlist, sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long paramLong)
    {
        Playlist localPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                long l1 = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed())
                {
                    // Age is now minus the stored timestamp. A timestamp in the future makes the
                    // age negative, which counts as stale. Example: max age 86400000 with a stored
                    // age of 90000000 gives STALE.
                    long l2 = l1 - this.playlistLoader.timestamp;
                    // A maximum age of zero or less accepts a stored playlist of any age.
                    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localPlaylist = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                return localPlaylist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return localPlaylist;
    }

    /**
     * Reads the last persisted status, so a status written by an earlier service instance still
     * counts. It is UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.selririx.lagunatal2018.Audio447745.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.selririx.lagunatal2018.Audio447745.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts the error,
     * possibly with no filename extra. On success SAVED is persisted before PLAYLIST_SAVED is
     * sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                catch (IOException localIOException)
                {
                    localIOException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.selririx.lagunatal2018.Audio447745.PlaylistManager", 0);
        SharedPreferences.Editor localEditor;
        if (localSharedPreferences != null)
        {
            localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers must call setStatus before this.
     */
    private void broadcastError(String okPlaylistFilename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", this.status.name());
        if (okPlaylistFilename != null)
            localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", okPlaylistFilename);
        if (playlistId != null)
            localIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
        // The loader is not marked cancelled while the status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String action = paramIntent.getAction();
            if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String localplaylistFilename = paramIntent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age defaults to 86400000 ms (24 hours).
                long l = paramIntent.getLongExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((localplaylistFilename == null) || ("".equals(localplaylistFilename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localplaylistFilename, null);
                }
                else
                {
                    Playlist localPlaylist = loadPlaylist(localplaylistFilename, l);
                    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // its result. This includes the cancelled flag of an expander left over from
                    // an earlier EXPAND.
                    if ((this.cancelled) || ((localPlaylistLoader != null) && (localPlaylistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localplaylistFilename, null);
                    }
                    else if (localPlaylist == null)
                    {
                        Intent localIntent3 = new Intent();
                        localIntent3.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent3.addCategory("android.intent.category.DEFAULT");
                        localIntent3.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent3.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", localplaylistFilename);
                        this.broadcastManager.sendBroadcast(localIntent3);
                    }
                    else if (localPlaylist != null)
                    {
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = localPlaylist;
                        localIntent2.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", localplaylistFilename);
                        localIntent2.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent2);
                    }
                }
            }
            else
            {
                if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // This local shadows the static field. The static field is reassigned only
                    // after a successful build.
                    Playlist currentPlaylist = Audio447745_PlaylistManager.currentPlaylist;
                    Playlist localPlaylist3 = null;
                    if (currentPlaylist != null)
                    {
                        String selectedPlaylistId = currentPlaylist.id;
                        // Missing resource ids default to 0. getStringArray(0) throws
                        // Resources.NotFoundException.
                        int filesResId = paramIntent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = paramIntent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = paramIntent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = paramIntent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String okPlaylistFilename = paramIntent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                        boolean satisfied2 = !"".equals(okPlaylistFilename);
                        // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not
                        // empty. A null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = ((satisfied2 ? 1 : 0) & (paramIntent.getBooleanExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0)) != 0;
                        if (this.cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        else if (currentPlaylist != null)
                        {
                            Resources localResources = getResources();
                            if (localResources != null)
                            {
                                this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null)
                                {
                                    String[] arrayOfString1 = localResources.getStringArray(filesResId);
                                    String[] arrayOfString2 = localResources.getStringArray(titlesResId);
                                    String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
                                    String[] arrayOfString4 = localResources.getStringArray(typesResId);
                                    this.playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.coverImage = currentPlaylist.coverImage;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.link = currentPlaylist.link;
                                    localPlaylist3 = playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                                }
                            }
                        }
                        // The expander's cancel flag is checked after build, so a cancelled
                        // expansion is never published, even if it produced a playlist.
                        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, selectedPlaylistId);
                        }
                        else
                        {
                            if (localPlaylist3 != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the playlist that was expanded.
                                // currentPlaylist switches to the result only afterwards.
                                AudioService.onPlaylistExpanded(currentPlaylist);
                                if (localPlaylist3 != null)
                                {
                                    Intent localIntent1 = new Intent();
                                    localIntent1.setAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    localIntent1.addCategory("android.intent.category.DEFAULT");
                                    Audio447745_PlaylistManager.currentPlaylist = localPlaylist3;
                                    localIntent1.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                                    this.broadcastManager.sendBroadcast(localIntent1);
                                }
                                // PLAYLIST_EXPANDED is already sent, so the status then moves from
                                // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                                if (saveAfterExpanding)
                                    savePlaylist(localPlaylist3, okPlaylistFilename);
                            }
                            else
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, selectedPlaylistId);
                                return;
                            }
                        }
                    }
                    else
                    {
                        // A missing current playlist is reported with no filename and no playlist
                        // id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.SAVE".equals(action))
                {
                    setStatus(PlaylistStatus.SAVING);
                    String playlistFilename = paramIntent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
                    // Saves the static current playlist. If none exists, the status becomes
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, playlistFilename);
                }
                else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.CANCEL".equals(action));
            }

        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // Cancel is handled here so that a load or expansion already running in onHandleIntent is stopped at once.
        if ((paramIntent != null) && ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
        {
            // Setting the flag here lets onHandleIntent see cancellation only after the running
            // load or expansion returns.
            this.cancelled = true;
            if (this.playlistLoader != null)
            {
                Playlist.PlaylistLoader localPlaylistLoader3 = playlistLoader;
                localPlaylistLoader3.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued to onHandleIntent, which does nothing with it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
