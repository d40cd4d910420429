/*
 * Shows one playlist of audio tracks and acts as the front end for a bound playback service and a
 * bound download-cache service, mirroring their state in a seek bar, play and pause buttons, a
 * title line and the list rows. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them, so every
 * service and receiver reference is valid only between those two calls. The playlist is either
 * built directly from resource arrays or loaded and expanded by a playlist-manager service that
 * reports back by broadcast, after which it is handed to the playback service. The playlist,
 * audioService and cacheService fields are shared by the receivers, menus and dialogs. A ringtone
 * request is carried as a pending code and track index through the permission dialogs, the system
 * permission prompt and the write-settings screen.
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

public class Audio447749
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    // <editor-fold defaultstate="collapsed" desc="Class CacheSyncTask">
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the creator right after construction and before execute(). doInBackground
         * dereferences it without a null check.
         */
        Audio447749 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean refreshAdapter = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so every item in one run is judged against
                // the same values.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, the pass also corrects the playing, streaming,
                // paused and stopped states. Without it, only the downloaded flag is reconciled
                // (the else branch).
                if (activity.audioService != null) {
                    // When the service holds some other playlist, currentItem becomes
                    // AudioItem.empty(). isCurrentItem is only acted on together with
                    // currentPlaylistIsPlaying, so no row of this list is then treated as current.
                    boolean currentPlaylistIsPlaying =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        currentPlaylistIsPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The pass stops early once the task is cancelled, which onStop requests with
                    // cancel(true).
                    for (int i = 0;
                            i < itemCount && !isCancelled();
                            i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Only items that already have a cache record are reconciled here.
                            // Items without one still reach the current-item update below.
                            if (activity.cacheService.containsItem(streamUri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(streamUri);
                                // The downloaded flag survives only when caching is enabled and
                                // the file exists at cacheService.getFilePath(uri). For example,
                                // with caching turned off, a file still on disk has its flag
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads &&
                                            activity.cachedFileExists(streamUri))) {
                                        activity.cacheService.setDownloaded(streamUri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A record whose status says DOWNLOADED but whose flag is
                                    // false gets the flag back when caching is on and the file
                                    // exists. Otherwise its status drops to NONE. Either way the
                                    // rows need a redraw.
                                    if (keepDownloads &&
                                            activity.cachedFileExists(streamUri)) {
                                        activity.cacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                                // Read from the cacheItem object fetched before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Auto-download only acts on QUEUED records, and never on live
                                // streams or items that cannot be streamed.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isStreamable() && !audioItem.streamInfo.isLive()) {
                                        activity.cacheService.downloadItem(
                                            audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistIsPlaying || !isCurrentItem)) {
                                    // Keeps at most one row marked active. A row left PLAYING or
                                    // STREAMING after the service moved to another track, or to
                                    // another playlist, is marked STOPPED.
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }
                            // The service's current track is set to STREAMING or PLAYING while it
                            // plays, and to PAUSED while it is paused. A stopped service leaves
                            // the status as it was.
                            if (currentPlaylistIsPlaying && isCurrentItem) {
                                // Update the current playing/streaming item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same downloaded-flag reconciliation as above. Playback states are left alone
                    // because there is no service to compare against.
                    int itemCount = activity.playlist.size();
                    for (int i = 0;
                            i < itemCount && !isCancelled();
                            i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUri = audioItem.uri;
                            if (activity.cacheService.containsItem(streamUri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(streamUri);
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads &&
                                            activity.cachedFileExists(streamUri))) {
                                        activity.cacheService.setDownloaded(streamUri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads &&
                                            activity.cachedFileExists(streamUri)) {
                                        activity.cacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // The task is raw-typed, so the flag travels as an Object and onPostExecute casts it
            // back to Boolean.
            return new Boolean(refreshAdapter);
        }

        /**
         * Runs on the main thread. It redraws only when the pass changed something and was not
         * cancelled, and it tolerates a missing list or adapter.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean)resultObject;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancel. Records already updated in the cache service stay as they
         * are.
         */
        @Override
        protected final void onCancelled() { }
    }
    // </editor-fold>

    private static AndromoActivity.NavigationResolver navigationHelper =
        new AndromoActivity.NavigationResolver();

    /**
     * Looked up in onCreate. Many methods call recyclerView.getAdapter() directly, so they must
     * run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Swatch color from onToolbarSwatchReady, applied as the music controls' background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with R.string.no_track to decide whether the title may be overwritten,
     * and it is saved under "StatusText".
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultColor. It is then passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int defaultNameRes = -1;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The track-info fields are filled by setTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched. Context-menu group 6 sets it before
     * showDialog(3). showTrackInfo and a cancelled progress dialog clear it, and
     * onSaveInstanceState stores it as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * The running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewUrl compares against this value, and a live-stream url equal to it is not fetched
     * again. volatile makes a write from any thread visible to that check.
     */
    volatile String lastBadUrl;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true whenever the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private MenuItem refreshItem;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the
     * context-menu groups. Together with pendingTrackIndex they carry the request through the
     * dialogs, and -1 means nothing is pending. Every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When set, track 0 is played once the service and playlist are ready. onCreate sets it to
     * false.
     */
    private boolean pendingAutoPlay;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep these defaults until applyThemeColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindingRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and set again on connection. onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent sync task. onStop cancels the one referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker tick and picks the time view's visibility for that tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread. showTrackInfo and the
     * track-info error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The service instance is read through the binder's serviceReference and may come back
            // null, which the checks below guard against.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before the playlist sync, so the seek bar and title follow
            // the service's current state right away.
            updateControls();

            if (audioService != null) {
                // While the service is paused on this playlist, the time display resumes blinking
                // as it would have before the rebind.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Sync the playlist held by the service with the one shown here.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the local instance,
                // so index and state are shared from then on. A different non-empty playlist is
                // left playing untouched. An empty or missing one is replaced by the local list.
                if (existingPlaylist != null &&
                        existingPlaylist.size() != 0) {
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay, and both are consumed
                // here so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference, and onStop still
            // unbinds because bindingRequested stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            // The service instance is reached through ServiceBinder.serviceReference, as with the
            // audio connection.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The index file is switched first and then this screen's file is requested. The sync
            // task started here works on whatever is loaded now, and the LOADED broadcast starts
            // another sync once loading finishes.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad(
                "Audio447749_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio447749.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The BlinkTimer calls this runnable on each tick while playback is paused, making the elapsed
     * time flash. stopBlinking ends the ticks and forces the view visible again.
     */
    private BlinkTimer blinker =
        new BlinkTimer(
    new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                                              View.VISIBLE :
                                              View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // <editor-fold defaultstate="collapsed" desc="Class AudioServiceReceiver">

    public class AudioServiceReceiver
        extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless this screen's playlist is the one the service holds, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String text;
            if ("com.selririx.lagunatal2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selririx.lagunatal2018.extra.STATE");
                intent.getIntExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws on
                // null or on any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows the no-track text, which stays
                    // visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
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

                // Every state change redraws the rows, so the row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text use the same position units as getPosition,
                // formatted by TimeFormatter.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.selririx.lagunatal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.selririx.lagunatal2018.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped and the
                // title is not already no_track, the text is blanked instead, so a stopped player
                // shows an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selririx.lagunatal2018.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE");
                // A broadcast error message replaces the track title, but only when one is
                // supplied.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class SetRingtoneReceiver">

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        /**
         * Both ringtone results are received without changing the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selririx.lagunatal2018.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class AudioCacheServiceReceiver">

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        /**
         * STATUS_CHANGE only redraws the rows, while LOADED also starts a fresh CacheSyncTask
         * against the loaded records.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded index is synced with the files; every change redraws the rows.
            if ("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio447749.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class PlaylistManagerReceiver">

    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. A loaded or expanded list replaces the local
         * one, keeps the user's saved modes and is passed to the playback service. A failed load
         * falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is false with no service, or when the service holds
                // a non-null different playlist. A service with no playlist counts as playing, so
                // the new list is handed to it.
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                // Modes are read from preferences before the swap and written onto the loaded
                // list, so the user's choice overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();

                // The loaded list arrives through the manager's static holder, not through the
                // intent.
                Playlist loadedPlaylist =
                    Audio447749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and state into the
                    // new list before the rows are rebuilt.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the loaded list straight back through the manager, together with the
                    // modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                           action)) {
                // A list that could not be loaded is rebuilt from the resource arrays instead. The
                // result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                           action)) {
                // Same swap as after a load, minus the save, because expandPlaylist already asks
                // the manager to save after expanding. The refresh animation stops even when no
                // list came back.
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio447749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                           action)) {

            } else if ("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra(
                        "com.selririx.lagunatal2018.PlaylistManager.extra.STATUS");
                // The STATUS extra must be a PlaylistStatus name. Only an expansion error changes
                // the screen, by stopping the refresh animation.
                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Runnable progressUpdater">
    private Runnable progressUpdater = new Runnable() {

        // Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms while
        // the service is playing. It stops rescheduling once playback stops or the service or seek
        // bar is gone.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            String text;
            // A position of -1 is shown as 0:00.
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                text = TimeFormatter.format(progress);
                setCurrentTime(text);
            } else {
                seekBar.setProgress(progress);
                text = "0:00";
                setCurrentTime(text);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    // </editor-fold>

    // Copies the service's playback position into the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist targetList) {
        // Callers assign the field first, so playlist and targetList are the same object here.
        // When the service holds another instance, the sync goes on only if that instance isSameAs
        // the target. Otherwise the method returns without handing the target over.
        if (audioService != null && targetList != null) {
            Playlist controllerList = audioService.getPlaylist();
            if (controllerList != null) {
                Playlist.logDebugInfo();
                if (!controllerList.isSameInstance(playlist)) {
                    if (!controllerList.isSameAs(targetList)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or no longer points at the
                    // service's current track. In that case the current item is looked up in the
                    // target, first by equality and then by uri. For example, a track playing at
                    // index 4 that sits at index 2 in the reloaded list gives index 2.
                    int listIndex = controllerList.getCurrentIndex();
                    if (listIndex == -1 ||
                            !AudioItem.isSameTrack(
                                controllerList.getItem(listIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = targetList.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = targetList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index that is not valid for the target, including -1, leaves the target's
                    // own index unchanged.
                    if (targetList.isValidIndex(listIndex)) {
                        targetList.setCurrentIndex(listIndex);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                // Otherwise the target is handed over with its own state.
                targetList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the request, then makes sure the storage permission is held. Without it, either a
     * rationale dialog or the system prompt follows, and the result arrives in
     * onRequestPermissionsResult. With it, the ringtone job starts at once.
     */
    private void showPermissionRequest(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's positive button asks for the permission using
            // pendingRequestCode. Every other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(
                                     R.string.file_save_permission_request);
                showPermissionDialog(message,
                                     new DialogInterface.OnClickListener() {

                                         @Override
                                         public final void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;

                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Audio447749.this,
                                                                                   new String[]{
                                                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                   },
                                                                                   pendingRequestCode);
                                                     break;

                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }},
                                         new DialogInterface.OnCancelListener() {
                                             @Override
                                             public final void onCancel(DialogInterface dialog) {
                                                 pendingRequestCode = -1;
                                                 pendingTrackIndex = -1;
                                             }
                                         });

            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code starts
                // nothing but still clears the pending request.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis goes to the playlist manager unchanged. Callers pass one day, or
     * 0 when track info must be restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads this screen's playlist file, applying the given age limit. The outcome
        // comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447749.PlaylistManager.action.LOAD", null,
                                   this, Audio447749_PlaylistManager.class);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME",
                            "Audio447749_playlist.json");
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields that dialog 2 displays. Artist, album and year are always cleared here, so
     * those sections stay hidden for any item shown this way.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // == compares references. Null or the object returned by TrackMetadata.empty() gives just
        // the title and no listener section.
        if (metadata == null ||
                metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");

            if (metadata.getSummary().length() > 0) {
                trackInfoTitle = item.title +
                                 separator + separator +
                                 metadata.getSummary();
            } else {
                trackInfoTitle = item.title;
            }
            // Online or offline status followed by current/unique, peak and max listener counts
            // and the bitrate, one per line, each formatted from a string resource.
            shoutcast = getString(
                            metadata.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                        separator +
                        getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                        separator +
                        getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                        separator +
                        getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                        separator +
                        getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posts the work to the handler, so the dialogs are always changed on the main thread. It
     * removes the progress dialog 3, fills the fields, resets the scroll to the top and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(3);
                                 setTrackInfo(item, metadata);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 hasNewUrl(item.uri);
                             }
                         });
        }
    }

    /**
     * Builds "Title (album, artist, year)" from the parts that are present. Title "Song" with
     * album "Live" and artist "Band" gives "Song (Live, Band)"; with artist "Band" alone it gives
     * "Song (Band)". Web links append a space and the uri. Without a title the uri alone is used,
     * and a null item leaves the text empty. A text that is not empty is wrapped in
     * R.string.listening_to.
     */
    private String getListeningToText(AudioItem item) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isShowingUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                listeningTo = trackTitle;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in R.string.listening_to, and an empty one is returned as is
        // so callers can fall back to the app name.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The system result carries only the request code. The track comes from pendingTrackIndex,
        // saved when the request was made.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, so a later request never reuses a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by showWriteSettingsDialog. If the setting
        // is now allowed, the saved request moves on to the storage-permission step. Otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    showPermissionRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is running and
     * this screen's playlist is the service's one. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldPlay = false;
        if (playing && isCurrentPlaylistPlaying()) {
            shouldPlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (shouldPlay) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (shouldPlay) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise the file is checked at
     * the path the cache service maps the uri to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true when infoUrl is non-null and differs from lastBadUrl. Stream info is fetched
     * only in that case.
     */
    private boolean hasNewUrl(String infoUrl) {
        return infoUrl != null && !infoUrl.equals(lastBadUrl);
    }

    /**
     * Checks run in order: external storage mounted, valid item, not a live stream, and a ringtone
     * only on a device with a cellular phone. Each failure shows a toast and stops. Notification
     * and alarm sounds skip the cellular check.
     */
    private void startSetRingtone(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String message = getString(
                                 R.string.unable_to_set_no_external_storage,
                                 soundTypeName);
            Toast.makeText(this, message,
                           Toast.LENGTH_LONG).show();

            return;
        }

        Playlist list = playlist;
        if (list != null) {
            AudioItem selectedItem = null;
            if (list.isValidIndex(position)) {
                selectedItem = list.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.streamInfo.isLive()) {
                    String soundTypeName = getSoundTypeName(ringtoneType);
                    String message = getString(
                                         R.string.unable_to_set_live_stream,
                                         soundTypeName);
                    Toast.makeText(this, message,
                                   Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasCellularPhone() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                } else {

                    // The actual work happens in SetRingtoneService, which gets the item, the
                    // playlist's asset folder and the ringtone type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    intent.putExtra("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * The playlist index moves first, even when playback cannot start. The item is read from the
     * adapter at the same position, and nothing is sent to the service without both an item and a
     * service.
     */
    private void playTrack(int position) {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem =
            adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // The service is given the list and told to play the index through a start intent. If the
        // service is not bound, the same intent is used to bind, and the connection callback then
        // refreshes the controls.
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
            playbackIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", position);
            startService(playbackIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (serviceBound) {
                updateControls();
            } else {
                bindingRequested = true;
                bindService(playbackIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio", returning "audio_event".
     */
    private static String getEventName() {

        return "Audio".
               toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type. The
     * callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The text is stored in statusText even when no title view exists, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * An empty playlist with this screen's key and current modes is published through the
     * manager's static holder before the service starts. The manager then fills it from the
     * resource arrays, saves it and broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447749.PlaylistManager.action.EXPAND", null,
                                   this.getApplicationContext(),
                                   Audio447749_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio447749/playlist_873250_495624_447749";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio447749_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio447749_track_files);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio447749_track_titles);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio447749_track_descriptions);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio447749_track_types);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME",
                            "Audio447749_playlist.json");
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action spins until PlaylistManagerReceiver stops it. If the menu is not
        // built yet, the spin is deferred.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * "listIndex" saved by savePlaylistState and finally handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                        this.playlist,
                        R.layout.audio_list_row_audio447749));
        } else {
            PlaylistAdapter pAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (pAdapter != null) {
                pAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex =
                preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only when the service is stopped, or paused on a different playlist, so
        // it never interrupts this list's own paused or playing track. autoPlayTrack is consumed
        // even when nothing was started.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two auto-play branches. The else branch returns before
            // it.
            pendingAutoPlay = false;
        }
    }

    /**
     * The mode preferences live in a named file, separate from getPreferences(MODE_PRIVATE), which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                   "com.selririx.lagunatal2018.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        // Enum.valueOf returns a constant or throws, so the fallback chain below runs only when
        // getPrefs returns null. A stored name that is not a constant throws.
        if (prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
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

    /**
     * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode playbackMode = null;
        if (prefs != null) {
            playbackMode =
                Playlist.PlaybackMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                        Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.playbackMode;
            } else if (audioService != null) {
                playbackMode = audioService.getPlaybackMode();
            } else {
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // Records the first fully visible row, or 0 when none is fully visible.
        // refreshPlaylistView scrolls back to it.
        int position =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState",
                                     playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously. This runs from onPause and before a manual refresh.
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds requires the app to be allowed to modify settings.
     * Earlier versions always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasCellular = true;
        // Only a phone type of NONE counts as no cellular phone. A missing TelephonyManager still
        // counts as having one.
        if (telephonyManager != null && telephonyManager.
                getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean delayed = true;
        if (refreshItem != null) {
            delayed = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = delayed;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // Looked up on every call, because onStop drops the reference. Without a seek bar nothing
        // else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are live only while the service holds this playlist. Otherwise everything
        // resets to 0:00 and the no-track title.
        if (audioService != null &&
                isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is applied only when no title view is cached or the title is
                // empty or no_track, so an error or stream title already shown is kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                String text;
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);

                progress = audioService.getDuration();
                if (progress != -1) {
                    text = TimeFormatter.format(progress);
                } else {
                    text = "0:00";
                }
                setTotalTime(text);

                // Starts the once-a-second progress loop, which ends itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Seeks only when the user initiated it.
            seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Position changes made by code are ignored. A drag seeks the service and
                    // updates the time text.
                    if (fromUser) {
                        if (audioService != null) {
                            // Only seek if we are already playing
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Not this screen's playlist: the seek bar is disabled and every control is reset.
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447749.PlaylistManager.action.SAVE", null,
                                   Audio447749.this,
                                   Audio447749_PlaylistManager.class);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME",
                            "Audio447749_playlist.json");
        // The manager saves whatever list sits in its static holder, so the list is published
        // there before the service starts.
        Audio447749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only when the time view exists, and the view is left visible after the last
     * tick.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored. A row tap always plays that row, even if another playlist is
     * playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id chooses the action and the item id carries the row
     * position, both read back in onContextItemSelected. Groups 1 to 4 and 6 depend only on the
     * item and feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item =
            playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                position,
                0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices without a cellular phone, matching the check in
        // startSetRingtone.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1,
                position,
                0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                position,
                0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3,
                position,
                0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                position,
                0,
                R.string.audio_context_menu_share);
        }
        // Groups 11 to 19 need the bound cache service: download items follow the row's cache
        // state, play, resume, pause and stop the player's state when the row is its current track.
        if (item != null && cacheService != null) {
            CacheItem cacheItem = cacheService.getCacheItem(item.uri);
            boolean loading = cacheItem.status == CacheItem.CacheState.QUEUED ||
                              cacheItem.status == CacheItem.CacheState.DOWNLOADING;
            // The row is current only when the service holds this playlist and the row is its
            // current index.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                              playlist.isCurrentIndex(position);
            // Download entries appear for streamable, non-live items that are neither downloaded
            // nor queued or downloading.
            if (item.isStreamable() && !item.streamInfo.isLive() && !cacheItem.downloaded && !loading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (loading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play appears for any row that is not current, or for the current row once playback
            // has stopped.
            if (!current || audioService.isStopped()) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind appears for the current row, or for any row whose cache record has saved
            // progress.
            if (current || cacheItem.progress > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447749_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().
               getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return navigationHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when the
     * list can be expanded, and an animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true. The shuffle cases leave handled false, so
     * super.onOptionsItemSelected also sees them after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's current title plus its uri when the item shows
            // urls. Without a track in the service it uses this playlist's current item, and with
            // neither it falls back to the app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTrackTitle();
                    if (audioTitle != null &&
                            audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isShowingUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            // Stop is sent to the service as an intent. The STATE_CHANGED broadcast then updates
            // the screen.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    // <editor-fold defaultstate="collapsed" desc="Set Playlist and Shuffle Modes">
    private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
        // The local list is reordered first. The service's list is shuffled separately unless
        // isSameContent reports it matches the local one.
        Playlist list = playlist;
        if (list != null) {
            list.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                list.shuffle();
            }
        }
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE &&
                    (playlist == null || !list.isSameContent(playlist))) {
                list.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The rows follow the new order.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        // Stored under "PLAYLIST_MODE", where getShuffleMode reads it back.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().
                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // Shuffle keeps the current drawable and only switches to the active tint.
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().
                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The mode goes to the service, the playlist, the icon and "REPEAT_MODE" in the preferences,
     * in that order. A missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // One-track repeat uses its own drawable. All-tracks repeat uses the plain drawable
            // with the active tint.
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                                          R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    // </editor-fold>

    private void applyThemeColors(int secondaryColor) {
        int resId;
        // -1 means no swatch color, so the active color comes from the toolbar theme's foreground
        // color. If that theme attribute is missing, the previous active color is kept.
        if (secondaryColor == -1) {
            resId = ThemeUtils.
                    resolveResourceId(this,
                            R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = secondaryColor;
        }
        // The inactive color starts as the active color and is replaced by the theme's secondary
        // text color when the toolbar theme resolves.
        inactiveColor = activeColor;
        resId = ThemeUtils.
                resolveResourceId(this,
                        R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView imageView =
                (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView =
                (TextView)findViewById(
                        R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView =
                (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView =
                (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts its current index. The index is 0
        // only when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
                                                   this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex =
                        playlist.getCurrentIndex();
                }
                playbackIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", trackIndex);
                playbackIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                startService(playbackIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                startService(playbackIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playbackIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                startService(playbackIntent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go to the service while it holds this playlist. Otherwise only the
            // local index moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent playbackIntent = new Intent(audioService.getPreviousAction(), null,
                                                   this, audioService.getClass());
                startService(playbackIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playbackIntent = new Intent(audioService.getNextAction(), null,
                                                   this, audioService.getClass());
                startService(playbackIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                }
                break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. -1 marks a menu item
        // from elsewhere.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows the progress dialog 3. onPrepareDialog then starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem =
                    playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.streamInfo.isLive();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Groups 1 to 3 first need permission to change system settings, then the storage
            // permission. Each step saves the request code and position for the next one.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        showPermissionRequest(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        showPermissionRequest(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        showPermissionRequest(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo =
                                    getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                            defaultNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a play intent for this row, wrapped in a PendingIntent, is given
            // to the cache service. When the download finishes it can start playback, and the
            // nested load intent lets the playlist file be reloaded. Each PendingIntent gets its
            // own request code from RequestCodes.next().
            case 11:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null && audioItem.isStreamable() &&
                            !audioItem.streamInfo.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String streamTitle = audioItem.title;
                        Intent playIntent =
                            new Intent("com.selririx.lagunatal2018.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra(
                                "com.selririx.lagunatal2018.extra.PLAYLIST_ID",
                                pl.id);
                        }
                        playIntent.putExtra(
                            "com.selririx.lagunatal2018.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio447749_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            playIntent.putExtra(
                                "com.selririx.lagunatal2018.extra.TITLE", streamTitle);
                        }
                        Intent returnIntent =
                            Audio447749_PlaylistManager.createLoadIntent(this,
                                "Audio447749_playlist.json");
                        playIntent.putExtra(
                            "com.selririx.lagunatal2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    returnIntent,
                                    0));
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);
                        // A bound cache service queues the download directly. Otherwise the
                        // DOWNLOAD action is sent with the same autoplay intent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                    audioItem.uri,
                                    false,
                                    true,
                                    pendingIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent(
                                    "com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.selririx.lagunatal2018.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.selririx.lagunatal2018.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. It is skipped for live or non-streamable items.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null && audioItem.isStreamable() &&
                            !audioItem.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Otherwise the tap does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrack for the row.
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                break;
            // On the current row, rewind seeks the player to 0 and clears the saved progress. On
            // any other row only the cache service's saved progress is cleared. The rows redraw
            // when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes the file directly. Otherwise the DELETE action is sent
            // to it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                new Intent("com.selririx.lagunatal2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the receivers.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio447749_activity_title);

        // The music controls layout is inflated into the stub, and setInflatedId(View.NO_ID) lets
        // it keep its own ids.
        ViewStub stub =
            (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);

        // The player buttons report to this activity's onClick, which dispatches on the view id.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean getInfoNeeded = false;
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getDefaultColor(this);
        }
        // The keys match those written in onSaveInstanceState. A restored pendingItem means a
        // track-info fetch was running, which affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl =
                savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getInfoNeeded = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, for example after recreation, no new
        // request is made and the result arrives by broadcast. Expandability is computed here only
        // on a fresh start, since otherwise it was restored.
        if (Audio447749_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio447749_track_types, R.array.Audio447749_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio447749_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from its saved file through the manager, and its result
            // comes by broadcast. A fixed list is built right here from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447749_track_types, R.array.Audio447749_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needLongExpire = false;
                if (showingTrackInfo || getInfoNeeded) {
                    needLongExpire = true;
                }
                // One day normally, or 0 when track info is shown or still being
                // fetched.
                loadPlaylist(!needLongExpire ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio447749/playlist_873250_495624_447749";
                Playlist.PlaylistExpander resourceExpander = pe.withTracks(this,
                    R.array.Audio447749_track_files,
                    R.array.Audio447749_track_titles,
                    R.array.Audio447749_track_descriptions,
                    R.array.Audio447749_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.
            WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    // <editor-fold defaultstate="collapsed" desc="Dialogs">

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows the track info. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it each time the dialog is shown.
            case 2: {
                trackInfoView =
                    LayoutInflater.from(
                    this).inflate(
                    R.layout.audio_track_info,
                    null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                       setTitle(R.string.track_info_dialog_title).
                       setView(trackInfoView).
                       setPositiveButton(android.R.string.ok,
                trackInfoDialogClickListener).
                       setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                       create();
            }
            // Dialog 3 is the indeterminate progress shown while track info loads. Cancelling it
            // cancels the running task, which stops showTrackInfo from being reached through it.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                @Override
                                                public final void onCancel(DialogInterface dialog) {
                                                    if (trackInfoTask != null) {
                                                        trackInfoTask.cancel(true);
                                                        trackInfoTask = null;
                                                        pendingItem = null;
                                                        removeDialog(3);
                                                    }
                                                }
                                            });
                dialog = progressDialog;
                break;
            }
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }
    // </editor-fold>

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again once the base class reports the delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The running info task is cancelled and the service reference dropped. The unbinding was
        // already done in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag when the activity
        // is recreated for a configuration change.
        configChanging = false;
    }

    // <editor-fold defaultstate="collapsed" desc="Track Info">

    private final DialogInterface.OnClickListener trackInfoDialogClickListener =
    new DialogInterface.OnClickListener() {
        // The OK button marks the dialog closed, so the info is not shown again after recreation.
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text are shown only when that field is
            // non-empty. After setTrackInfo, only title, status and description can appear.
            if (this.showingTrackInfo &&
                    this.trackInfoView != null) {
                TextView tv = null;
                View divider = null;
                View v = null;
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.title_text);
                if (tv != null) {
                    String trackInfo;
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        trackInfo = this.trackInfoTitle;
                    } else {
                        trackInfo =
                                this.getString(R.string.track_has_no_title);
                    }
                    tv.setText(trackInfo);
                }
                v =
                        this.trackInfoView.
                        findViewById(R.id.artist_heading);
                divider =
                        this.trackInfoView.
                        findViewById(R.id.artist_line);
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.
                        length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v =
                        this.trackInfoView.
                        findViewById(R.id.album_heading);
                divider =
                        this.trackInfoView.
                        findViewById(R.id.album_line);
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.
                        length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v =
                        this.trackInfoView.
                        findViewById(R.id.year_heading);
                divider =
                        this.trackInfoView.
                        findViewById(R.id.year_line);
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.
                        length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v =
                        this.trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                divider =
                        this.trackInfoView.
                        findViewById(R.id.shoutcast_line);
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.
                        length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v =
                        this.trackInfoView.
                        findViewById(R.id.description_heading);
                divider =
                        this.trackInfoView.
                        findViewById(R.id.description_line);
                tv =
                        (TextView)this.trackInfoView.
                        findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.
                        length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns once the description is shown. The scroll position is restored
                        // after layout, because the ScrollView cannot scroll before it has been
                        // measured.
                        return;
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get track info
            final AudioItem item = pendingItem;
            // Without a pending item the dialog cannot load anything. The error runnable is posted
            // instead.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio447749_TrackInfoErrorRunnable(this));
                }
                return;
            }
            // Stream info is fetched only when the url is not lastBadUrl; otherwise the dialog
            // shows empty metadata.
            if (item.streamInfo.isLive()) {
                // A live-stream url is fetched by StreamInfoTask, and its listener is expected to
                // report results back through this activity.
                if (hasNewUrl(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask.DownloadListener listener = new Audio447749_TrackInfoDownloadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            pendingItem = item;
            TrackInfoCallback listener = new Audio447749_TrackInfoLoadedCallback(this, item);
            // Assets are opened from the playlist's asset folder when it is set. For example,
            // folder "audio" and uri "t1.mp3" give "audio/t1.mp3". Other items are read by
            // FileInfoTask from their uri.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String assetPath = item.uri;
                    String assetFolder = playlist != null ? playlist.folder : null;
                    if (assetFolder != null &&
                            !"".equals(assetFolder)) {
                        assetPath =
                            assetFolder + "/" + assetPath;
                    }
                    AssetFileDescriptor fd =
                        getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[]{fd});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // An asset that cannot be opened clears the fetch and posts the empty-info
                    // runnable for the item.
                    trackInfoTask = null;
                    pendingItem = null;
                    if (this.handler != null) {
                        this.handler.
                        post(new Audio447749_TrackInfoEmptyRunnable(this, item));
                    }
                    return;
                }
            } else {
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus are checked to match the saved modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                    getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // </editor-fold>

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status triggers a new
        // expansion, a SAVED status reloads the file with a one-day age limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio447749_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        AudioItem pi = pendingItem;

        if (pi != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the track info is showing.
        if (showingTrackInfo) {

            if (trackInfoView != null) {
                View v =
                    trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags are restored in onCreate so the refresh action and its animation survive
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start from PodcastPreferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with the START action. The callback in audioConnection
        // then syncs the playlist and honours any auto-play request.
        if (!this.serviceBound && !this.bindingRequested) {
            bindingRequested = true;
            Intent playbackIntent =
                new Intent("com.selririx.lagunatal2018.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playbackIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; its connection runs the cache sync.
        if (!cacheBound) {
            // True as soon as binding has begun, so onStop unbinds even if the connection has not
            // arrived yet.
            cacheBound = bindService(new Intent("com.selririx.lagunatal2018.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice. onStop unregisters each one and nulls its field.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.selririx.lagunatal2018.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.lagunatal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter =
                    new IntentFilter("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selririx.lagunatal2018.Audio447749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.selririx.lagunatal2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Without a bound service this resets the controls to the no-track state. The connection
        // callback refreshes them again once the service arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on leaving, unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable) {
            if (!Audio447749_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task stops its pass at the next item and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, so onStart
        // can bind again cleanly.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped, so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        // -1 means no swatch color. The controls keep their background, but theme colors are still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the request, then explains why the app needs to change system settings.
     */
    private void showWriteSettingsDialog(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(
                             R.string.write_settings_permission_request);
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() {

                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     Intent intent;
                                     switch (which) {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;

                                         // Opens the system screen that lets this package modify
                                         // settings. The result comes back to onActivityResult
                                         // with code 50.
                                         case DialogInterface.BUTTON_POSITIVE:
                                             intent =
                                                 new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.selririx.lagunatal2018"));
                                             startActivityForResult(intent, 50);
                                             break;

                                         default:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }},
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public final void onCancel(DialogInterface dialog) {
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                     }
                                 });
    }

}
