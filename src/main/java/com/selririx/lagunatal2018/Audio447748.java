/*
 * Shows a track list that Audio447748_PlaylistManager loads, and plays it through a bound
 * AudioService, keeping the controls in step with the service. onCreate asks the manager to load
 * the saved list. A NOT_LOADED broadcast makes PlaylistManagerReceiver expand the list from
 * resource arrays, while LOADED or EXPANDED hands it to showPlaylist. onStart binds the service
 * and registers both receivers, and onStop undoes all three; service broadcasts, the connection
 * callback and a one-second repeating runnable all lead to updateServiceUi. Track info uses two
 * dialogs: the context menu sets pendingTrackInfoItem and opens dialog 3, whose onPrepareDialog
 * starts a task; the task's callback fills the trackInfo fields and opens dialog 2, and those
 * fields survive recreation through the saved state.
 */
package com.selririx.lagunatal2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Activity that shows and plays the Audio447748 track list.
 */
public class Audio447748 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Id of the dialog that shows the collected track info; onPrepareDialog fills it from the
     * trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog; preparing it is what starts the info fetch for
     * pendingTrackInfoItem.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Name of the saved playlist file, used both when loading it and as the target when an
     * expanded list is saved.
     */
    private static final String PLAYLIST_FILE = "Audio447748_playlist.json";

    /**
     * Prefix for the intent extra keys exchanged with AudioService, such as TRACK_INDEX,
     * PLAYER_TYPE and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.selririx.lagunatal2018.extra.";

    /**
     * Prefix for the local broadcast actions from AudioService; the filter in onStart and the
     * comparisons in AudioServiceReceiver must build the same names from it.
     */
    private static final String BROADCAST = "com.selririx.lagunatal2018.broadcast.";

    /**
     * Static, so one resolver serves every instance; isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.NavigationResolver parentChecker = new AndromoActivity.NavigationResolver();

    /**
     * Flag indicating that Track/Episode info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Texts for dialog 2. Each is written by a fetch callback, read by onPrepareDialog, and saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * ShoutCast metadata.
     */
    String trackInfoShoutcast;

    /**
     * Shown last in dialog 2; every fill path copies it from the item.
     */
    String trackInfoDescription;

    /**
     * The item whose info we're getting; set while dialog 3 waits.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Track info task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last stream that gave no metadata (set by the stream listener); it is not asked again.
     */
    volatile String lastBadUrl;

    /**
     * Track info scroll-y position.
     */
    int trackInfoScrollY;

    /**
     * Created when the activity is built on the main thread, so the runnables posted to it,
     * including progressUpdater and the track info results, run on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * These two receivers are null while unregistered; onStart registers one only when it is null,
     * and onStop unregisters it and clears it, so neither is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected; the code here checks it for null before use,
     * either directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onServiceConnected. Together with serviceBound
     * it keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The list the adapter shows; it may be the service's own instance when showPlaylist finds the
     * same content.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Content view of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach its
     * text and scroll views; null until dialog 2 is first created.
     */
    private View trackInfoView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** The controls take the toolbar's text colour, as on the other screens. */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        ThemeUtils.tintControls(this, text, R.id.play, R.id.pause, R.id.prev, R.id.next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers both receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Audio447748_activity_title);

        // set the player views
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub adds the play, pause, prev and next buttons, the seek bar and the
        // indicators to the layout; the lookups that follow depend on it.
        controlsStub.setLayoutResource(R.layout.music_controls);
        controlsStub.setInflatedId(View.NO_ID);
        controlsStub.inflate();
        // All four controls share this activity as their listener, and onClick tells them apart by
        // view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen keeps no shuffle or repeat mode.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this list. The progress
                // that updateServiceUi sets arrives with fromUser false, so it does not loop back
                // into seekTo.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The track info state is restored so that a reopened dialog 2 is refilled by
        // onPrepareDialog, a pending item can restart its fetch, and a stream that gave no
        // metadata is still skipped.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // With no saved position, the default of 0 puts the info at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // The list has a podcast feed, so the manager loads the saved copy (or expands the
        // arrays); a request still running from an earlier instance reports to this one.
        if (!Audio447748_PlaylistManager.isLoadingOrExpanding(this)) {
            // do not use a cache age limit if info dialogs are/were showing
            loadPlaylist((showingTrackInfo || pendingTrackInfoItem != null) ? 0L : DateUtils.DAY_IN_MILLIS);
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds only once. serviceBinding is set before the call, so a second onStart before the
        // connection arrives does not bind again, and BIND_AUTO_CREATE creates the service if
        // needed.
        if (!serviceBound && !serviceBinding) {
            final Intent startIntent = new Intent("com.selririx.lagunatal2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            serviceBinding = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The four actions are built from BROADCAST and must match the strings
        // AudioServiceReceiver compares against.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // NOT_LOADED leads to expansion, while LOADED and EXPANDED deliver the list; see
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio447748_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio447748_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio447748_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes at once, because the service may still be bound from before, and broadcasts
        // are not received while the screen is stopped.
        updateServiceUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the one-second refresh, so the updater does not keep reposting itself while the
        // screen is stopped.
        handler.removeCallbacks(progressUpdater);

        // Also covers a bind that has not connected yet; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stop the info fetch started for this instance.
        if (trackInfoTask != null) {
            // Cleared after cancelling so that nothing later treats this task as running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropped so the destroyed activity keeps no reference to the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A fetch still in progress is started again by the next instance's dialog 3.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved even when null, so a restored instance goes on skipping a stream that gave no
        // metadata.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while dialog 2 is up; otherwise the stored value
        // is saved, which is 0 after each new result.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Ask the playlist manager to load the saved playlist; PLAYLIST_NOT_LOADED means expand.
     *
     * @param maxAgeMillis Maximum age of the saved playlist, 0 for any.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The maximum age travels as an extra. For example, onCreate passes
        // DateUtils.DAY_IN_MILLIS, so a copy older than one day counts as too old, while 0 accepts
        // a copy of any age.
        Intent intent = Audio447748_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Expand the playlist from the track arrays; the manager saves it afterwards.
     */
    private void expandPlaylist() {
        // Explicit intent to the manager; its action is the manager's own prefix followed by
        // action.EXPAND.
        Intent intent = new Intent(Audio447748_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio447748_PlaylistManager.class);

        // The manager expands the list it holds: an empty one with this screen's key.
        Playlist.PlaylistExpander assetBuilder = new Playlist.PlaylistExpander(this);
        // The empty list with this key must be set as current before startService, because the
        // manager expands whatever list it holds when the intent arrives.
        assetBuilder.key = "Audio447748/playlist_873250_495624_447748";
        Audio447748_PlaylistManager.setCurrentPlaylist(assetBuilder.build());

        // The four arrays are passed as resource ids, so the manager reads them itself.
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio447748_track_files);
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio447748_track_titles);
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio447748_track_descriptions);
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio447748_track_types);
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With this set, the expanded list is written to PLAYLIST_FILE, so a later load can find
        // it without expanding again.
        intent.putExtra(Audio447748_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Show a loaded or expanded list. When the service plays the same tracks, its copy (with its
     * current track) is the one shown.
     */
    private void showPlaylist(Playlist newPlaylist) {
        // With no bound service, svcPlaylist is null and the new list is always used.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // For example, if the service is playing track 4 of a list with the same content, the rows
        // show the service's list with its current index 4 rather than a fresh copy.
        playlist = newPlaylist.isSameContent(svcPlaylist) ? svcPlaylist : newPlaylist;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created once, with this activity as its click and context menu listener;
        // later lists only replace its data.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447748));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound and the shown list matches the service's; seeking,
        // prev, next and the service broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A tap on track item.
     */
    @Override
    public void onItemClick(final int item) {
        // Negative positions are dropped here; indexes beyond the list are caught by isValidIndex
        // in playTrack.
        if (item >= 0) {
            playTrack(item);
        }
    }

    /**
     * Start playing the specified track.
     *
     * @param trackIndex The 0-based index of the track to play.
     */
    private void playTrack(int trackIndex) {
        // There is nothing to play without a list or a bound service, or when the index is out of
        // range.
        if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The index is stored on the list itself, which the service receives next, so the rows and
        // the service agree on the current track.
        playlist.setCurrentIndex(trackIndex);

        // the service needs the entire playlist; the TRACK_INDEX extra picks the track
        audioService.setPlaylist(playlist);
        // Playback starts at the beginning of the track. These fields are set on the service
        // object directly, before the play intent reaches it.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The play action comes from the service instance. Sending it with startService makes the
        // service a started service, so it does not depend on this screen's binding.
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        startIntent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        startService(startIntent);
    }

    @Override
    public void onClick(View v) {
        // Without a bound service, none of the buttons can act.
        if (audioService == null) {
            return;
        }
        Intent svc = null;
        switch (v.getId()) {
            case R.id.play:
                // Play hands over this screen's list each time, replacing any list the service was
                // given before.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // -1 (no current track) plays the first one
                svc = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                svc.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra(EXTRA + "PLAYER_TYPE", 0);
                break;

            case R.id.pause:
                // Pause applies to whatever the service is playing, even when
                // isPlayingThisPlaylist is false.
                svc = new Intent(audioService.getPauseAction(), null, this, AudioService.class);
                break;

            case R.id.prev:
                // Prev and next are sent only when the service plays this list; otherwise the
                // press does nothing.
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getPreviousAction(), null, this, AudioService.class);
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getNextAction(), null, this, AudioService.class);
                }
                break;
        }
        if (svc != null) {
            startService(svc);
        }
    }

    /**
     * Update the title, times, seek bar and buttons from the service.
     */
    private void updateServiceUi() {
        // Any pending refresh is dropped first, so at most one updater is queued however often
        // this runs.
        handler.removeCallbacks(progressUpdater);
        // active requires this list and a loaded track. When it is false, the title shows
        // no_track, both times show 0 and the seek bar is disabled.
        boolean active = isPlayingThisPlaylist() && audioService.hasTrack();
        boolean playing = active && audioService.isPlaying();
        int position = active ? audioService.getPosition() : 0;
        int duration = active ? audioService.getDuration() : 0;

        setTrackTitle(active ? audioService.getTrackTitle() : getString(R.string.no_track));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
        seekBar.setEnabled(active);
        // Negative values from the service are clamped to 0 before they reach the seek bar.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));

        // exactly one of play and pause is visible
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            // While playing, the next refresh is posted one second ahead. Each run reposts it,
            // which gives a one-second tick that ends when playback stops or onStop removes it.
            handler.postDelayed(progressUpdater, 1000);
        }

        // the rows show the current track
        if (recyclerView.getAdapter() != null) {
            // Redrawing all the rows lets the adapter mark the current track; the adapter stays
            // null until the first list arrives.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    /**
     * Reposted by updateServiceUi itself for as long as playback continues.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateServiceUi();
        }
    };

    /**
     * Callback from playlist item context menu.
     *
     * @param menu   The context menu to create.
     * @param itemId The track index; it becomes the entry's item id.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
        // The menu stays empty when there is no list or getItem returns null for the index.
        final AudioItem item = playlist != null ? playlist.getItem(itemId) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // group 6: track info
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(final MenuItem item) {
        // Selections from other groups get the default handling; group 6 is the only group this
        // screen adds.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // The progress dialog starts the fetch in onPrepareDialog.
        final AudioItem trackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (trackInfoItem != null) {
            // Stored before showDialog, because onPrepareDialog for dialog 3 reads it to start the
            // fetch.
            pendingTrackInfoItem = trackInfoItem;
            showDialog(DIALOG_GET_TRACK_INFO);
        }
        // Returns true even when no item was found, so the selection is consumed either way.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so that later fills can reach it; the dialog built
                // here is reused by later showDialog calls.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by either way clears the flag, so onSaveInstanceState
                                // stops saving the dialog as open and onPrepareDialog stops
                                // filling it.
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

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop the fetch; the next showDialog creates the dialog anew
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        // Clearing the pending item keeps a later onSaveInstanceState from
                        // restarting the cancelled fetch.
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the flag is set. After a restart, the restored fields and flag
            // make the recreated dialog show the same text.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                // A section whose value is empty is hidden. For example, a stream result shows
                // only the title, Shoutcast status and description, because showTrackInfo empties
                // artist, album and year.
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                // restore the scroll position once the new text is laid out
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // trackInfoScrollY is read when the runnable runs: 0 after any new result, the
                // saved value after a restart.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // This runs on every showing of dialog 3, including the one replayed after recreation,
            // so each showing starts one fetch for the pending item.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // Nothing to wait for (the item was not kept): report that there is no info.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.streamInfo.isLive()) {
                // The comparison calls equals on the item's uri, so a null lastBadUrl never
                // matches.
                if (item.uri.equals(lastBadUrl)) {
                    // this stream gave no metadata before; it is not asked again
                    showTrackInfo(item, TrackMetadata.empty());
                } else {
                    StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                    // Stored before execute so that a cancel or onDestroy can stop the task.
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                // Assets are opened as a file descriptor through the AssetManager;
                // TrackInfoLoadedCallback receives the result.
                AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = assetTask;
                try {
                    String folder = playlist.folder;
                    // The list's folder is joined to the uri when it has one: folder music and uri
                    // a.mp3 give music/a.mp3, while a null or empty folder uses the uri alone.
                    assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // An asset that cannot be opened still opens dialog 2 with only the title and
                    // description, rather than the error toast.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    handler.post(new TrackInfoEmptyRunnable(this, item));
                }
            } else {
                // Any other item is passed to FileInfoTask by its uri, with the same callback as
                // assets.
                FileInfoTask fileTask = new FileInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    /**
     * Show one labelled section of the track info dialog, or hide it when the value is empty.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Show the stream status fetched for a live item in dialog 2. Without a status (the fetch
     * failed now, or the stream is lastBadUrl) there is no info to show: dialog 3 closes with the
     * "unable to get track info" toast.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the task and the pending item first, so that onSaveInstanceState no longer
        // restarts this fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (metadata == null || metadata == TrackMetadata.empty()) {
            handler.post(new TrackInfoErrorRunnable(this));
            return;
        }

        // must show item's properties after closing the progress dialog
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                final String nl = System.getProperty("line.separator");

                // When a summary exists, it goes two line breaks below the title. For title Song
                // and summary Live, the text is Song, then a blank line, then Live.
                trackInfoTitle = metadata.getSummary().length() > 0 ? item.title + nl + nl + metadata.getSummary() : item.title;
                // Five lines joined with the platform line separator: online or offline, current
                // and unique listeners, peak listeners, maximum listeners and bitrate.
                trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                        + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                // A stream result has no artist, album or year, so showInfoSection hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // a new result starts at the top
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * PlaylistManagerReceiver receives the Audio447748 PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio447748_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // nothing saved, or too old: build the list again from the arrays
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                final Playlist loadedPlaylist = Audio447748_PlaylistManager.getCurrentPlaylist();
                // A null current list is ignored, which leaves the previous list on screen.
                if (loadedPlaylist != null) {
                    showPlaylist(loadedPlaylist);
                    // Refreshes after showing the list, so the controls reflect whether the new
                    // list is the one the service plays.
                    updateServiceUi();
                }
            }
        }
    }

    /**
     * AudioServiceReceiver receives AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // events of another screen's list are not shown here
            if (!isPlayingThisPlaylist()) {
                return;
            }
            final String action = intent.getAction();
            // Error and now-playing texts replace only the title line; the other controls keep
            // their state until the next refresh.
            if ((BROADCAST + "ERROR").equals(action)) {
                setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                setTrackTitle(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            } else {
                // STATE_CHANGED or POSITION_CHANGED
                updateServiceUi();
            }
        }
    }

    /**
     * Event handler for service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName svcName, final IBinder binder) {
            // The service comes from the binder's serviceReference; the check below allows for a
            // null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;
            if (playlist != null && audioService != null) {
                // Showing the list again lets showPlaylist switch to the service's copy now that
                // the service is known.
                showPlaylist(playlist);
            }
            updateServiceUi();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Passes loaded track details back to the owner together with the item they were requested for.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
        final Audio447748 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Audio447748 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata metadata) {
            // Hands the result to showTrackInfo, which does its UI work through posted runnables.
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String source, int code) {
            // Only ERROR_HTTP_STATUS and ERROR_NO_METADATA store the source in lastBadUrl; any
            // other error is ignored.
            if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_NO_METADATA))
                owner.lastBadUrl = source;
        }
    }

    /**
     * Receives the result of AssetInfoTask or FileInfoTask for one item and fills dialog 2
     * directly, without posting to the handler.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio447748 owner;
        final AudioItem item;
        TrackInfoLoadedCallback(Audio447748 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * A null result still opens track info dialog 2, with artist, album and year set to empty
         * strings. Title and description always come from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared, because this path only holds track info.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // Clearing the pending item keeps a later save from restarting a fetch that has
            // already finished.
            owner.pendingTrackInfoItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Opens track info dialog 2 showing only the item's title and description. Every other field is
     * set to an empty string.
     */
    static final class TrackInfoEmptyRunnable implements Runnable {
        final Audio447748 owner;
        final AudioItem item;

        TrackInfoEmptyRunnable(Audio447748 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Does the same as TrackInfoLoadedCallback with a null result; onPrepareDialog posts
            // it when the asset cannot be opened.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Dismisses dialog 3 and reports the failure in a toast instead of opening track info.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio447748 owner;

        TrackInfoErrorRunnable(Audio447748 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Leaves the track info fields and showingTrackInfo unchanged, so dialog 2 does not
            // open.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
