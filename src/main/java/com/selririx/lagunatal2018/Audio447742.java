/*
 * Runs one audio screen around a playlist that its manager service loads, or expands from resource
 * arrays, and reports through local broadcasts. The screen binds to AudioService in onStart and
 * unbinds in onStop. The play and seek controls act on the service only when it holds this
 * screen's list; otherwise they move the screen's own cursor or show idle values. Track info uses
 * the deprecated dialog API in a fixed order: showing dialog 3 runs onPrepareDialog, which starts
 * a task for pendingTrackInfoItem. The task's callback fills the info fields, sets infoReady and
 * shows dialog 2, whose onPrepareDialog copies those fields into trackInfoView.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen 447742: its playlist, kept by its manager (loaded from Audio447742_playlist.json, or built
 * from the R.array.Audio447742_track_* arrays and saved there), played through AudioService with
 * the music controls. A
 * row's context menu asks for the track's info: dialog 3 waits while a task fetches it, and the
 * callbacks nested at the end (TrackInfoDownloadListener etc.) fill and show dialog 2, or report
 * that there is none.
 */
public class Audio447742 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {

    /**
     * Ids for the deprecated showDialog and removeDialog calls: 2 is the info dialog, and 3 is the
     * progress dialog shown during a fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Prefix of the player's actions; onStart builds its receiver filter by appending names such
     * as STATE_CHANGED.
     */
    private static final String BROADCAST = "com.selririx.lagunatal2018.broadcast.";
    /**
     * Prefix of the extra keys that are put on player intents and read back in
     * AudioServiceReceiver.
     */
    private static final String EXTRA = "com.selririx.lagunatal2018.extra.";
    /**
     * Used both to load the saved list and, as FILENAME, to save the list after expanding.
     */
    private static final String PLAYLIST_FILE = "Audio447742_playlist.json";

    /** The live stream whose status page gave no status (codes -1, -3); it is not asked again. */
    volatile String lastBadUrl;

    /** The texts of dialog 2; it shows them while infoReady is set. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * For files this holds the year from the tags and fills the year section of dialog 2.
     */
    String infoLabel;
    /**
     * For live streams this holds the status lines; the file paths leave it empty.
     */
    String infoNotes;
    String infoDescription;
    /**
     * Set just before dialog 2 is shown, cleared by its OK button or by cancelling it, and kept
     * across recreation.
     */
    boolean infoReady;

    /**
     * The fetch now running; stopTask cancels it and sets this to null.
     */
    private TrackInfoTask trackInfoTask;
    /** The track whose info dialog 3 waits for. */
    private AudioItem pendingTrackInfoItem;
    /**
     * Inflated when dialog 2 is first created and null before that, so displayInfoOverlay checks
     * it.
     */
    private View trackInfoView;

    /**
     * Built with the activity, so the progress timer and the posted info runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the manager or the service connection supplies a list; showPlaylist may swap in
     * the service's own copy.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Set when the service connects, and cleared in onStop and on disconnect; every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService, so onStop only unbinds a binding that succeeded.
     */
    private boolean serviceBound;
    /**
     * Non-null only while registered, which keeps a second onStart from registering it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** The controls take the toolbar's text colour, as on the other screens. */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // The base class always passes -1 as text, its value for no colour.
        ThemeUtils.tintControls(this, text, R.id.play, R.id.pause, R.id.prev, R.id.next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout through the setContentView hook, so the findViewById
        // calls below can find their views.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio447742_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout. Inflation has to come
        // before the loop below looks up the buttons.
        controlsStub.setInflatedId(View.NO_ID);
        controlsStub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the timer and the receiver,
                // which would otherwise seek the player. The second test stops a drag from seeking
                // while another list is playing.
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

        // Keys and array order match onSaveInstanceState: title, artist, album, label, notes,
        // description.
        if (savedInstanceState != null) {
            lastBadUrl = savedInstanceState.getString("FailedItemId");
            infoReady = savedInstanceState.getBoolean("InfoReady");
            String[] info = savedInstanceState.getStringArray("Info");
            if (info != null) {
                infoTitle = info[0];
                infoArtist = info[1];
                infoAlbum = info[2];
                infoLabel = info[3];
                infoNotes = info[4];
                infoDescription = info[5];
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // playlist is still null here; showPlaylist hands the adapter its list later.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447742));
        // With no list yet, previous and next start disabled and faded.
        enableAndRefreshPrevNextButtons();
        // The manager loads the saved list (PLAYLIST_NOT_LOADED: expand the arrays); a request
        // still running from an earlier instance reports to this one.
        if (!Audio447742_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio447742_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }

        // Makes the hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // Player type 0 goes with the START action; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent startIntent = new Intent("com.selririx.lagunatal2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            serviceBound = bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "TRACK_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // The manager supplies its own prefix, so its three broadcasts are matched under that
            // prefix.
            String prefix = Audio447742_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Before the service connects, audioService is null, so this shows idle controls and "no
        // track".
        updateServiceUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the one-second timer before audioService is set to null below.
        handler.removeCallbacks(progressUpdater);
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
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

    /** Builds the list from the track arrays in the manager, which saves it. */
    private void expandPlaylist() {
        // The seed carries this list's key and the owning class. Its built list becomes the
        // manager's current list before the expand request goes out.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        seed.key = "Audio447742/playlist_873250_495624_447742";
        seed.ownerClass = getClass().getName();
        Audio447742_PlaylistManager.setCurrentPlaylist(seed.build());
        String extra = "com.selririx.lagunatal2018.PlaylistManager.extra.";
        // The extras name the four track arrays and the file to save to. When the expansion is
        // done, the manager's PLAYLIST_EXPANDED broadcast brings the list back to showPlaylist.
        startService(new Intent(Audio447742_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio447742_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio447742_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio447742_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio447742_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio447742_track_types)
                .putExtra(extra + "FILENAME", PLAYLIST_FILE)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    /** Shows a list from the manager; when the service plays the same list, the service's copy. */
    private void showPlaylist(Playlist list) {
        playlist = list;
        if (audioService != null) {
            Playlist playing = audioService.getPlaylist();
            // Three cases. If the service holds the same list, the screen takes the service's
            // object, so both share one cursor. If the service has no list or an empty one, it is
            // handed this list. If it is playing another list, it is left alone.
            if (playlist.isSameAs(playing)) {
                playlist = playing;
            } else if (playing == null || playing.size() == 0) {
                // Nothing to play yet: hand over this list, without starting it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        enableAndRefreshPrevNextButtons();
        updateServiceUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch running now is lost: a restored dialog 3 has no pending item and reports so.
        outState.putString("FailedItemId", lastBadUrl);
        outState.putBoolean("InfoReady", infoReady);
        outState.putStringArray("Info", new String[] {infoTitle, infoArtist, infoAlbum, infoLabel, infoNotes, infoDescription});
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class walks these names and returns the first that is an activity of this app.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 that RecyclerView uses for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6: track info; the item id is the track's index.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items from other groups, and any selection made before a list is loaded, go to the
        // default handling.
        if (menuItem.getGroupId() != 6 || playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the track's index, as set in onCreateItemContextMenu.
        AudioItem item = playlist.getItem(menuItem.getItemId());
        if (item != null) {
            // onPrepareDialog starts the fetch for the pending item.
            pendingTrackInfoItem = item;
            // The first showDialog creates the dialog through onCreateDialog; every showDialog
            // then runs onPrepareDialog, which starts the fetch.
            showDialog(DIALOG_GET_TRACK_INFO);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Until the service connects, all four buttons do nothing.
        if (audioService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands this list to the service each time, so it also switches the player
                // away from any other list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // -1 (no track chosen yet) plays the first.
                startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                        .putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
                break;
            case R.id.pause:
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                break;
            case R.id.prev:
            case R.id.next:
                // One branch serves both buttons; next is true only for R.id.next.
                boolean next = v.getId() == R.id.next;
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                            null, this, AudioService.class));
                } else {
                    // Another list plays: only this list's cursor moves.
                    if (next) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    // The rows are redrawn so the moved cursor shows.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    private void playTrack(int index) {
        // Does nothing before a list and a service exist, or for an index outside the list.
        if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The cursor moves first, so the rows mark the chosen track and the service receives the
        // list with that index current.
        playlist.setCurrentIndex(index);
        // The service plays this whole list, from the index given.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Shows the player's track, times and play or pause; idle controls while it plays another list. */
    private void updateServiceUi() {
        // Removing the pending run first keeps two timer chains from running when the UI is
        // refreshed twice.
        handler.removeCallbacks(progressUpdater);
        // ours needs both this list and a loaded track; otherwise the state reads as Stopped.
        boolean ours = isPlayingThisPlaylist() && audioService.hasTrack();
        AudioService.PlaybackState state = ours ? audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing, so pause stays visible while a track buffers.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(ours);
        setText(R.id.track_title, ours ? audioService.getTrackTitle() : getString(R.string.no_track));
        // Without a track the duration is -1. The bar's maximum is clamped to 0, and the formatter
        // still receives the -1.
        int duration = ours ? audioService.getDuration() : -1;
        seekBar.setMax(Math.max(duration, 0));
        setText(R.id.time_total, TimeFormatter.format(duration));
        // Runs once now; the runnable reposts itself while playback continues.
        progressUpdater.run();
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts every 1000 ms only while this list is playing. Once it stops,
            // updateServiceUi or a new start restarts the timer.
            int position = isPlayingThisPlaylist() ? audioService.getPosition() : -1;
            seekBar.setProgress(Math.max(position, 0));
            setText(R.id.time_current, TimeFormatter.format(position));
            if (isPlayingThisPlaylist() && audioService.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** Previous and next step through the list once it has tracks; without any they are off and faded. */
    void enableAndRefreshPrevNextButtons() {
        // An empty list, like a missing one, turns both buttons off at alpha 0.4; one track or
        // more gives full alpha.
        boolean enabled = playlist != null && playlist.size() > 0;
        for (int id : new int[] {R.id.prev, R.id.next}) {
            View button = findViewById(id);
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /** The fetch has answered, or could not start: it is dropped, so the next request starts anew. */
    void stopTask() {
        if (trackInfoTask != null) {
            // Passing true also interrupts the task's thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /** Readies dialog 2 for a new answer: the item no longer waits, and the info starts at its top. */
    void displayInfoOverlay() {
        pendingTrackInfoItem = null;
        if (trackInfoView != null) {
            // Dialog 2 is reused, so without this a long earlier text would stay scrolled down.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * The status of a live stream has arrived (TrackInfoDownloadListener). StreamInfoTask delivers
     * TrackMetadata.empty() after a failed fetch: then TrackInfoErrorRunnable reports it. Posted,
     * because this may run inside onPrepareDialog of dialog 3, before that dialog shows.
     */
    static void handleTrackMetadata(final Audio447742 screen, final AudioItem item, final TrackMetadata metadata) {
        screen.stopTask();
        screen.displayInfoOverlay();
        // Identity comparison: only the exact TrackMetadata.empty() instance counts as a failure,
        // as does null.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            screen.handler.post(new TrackInfoErrorRunnable(screen));
            return;
        }
        screen.handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismisses dialog 3 before dialog 2 is filled and shown.
                screen.removeDialog(DIALOG_GET_TRACK_INFO);
                String nl = System.getProperty("line.separator");
                String song = metadata.getSummary();
                // Example: title "Radio" with summary "Song" gives "Radio", a blank line, then
                // "Song"; an empty summary leaves just "Radio".
                screen.infoTitle = song.length() > 0 ? item.title + nl + nl + song : item.title;
                screen.infoArtist = "";
                screen.infoAlbum = "";
                screen.infoLabel = "";
                // Five lines: online or offline (chosen by online != 0), current and unique
                // listeners, peak, maximum, and bitrate.
                screen.infoNotes = screen.getString(metadata.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + nl + screen.getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners)
                        + nl + screen.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + nl + screen.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + nl + screen.getString(R.string.metadata_bitrate, metadata.bitrate);
                screen.infoDescription = item.description;
                screen.enableAndRefreshPrevNextButtons();
                // infoReady has to be set before showDialog, because onPrepareDialog fills the
                // views only while it is true.
                screen.infoReady = true;
                screen.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Created only once; later shows reuse this view, and onPrepareDialog refills it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops a recreated screen from showing the old info
                            // again.
                            infoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            infoReady = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GET_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling drops the fetch and the pending item. removeDialog then makes the
                    // next request build a fresh dialog, so its onPrepareDialog starts a new
                    // fetch.
                    stopTask();
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // After recreation the restored strings refill the dialog here, provided infoReady was
        // saved as true.
        if (id == DIALOG_TRACK_INFO && infoReady) {
            // An empty or null title falls back to the "no title" text. The other sections hide
            // instead.
            setInfoText(R.id.title_text, infoTitle != null && infoTitle.length() > 0 ? infoTitle
                    : getString(R.string.track_has_no_title));
            showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoLabel);
            showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoNotes);
            showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses how to fetch: a live stream gets its status page, an asset or a file gets
            // its tags, and no item reports an error.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // Nothing to fetch (a restored dialog): report that there is no info.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.streamInfo.isLive()) {
                // A stream whose status already failed skips the network and takes the same path
                // as a failed fetch.
                if (item.uri.equals(lastBadUrl)) {
                    handleTrackMetadata(this, item, TrackMetadata.empty());
                } else {
                    StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                try {
                    // The asset path is the list's folder plus the item's uri. AssetInfoTask
                    // closes the descriptor it is given.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The tags cannot be read: the dialog shows title and description only.
                    handler.post(new TrackInfoEmptyRunnable(this, item));
                }
            } else {
                FileInfoTask task = new FileInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    private void setInfoText(int id, String text) {
        ((TextView) trackInfoView.findViewById(id)).setText(text);
    }

    /** Shows heading, line and text of one section of dialog 2 with the value, or hides them when it is empty. */
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        // Example: a null or "" value hides the heading, line and text together, so a hidden
        // section leaves no gap.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        trackInfoView.findViewById(textId).setVisibility(visibility);
        setInfoText(textId, value);
    }

    /** Follows the player while it plays this screen's list. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the player are ignored while it is playing another list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action) || (BROADCAST + "TRACK_CHANGED").equals(action)) {
                updateServiceUi();
                enableAndRefreshPrevNextButtons();
                // The rows mark the current track.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // Without the extra the bar and the time fall back to 0.
                int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // An empty or missing text falls back to "no track".
                setText(R.id.track_title, title != null && title.length() > 0 ? title : getString(R.string.no_track));
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (text != null) {
                    // The error text replaces the title; without the extra the title stays
                    // unchanged.
                    setText(R.id.track_title, text);
                }
            }
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and this unwraps it.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            // A list that arrived before the service connected is synchronised with the service
            // now.
            if (playlist != null) {
                showPlaylist(playlist);
            } else {
                updateServiceUi();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Receives the Audio447742 PlaylistManager broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED show
            // the manager's current list when it has one.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // nothing saved yet: build it from the arrays
                expandPlaylist();
            } else if (Audio447742_PlaylistManager.getCurrentPlaylist() != null) {
                showPlaylist(Audio447742_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    static final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

        final Audio447742 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Audio447742 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata metadata) {
            // Success and the empty-metadata failure both go through handleTrackMetadata.
            handleTrackMetadata(owner, item, metadata);
        }

        @Override
        public final void onError(String source, int code) {

            // Only ERROR_HTTP_STATUS and ERROR_NO_METADATA record the stream URL. Other codes
            // are ignored, and no dialog is dismissed here.
            switch (code) {

                case StreamInfoTask.ERROR_HTTP_STATUS:
                case StreamInfoTask.ERROR_NO_METADATA:
                    // The recorded URL makes the next request for this stream skip the network in
                    // onPrepareDialog.
                    owner.lastBadUrl = source;
                    break;

            }

        }

    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final Audio447742 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio447742 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Dialog 3 is dismissed before dialog 2 is shown. A null trackInfo leaves artist, album and
         * label empty rather than null. infoReady is set before the overlay and dialog read the
         * fields.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);

            // The task has delivered its result, so it is cleared and the next request starts
            // afresh.
            owner.stopTask();

            owner.infoTitle = item.title;
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                // The year goes into the label field, which dialog 2 shows in its year section.
                owner.infoLabel = trackInfo.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoLabel = "";
            }
            owner.infoNotes = "";
            owner.infoDescription = item.description;

            owner.enableAndRefreshPrevNextButtons();

            owner.infoReady = true;

            owner.displayInfoOverlay();

            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class TrackInfoEmptyRunnable implements Runnable {

        final Audio447742 owner;
        final AudioItem item;

        TrackInfoEmptyRunnable(Audio447742 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;

        }

        /**
         * Same end state as the callback with null info: the overlay is displayed once the fields
         * are filled and infoReady is set.
         */
        @Override
        public final void run() {
            // Posted when the asset could not be opened; dialog 3 is dismissed just as on success.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);

            owner.stopTask();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoLabel = "";
            owner.infoNotes = "";
            owner.infoDescription = item.description;

            owner.enableAndRefreshPrevNextButtons();

            owner.infoReady = true;

            owner.displayInfoOverlay();

            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio447742 owner;

        TrackInfoErrorRunnable(Audio447742 owner) {
            this.owner = owner;

        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and reports the failure. The info fields and infoReady are left
            // untouched.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);

            // Example: a stream whose status failed closes dialog 3 and shows this long toast, and
            // dialog 2 does not open.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }

    }
}
