/*
 * Shows a track list in a RecyclerView and controls playback through a bound AudioService, sending
 * each play, pause, stop, next and previous request as a started-service intent built from the
 * service's own action strings. The playlist is built at once from four resource arrays, or, when
 * Playlist.isExpandable says so, loaded from a JSON file or expanded by
 * Audio447750_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local playlist and the service's copy.
 * Context menu entries carry their action in the group id and the track index in the item id.
 */
package com.selririx.lagunatal2018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//
// Audio activity
//
@SuppressWarnings("unused")
public class Audio447750 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener { 

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title resource also serves as the analytics title; several handlers call
		// this right after a user action.
		return this.getString(R.string.Audio447750_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Lower-cases the type and joins the parts: "Audio" becomes "audio", then "_" and "event" give
	 * "audio_event".
	 */
	private static String getAnalyticsEventName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_");
		sb.append("event");
		return sb.toString();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Runs after the base class's delayed ad load and asks AdManager for a banner in the
		// contentAdLayout container, the same call onCreate makes.
		AdManager.loadBanner(
				this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity names come from the activity_000_classes string array resource rather
		// than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the static navigationResolver shared by all instances, using
		// the "material" key.
		return navigationResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the layout; onCreate later looks up the music_controls stub, the
		// recycler and the control buttons, so they are expected to exist in it.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Empty and without a super call, so leaving through Home adds no work here and any base-class
	 * handling of the hint is skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. Prev and next go to the service only while it plays this same list;
	 * otherwise they just move the local playlist cursor and redraw the rows, so the next play
	 * starts from the new index. With no playlist at all, a toast explains.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// The service first receives the whole playlist and a start position of 0,
					// then a play intent carrying the current index (0 when there is no playlist)
					// and player type 0; playback itself happens in the service.
					Intent intent = new Intent(
							audioService.getPlayAction(), 
							null, 
							this, 
							audioService.getClass());
					intent.putExtra(
							"com.selririx.lagunatal2018.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist returns true only when audioService is non-null, so the
				// dereference inside is covered.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle driven by the stored mode: SEQUENTIAL switches to SHUFFLE, and
				// any other stored value switches to SEQUENTIAL, each with a toast.
				if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.PlaybackMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.PlaybackMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF;
				// setRepeatMode saves the new value, so the next tap reads it back from
				// preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * A negative index is dropped before playTrack sets it as the playlist's current index and
	 * asks the service to play it.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the full menu and then removes items rather than adding them. The refresh item
		// is kept only while needRefreshAction is set, and its reference is stored so
		// updateRefreshMenuItem can expand it into a progress view; if that was asked for before
		// the menu existed, startProgressPending carries the request here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restore start progress when action ready.
			if (startProgressPending) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs each time the menu opens, so the checked shuffle and repeat radio items reflect the
		// values in preferences even when they were changed with the on-screen buttons. A repeat
		// mode not listed falls back to the off item.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int checkedId = getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedMenuItem = shuffleModeSubMenu.findItem(checkedId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedMenuItem = repeatModeSubMenu.findItem(checkedId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Returns true if handled, otherwise parent will handle.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// handled decides whether the base class also sees the item. The shuffle cases never set
		// it, and the repeat cases set it only when a playlist exists, so in those situations the
		// item also reaches super.onOptionsItemSelected after the local work.
		switch (item.getItemId()) {
        case R.id.refresh:
        	{
        		// Save current player state before the playlist is refreshed.
        		savePlaybackState();
        		// Expansion restarts the manager service with the resource arrays and shows
        		// refresh progress; the refreshed list arrives later through the PLAYLIST_EXPANDED
        		// broadcast.
        		expandPlaylist();

        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
        		handled = true;
        		break;
        	}
        case R.id.goto_current_track:

			// This entry answers with the no_current_track toast; no scrolling to a row happens
			// here.
			Toast message = Toast.makeText(
					this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG);
			message.show();
        	handled = true;
        	break;
        	
        case R.id.shuffle_mode_on:
        	setShuffleMode(
        			Playlist.PlaybackMode.SHUFFLE,
					null);
        	break;

        case R.id.shuffle_mode_off:
        	setShuffleMode(
        			Playlist.PlaybackMode.SEQUENTIAL,
					null);
        	break;
        	
        case R.id.repeat_mode_off:
        	if (playlist != null) {
	    		setRepeatMode(
	    				Playlist.RepeatMode.OFF, 
						null);
	    		handled = true;
        	}
        	break;
        	
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	    		setRepeatMode(
	    				Playlist.RepeatMode.ALL_TRACKS, 
						null);
	    		handled = true;
        	}
        	break;
        	
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	        	setRepeatMode(
	        			Playlist.RepeatMode.ONE_TRACK, 
						null);
	    		handled = true;
        	}
        	break;
        	
        case R.id.share:
        	{
        		// The text comes from the service when it holds a track: its title unless that
        		// equals the no_track text, then the item's URI when isShowingUrl is set. For
        		// example, title "Song" with a shown URL gives listening_to("Song") followed by a
        		// space and the URI. Without a service track, the playlist's current item goes
        		// through buildNowPlayingText; if both yield nothing, the app name is shared.
        		String shareText = "";
        		if (audioService != null && audioService.hasTrack()) {
    				// Using audio service.
        			String trackTitle = audioService.getTrackTitle();
        			// May be status message; detect these. 
        			if (trackTitle != null && trackTitle.length() > 0 &&
        					!trackTitle.equals(getString(R.string.no_track))) {
    					shareText = getString(R.string.listening_to, trackTitle);
        			}
        			AudioItem currentItem = audioService.getCurrentItem();
        			if (currentItem != null && currentItem.isShowingUrl()) {
        				if (shareText.length() > 0) {
        					shareText += " ";
        				}
        				shareText += currentItem.uri;
        			}
        		} else {
        			// Using playlist.
        			if (playlist != null && playlist.getCurrentIndex() != -1) {
        				AudioItem currentItem = playlist.getCurrentItem();
        				shareText = buildNowPlayingText(currentItem);
        			}
        		}
        		
        		// If we couldn't determine a specific track to share, just share the app info.
        		if (shareText.length() == 0) {
        			shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        		}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
  
				share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);  
				startActivity(share);
				handled = true;
        	}
        	break;
        	
        case R.id.stop:
        	// Stop needs only the service's stop action; the entry counts as handled even when no
        	// service is bound.
        	if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), 
						null, 
						Audio447750.this, 
						audioService.getClass());
				startService(stopIntent);
        	}
			handled = true;
			break;
        }

        if (!handled) {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	}
        	return false;
        }
        
        return true;
	}

	// Must be done _before_ playlist object is refreshed.
	private void savePlaybackState() {
		// Records the first fully visible row (0 when none is fully visible), the playlist's
		// playback state name and its current index in this activity's own preferences, which
		// refreshPlaylistAdapter reads back to scroll. Nothing is written while layoutManager is
		// null, and commit writes synchronously before returning.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) { 
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager service to read Audio447750_playlist.json, passing a maximum age in
		// milliseconds; onCreate passes 0 while restoring state or showing track info and one day
		// otherwise. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the
		// receiver answers by expanding.
		Intent playlistManagerIntent = new Intent(
				"com.selririx.lagunatal2018.Audio447750.PlaylistManager.action.LOAD",
				null,
				this,
				Audio447750_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", 
				"Audio447750_playlist.json");
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMilliseconds);
		startService(playlistManagerIntent);
	}
	
	private void expandPlaylist() {
		// Builds an empty playlist with this list's key, automatic load mode, the stored shuffle
		// and repeat modes and this class as owner, and places it in the manager's static slot
		// before starting the service. The intent names the four resource arrays and asks the
		// manager to save the result, which is why the PLAYLIST_EXPANDED handler does not save
		// again.
		Intent playlistManagerIntent = new Intent(
				"com.selririx.lagunatal2018.Audio447750.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio447750_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio447750/playlist_873250_495624_447750";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist emptyPlaylist = expander.build();
		Audio447750_PlaylistManager.setLoadedPlaylist(emptyPlaylist);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio447750_track_files);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio447750_track_titles);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio447750_track_descriptions);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio447750_track_types);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", 
				"Audio447750_playlist.json");
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(playlistManagerIntent);

        // Shows refresh progress now, or marks it pending until the options menu exists.
        updateRefreshMenuItem();
	}

	private void savePlaylist() {
		// The SAVE intent carries only the file name, so the list itself travels through the
		// manager's static slot, set just before the service is started.
		Intent playlistManagerIntent = new Intent(
				"com.selririx.lagunatal2018.Audio447750.PlaylistManager.action.SAVE",
				null,
				this,
				Audio447750_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", 
				"Audio447750_playlist.json");
		Audio447750_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void refreshPlaylistAdapter() {

        // Without a recycler nothing is shown and the autoplay step below is skipped too. The
        // first call creates the adapter, passing this activity, which implements both adapter
        // listener interfaces; later calls swap the playlist into the existing adapter.
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
        	
	        PlaylistAdapter adapter = new PlaylistAdapter(
	        		this,
	        		this,
	        		this,
	        		playlist, 
	                R.layout.audio_list_row_audio447750);
	        recyclerView.setAdapter(adapter);
	        
        } else {

        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
	        	adapter.setPlaylist(playlist);
        	}
        }
 
		// See if we need to restore list position. 
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// The row saved by savePlaybackState is restored here; with no saved value the list
			// scrolls to row 0.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
        
        if (playlist != null && audioService != null) {
        	// Autoplay runs only while the service is stopped or is paused on a different
        	// list, so a track that is already playing is not restarted. Both flags are cleared
        	// either way, so autoplay is tried at most once per load.
        	if (autoPlayTrackIndex >= 0) {
				// For example, a launch with AutoPlayTrack 2 while the service is stopped plays
				// row 2; if the service is already playing anything, nothing starts but the index
				// is still cleared.
				boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() &&
								!sameAsCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
	        	autoPlayTrackIndex = -1;
	        	autoPlayPending = false;
        	} else if (autoPlayPending) {
				boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() &&
						!sameAsCurrentPlaylist)) {
					playTrack(0);
				}
	        	autoPlayPending = false;
        	}
        }
	}

	// Brings the service's playlist state over to a freshly loaded playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Needs both the service and the loaded list; otherwise the service keeps whatever list it
		// has.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logDebugInfo();
				// When the service already holds this activity's playlist object, only the
				// playback state is copied below. Otherwise a service list that isSameAs rejects
				// makes the method return early, leaving the service on its other list without
				// handing over the new one.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Maintain current track index.
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service list's current index is kept only while the item at that index
					// still matches the service's current item. Otherwise the loaded list is
					// searched, first by item and then by URI; for example, if the service's item
					// at index 3 no longer matches what it plays and that track sits at index 5 of
					// the loaded list, 5 is used. An index invalid for the loaded list leaves its
					// current index unchanged.
					if (playingIndex == -1 ||
							!AudioItem.isSameTrack(
									servicePlaylist.getItem(playingIndex), 
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = loadedPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = loadedPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(playingIndex)) {
						loadedPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copied only when the service had a list, so the loaded list carries the
				// service's state. The service is then given the loaded list and start position 0.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private SharedPreferences getPrefs() {
		// A fixed-name preferences file for the shuffle and repeat modes, unlike getPreferences,
		// which holds this activity's scroll and track state.
		return getSharedPreferences("com.selririx.lagunatal2018.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Applies the mode to the service, the local list, the indicator and preferences in that
		// order; toasts only for a non-empty message, so the options-menu path, which passes null,
		// stays silent.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	
	    if (toastMessage != null && toastMessage.length() > 0) {
	    	showToast(toastMessage);
	    }
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored name, defaulting to OFF's name, and converts it with valueOf, which
		// throws IllegalArgumentException for a name that is not a constant. The fallbacks below,
		// local list, then service, then OFF, apply only when no preferences object is returned.
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		
		if (repeatMode == null) {
			// Default
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
		// SHUFFLE reshuffles the local list each time it is chosen; SEQUENTIAL only changes the
		// mode field. The service's list is reshuffled only when there is no local list or its
		// content differs from the local one, so a service holding the same content as the local
		// list is not shuffled here.
		if (playlist != null) {
			playlist.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				boolean shufflePlaylist = true;
				if (playlist != null) {
					shufflePlaylist = !servicePlaylist.isSameContent(playlist);
				}
				if (shufflePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		// The rows follow the new order.
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

	    if (toastMessage != null && toastMessage.length() > 0) {
	    	showToast(toastMessage);
	    }
	}
	
	private Playlist.PlaybackMode getShuffleMode() {
		// Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL and valueOf throws
		// on an unknown name; local list, service and SEQUENTIAL serve only when preferences are
		// unavailable.
		SharedPreferences settings = getPrefs();
		Playlist.PlaybackMode playlistMode = null;
		if (settings != null) {
			String name = settings.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaybackMode.valueOf(name);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playbackMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaybackMode();
			} else {
				playlistMode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}

	private void updatePlaybackUi() {

		// The seek bar is looked up again on every call because onStop clears the cached
		// reference. The active branch runs only while the service is playing this list; otherwise
		// the controls fall back to zero times, the no_track title and a visible, non-blinking
		// time.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no title view is cached (playTrack
                    // clears it), when no status text was set, or when the text is no_track; a
                    // title set by a broadcast is otherwise left as it is.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            String song = audioService.getTrackTitle();
                            setTrackTitle(song);
                    }
                    
                    String currentTimeValue;
                    int currentTime = audioService.getPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0; the same fallback
                    // applies to the duration below.
                    if (currentTime != -1) {
                    	seekBar.setProgress(currentTime);
                        currentTimeValue = TimeFormatter.format(currentTime);
                    } else {
                    	seekBar.setProgress(0);
                        currentTimeValue = "0:00";
                    }
                    
                    setCurrentTimeText(currentTimeValue);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    
                    // progressRunnable reposts itself each second while the service keeps playing,
                    // so one post here starts the ticking.
                    if (audioService.isPlaying()) {
                    	// Should update every second.
                    	seekBar.postDelayed(progressRunnable, 1000L);
                    }
    			} else {
    				seekBar.setProgress(0);
    			}
    			
	    		// The listener is set on each refresh. Only user drags seek the service, and only
	    		// while this list is the one playing; the time label follows the drag whenever a
	    		// service is bound.
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				if (fromUser) {
	    					if (audioService != null) {
	    						if (isPlayingCurrentPlaylist()) {
	    							audioService.seekTo(progress);
	    						}
		                        String currentTimeValue = TimeFormatter.format(progress);
		                        setCurrentTimeText(currentTimeValue);
	    					}
	                    }
	                }
	    			
	    			@Override
	                public void onStartTrackingTouch(SeekBar seekBar) {
	                }

	    			@Override
	                public void onStopTrackingTouch(SeekBar seekBar) {
	                }
	            });
	    		
	    		// Pause shows only when the service reports playing and this list is current.
	    		updatePlayPauseButtons(audioService.isPlaying());
	    		
    		} else {

        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);

        		updatePlayPauseButtons(false);
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		stopBlinking();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
    		}
    	}
	}

	/**
	 * While paused, the current time view flips between visible and invisible on each tick;
	 * currentTimeVisible holds the next state.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
			}
		}
    });

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping also forces the time view visible, since the blink may have stopped with it
		// hidden. Nothing happens while the view has not been looked up yet.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showToast(String message) {
		// Reuses one Toast created on first use and only changes its text, so quick successive
		// mode changes reuse the same toast; null or empty messages are ignored.
		if (message != null && message.length() > 0) {
		    if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    if (toast != null) {
		    	toast.setText(message);
		    	toast.show();
		    }
		}
	}
	
	private boolean hasPhoneService() {
		// Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking phone
		// service; a missing TelephonyManager counts as having it. The ringtone context entry and
		// setAudioAs use this to refuse ringtones without a phone.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        // Order matters here: the broadcast manager is fetched first because onStart registers
        // through it, the controls stub is inflated before the buttons are looked up, and the
        // recycler gets its layout manager before any adapter is attached.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio447750_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // Keep the id of the inflated layout itself.
	        stub.setInflatedId(View.NO_ID);
	        // If inflation yields no view the stub is hidden; the button lookups below then return
	        // null and each null is skipped.
	        View playerControls = stub.inflate();
	        if (playerControls == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // lets it skip some layout work.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset theme colour; it is replaced with the app default before the share
		// code passes it to AppInfo.getAppName.
		if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
		}

		boolean restoringInstance = false;
        boolean showingTrackInfoSaved = false;
        // These keys mirror onSaveInstanceState. A restored pending info item means a track info
        // fetch was interrupted, which keeps the maximum age passed to loadPlaylist below at 0.
        if (savedInstanceState != null) {

            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            // Restored so a refresh that was running before rotation still shows progress once the
            // menu is rebuilt, and the refresh item stays available.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	// Used for launched from notification.
        	autoPlayTrackIndex = 
        			intent.getIntExtra("AutoPlayTrack", -1);

        	intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        
		// Does playlist need to be loaded?
		if (!Audio447750_PlaylistManager.isLoadingOrExpanding(this)) {

			// Expandable lists go through the manager service and arrive later via
			// PlaylistManagerReceiver; the others are built here synchronously from the four
			// resource arrays with the stored modes and shown at once.
			playlistExpandable = Playlist.isExpandable(
					this, 
	        		 						R.array.Audio447750_track_types,
	        		 						R.array.Audio447750_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
		        // Stays 0 while the info dialog is showing or state is being restored. Otherwise
		        // one day is passed as the maximum age.
		        long maxAgeMilliseconds = 0;
		        
		        // If we're not rotating and not restoring, try to load automatically.
		        if (!showingTrackInfo && !restoringInstance) {
		        	maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
		        loadPlaylist(maxAgeMilliseconds);
			} else {
		      	// Construct playlist as files.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.key = "Audio447750/playlist_873250_495624_447750";
	    		
	    		expander = expander.withTracks(
	        		this,
	    			R.array.Audio447750_track_files, 
	    			R.array.Audio447750_track_titles, 
	    			R.array.Audio447750_track_descriptions, 
	    			R.array.Audio447750_track_types);
	    		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	    		expander.playbackMode = getShuffleMode();
	    		expander.repeatMode = getRepeatMode();
	    		expander.ownerClass = getClass().getName();
	    		playlist = expander.build();
	    		
				refreshPlaylistAdapter();
			}

		} else {

			// The manager is already busy, so no new request is sent. On a fresh start
			// expandability is recomputed; after rotation the values restored from the bundle are
			// kept, and refresh progress is shown again while an expansion runs.
			if (savedInstanceState == null) {
				// Playlist expandable
				playlistExpandable = Playlist.isExpandable(
						this, 
		        		 						R.array.Audio447750_track_types,
		        		 						R.array.Audio447750_track_files);
				needRefreshAction = playlistExpandable;
			}
        	if (Audio447750_PlaylistManager.isExpanding(this)) {
	        	updateRefreshMenuItem();
        	}
		}

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadBanner(
				this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// When we have no theme color read the default.
		int color = -1;
		applyThemeColors(color);
    }

	private void applyThemeColors(int color) {
		// -1 means derive the light tint from the toolbar theme's foreground colour; if that theme
		// attribute cannot be resolved the previous light tint stays. The dark tint is the theme's
		// secondary text colour derived from the light one, or equals it when no toolbar theme
		// exists. Playback controls and text take the light tint, the shuffle and repeat
		// indicators the dark one until their own update methods retint them for the active mode.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				lightTintColor = color;
			}
		} else {
			lightTintColor = color;
		}
		darkTintColor = lightTintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			darkTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), lightTintColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(lightTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(lightTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(lightTintColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(lightTintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(lightTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(lightTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(darkTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(darkTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(lightTintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the controls background alone; the text colour is passed on
		// regardless, where -1 again means a theme lookup.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Dialog 2 is the track info dialog and 3 the progress dialog; preparing 3 is what starts
    	// the background fetch, so each showDialog(3) with a pending item starts a fetch or shows
    	// empty metadata.
    	switch(id) {
    	case 2:
    		{
    			// Each optional section shows its heading, rule and text together, or hides all
    			// three with GONE when its string is null or empty. setTrackInfo stores empty
    			// artist, album and year, so after it only title, stream details and description
    			// can appear.
    			if (showingTrackInfo) {
    				if (trackInfoView != null) {
        				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        				if (tv != null) {
        					// A missing or empty title shows the track_has_no_title text instead.
        					String title = 
        							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
        									trackInfoTitle :
        									getString(R.string.track_has_no_title);
        					tv.setText(title);
        				}
        				
        				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        				View artistRule = trackInfoView.findViewById(R.id.artist_line);
        				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        					if (artistHeading != null) {
        						artistHeading.setVisibility(View.VISIBLE);
        					}
        					if (artistRule != null) {
        						artistRule.setVisibility(View.VISIBLE);
        					}
        					if (tv != null) {
        						tv.setText(trackInfoArtist);
        						tv.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (artistHeading != null) {
        						artistHeading.setVisibility(View.GONE);
        					}
        					if (artistRule != null) {
        						artistRule.setVisibility(View.GONE);
        					}
        					if (tv != null) {
        						tv.setVisibility(View.GONE);
        					}
        				}
        				
        				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        				View albumRule = trackInfoView.findViewById(R.id.album_line);
        				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        					if (albumHeading != null) {
        						albumHeading.setVisibility(View.VISIBLE);
        					}
        					if (albumRule != null) {
        						albumRule.setVisibility(View.VISIBLE);
        					}
        					if (tv != null) {
        						tv.setText(trackInfoAlbum);
        						tv.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (albumHeading != null) {
        						albumHeading.setVisibility(View.GONE);
        					}
        					if (albumRule != null) {
        						albumRule.setVisibility(View.GONE);
        					}
        					if (tv != null) {
        						tv.setVisibility(View.GONE);
        					}
        				}
        				
        				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        				View yearRule = trackInfoView.findViewById(R.id.year_line);
        				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        				if (trackInfoYear != null && trackInfoYear.length() > 0) {
        					if (yearHeading != null) {
        						yearHeading.setVisibility(View.VISIBLE);
        					}
        					if (yearRule != null) {
        						yearRule.setVisibility(View.VISIBLE);
        					}
        					if (tv != null) {
        						tv.setText(trackInfoYear);
        						tv.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (yearHeading != null) {
        						yearHeading.setVisibility(View.GONE);
        					}
        					if (yearRule != null) {
        						yearRule.setVisibility(View.GONE);
        					}
        					if (tv != null) {
        						tv.setVisibility(View.GONE);
        					}
        				}

        				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
        				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        					if (shoutcastHeading != null) {
        						shoutcastHeading.setVisibility(View.VISIBLE);
        					}
        					if (shoutcastRule != null) {
        						shoutcastRule.setVisibility(View.VISIBLE);
        					}
        					if (tv != null) {
        						tv.setText(trackInfoShoutcast);
        						tv.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (shoutcastHeading != null) {
        						shoutcastHeading.setVisibility(View.GONE);
        					}
        					if (shoutcastRule != null) {
        						shoutcastRule.setVisibility(View.GONE);
        					}
        					if (tv != null) {
        						tv.setVisibility(View.GONE);
        					}
        				}

        				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
        				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        					if (descriptionHeading != null) {
        						descriptionHeading.setVisibility(View.VISIBLE);
        					}
        					if (descriptionRule != null) {
        						descriptionRule.setVisibility(View.VISIBLE);
        					}
        					if (tv != null) {
        						tv.setText(trackInfoDescription);
        						tv.setVisibility(View.VISIBLE);

        						// The scroll is posted so it runs after the dialog view has been
        						// laid out; before layout there is no content height to scroll
        						// within. The offset comes from the bundle after rotation, or is 0
        						// after showTrackInfo.
        						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        						if (scrollView != null) {
        							scrollView.post(new Runnable() {
        								@Override
        								public void run() { 
        									scrollView.scrollTo(0, trackInfoScrollY);
        									}
        								});
        						}
        					}
        				} else {
        					if (descriptionHeading != null) {
        						descriptionHeading.setVisibility(View.GONE);
        					}
        					if (descriptionRule != null) {
        						descriptionRule.setVisibility(View.GONE);
        					}
        					if (tv != null) {
        						tv.setVisibility(View.GONE);
        					}
        				}
    				}
    			}
    			break;
    		}
    	case 3:
        	{
        		// The item is set before showDialog(3) by the context menu, or restored from the
        		// bundle after rotation.
        		final AudioItem item = pendingTrackInfoItem;
        		if (item != null) {
        			
			        // Live items fetch stream info only when the URL differs from lastBadUrl;
			        // otherwise empty metadata is shown at once.
			        if (item.streamInfo.isLive()) {
			        	// Only fetch stream info if we haven't yet.
				        if (hasNewTrackInfo(item.uri)) {
			                pendingTrackInfoItem = item;
			            	StreamInfoTask.DownloadListener trackInfoCallback = new TrackInfoDownloadListener(this, item);
			        		StreamInfoTask streamInfoTask = new StreamInfoTask( 
			        				trackInfoCallback );
			            	trackInfoTask = streamInfoTask;
			    			streamInfoTask.execute(item.uri);
			    			return;
				        }
			        	showTrackInfo(item, TrackMetadata.empty());
			        	return;
		            }

	                pendingTrackInfoItem = item;
	            	TrackInfoCallback trackInfoCallback = new TrackInfoLoadedCallback(this, item);

	                // Local assets are opened through AssetManager.openFd; other non-live items
	                // are handed to FileInfoTask by URI. The asset path prefixes the playlist
	                // folder when one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3",
	                // and an empty folder gives "a.mp3".
	                if (item.isAsset()) {
			        	// Start the asset fetch.
			        	AssetInfoTask assetInfoTask = new AssetInfoTask( trackInfoCallback ); 
			        	trackInfoTask = assetInfoTask;
			        	try {
				        	String localPath = item.uri;
			        		String folder = playlist.folder;
			        		String assetPath = folder != null && !"".equals(folder) ?
			        				folder + "/" + localPath : localPath;
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
		                    assetInfoTask.execute(descriptor);
		                    return;
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared so a
							// later request starts fresh, and TrackInfoEmptyRunnable is posted to
							// the main handler.
							e.printStackTrace();
							
							// Hide the dialog now if we can't async fetch.
							trackInfoTask = null;
			                pendingTrackInfoItem = null;
		                	if (handler != null) {
		                		handler.post(new TrackInfoEmptyRunnable(this, item));
		                	}
		                	return;
						}
					}

			        // Start the file info fetch.
	                FileInfoTask fileInfoTask = new FileInfoTask( trackInfoCallback ); 
                	trackInfoTask = fileInfoTask;
                	fileInfoTask.execute(item.uri);
                	return;
        		}

				// With no pending item, TrackInfoErrorRunnable is posted instead.
				if (handler != null) {
        			handler.post(new TrackInfoErrorRunnable(this));
				}
        	}
        	break;
    	}
    }
    
	private boolean hasNewTrackInfo(String url) {
		// Null counts as not new, and so does a URL equal to lastBadUrl.
		return url != null &&
				!url.equals(lastBadUrl);
	}
    
    private void updatePlayPauseButtons(boolean isPlaying) {

    	// Exactly one of the two buttons ends up visible when both exist: pause only when the
    	// caller says playing and the service is playing this list, play in every other case,
    	// including another list playing. Buttons are looked up lazily and a missing one is
    	// skipped.
    	boolean playing = isPlaying && isPlayingCurrentPlaylist();
    	if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
    	if (playButton != null) {
    		if (!playing) {
    			playButton.setVisibility(View.VISIBLE);
    		} else {		    			
				playButton.setVisibility(View.GONE);
    		}
    	}
    	
    	if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		if (!playing) {
    			pauseButton.setVisibility(View.GONE);
    		} else {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    private void updateRefreshMenuItem() {
    	// With the refresh item present its action view is expanded to show progress; otherwise
    	// the request is remembered in startProgressPending, which onCreateOptionsMenu and the
    	// saved bundle carry forward.
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
		} else {
			startProgressPending = true;
		}
    }
    
    private void hideRefreshProgress() {

    	// Collapses the progress view if the menu item exists and clears the pending flag in every
    	// case, so a finished or failed expansion is not shown again after the menu is rebuilt.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}

    	startProgressPending = false;
    }

	private boolean isPlayingCurrentPlaylist() {
		// Compares with isSameAs rather than by reference. Most service commands, the playback UI
		// refresh and the service broadcast receiver depend on this check.
		return audioService != null && 
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isLocalFileAvailable(String filePath) {
		// Requires a bound cache service and a non-empty path, then checks that the file at the
		// cache service's mapped path exists; this disk check is made from the background sync
		// task.
		return audioCacheService != null &&
				filePath != null &&
				filePath.length() > 0 &&
				new File(audioCacheService.getFilePath(filePath)).exists();
	}
    
	/**
	 * Runs on a background thread and brings each cache entry for this list in line with the files
	 * on disk and with the player. An entry marked downloaded but unavailable loses the flag; one
	 * with status DOWNLOADED but no flag gets the flag when its file exists, otherwise its status
	 * becomes NONE. With the service bound, queued entries are downloaded when auto-download is
	 * on, other PLAYING or STREAMING entries become STOPPED, and the service's current track gets
	 * PLAYING, STREAMING or PAUSED. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the creator before execute; doInBackground reads it without a null check.
		 */
		private Audio447750 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			
			if (activity.playlist != null && 
					activity.audioCacheService != null) {

				// Cache settings are read once per run; with the cache disabled every downloaded
				// entry counts as unavailable and loses its flag.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();   		
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				// Handle playlist playing state.
				if (activity.audioService != null) {
					boolean playingPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When the service is playing another list, rows are compared with an empty
					// item rather than with the service's track.
					AudioItem currentTrack = playingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
						
					final int size = activity.playlist.size();
					// isCancelled is checked per item, so onStop's cancel ends the loop early;
					// updates already made stay.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem currentItem = activity.playlist.getItem(i);
						if  (currentItem != null) {
							
							String itemUrl = currentItem.uri;
							boolean isCurrentTrack = currentItem.matches(currentTrack);
							
							// See if entry already cached.
							if (activity.audioCacheService.containsItem(itemUrl)) {
								
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.downloaded) {
									// An entry counts as available only when the cache is enabled
									// and the local file exists.
									boolean available =
											cacheEnabled &&
											activity.isLocalFileAvailable(
													itemUrl);
									
									if (!available) {
										activity.audioCacheService.setDownloaded(
												itemUrl,
												false);
										changed = true;
									}
									
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										boolean available =
												cacheEnabled &&
												activity.isLocalFileAvailable(
														itemUrl);
										if (available) {
											activity.audioCacheService.setDownloaded(
													itemUrl,
													true);	
										} else {
											activity.audioCacheService.setStatus(
													itemUrl,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.status;
								// Only streamable, non-live items are queued for download; live
								// streams are skipped even when marked QUEUED.
								if (autoDownload && 
									state == CacheItem.CacheState.QUEUED) {
									
									// Queue it up.
									if (currentItem.isStreamable() && !currentItem.streamInfo.isLive()) {
										activity.audioCacheService.downloadItem(currentItem.uri);
									}
									
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {

									// A PLAYING or STREAMING entry that is not the current track
									// of this list in the service is set to STOPPED.
									boolean setWaiting = true;
									if (playingPlaylist && isCurrentTrack) {
										setWaiting = false;
									}
									if (setWaiting) {
										activity.audioCacheService.setStatus(
												itemUrl,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Update specifically for the current track.
							if (playingPlaylist && isCurrentTrack) {
								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped player
								// leaves the status set above.
								CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(
											itemUrl,
											state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setStatus(
											itemUrl,
											state);
									changed = true;
								}
							}
						}
					}
				} else {
					
					// Without a player only the downloaded flag is reconciled; queued and playing
					// states are left as stored.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {

						AudioItem currentItem = activity.playlist.getItem(i);
						if  (currentItem != null) {
							
							String itemUrl = currentItem.uri;
							
							// See if entry already cached.
							if (activity.audioCacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.downloaded) {
									boolean available =
											cacheEnabled &&
											activity.isLocalFileAvailable(
													itemUrl);
									if (!available) {
										activity.audioCacheService.setDownloaded(
												itemUrl,
												false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										boolean available =
											cacheEnabled &&
											activity.isLocalFileAvailable(
													itemUrl);
										if (available) {
											activity.audioCacheService.setDownloaded(
													itemUrl,
													true);
										} else {
											activity.audioCacheService.setStatus(
													itemUrl,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}						
				}
			}  else if (activity.playlist != null) {

				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * Redraws only for an uncancelled run that changed something and while the recycler
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed &&
						activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The most recent sync task, replaced on each cache connect and each LOADED broadcast, and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private void updateShuffleIndicator(Playlist.PlaybackMode playbackMode) {
		// SHUFFLE keeps the current image and takes the light tint; SEQUENTIAL resets the shuffle
		// image and takes the dark tint. Tints come from applyThemeColors, so a call before it
		// uses the initial field values.
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int tintColor;
			switch (playbackMode) {
			case SEQUENTIAL:
    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			tintColor = darkTintColor;
    			break;
			case SHUFFLE:
				tintColor = lightTintColor;
    			break;
    		default:
    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffle.setColorFilter(darkTintColor, PorterDuff.Mode.SRC_IN);
    			return;
			}
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one image; OFF and ALL_TRACKS use the plain repeat
		// image. The final filter uses the light tint for both active modes and the dark tint for
		// OFF.
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int tintColor;
			switch (repeatMode) {
			case OFF:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = darkTintColor;
				break;
			case ONE_TRACK:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = lightTintColor;
				break;
			case ALL_TRACKS:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tintColor = lightTintColor;
				break;
			default:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeat.setColorFilter(darkTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		// Both modes come from preferences, so the indicators match what getShuffleMode and
		// getRepeatMode report.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetSeekBar() {
		// Used when playback stops: the bar and the current time go back to zero while the total
		// time stays as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the player's five broadcasts. Every broadcast is dropped
		 * unless the service is playing this list, so another list's events leave these controls
		 * alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

    	    String action = intent.getAction();
    	    
    	    boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
    	    if (!playingCurrentPlaylist) {
    	    	return;
    	    }
    	    
    		if ("com.selririx.lagunatal2018.broadcast.STATE_CHANGED".equals(action)) {
    			String value = intent.getStringExtra("com.selririx.lagunatal2018.extra.STATE");
    			intent.getIntExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
    			// The state string is parsed with valueOf, so a missing or unknown value throws.
    			// Preparing shows the pause button and a zero time, Stopped resets the bar and
    			// clears the title unless it already shows no_track, Playing refreshes the whole
    			// UI and restarts the progress ticks, and Paused starts the time blinking. Each
    			// state change then redraws the rows.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
    			switch (state) {
    			case Preparing:
    				if (audioService != null) {
            			setTrackTitle(audioService.getTrackTitle());
    				}
    				updatePlayPauseButtons(true);
    				stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
    				break;
    			case Stopped:
    				resetSeekBar();
    				updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
    				}
    				break;
    			case Playing:
    				updatePlaybackUi();
					updatePlayPauseButtons(true);
                    stopBlinking();
    				break;
    			case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
    				break;
    			default:
    				break;
    			}
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    			
    		} else if ("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED".equals(action)) {
	
    			if (seekBar != null) {
	    			int position = intent.getIntExtra("com.selririx.lagunatal2018.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
    			}
    			
    		} else if ("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String trackName = intent.getStringExtra("com.selririx.lagunatal2018.extra.NOW_PLAYING_TEXT");
    			// An empty text shows no_track; a stopped player whose title already shows another
    			// track gets a blank title instead.
    			if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
    			} else {
    				if (audioService != null &&
    						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
    						statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					// Swallow this if another track has been set as current.
        	    		trackName = "";
    				}
    			}
    			
                setTrackTitle(trackName);    		
    		
    		} else if ("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED".equals(action)) {
    			// Nothing to do.
    		} else if ("com.selririx.lagunatal2018.broadcast.ERROR".equals(action)) {
    			// Errors appear in the title line; a null message leaves the title unchanged.
    			String errorMessage = intent.getStringExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
	                setTrackTitle(errorMessage);
    			}
    		}
		}
	}

	/**
	 * Registered in onStart for the cache service's status changes and load completions, and
	 * unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An index loaded after the binding is synced with the files; every change redraws.
			if ("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio447750.this;
				cacheSyncTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action and the item id carries the row index, which
        // onContextItemSelected decodes. The info entry needs an item at the row, the sound and
        // share entries only their enabled flags, and the ringtone entry also phone service. For
        // example, a streamable, non-live row that is not downloaded, not queued and not current
        // gets download and play (11), download (12) and play (14), plus rewind (18) if its
        // progress is above 0.
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem currentItem = playlist.getItem(index);
        	if (currentItem != null) {
	    		menu.setHeaderTitle(currentItem.title);
	    		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
    		if (ringtoneEnabled && hasPhoneService()) {
    			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationEnabled) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
    			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
    			menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
    		// Groups 11 to 19 need the bound cache service: download items follow the row's cache
    		// state, play, resume, pause and stop the player's state when the row is its current track.
    		if (currentItem != null && audioCacheService != null) {
    			CacheItem cacheItem = audioCacheService.getCacheItem(currentItem.uri);
    			boolean loading = cacheItem.status == CacheItem.CacheState.QUEUED ||
    					cacheItem.status == CacheItem.CacheState.DOWNLOADING;
    			// audioService is dereferenced below only when current is true or, for the play
    			// entry, after !current short-circuits; current implies a non-null service.
    			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
    			if (currentItem.isStreamable() && !currentItem.streamInfo.isLive() && !cacheItem.downloaded && !loading) {
    				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
    				menu.add(12, index, 0, R.string.audio_context_menu_download);
    			}
    			if (loading) {
    				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
    			}
    			if (!current || audioService.isStopped()) {
    				menu.add(14, index, 0, R.string.audio_context_menu_play);
    			}
    			if (current && audioService.isPaused()) {
    				menu.add(15, index, 0, R.string.audio_context_menu_resume);
    			}
    			if (current && audioService.isPlaying()) {
    				menu.add(16, index, 0, R.string.audio_context_menu_pause);
    			}
    			if (current && !audioService.isStopped()) {
    				menu.add(17, index, 0, R.string.audio_context_menu_stop);
    			}
    			if (current || cacheItem.progress > 0) {
    				menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    			}
    			if (cacheItem.downloaded) {
    				menu.add(19, index, 0, R.string.audio_context_menu_delete);
    			}
    		}
        }
	}
    
	private boolean canWriteSettings() {
		// Before Android M writing system settings needs no runtime grant, so true is returned;
		// from M onward Settings.System.canWrite decides.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(
			final int type, 
			final int position) {

		// Remembers what to do after the system settings screen returns. OK opens the
		// write-settings screen for this package with request code 50, which onActivityResult
		// handles; the negative button, any other button and a cancel clear the pending pair.
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		
		String title = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selririx.lagunatal2018"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		
		showConfirmDialog(
				title,
				listener,
				cancelListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 50 comes from the write-settings screen. If the grant is now present and a
		// request is pending, it continues through setAudioWithPermission, which may still ask for
		// storage permission; otherwise the pending pair is cleared. The base class sees every
		// result.
		switch (requestCode) {

		case 50:
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingPermissionType != -1 &&
						pendingPermissionIndex != -1) {
					setAudioWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the action types passed by setAudioWithPermission, mapped
		// back to ringtone, notification and alarm. The pending index is read before the pair is
		// cleared, and the pair is cleared whatever the outcome, including unrelated codes.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// An item id of -1 belongs to no row and goes straight to the base class.
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1) {
	    	return super.onContextItemSelected(item);
	    }
		
		// The group id selects the action and the item id is the track index, matching what
		// onCreateItemContextMenu adds.
		int requestType = item.getGroupId();
		
		switch (requestType) {
		case 6:
        	// Info requests store the item in pendingTrackInfoItem and show the progress dialog,
        	// whose preparation starts the fetch.
        	if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(selectedIndex);
            	if (currentItem != null) {
	        		currentItem.streamInfo.isLive();
	        		pendingTrackInfoItem = currentItem;
	        		showDialog(3);
            	}
        	}
        	break;

		case 1:
    		if (ringtoneEnabled) {
    			// Each of the three sound actions needs its enabled flag; without the
    			// write-settings grant the user is sent to the settings screen first and the
    			// action resumes in onActivityResult.
    			boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					setAudioWithPermission(
							1, 
							selectedIndex);
				} else {
					requestWriteSettingsPermission(
							1, 
							selectedIndex); 
				}
			}
			break;

		case 2:
    		if (notificationEnabled) {
    			boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					setAudioWithPermission(
							2, 
							selectedIndex);
				} else {
					requestWriteSettingsPermission(
							2, 
							selectedIndex); 
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
    			boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					setAudioWithPermission(
							3, 
							selectedIndex);
				} else {
					requestWriteSettingsPermission(
							3, 
							selectedIndex); 
				}
			}
			break;

		case 4:
    		if (shareEnabled) {
    			// Sharing one row uses buildNowPlayingText, falling back to listening_to with the
    			// app name; a missing playlist or item shows a toast instead.
    			int errorMessage = -1;
				Intent intent = null;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(selectedIndex);
					if (currentItem != null) {

						String nowPlaying = buildNowPlayingText(currentItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = AppInfo.getAppName(this, themeColor);
							nowPlaying = getString(
									R.string.listening_to, 
									nowPlaying);
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
					    intent.setType("text/plain");
					    intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);  
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				} 
				
				if (intent != null) {
					startActivity(intent);
				} else if (errorMessage != -1) {
					Toast toast = Toast.makeText(
							this, 
							errorMessage,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			break;

		case 11: {
        	if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(selectedIndex);
            	if (currentItem != null && currentItem.isStreamable() &&
            			!currentItem.streamInfo.isLive()) {
            		// Builds a PendingIntent for AudioService's play action with the row index,
            		// player type, playlist id, the manager's action prefix and the title, plus a
            		// nested PendingIntent that reloads the playlist file. Each gets a fresh
            		// request code from RequestCodes, because PendingIntents whose intents differ
            		// only in extras would otherwise resolve to an existing one. The play
            		// PendingIntent is handed to the cache download as its autoplay intent.
            		int requestCode = RequestCodes.next();
            		Playlist currentPlaylist = playlist;
            		String title = currentItem.title;
            		Intent playIntent = new Intent(
            				"com.selririx.lagunatal2018.audio.action.PLAY",
            				null,
            				this,
            				AudioService.class);
            		playIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", selectedIndex);
            		playIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
            		if (currentPlaylist != null) {
            			playIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_ID", currentPlaylist.id);
            		}
            		playIntent.putExtra(
            				"com.selririx.lagunatal2018.extra.PLAYLIST_MANAGER_PREFIX",
            				Audio447750_PlaylistManager.getActionPrefix());
            		if (title != null && !title.isEmpty()) {
            			playIntent.putExtra("com.selririx.lagunatal2018.extra.TITLE", title);
            		}
            		Intent loadIntent = Audio447750_PlaylistManager.createLoadIntent(
            				this, 
            				"Audio447750_playlist.json");
            		playIntent.putExtra(
            				"com.selririx.lagunatal2018.extra.PLAYLIST_LOAD_INTENT",
            				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            		PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            		// A null PendingIntent means playback cannot be arranged, so the user is told
            		// and no download is started.
            		if (playPendingIntent == null) {
            			Toast.makeText(
            					this, 
            					R.string.error_unable_to_start_audio_service, 
            					Toast.LENGTH_LONG).show();
            			return true;
            		}
            		// A bound cache service queues the download directly; otherwise the cache
            		// service is started with a DOWNLOAD intent carrying the URI, the autoplay
            		// flag and the play PendingIntent.
            		if (audioCacheService != null) {
            			audioCacheService.enqueueDownload(currentItem.uri, false, true, playPendingIntent);
            		} else {
            			Intent cacheDownload = new Intent(
            					"com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD",
            					null,
            					getApplicationContext(),
            					AudioCacheService.class);
            			cacheDownload.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", currentItem.uri);
            			cacheDownload.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", true);
            			cacheDownload.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT", playPendingIntent);
            			startService(cacheDownload);
            		}

            		getAnalyticsEventName();
            		getActivityTitleForAnalytics();
            	}
        	}
			break;
		}

		case 14:
		case 15: {

			// Play and resume both go through playTrack, which sends a fresh play request for that
			// row.
			playTrack(selectedIndex); 

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		}
		case 16: {
			if (audioService != null && playlist != null) {
				// Pause the track.
				boolean playerActive = playlist.isSameAs(audioService.getPlaylist()) && 
									   playlist.isCurrentIndex(selectedIndex);

				// Pause acts only when this list is playing in the service and isCurrentIndex
				// accepts the chosen row. Autoplay is turned off before the request is sent.
				if (playerActive) {
	    		    audioService.startPosition = 0;
			    	audioService.setAutoPlay(false);
		    		Intent pauseIntent = new Intent(
		    				audioService.getPauseAction(), 
		    				null, 
		    				Audio447750.this, 
		    				audioService.getClass());
		    		startService(pauseIntent);
				}
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null) {
				// Stop the track.
				boolean playerActive = playlist.isSameAs(audioService.getPlaylist()) && 
									   playlist.isCurrentIndex(selectedIndex);

				// Same rule as pause: only this list's current row in the service is stopped, with
				// autoplay turned off first.
				if (playerActive) {
	    		    audioService.startPosition = 0;
			    	audioService.setAutoPlay(false);
		    		Intent stopIntent = new Intent(
		    				audioService.getStopAction(), 
		    				null, 
		    				Audio447750.this, 
		    				audioService.getClass());
		    		startService(stopIntent);
				}
			}
			break;
		}
		case 18: {
			// Rewind seeks the player to 0 when this list is playing that row, and resets the
			// cache's stored progress for the row's URI whenever the cache service is bound. The
			// rows are redrawn when either happened.
			if (audioService != null && playlist != null) {
				boolean playerActive = playlist.isSameAs(audioService.getPlaylist()) && 
						   playlist.isCurrentIndex(selectedIndex);
				boolean refreshListView = false;
				
				if (playerActive) {
	    		    audioService.startPosition = 0;
			    	audioService.setAutoPlay(false);
			    	audioService.seekTo(0);
				    if (audioCacheService != null) {
				    	audioCacheService.setProgress(
								playlist.getItemUri(selectedIndex), 
								0);
			    	}
			    	refreshListView = true;
				} else {
		    		if (audioCacheService != null) {
				    	audioCacheService.setProgress(
								playlist.getItemUri(selectedIndex), 
								0);
			    		refreshListView = true;
				    }
				}
				if (refreshListView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}	
				}
			}
			break;
		}
		case 12: {
        	if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(selectedIndex);
            	if (currentItem != null) {
                 	// Only streamable, non-live items are downloaded; without a bound cache
                 	// service a DOWNLOAD intent with autoplay off starts the service.
                 	if (currentItem.isStreamable() &&
                			!currentItem.streamInfo.isLive()) {

	             	   	String cachedUrl = currentItem.uri;
	             	    if (audioCacheService != null) {
	             	   		audioCacheService.downloadItem(cachedUrl);
	             	    } else {
		 					Intent cacheDownload =
									new Intent(
											"com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
			             	cacheDownload.putExtra(
			             			"com.selririx.lagunatal2018.extra.FROM_URI", cachedUrl);
			             	cacheDownload.putExtra(
			             			"com.selririx.lagunatal2018.extra.AUTOPLAY", false);
			             	
			             	startService(cacheDownload); 
			             	
	             	    }
                	}
            	}
        	}
			break;
		}
		case 13: {
        	// Cancelling needs the bound cache service; no intent is sent when it is unbound.
        	if (playlist != null && audioCacheService != null) {
            	AudioItem currentItem = playlist.getItem(selectedIndex);
            	if (currentItem != null) {
 	             	String cachedUrl = currentItem.uri;
 	             	audioCacheService.cancelDownload(cachedUrl);
            	}
        	}
			break;
		}
		case 19: {
        	if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(selectedIndex);
            	if (currentItem != null) {
	             	String cachedUrl = currentItem.uri;
	                // Deletion uses the bound service, or a DELETE intent naming the URI when
	                // unbound.
	                if (audioCacheService != null) {
	                		audioCacheService.deleteItem(cachedUrl);
	             	} else {
		             	Intent deleteFromCache = new Intent(
		             			"com.selririx.lagunatal2018.AudioCache.action.DELETE",
		             			null,
		             			getApplicationContext(),
		             			AudioCacheService.class );
		             	
		             	deleteFromCache.putExtra(
		             			"com.selririx.lagunatal2018.extra.FROM_URI", cachedUrl);
		             	
		             	startService(deleteFromCache); 
	             	}
            	}
        	}
			break;
		}
		default:
			return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, including those whose conditions were not met.
        return true;
	}
	
    /**
     * Builds "title (album, artist, year)" with missing parts dropped, adds the URL for remote
     * items, and wraps the result in listening_to. For example, title "T", artist "R" and year "Y"
     * give "T (R, Y)". With no title, only the URL is used; with neither, the text stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	
    	String nowPlaying = "";
    	if (item != null && (item.title != null && item.title.length()>0)) {

    		// Nominal song.
        	nowPlaying = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
    		
    		boolean hasAlbum = album != null && album.length() > 0;
    		boolean hasArtist = artist != null && artist.length() > 0;
    		boolean hasYear = year != null && year.length() > 0;
    		if (hasAlbum || hasArtist || hasYear) {

    			nowPlaying += " (";

    			// With an album present the parts follow it in order: album "A" and year "Y" under
    			// title "T" give "T (A, Y)". The URL is appended after a space only when the item
    			// is set to show it.
    			if (hasAlbum) {

    				nowPlaying += album;

        			if (hasArtist) {

        				nowPlaying += ", ";

        				nowPlaying += artist;
        			}

        			if (hasYear) {

        				nowPlaying += ", ";

        				nowPlaying += year;
        			}

        		} else {
        			if (hasArtist) {

        				nowPlaying += artist;

        				if (hasYear) {

        					nowPlaying += ", ";

        					nowPlaying += year;
        				}
        			} else {
    					if (hasYear) {

    						nowPlaying += year;
    					}
        			}
        		}

        		nowPlaying += ")";
    		}
    		
        	if (item.isShowingUrl()) {
        		if (nowPlaying.length() > 0) {
        			nowPlaying += " ";
        		}
        		nowPlaying += item.uri;
        	}
    	} else if (item != null &&(item.uri != null && item.uri.length() > 0)) {
    		// No song title, just show URL.
    		nowPlaying = item.uri;
    	}
    	
    	if (nowPlaying.length() > 0) {
    		nowPlaying = getString(
				R.string.listening_to, 
				nowPlaying);
    	}
		return nowPlaying;
    }

	// ----------------------------------------------------------------------
	//
	// Activity members.
	//
	// ----------------------------------------------------------------------
	
	// ----------------------------------------------------------------------
	// Shared (static) members
	// ----------------------------------------------------------------------
	
	private static boolean enabled = true;
	
	/**
	 * Static, so every instance of this activity shares one resolver.
	 */
	private static AndromoActivity.NavigationResolver navigationResolver = new AndromoActivity.NavigationResolver();

	private int toolbarColor;
	/**
	 * -1 means unset; onCreate replaces it with the app default.
	 */
	int themeColor = -1;
	/**
	 * Pending write-settings or storage request: type 1 ringtone, 2 notification, 3 alarm, paired
	 * with the row index; -1 in both means none. The type also serves as the permission request
	 * code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	private Toast toast = null;

	/**
	 * Light tint for controls and active indicators, dark tint for inactive indicators; both start
	 * with the same value and applyThemeColors recomputes them.
	 */
	private int lightTintColor = 0xDFFFFFFF;
	private int darkTintColor = 0xDFFFFFFF;
	
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested covers the gap after
	 * bindService, so onStart does not bind twice and onStop unbinds a pending bind too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Holds bindService's return value from onStart; cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate the context menu
	 * entries and their handlers; shareMenuVisible decides whether the options menu keeps its
	 * share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Obtained from the binder's service reference on connect; onServiceDisconnected leaves it set
	 * and onDestroy clears it, so most uses check for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Final, so the same receiver is registered in each onStart and unregistered in each onStop.
	 */
	private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	
	/**
	 * The list shown in the recycler; replaced by the manager's loaded list, or by the service's
	 * own instance when onServiceConnected finds the same list there.
	 */
	private Playlist playlist;

	private TextView currentTimeView;
	/**
	 * Next visibility the blink task applies to the current time view.
	 */
	private boolean currentTimeVisible = false;
	private TextView totalTimeView;
	
	private AudioCacheApi cacheApi;
	private AudioCacheService audioCacheService;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists and saved across
	 * rotation.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it.
	 */
	private View trackInfoView;
	/**
	 * Track info values filled by setTrackInfo and kept across rotation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the result is
	 * shown, the fetch fails to start or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to hasNewTrackInfo; a live URL equal to it is
	 * not fetched again.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the list and service are both ready; cleared after
	 * one attempt.
	 */
	private boolean autoPlayPending; 

	/**
	 * Null until the menu is created, and null again when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as showing the
	 * info dialog, run there.
	 */
	private final Handler handler = new Handler();

	// ----------------------------------------------------------------------
	// Activity state members
	// ----------------------------------------------------------------------

	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * startProgressPending holds a progress request made while no refresh item existed;
	 * needRefreshAction keeps the refresh item in the menu. Both survive rotation through the
	 * bundle.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; saved and restored, and it keeps onCreate's
	 * maximum playlist age at 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Row to play once the service and list are ready; -1 means none, and it is reset after one
	 * attempt.
	 */
	private int autoPlayTrackIndex = -1;

    // ----------------------------------------------------------------------
	// AudioService interaction
 	// ----------------------------------------------------------------------
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference yields the service, which may
			// be null; the UI refresh below then takes its inactive branch.
			audioService = 
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			// Restart the timer for the play/pause track blinking.
			if (audioService != null && isPlayingCurrentPlaylist() && 
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// Sync playlist entry (after rotation) or playlist (if service lost it).
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
		    	if (servicePlaylist != null && servicePlaylist.size() != 0) {
		    		// Post-rotation, make sure service playlist and playlist are in sync.
		    		if (playlist.isSameAs(servicePlaylist)) {
		    			// Adopting the service's instance makes the activity and the service share
		    			// one playlist object, so index and mode changes made on either side are
		    			// seen by both. Start position and autoplay are reset in both branches.
		    			playlist = servicePlaylist;
				        audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
		    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
		    		}
		    	} else {
		    		// Restore playlist to service.
		    		audioService.setPlaylist(playlist);
			        audioService.startPosition = 0;
		    		audioService.setAutoPlay(false);
		    	}

		    	// Same autoplay as in refreshPlaylistAdapter, but without its stopped or paused
		    	// check. The index is cleared so a later load does not play it again.
		    	if (autoPlayTrackIndex >= 0) {
		    		playTrack(autoPlayTrackIndex);
		    		autoPlayTrackIndex = -1;
		    		autoPlayPending = false;
		    	} else if (autoPlayPending) {
		    		playTrack(0);
		    		autoPlayPending = false;
		    	}
			}
			
			// Indicators are refreshed last, once the service state is known.
			updateModeIndicators();
		}
		
		@Override
        public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Switches the cache to its shared data file and then asks it to load this activity's
			// own file; a LOADED broadcast starts another sync through AudioCacheServiceReceiver,
			// while a first sync runs at once.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio447750_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio447750.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	private void playTrack(int trackIndex) {
        // The index is set on the local list even when no service is bound; playback needs an
        // adapter item at that index and a service. The play intent carries only the index, since
        // the service has just been given the list.
        if (playlist != null) {
        	playlist.setCurrentIndex(trackIndex);
        }
        
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    	if (currentItem != null &&
    			audioService != null) {
    		audioService.setPlaylist(playlist);
	        audioService.startPosition = 0;
	    	audioService.setAutoPlay(false);
    		Intent intent = new Intent(
    				audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
	  		intent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", trackIndex);
    		startService(intent);
    		
    		// Prevent transient track title due to delay in calling updatePlaybackUi().
    		trackTitleView = null;
    		
        	// When not yet bound, the same play intent is used to bind, and the connection
        	// callback refreshes the UI; otherwise the UI is refreshed now.
        	if (!serviceBound) {
        		bindRequested = true;
        		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updatePlaybackUi();
        	}
    	}
	}
	
	private Runnable progressRunnable = new Runnable() {
		// Reposts itself every 1000 ms while the service reports playing and stops otherwise; a
		// missing seek bar or service also ends the chain.
		@Override
		public final void run() { 
			// Make sure the service hasn't gone away.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
                        seekBar.setProgress(position);
						String timer = TimeFormatter.format(position);
						setCurrentTimeText(timer);
				    } else {
				    	seekBar.setProgress(position);
						String time = "0:00";
				    	setCurrentTimeText(time);
				    }
				    if (audioService.isPlaying()) {
				        // Should update every second.
				    	seekBar.postDelayed(this, 1000L);
				    }
				}
			}
		}
	};

	private void setCurrentTimeText(String time) {
		// The view is looked up lazily and cached; a missing view is skipped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		
		// statusText is updated before the view check so the text is kept even without a view;
		// onStop and playTrack clear the cached view so the next call looks it up again.
		statusText = title;
		
		if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
		}

        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other throws
		// IllegalArgumentException.
		int resourceId;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		
		return getString(resourceId);
	}
	
	private void setAudioAs(int index, int ringtoneType) {
    	
        // Checks run in order: mounted external storage, a valid row, a non-live item and, for
        // ringtones, phone service; each failure shows a toast. The work itself happens in
        // SetRingtoneService, which receives the item, playlist folder and type.
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isExternalStorageAvailable) {
        	
        	String message = getString(
	    		R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)
			);

        	Toast toast = Toast.makeText(
        		this, 
        		message, 
        		Toast.LENGTH_LONG
        	);
        		 
        	toast.show();
        	
        	return;
        }

		if (playlist != null) {
			AudioItem currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (currentItem != null) {
				if (currentItem.streamInfo.isLive()) {
		        	String message = getString(
				    		R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)
						);

				    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				    toast.show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Build intent for passing to the ringtone service.
					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_ITEM", currentItem);
					setRingtone.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(setRingtone); 
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private void setAudioWithPermission(int type, int index) {
		
		// The pending pair is recorded before the storage check so the permission callbacks can
		// resume. Without the storage grant, a rationale dialog or a direct request is shown with
		// the type as request code, and the pair stays set for onRequestPermissionsResult; with
		// the grant the action runs and the pair is cleared.
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		int externalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (externalStorage != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio447750.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				
				showConfirmDialog(
						title,
						listener,
						cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		switch (type) {

		case 1:
			setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAudioAs(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
				listener)
		.setNegativeButton(android.R.string.cancel,
				listener)
		.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The info scroll position is saved only while the
		// dialog shows; otherwise onCreate reads the default 0.
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
       		// Save the scroll position.
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists are checked on restart. EXPANDED triggers a new expansion and
		// returns, SAVED reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			
			AdManager.refresh();
			
	        // See if the playlist is expanding.
	        PlaylistStatus status = Audio447750_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        	return;
    		}
    		if (status == PlaylistStatus.SAVED) {
	        	// Reload if the saved playlist is older than one day.
		        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and current track for both rotation and leaving
		// the screen.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Player type preference refreshed on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		
    	// The player binds with a START intent only when neither bound nor binding. The cache
    	// receiver is registered on every start; the other receivers are created only when null,
    	// and onStop nulls them, so each start registers one of each.
    	if (!serviceBound && !bindRequested) {
    		bindRequested = true;
			Intent playIntent = new Intent(
					"com.selririx.lagunatal2018.audio.action.START", 
					null,
					this,
					AudioService.class);
		  		playIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service is bound beside the player; its connection runs the cache sync.
    	if (!cacheBound) {
    		cacheBound = bindService(new Intent("com.selririx.lagunatal2018.AudioCache.action.START", null, this,
    				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	IntentFilter cacheFilter = new IntentFilter("com.selririx.lagunatal2018.AudioCache.broadcast.STATUS_CHANGE");
    	cacheFilter.addAction("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED");
    	cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    	

    	if (audioServiceReceiver == null) {
	    	IntentFilter broadcastFilter = 
	    			new IntentFilter("com.selririx.lagunatal2018.broadcast.STATE_CHANGED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.broadcast.ERROR");
	    	broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
    	    	localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
	    	}
    	}
    	
    	if (setRingtoneReceiver == null) {
	    	IntentFilter broadcastFilter = 
	    			new IntentFilter("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.SetRingtoneService.ERROR");
	    	broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
    	    	localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
	    	}
    	}
    	
    	if (playlistManagerReceiver == null) {
	    	IntentFilter broadcastFilter = 
	    			new IntentFilter("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	broadcastFilter.addAction("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.ERROR");
	    	broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
    	    	localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
	    	}
    	}
    	
    	// The UI is refreshed right away; the service connection refreshes it again once bound.
    	updatePlaybackUi();
    }
	
	@Override 
    protected void onStop() {

		super.onStop();

		// The list is saved on stop only when it is expandable and the manager is not already
		// saving or expanding. Teardown mirrors onStart: the sync task is cancelled, both services
		// unbound, all receivers unregistered, and the cached title view and seek bar dropped so
		// later calls look them up again.
		if (playlistExpandable && !Audio447750_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || bindRequested) {
    		unbindService(playerConnection);
    		serviceBound = false;
    		bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
		
	    if (audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (setRingtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    
	    if (playlistManagerReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }

    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshProgress();
	}
	
	@Override
	protected void onDestroy() {
		// Stop getting metadata for old stream.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The pending item and service reference are cleared before the base class tears down.
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();	
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 3's cancel aborts the running fetch, clears the pending item and removes the
		// dialog so a later request builds it anew. Dialog 2 clears showingTrackInfo on OK or
		// cancel, so rotation no longer restores it.
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		case 2:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
                }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override
				public void onCancel(DialogInterface dialog) { 
					showingTrackInfo = false;
				} 
			})  
			.create();
			return trackInfoDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	private void setTrackInfo(AudioItem currentItem, TrackMetadata trackInfo) {
		// Metadata counts as found only when it is non-null and not the TrackMetadata.empty()
		// instance, compared by reference. Found metadata adds the summary to the title after a
		// blank line and builds a five-line stream block: online status, current and unique
		// listeners, peak, maximum, bitrate. Otherwise the title alone is used and the block is
		// empty. Artist, album and year are cleared and the description comes from the item.
		boolean trackInfoFound = trackInfo != null &&
				trackInfo != TrackMetadata.empty();
		if (trackInfoFound) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = 
					trackInfo.getSummary().length() > 0 ?
					currentItem.title + lineSeparator + lineSeparator + trackInfo.getSummary() :
						currentItem.title;
			String onlineStatus = getString(trackInfo.online != 0 ?
					R.string.metadata_status_online :
						R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, 
					trackInfo.currentListeners,
					trackInfo.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, 
					trackInfo.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, 
					trackInfo.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, 
					trackInfo.bitrate);
			trackInfoShoutcast = onlineStatus + lineSeparator + 
					listeners + lineSeparator + 
					peak + lineSeparator +
					maxListeners + lineSeparator +
					bitrate;
		} else {
			trackInfoTitle = currentItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = currentItem.description;
	}
	
	void showTrackInfo(final AudioItem currentItem, final TrackMetadata trackInfo) {
		// Clears the task and pending item on the calling thread, then posts the dialog work to
		// the main handler, so it runs on the main thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
                	// The progress dialog is removed before the info dialog is shown, and the
                	// scroll is reset to the top.
                	removeDialog(3);
                	setTrackInfo(currentItem, trackInfo);
                	trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
        			hasNewTrackInfo(currentItem.uri);
    			}
    		});
    	}
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither triggers any work
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    
    	    if ("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	    	// Nothing to do.
    	    } else if ("com.selririx.lagunatal2018.SetRingtoneService.ERROR".equals(action)) {
    	    	// Nothing to do.
			}
		}
    }

	/**
	 * startPlaying is computed before playlist is replaced, so it compares the service's list with
	 * the old one: it stays true only when a service exists and holds no list or the same list.
	 * The loaded list then gets the stored modes, is synced with the service, shown, saved back to
	 * file, and given to the service when startPlaying holds. PLAYLIST_NOT_LOADED falls back to
	 * expansion; PLAYLIST_EXPANDED does the same as loading without saving and hides refresh
	 * progress even when no list came back.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
    	    String action = intent.getAction(); 

    	    if ("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

		    	// Only hand the list to the service if it is playing no other list.
		    	boolean startPlaying = true;
		    	if (audioService == null ||
		    			(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
		    		startPlaying = false;
		    	}

        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.PlaybackMode playbackMode = getShuffleMode();
		    			
				// Update from loaded playlist.
        		Playlist loadedPlaylist = Audio447750_PlaylistManager.getLoadedPlaylist();
		    	if (loadedPlaylist != null) {
		    		
			    	// Update list
			    	playlist = loadedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.playbackMode = playbackMode;
		    		syncServicePlaylist(playlist);

	    			// Update UI elements based on loaded playlist.
		        	refreshPlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		    		
		    		savePlaylist();

		        	if (startPlaying) {
			    		audioService.setPlaylist(playlist);
				    	audioService.startPosition = 0;
		        	}
		    		
		    		updatePlaybackUi();
		    		
					// Restart the timer for the play/pause track blinking.
					if (audioService != null && isPlayingCurrentPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
		    	}
	    		
	    	} else if ("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		expandPlaylist();
	    	
	    	} else if ("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

		    	// Only hand the list to the service if it is playing no other list.
		    	boolean startPlaying = true;
		    	if (audioService == null ||
		    			(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
		    		startPlaying = false;
		    	}
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.PlaybackMode playbackMode = getShuffleMode();

				// Update from loaded playlist.
	    		Playlist loadedPlaylist = Audio447750_PlaylistManager.getLoadedPlaylist();
		    	if (loadedPlaylist != null) {
		    		
			    	// Update list
			    	playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.playbackMode = playbackMode;
	        		syncServicePlaylist(playlist);

		    		// Update UI controls.
		        	refreshPlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		    		
		        	if (startPlaying) {
			    		audioService.setPlaylist(playlist);
				    	audioService.startPosition = 0;
		        	}
		    		
		    		// Don't save, the expanding code already has.
		    	}
				
				hideRefreshProgress();
	    	} else if ("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		// Nothing to do.
	    	} else if ("com.selririx.lagunatal2018.Audio447750.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String value = 
	    				intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS");
	    		if (value != null) {
		    		// valueOf throws for an unknown status name. Only ERROR_EXPANDING hides
		    		// refresh progress; loading and saving errors are ignored.
		    		PlaylistStatus status = PlaylistStatus.valueOf(value);
		    		switch (status) {
		    		case ERROR_LOADING:
		    			break;
		    			
		    		case ERROR_SAVING:
		    			break;
		    			
		    		case ERROR_EXPANDING:
		    			hideRefreshProgress();
		    			break;
		    			
		    		default:
		    			break;
		    		}
	    		}
			}
		}
    }
}
