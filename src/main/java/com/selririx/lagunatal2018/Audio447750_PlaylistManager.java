/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current playlist in a process-wide static field and reports each outcome through
 * local broadcasts. Every status change goes both to the instance field and to private
 * SharedPreferences, so other components can poll it through readStatus and its helpers without
 * binding to the service. LOAD stores its result as the loaded playlist, EXPAND builds a larger
 * playlist from it using string-array resources and may then save it, and SAVE writes whatever is
 * currently loaded. CANCEL is acted on in onStartCommand on the main thread, setting flags that
 * the worker checks after its long steps.
 */
package com.selririx.lagunatal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447750_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance: a later EXPAND or SAVE intent works on the
	 * result of an earlier LOAD.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and never cleared in this instance; onHandleIntent checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	public Audio447750_PlaylistManager()
	{
		super("Audio447750_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * The max age is 0, which disables the staleness check in loadPlaylist; an intent without that
	 * extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio447750_PlaylistManager.class);
		intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so a save under way is not cut short;
		// otherwise an active load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call from another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.selririx.lagunatal2018.Audio447750.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	/**
	 * Sends the current status name, so callers set the failure status first; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String failedFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", status.name());
		if (failedFilename != null)
			intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", failedFilename);
		if (playlistId != null)
			intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	public static String getActionPrefix()
	{
		return "com.selririx.lagunatal2018.Audio447750.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written, for example before the service has
	 * handled any request.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.selririx.lagunatal2018.Audio447750.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on every failure, and the reason is left only in status: a cancelled or failed
	 * loader keeps the caller's LOADING, an old file gives STALE, and exceptions give NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Captured before the load, so the age is measured against the time the request
				// started, not when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				// A positive max age rejects files saved too long ago or with a timestamp in the future
				long age = now - loader.timestamp;
				// With the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier gives
				// an age of 90,000,000 and is STALE; a max age of 0 skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// A missing file falls through to the final return and yields null like the other
				// failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The concatenated literal equals getActionPrefix() plus "action.LOAD", so intents
			// built by createLoadIntent match here.
			if (("com.selririx.lagunatal2018.Audio447750".concat(".PlaylistManager.action.LOAD")).equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before widening; it
				// applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (playlistFilename != null && !("".equals(playlistFilename)))
				{
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation wins over the result: even a non-null playlist is discarded and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Audio447750_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", playlistFilename);
							loadedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The status extra lets receivers tell a stale, missing or unreadable file
						// apart.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (("com.selririx.lagunatal2018.Audio447750".concat(".PlaylistManager.action.EXPAND")).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD; without one it reports
				// ERROR_EXPANDING with no id.
				Playlist playlist = Audio447750_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					// Kept so error broadcasts still name the source playlist.
					String failedPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = (!("".equals(saveFilename)) && intent.getBooleanExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrived earlier returns here before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the loaded playlist's id and title and
							// copies its description, category, author and language before the
							// tracks from the four resource arrays are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.language = playlist.language;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that lands during addTracks overrides a
					// finished result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, failedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Audio447750_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs inline on the same worker thread, moving status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, failedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (("com.selririx.lagunatal2018.Audio447750".concat(".PlaylistManager.action.SAVE")).equals(action))
			{
				// Saves whatever playlist is currently loaded; savePlaylist reports ERROR_SAVING
				// if there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio447750_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME"));
			}
			else if (("com.selririx.lagunatal2018.Audio447750".concat(".PlaylistManager.action.CANCEL")).equals(action))
			{}
		}
	}
	/**
	 * Every path that does not reach the return after the SAVED broadcast ends in ERROR_SAVING,
	 * including a null playlist, an empty filename or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		if (playlist != null && (saveFilename != null && !("".equals(saveFilename))))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL or onDestroy reach the save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", saveFilename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (("com.selririx.lagunatal2018.Audio447750".concat(".PlaylistManager.action.CANCEL")).equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
