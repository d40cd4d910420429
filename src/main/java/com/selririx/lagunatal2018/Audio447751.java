/*
 * Shows one audio playlist in a RecyclerView, playing it through a bound AudioService and caching
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it. The playlist is built from resource
 * arrays or loaded and expanded by Audio447751_PlaylistManager, whose broadcasts swap it in and
 * merge it with the player's copy. The control bar follows the player through broadcasts, a seek
 * poll and a time display that blinks while paused. Row context menus set sounds, share, download,
 * control playback and fetch track info in background tasks.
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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own listener three times over: control-bar clicks arrive in onClick, and
 * refreshPlaylistView hands this object to the PlaylistAdapter for row clicks and row context
 * menus.
 */
public class Audio447751 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Static fields
    private static boolean useDefaults = true;

    /**
     * Static, so one resolver is shared by every instance of this screen; isParentReachable asks
     * it with the key "material".
     */
    private static NavigationResolver navigationResolver = new NavigationResolver();

    /**
     * Holds the last swatch colour that was not -1 and paints the music control bar's background;
     * it stays 0 until onToolbarSwatchReady supplies a colour.
     */
    private int toolbarColor;

    /**
     * Set from the return value of bindService in onStart, so it turns true once binding is
     * requested, not when the connection arrives; onStop and onServiceDisconnected clear it, and
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;

    // Services
    private AudioCacheService audioCacheService;

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so none is registered twice within one start/stop cycle.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Obtained in onCreate; every receiver goes through it, so they only hear broadcasts sent with
     * LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Async Tasks
    private CacheSyncTask cacheSyncTask;

    // Dialogs
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the text of the info dialog; onSaveInstanceState stores them
     * and onCreate reads them back, so a recreated activity can refill the dialog in
     * onPrepareDialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched; it is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate request a fresh playlist load with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever of StreamInfoTask, AssetInfoTask or FileInfoTask onPrepareDialog started;
     * onDestroy and the progress dialog's cancel listener cancel it, and showTrackInfoDialog drops
     * it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * hasNewUrl compares against this value; a live item whose uri equals it skips the stream
     * fetch. It is saved under "LastBad7Html", and volatile makes each write visible to other
     * threads.
     */
    volatile String lastBadUrl;

    // UI fields
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;

    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the one on
     * screen rather than queuing another toast.
     */
    private Toast toast = null;

    /**
     * True while the info dialog is up; its OK button and cancel listener clear it, and it decides
     * whether onPrepareDialog fills the dialog at all.
     */
    boolean showingTrackInfo;

    // Player control fields
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both -1 when no request is waiting. They carry the menu group and row position through the
     * storage permission prompt and the write-settings screen so the request can be resumed
     * afterwards.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so the
     * next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private int displayRotation = -1;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView first sees a bound service and a playlist plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the order is: keep the service reference, refresh controls, restart the
        // blinker when our playlist is paused, reconcile the two playlists, run any pending
        // autoplay, then repaint the mode icons from the stored preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference comes from the binder's serviceReference; everything after this checks
            // audioService for null, so a null result only leaves the controls disabled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so controls first reflect whatever
            // playlist the service already holds; the autoplay branch below refreshes them again
            // through playTrackAt.
            refreshControls();
            if (audioService != null) {
                // Check for starting blinker
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets our playlist but with start position 0 and autoplay off,
                // so it is loaded without starting playback.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    // Use the service's copy of the playlist
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Check for autoplay
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Refresh shuffle and repeat modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is pointed at its files, its index load is requested, and a
     * CacheSyncTask reconciles the playlist rows with it right away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchFile is called with the shared name before requestLoad gets this screen's own
            // name; a LOADED broadcast that follows starts another CacheSyncTask in
            // AudioCacheServiceReceiver.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio447751_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio447751.this);
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // onStop also clears this flag after unbinding, so a disconnect and a stop both let
            // the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheApi cacheHelper;

    // Toggles the current time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the visibility from blinkVisible and then flips it, so ticks
            // alternate visible and invisible; resetBlink stops the timer and leaves the time
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays: it copies the position to the seek bar and
     * time label, then posts itself again only while isPlaying holds, so a pause ends the loop
     * until refreshControls posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            String time;
            // A position of -1 means the player has none; the label then reads "0:00" rather than
            // a formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(position);
                time = "0:00";
            }
            setCurrentTime(time);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /**
     * A swatchColor of -1 means none was found, so the bar keeps its colour; the text colour goes
     * to applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True when the resource arrays describe a playlist that Audio447751_PlaylistManager must
     * expand; it is saved in state and makes onStop save the playlist and onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private boolean retainingConfig;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when no title view exists; it is
     * saved in state and compared with the no_track string to decide what may overwrite the title.
     */
    private String statusText;

    /**
     * Remembers that the refresh spinner should run once the refresh menu item exists;
     * onCreateOptionsMenu starts it then.
     */
    private boolean refreshProgressActive;

    /**
     * Whether the options menu keeps the refresh item at all; it is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; dialog
     * updates from background callbacks go through it.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the control stub is inflated before buttons are wired, dialog state is
     * restored before the playlist is requested, and the playlist is either requested from the
     * manager or built in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio447751_activity_title);
        // Layout-specific setup
        ViewStub musicControls = findViewById(R.id.music_controls);
        // View.NO_ID leaves the inflated root with the id from its own layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsChild = musicControls.inflate();
            // A stub that inflates nothing is hidden so it takes no space in the layout.
            if (musicControlsChild == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Runs after the stub is inflated; any control not yet in the hierarchy is left null and
        // gets no listener.
        setUpButtons();
        // Set up controls
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not resize the list itself, which lets the RecyclerView skip re-measuring
        // on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset; the default colour is later passed to AppInfo.getAppName for the
        // share-text fallback.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }
        // Restore dialog state before playlist
        boolean showingInfo;
        // showingInfo also becomes true when a track-info fetch was in progress, so either case
        // forces a load with a max age of 0 below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html"; a
            // mismatch silently restores null or false.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title view right away, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }
        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new load is started; its
        // broadcasts will deliver the playlist to PlaylistManagerReceiver.
        if (Audio447751_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes these; after recreation the saved values from the
                // bundle already apply.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio447751_track_types, R.array.Audio447751_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress means the refresh spinner should be shown, or remembered
            // until the menu exists.
            if (Audio447751_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        else {
            // Expandable playlists are requested with a max age of 0 when an info dialog was
            // showing, and with DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447751_track_types, R.array.Audio447751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Build playlist from Activity properties
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built in place from the four resource arrays; the
                // key matches the one expandPlaylist uses, and modes come from the stored
                // preferences.
                expander.key = "Audio447751/playlist_873250_495624_447751";
                expander = expander.withTracks(this, R.array.Audio447751_track_files, R.array.Audio447751_track_titles, R.array.Audio447751_track_descriptions, R.array.Audio447751_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Make sure volume control is turned to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loaded here and again in onDelayedAdLoad, into the same contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Derives colours from the toolbar theme for now; onToolbarSwatchReady may repaint them
        // with a swatch colour later.
        applyThemeColors(-1);
    }

    /**
     * Builds share text from an item: the title followed by the non-empty artist, album and year
     * in parentheses, separated by commas, plus the uri when the item shows it. For title "Song",
     * artist "A" and year "1999" the inner text is "Song (A, 1999)". An item without a title falls
     * back to its uri, and one with neither yields "" without the listening_to wrapper.
     */
    private String getListeningText(AudioItem theItem) {
        String text = "";
        if ((theItem != null) && (theItem.title != null) && (theItem.title.length() > 0)) {
            String theTitle = theItem.title;
            String theArtist = theItem.artist;
            String theAlbum = theItem.album;
            String theYear = theItem.year;
            boolean haveArtist = ((theArtist != null) && (theArtist.length() > 0));
            boolean haveAlbum = ((theAlbum != null) && (theAlbum.length() > 0));
            boolean haveYear = ((theYear != null) && (theYear.length() > 0));
            if (haveArtist || haveAlbum || haveYear) {
                theTitle += " (";
                if (haveArtist) {
                    theTitle += theArtist;
                    if (haveAlbum) {
                        theTitle += ", " + theAlbum;
                    }
                    if (haveYear) {
                        theTitle += ", " + theYear;
                    }
                }
                else if (haveAlbum) {
                    theTitle += theAlbum;
                    if (haveYear) {
                        theTitle += ", " + theYear;
                    }
                }
                else if (haveYear) {
                    theTitle += theYear;
                }
                theTitle += ")";
            }
            if (theItem.isShowingUrl()) {
                if (theTitle.length() > 0) {
                    theTitle += " ";
                }
                theTitle += theItem.uri;
            }
            text = theTitle;
        }
        else if ((theItem != null) && (theItem.uri != null) && (theItem.uri.length() > 0)) {
            text = theItem.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the pending request, then asks for the write-settings permission through the shared
     * dialog; only OK proceeds, and every other outcome clears the pending pair.
     */
    private void requestWriteSettings(int pendingType, int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Anything but OK drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package with request code 50;
                        // onActivityResult checks that code and resumes the pending setAsSound.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selririx.lagunatal2018"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio447751.this.pendingType = -1;
                        Audio447751.this.pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio447751.this.pendingType = -1;
                Audio447751.this.pendingTrack = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Checks run in this order, each failure ending in a toast: storage mounted, a playlist
     * present, a valid row, not a live stream, and telephony for ringtones only. The work itself
     * goes to SetRingtoneService.
     */
    private void setRingtoneOfType(int index, int type) {
        boolean externalStorageAvailable;
        String state = Environment.getExternalStorageState();

        // Read-only or removed storage counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams can't be used as sounds
                    if (item.streamInfo.isLive()) {
                        // A live item has no fixed file, so it cannot become a sound; the toast
                        // names the requested sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still allowed on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are what
                        // setRingtoneReceiver is registered for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447751_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bindService while the first connection is still pending;
        // onStop clears both flags after unbinding.
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.selririx.lagunatal2018.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // bindService returns whether binding was requested; only a true result marks the
            // cache as bound here.
            cacheBound = bindService(new Intent("com.selririx.lagunatal2018.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One receiver covers the service's five actions; AudioServiceReceiver ignores them
            // all unless our playlist is the one in the service.
            final IntentFilter audioFilter = new IntentFilter("com.selririx.lagunatal2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.selririx.lagunatal2018.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.selririx.lagunatal2018.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.selririx.lagunatal2018.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Puts the controls in their disabled state until a connection arrives, or refreshes them
        // if the service is already bound.
        refreshControls();
    }

    /**
     * The menu group doubles as the request code: with storage permission the sound is set now and
     * the pending pair cleared; without it the group id goes to requestPermissions, so group 1 for
     * ringtones comes back as request code 1 in onRequestPermissionsResult.
     */
    private void setAsSound(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        // Make sure external storage write permission is set
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
        else {
            int writeExternalRequestCode = type;
            // When the system advises a rationale, the request is deferred to the dialog, whose OK
            // button asks again using pendingType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio447751.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio447751.this.pendingType = -1;
                                Audio447751.this.pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio447751.this.pendingType = -1;
                        Audio447751.this.pendingTrack = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
                return;
            }
            // Request permission to write to external storage
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, writeExternalRequestCode);
        }
    }

    /**
     * Both buttons share one listener and tell OK from Cancel by the which argument; dismissing
     * the dialog any other way runs cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this).setMessage(rationale);
        aBuilder.setPositiveButton(android.R.string.ok, listener);
        aBuilder.setNegativeButton(android.R.string.cancel, listener);
        aBuilder.setOnCancelListener(cancelListener);
        aBuilder.create().show();
    }

    /**
     * Only request codes matching the three sound groups are handled here; an empty grantResults
     * array counts as refused. The pending pair is cleared afterwards for every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The write-settings screen reports no useful result, so canWriteSettings is checked again;
     * when allowed, setAsSound resumes the stored request and may still prompt for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setAsSound(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the plain icon in primaryColor; any other value gets the plain icon in
     * secondaryColor and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing and the service holds our playlist, so a player
     * running another playlist leaves this screen showing play.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPause = true;
        }
        // Play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Called with fetched metadata; it clears the task and pending item at once, then on the UI
     * thread swaps the progress dialog for the info dialog filled from the item and metadata.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty metadata is compared by reference, so only that exact object
                    // counts as empty; the title then stands alone and the trackInfoShoutcast
                    // section is blanked, which hides it.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSummary().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSummary();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so those sections hide; the description
                    // comes from the item and the scroll position resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show track info dialog
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog's DIALOG_SHOWING_INFO branch, which
                    // copies these fields into the inflated view.
                    showDialog(DIALOG_SHOWING_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A textColor of -1 means derive it from the toolbar theme. Without a toolbar
     * theme attribute, primaryColor keeps its previous value. secondaryColor is derived after
     * primaryColor, so the order of the two steps matters.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Play, pause, prev, next, title and both time labels take primaryColor; the shuffle and
        // repeat indicators take secondaryColor until the mode icons recolour them.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Starting values for both colours until applyThemeColors assigns them; primaryColor keeps
     * this value when no toolbar theme exists and -1 is passed.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    int accentColor = -1;
    /**
     * serviceStarting stays true from the bind call until onStop; either flag being true makes
     * onStop unbind playerConnection.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four switches are all true here; each one both adds its context-menu entry and guards
     * the matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share item shows as an always-visible action or is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;

    /**
     * Must differ from DIALOG_SHOWING_INFO, since onCreateDialog and onPrepareDialog switch on
     * these ids.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioService audioService;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, shuffling each when
     * SHUFFLE is chosen, then repaints the icon, redraws rows, stores the mode and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String text) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // The service's playlist is shuffled only when it is a different object; when it is
            // the same instance, the shuffle above already reordered it, and a second call would
            // reshuffle.
            if ((mode == Playlist.PlaybackMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.isSameInstance(playlist) == false))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The rows follow the new order.
        if (recyclerView.getAdapter() != null) {
            // Rows are redrawn because shuffling changes the order the adapter shows.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf in getShuffleMode, so
                // renaming a PlaybackMode constant makes stored values throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, repaints the icon and stores
     * the enum name under "REPEAT_MODE"; a null or empty text skips the toast.
     */
    private void setRepeatModeAndNotify(Playlist.RepeatMode repeatMode, String toastText) {
        // Pass repeat mode to audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Also pass to local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update icon
        updateRepeatIcon(repeatMode);
        // Save for later
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Notify user
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Compares playlists with isSameAs, not by identity, and ignores playback state, so a paused
     * or stopped player holding our playlist still counts; no service or no playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return currentPlaylistPlaying;
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sends LOAD with the file name and a maximum age to the manager; its reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * the playlist instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.LOAD", null, this, Audio447751_PlaylistManager.class);
        loadIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", "Audio447751_playlist.json");
        loadIntent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23 on; earlier versions grant the permission at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes telephony when TelephonyManager is unavailable; only a reported PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * SEQUENTIAL resets the icon and uses secondaryColor; SHUFFLE keeps the current drawable and
     * tints it primaryColor; other values get the icon in secondaryColor and return early.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode) {
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat settings share this fixed file name, unlike the list position kept in
     * getPreferences(Context.MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selririx.lagunatal2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; only when no preferences object exists
     * does it fall back to the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        String modeName = null;
        if (preferences != null) {
            modeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaybackMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            }
            else {
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme with "REPEAT_MODE" and OFF; without preferences it falls back to the local
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        String modeName = null;
        if (preferences != null) {
            modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Wires the six control-bar buttons to onClick; any view missing from the layout is skipped.
     */
    private void setUpButtons() {
        // Play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Next
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Shuffle mode
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Repeat mode
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise the wish is
     * stored in refreshProgressActive and onCreateOptionsMenu acts on it.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshPlaylistView can restore it after a
        // rotation or return.
        super.onPause();
        savePositionState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row as "listIndex" in this activity's own preferences, plus
     * the playlist's state name and current track; with row 7 first fully visible,
     * refreshPlaylistView later scrolls back to 7.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in a very short window, so row 0 is
            // stored instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // Save the position and settings
            SharedPreferences.Editor editor = null;
            // getPreferences is this activity's private file, separate from getPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapses the refresh action view if it exists and clears the pending flag either way.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    @Override
    protected void onStop() {
        // Teardown order: save the playlist, cancel the sync task, unbind both services,
        // unregister all receivers, drop cached views and stop the spinner.
        super.onStop();
        // Auto save if it's not being modified
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding.
            if (Audio447751_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also runs while the connection is still pending, because bindService was
        // already called.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next setTrackTitle or refreshControls looks them up again after the
        // activity restarts.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled, and the pending item
        // is dropped so nothing reopens the dialog.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Looks the seek bar up on every call and does nothing without one. Without a service or with
     * another playlist in it, everything resets to a no-track state; otherwise bar range,
     * position, times and title come from the service and the seek listener is installed.
     */
    private void refreshControls() {
        boolean enableControls;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            enableControls = false;
        }
        else if (isCurrentPlaylistPlaying() == false) {
            enableControls = false;
        }
        else {
            enableControls = true;
        }
        // The disabled state zeroes the bar and both times, shows the no_track text, stops
        // blinking and redraws the rows.
        if (enableControls == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            String current = this.statusText;
            // The service title only replaces the text when no view is cached, no text is stored,
            // or the text is no_track, so a message set by a broadcast survives a refresh.
            if ((trackTitleView == null) || (current == null) || (current.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            String text;
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTime(text);
            // The duration is read again for the label; -1 means unknown and shows "0:00".
            max = audioService.getDuration();
            if (max != -1) {
                text = TimeFormatter.format(max);
            }
            else {
                text = "0:00";
            }
            setTotalTime(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // Only touch-driven changes seek, and only when our playlist is in the service; otherwise
        // the label still follows the thumb while the player keeps its position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService == null) {
                        return;
                    }
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    // Update time
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the manager can pick it up; the reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.SAVE", null, this, Audio447751_PlaylistManager.class);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", "Audio447751_playlist.json");
        Audio447751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Nothing happens until the time view has been found; then the timer stops and the time is
     * left visible, not mid-blink.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service maps
     * the name to a path that is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's playback position over to a freshly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // If the service holds this very playlist object, only the playback state is copied. A
        // different playlist must match the new one by isSameAs, or the method returns without
        // handing anything over. Either way the new playlist then goes to the service with start
        // position 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebugInfo();
                if (servicePlaylist.isSameInstance(playlist) == false) {
                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    // The service's current index is kept when its item is still the playing one;
                    // otherwise the playing item is searched in the new playlist by item, then by
                    // uri. Playing index 4 after a shuffle whose row 4 holds another track might
                    // become index 2 in the new list.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(playIndex), audioService.getCurrentItem()) == false) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playIndex = newPlaylist.indexOf(current);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play always hands the local playlist to the service and starts the play action at the
        // playlist's current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            // Play playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // With our playlist in the service, prev and next go to the player; otherwise only the
            // local cursor moves and the rows redraw, and without any playlist a toast appears.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, each with a toast.
            Playlist.PlaybackMode mode = getShuffleMode();
            if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatModeAndNotify(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatModeAndNotify(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatModeAndNotify(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back; an invalid row gets no menu at all.
        if ((playlist == null) || (playlist.isValidIndex(position) == false)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // The cache groups need the bound cache service: download entries follow the row's cache
        // state; play, resume, pause and stop follow the player when the row is its current track.
        if ((item != null) && (audioCacheService != null)) {
            CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
            // QUEUED and DOWNLOADING both count as loading, which offers cancel instead of
            // download.
            boolean loading = (cacheItem.status == CacheItem.CacheState.QUEUED) || (cacheItem.status == CacheItem.CacheState.DOWNLOADING);
            // A row is current only when our playlist is the service's and the row is its current
            // index.
            boolean current = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Download offers need a streamable, non-live item that is neither downloaded nor
            // loading.
            if (item.isStreamable() && (item.streamInfo.isLive() == false) && (cacheItem.downloaded == false) && (loading == false)) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (loading) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play shows when the row is not current or the player is stopped; resume, pause and
            // stop appear only for the current row in the matching player state.
            if ((current == false) || audioService.isStopped()) {
                menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPaused()) {
                menu.add(MENU_PLAY_FILE, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && audioService.isPlaying()) {
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && (audioService.isStopped() == false)) {
                menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind shows for the current row or for any row with saved cache progress above 0.
            if (current || (cacheItem.progress > 0)) {
                menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cacheItem.downloaded) {
                menu.add(MENU_ERASE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Rows put their position in the item id; -1 marks an entry not built by
        // onCreateItemContextMenu and goes to super.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.streamInfo.isLive();
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // With write-settings access the storage-permission flow starts at once; without it
            // the settings screen comes first, and onActivityResult resumes from there.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(MENU_GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(MENU_GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(MENU_GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_ALARM, position);
                    }
                }
                break;
            // The share text comes from getListeningText; when that is empty, the listening_to
            // text with the app name is used instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            text = getListeningText(theItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a PLAY intent for this row, with track index, player type, playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file, then wraps
            // it in a PendingIntent that the cache download fires once done.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem playItem = playlist.getItem(position);
                if ((playItem == null) || (playItem.isStreamable() == false) || (playItem.streamInfo.isLive())) {
                    break;
                }
                // Each PendingIntent gets its own code from RequestCodes.next(), so one with an
                // equal intent but different extras is not matched to an earlier one.
                int requestCode = RequestCodes.next();
                Playlist theList = playlist;
                String title = playItem.title;
                Intent audioIntent = new Intent("com.selririx.lagunatal2018.audio.action.PLAY", null, this, AudioService.class);
                audioIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                if (theList != null) {
                    audioIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_ID", theList.id);
                }
                audioIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_MANAGER_PREFIX", Audio447751_PlaylistManager.getActionPrefix());
                if ((title != null) && (title.isEmpty() == false)) {
                    audioIntent.putExtra("com.selririx.lagunatal2018.extra.TITLE", title);
                }
                Intent theLoadIntent = Audio447751_PlaylistManager.createLoadIntent(this, "Audio447751_playlist.json");
                audioIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), theLoadIntent, 0));
                PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                // A null PendingIntent means the player cannot be started, so the download is not
                // queued; true still reports the item as handled.
                if (audioPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the uri, the autoplay flag and the PendingIntent to the service.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(playItem.uri, false, true, audioPendingIntent);
                }
                else {
                    Intent downloadIntent = new Intent("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", playItem.uri);
                    downloadIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT", audioPendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if ((audioItem == null) || (audioItem.isStreamable() == false) || (audioItem.streamInfo.isLive())) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(audioItem.uri);
                }
                else {
                    Intent downloadIntent = new Intent("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD: {
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }
                final AudioItem theItem = playlist.getItem(position);
                if (theItem != null) {
                    audioCacheService.cancelDownload(theItem.uri);
                }
                break;
            }
            // Play and resume both go through playTrackAt.
            case MENU_PLAY:
            case MENU_PLAY_FILE:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only on the current row of our playlist in the service; autoplay is switched
            // off first, and the stop action is replaced by pause for MENU_PAUSE.
            case MENU_PAUSE:
            case MENU_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    String actionName = audioService.getStopAction();
                    if (groupId == MENU_PAUSE) {
                        actionName = audioService.getPauseAction();
                    }
                    Intent serviceIntent = new Intent(actionName, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_RESET:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                boolean reset = false;
                // The current track is also sought back to 0 in the player; other rows only have
                // their cache progress zeroed, which needs the bound cache service.
                if ((playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                    // Reset playing track
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    reset = true;
                }
                else {
                    // Reset individual track
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case MENU_ERASE: {
                if (playlist == null) {
                    break;
                }
                AudioItem eraseItem = playlist.getItem(position);
                if (eraseItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(eraseItem.uri);
                }
                else {
                    Intent theIntent = new Intent("com.selririx.lagunatal2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    theIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", eraseItem.uri);
                    startService(theIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Moves the local cursor, then takes the item from the adapter, so index is an adapter
     * position; without an item or a service nothing else happens.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Nulling the cached title view makes refreshControls treat the title as unset and replace
        // it with the service's title for the new track.
        trackTitleView = null;
        // Make sure seek bar gets updated
        if (serviceBound == false) {
            // When unbound, the play intent is also used to bind, and onServiceConnected refreshes
            // the controls; when bound they refresh now.
            serviceStarting = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshControls();
        }
    }

    /**
     * Each dialog is built once and then reused until removeDialog; the info dialog's view stays
     * in trackInfoView for onPrepareDialog and onSaveInstanceState to read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOWING_INFO:
                // Inflate view and supply it to dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch that fits the item;
     * for the info dialog it copies the stored trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item, the error runnable is posted rather than starting a
                // task.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio447751_TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                if (item.streamInfo.isLive()) {
                    // Get shoutcast metadata unless this page already failed
                    if (hasNewUrl(item.uri)) {
                        // A live item with a uri other than lastBadUrl fetches stream info; the
                        // download listener receives the result.
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio447751_TrackInfoDownloadListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A URL equal to lastBadUrl goes straight to a dialog without stream data.
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    // A URL equal to lastBadUrl skips the stream request entirely.
                    return;
                }
                // Get file info
                pendingTrackItem = item;
                TrackInfoCallback listener = new Audio447751_TrackInfoLoadedCallback(this, item);
                // Assets and files use the same loaded callback but different tasks; an asset is
                // opened from the APK through AssetManager.
                if (item.isAsset()) {
                    // Get asset metadata
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty folder is prefixed, so folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if ((folder != null) && ("".equals(folder) == false)) {
                            assetName = folder + "/" + assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened ends the fetch, and the empty runnable
                        // shows the item without extra metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio447751_TrackInfoEmptyRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything neither live nor an asset is read as a file path by FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                return;
            case DIALOG_SHOWING_INFO:
                // Only filled while showingTrackInfo is true; each section's heading, divider line
                // and text hide together when its field is null or empty.
                if (showingTrackInfo) {
                    // Customize dialog for track title
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // Customize dialog for artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist section: hidden when blank, otherwise text set and all three
                        // views shown; the album, year, trackInfoShoutcast and description
                        // sections below follow the same pattern.
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        // Customize dialog for album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        // Album section, hidden or shown by the same rule as the artist.
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        // Customize dialog for year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        // Year section, hidden or shown by the same rule.
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        // Customize dialog for shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        // The trackInfoShoutcast section holds the five listener and bitrate lines
                        // built in showTrackInfoDialog.
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                        // Customize dialog for description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description is the only section that also restores the saved scroll
                        // position.
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog lays out;
                                    // scrolling earlier would be clamped to an empty height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an always-visible action with its icon, or is removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now; otherwise the item is removed and the reference dropped.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.PlaybackMode playbackMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;
        int itemId = menuItem.getItemId();
        // The repeat items act only when a playlist exists; without one they count as unhandled
        // and go to super.
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatModeAndNotify(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatModeAndNotify(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatModeAndNotify(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_on) {
            playbackMode = Playlist.PlaybackMode.SHUFFLE;
            setShuffleMode(playbackMode, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            setShuffleMode(playbackMode, null);
        }
        else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.share) {
            // Prefers the service's track title, unless it is the no_track text, and appends the
            // uri when the item shows it; otherwise uses the local current item, and finally the
            // listening_to text with the app name.
            String listeningText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && (item.isShowingUrl())) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                listeningText = getListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            savePositionState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Hands the manager an empty expander-built playlist with the same key and modes, plus the
     * four resource array ids and file name; it answers with PLAYLIST_EXPANDED or an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447751_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio447751/playlist_873250_495624_447751";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio447751_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447751_track_files);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447751_track_titles);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447751_track_descriptions);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447751_track_types);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", "Audio447751_playlist.json");
        // Asks the manager to save right after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again, and a SAVED one reloads
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio447751_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, scrolls to the stored
     * "listIndex", then decides on autoplay when both a playlist and a service are present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447751));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean autoPlay = false;

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                // Autoplay starts when the player is stopped, or when it is paused on another
                // playlist; a playing player is left alone.
                if (audioService.isStopped()) {
                    autoPlay = true;
                }
                else if (audioService.isPaused() && (isSamePlaylist == false)) {
                    autoPlay = true;
                }
                if (autoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so it cannot fire
                // again on a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                if (audioService.isStopped()) {
                    autoPlay = true;
                }
                else if (audioService.isPaused() && (isSamePlaylist == false)) {
                    autoPlay = true;
                }
                if (autoPlay) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is read from the live dialog view
     * only while the dialog shows, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Dialog ids and context menu groups
    static final int DIALOG_SHOWING_INFO = 2;
    /**
     * Context-menu group ids; groups 1 to 3 also serve as storage-permission request codes, a
     * namespace apart from request code 50 and from the dialog ids.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_PLAY_FILE = 15;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ERASE = 19;

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.PlaybackMode playbackMode = getShuffleMode();
                int modeId = -1;
                if (playbackMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }
                else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = shuffleModeSubmenu.findItem(modeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        // Repeat
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = repeatModeSubmenu.findItem(modeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Redraws rows on every cache broadcast; a LOADED one also starts a new CacheSyncTask against
     * the freshly loaded index.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An index loaded after the binding is synced with the files; every change redraws.
            if ("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask(Audio447751.this);
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selririx.lagunatal2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Swaps in playlists the manager has loaded or expanded, restarts the manager on a failed
     * load, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the player gets the new list afterwards only if it held
                // nothing or a playlist matching the old one.
                boolean playAfter = false;

                // If this is the current playing playlist, switch to new version
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        playAfter = true;
                    }
                }

                // Save repeat and shuffle modes of current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Stored modes are read before the swap so the new playlist takes them over
                // instead of its own.
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio447751_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // Merging runs before the rows redraw, so they show the player's current track
                    // and state.
                    mergeServicePlaylist(playlist);
                    // Refresh list and display
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (playAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null) {
                        // Check for starting blinker
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, minus the save and the control refresh; the
                // spinner stops whether or not a playlist arrived.
                boolean playAfter = false;
                // If this is the current playing playlist, switch to new version
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.isSameAs(playlist))) {
                        playAfter = true;
                    }
                }
                // Save repeat and shuffle modes of current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio447751_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    // Refresh list and display
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.selririx.lagunatal2018.Audio447751.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes through valueOf, so an unknown name throws; only expansion
                // errors stop the spinner.
                String statusName = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's state, position, text and errors into the control bar, but only while
     * the service holds our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.selririx.lagunatal2018.broadcast.STATE_CHANGED".equals(broadcast)) {
                String playStateName = intent.getStringExtra("com.selririx.lagunatal2018.extra.STATE");
                intent.getIntExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);

                // A null or unknown state name makes valueOf throw.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateName);
                switch (playState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        resetBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the controls, which also restarts the once-a-second seek
                    // poll.
                    case Playing:
                        refreshControls();
                        updatePlayPauseVisibility(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each one shows its current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED".equals(broadcast)) {
                // Jumps the bar and time label to the position the player reports, for seeks made
                // outside the poll.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.selririx.lagunatal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String time = TimeFormatter.format(newPosition);
                    setCurrentTime(time);
                }
            }
            else if ("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
                String message = intent.getStringExtra("com.selririx.lagunatal2018.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is blanked unless the title
                // already reads no_track.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED".equals(broadcast)) {
                // Nothing to do
            }
            else if ("com.selririx.lagunatal2018.broadcast.ERROR".equals(broadcast)) {
                // The player's error message replaces the title; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * False for a null url and for one equal to lastBadUrl; with lastBadUrl null, any non-null url
     * counts as new.
     */
    private boolean hasNewUrl(String url) {
        return (url != null) && (url.equals(lastBadUrl) == false);
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    private static class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The task keeps the activity and reads its playlist and services from the background
         * thread.
         */
        Audio447751 activity;

        CacheSyncTask(Audio447751 newActivity) {
            activity = newActivity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing happens without a playlist and a bound cache service, and the task then
            // reports no change.
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player, items are also matched against the playing track; when the
                    // player holds another playlist, the current item is AudioItem.empty().
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean matchPlaying = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // Check if file exists for online cache
                                if ((cacheEnabled && activity.cacheFileExists(url)) == false) {
                                    // A downloaded flag is cleared unless caching is on and the
                                    // file exists, so turning the cache off clears the flag even
                                    // when the file is still there.
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED status without the flag gets the flag when the file
                                // exists; otherwise the status drops to NONE.
                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            // With auto-download on, queued streamable, non-live items start
                            // downloading here.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isStreamable() && (item.streamInfo.isLive() == false)) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                // Only the current track may be playing or streaming
                                if (isPlaylist == false || matchPlaying == false) {
                                    // Only the track the player is on may stay PLAYING or
                                    // STREAMING; any other row is set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing row is set to STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped player leaves it unchanged.
                        if (isPlaylist && matchPlaying) {
                            // Set current track state
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (activity.audioService.isPaused() == false) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, status);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flags and DOWNLOADED states are
                    // reconciled with the files on disk.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any cache entry was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            // Rows redraw only when something changed and the task was not cancelled.
            if (isCancelled() == false) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
