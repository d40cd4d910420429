/*
 * Runs a screen that lists a track playlist, plays it through the bound AudioService and tracks
 * download state through the bound AudioCacheService. onCreate either builds the playlist at once
 * from resource arrays or, when Playlist.isExpandable says so, asks Audio447745_PlaylistManager by
 * service intent to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the list, syncs it into the player and refreshes the
 * adapter. onStart binds both services and registers the receivers, and onStop saves, cancels the
 * cache sync and undoes that work. Player broadcasts drive the seek bar, time labels, title line
 * and play/pause buttons. Row taps, the row context menu and the control buttons send play, pause,
 * stop, seek and cache commands back to the services.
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

/**
 * Activity that shows and plays the Audio447745 track list.
 */
public class Audio447745 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request code used in the call to startActivityForResult when requesting permission to change
     * system settings.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * The request code used in {@link ActivityCompat#requestPermissions(Activity, String [], int)}.
     */
    private static final int REQUEST_PERMISSION_FOR_RINGTONE_REPLACEMENT = 1;

    /**
     * The request code used in {@link ActivityCompat#requestPermissions(Activity, String [], int)}.
     */
    private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_REPLACEMENT = 2;

    /**
     * The request code used in {@link ActivityCompat#requestPermissions(Activity, String [], int)}.
     */
    private static final int REQUEST_PERMISSION_FOR_ALARM_REPLACEMENT = 3;

    /**
     * Dialog showing the track info.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Progress dialog shown while the track info is fetched.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The ringtone type pending replacement after requesting permission.
     */
    private int pendingRingtoneType = -1;

    /**
     * The track pending replacement after requesting permission.
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The shared Toast object.
     */
    private Toast toast = null;

    /**
     * The color to use for "active" state (e.g. play/pause/stop active).
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * The color to use for "inactive" state (shuffle/repeat indicators).
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The color to use for background; adopted from toolbar swatch
     */
    private int toolbarColor;

    /**
     * Flag indicating that service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Flag indicating that service is being bound.
     */
    private boolean serviceBinding = false;

    /**
     * Flag indicating that cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Ringtone setting flag.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Notification sound setting flag.
     */
    private boolean notificationEnabled = true;
    /**
     * Alarm sound setting flag.
     */
    private boolean alarmEnabled = true;
    /**
     * Share setting flag.
     */
    private boolean shareEnabled = true;
    /**
     * Share setting flag for the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Receiver for broadcasts from AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receiver for broadcasts from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver for broadcasts from AudioCacheService; registered from onStart to onStop.
     */
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();

    /**
     * Broadcast manager for communication between components within the application.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * "Blink" the time display when we're in "Preparing" state.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for delayed actions.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Display rotation at creation.
     */
    private int lastRotation = -1;

    /**
     * Run a task to look for new and deleted cache items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cache task; cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;

    /**
     * The playlist
     */
    private Playlist playlist;

    /**
     * Track to start playing once the playlist and service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Flag to start playing the first track once the playlist and service are ready.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio cache service.
     */
    private AudioCacheService cacheService;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Flag for retaining instance state.
     */
    private boolean retainingInstance;

    /**
     * Flag indicating playlist is expandable.
     */
    private boolean playlistIsExpandable;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag indicating that the refresh progress should be shown once the menu item is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag indicating that list needs a Refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Flag indicating that Track/Episode info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Track/Episode info title.
     */
    String trackInfoTitle;

    /**
     * Track/Episode info album.
     */
    String trackInfoAlbum;

    /**
     * Track/Episode info artist.
     */
    String trackInfoArtist;

    /**
     * Track/Episode info year.
     */
    String trackInfoYear;

    /**
     * ShoutCast metadata.
     */
    String trackInfoShoutcast;

    /**
     * Track/Episode info description.
     */
    String trackInfoDescription;

    /**
     * The item whose info we're getting.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Track info task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last source that failed to give metadata.
     */
    volatile String lastBadUrl;

    /**
     * Resolves whether the parent activity is reachable.
     */
    private static AndromoActivity.NavigationResolver parentChecker = new AndromoActivity.NavigationResolver();

    private static boolean initialized = true;

    /**
     * Track info scroll-y position.
     */
    int trackInfoScrollY;

    /**
     * Color used for the default app name.
     */
    int defaultColor = -1;

    /**
     * Callback from playlist item context menu.
     *
     * @param menu   The context menu to create.
     * @param itemId The ID of the menu item, whose context menu is requested.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
        // Each entry added below uses its group id as the action code and the row index as its
        // item id, and onContextItemSelected reads both back. Without a playlist, or when
        // isValidIndex rejects the index, the menu is left empty.
        if (null == playlist || !playlist.isValidIndex(itemId)) {
            return;
        }

        // Even for a valid index getItem can return null. In that case the menu gets the generic
        // title, and there is no track-info entry and no cache or player entries.
        final AudioItem item = playlist.getItem(itemId);

        if (null != item) {
            // set context menu title
            menu.setHeaderTitle(item.title);
            // Group 6 is the track-info action. onContextItemSelected handles it before its
            // switch, by storing the item and showing the progress dialog.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ringtones need a phone radio
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        // Groups 2, 3 and 4 (notification sound, alarm sound, share) depend only on their feature
        // flags, and they appear even when the row's item is null.
        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }

        // Groups 11 to 19 need the bound cache service: download items follow the row's cache
        // state, play, resume, pause and stop the player's state when the row is its current track.
        if (null != item && null != cacheService) {
            final CacheItem cacheItem = cacheService.getCacheItem(item.uri);
            // A row counts as loading while its cache entry is QUEUED or DOWNLOADING. In that
            // state the download entries are withheld and Cancel download is offered instead.
            final boolean loading = cacheItem.status == CacheItem.CacheState.QUEUED
                    || cacheItem.status == CacheItem.CacheState.DOWNLOADING;
            // The row is current only when the player is bound, its playlist isSameAs this one,
            // and this index is the current one. For example, if the service plays row 2 of this
            // list, row 2 is current and row 5 is not.
            final boolean current = null != audioService && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId);
            // Download entries are offered only for streamable, non-live tracks that are neither
            // downloaded nor loading. A live stream has no end to download, so it never gets them.
            if (item.isStreamable() && !item.streamInfo.isLive() && !cacheItem.downloaded && !loading) {
                menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemId, 0, R.string.audio_context_menu_download);
            }
            if (loading) {
                menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play is offered on any non-current row, and on the current row once the service
            // reports stopped. A paused current row gets Resume and Stop, and it gets Play as well
            // only if isStopped also returns true.
            if (!current || audioService.isStopped()) {
                menu.add(14, itemId, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPaused()) {
                menu.add(15, itemId, 0, R.string.audio_context_menu_resume);
            }
            if (current && audioService.isPlaying()) {
                menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track, or for any row whose cache entry records
            // progress above zero. Both cases are reset by group 18.
            if (current || cacheItem.progress > 0) {
                menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
            }
            if (cacheItem.downloaded) {
                menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(final MenuItem item) {
        // Rows always pass their index as the item id. An id of -1 therefore did not come from
        // onCreateItemContextMenu, and it goes to the base class.
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Track info is handled outside the switch. The item is parked in pendingTrackInfoItem,
        // and showDialog then runs onPrepareDialog, which is where the fetch task actually starts.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                final AudioItem trackInfoItem = playlist.getItem(itemId);

                if (null != trackInfoItem) {
                    trackInfoItem.streamInfo.isLive();
                    pendingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // canWriteSettings is true below API 23. Otherwise the user is sent to the system
                // write-settings screen, and onActivityResult resumes the request under
                // WRITE_SETTINGS. The request-code constant also serves as the sound-type tag for
                // every later step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_FOR_RINGTONE_REPLACEMENT, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_RINGTONE_REPLACEMENT, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_FOR_NOTIFICATION_REPLACEMENT, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_NOTIFICATION_REPLACEMENT, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_FOR_ALARM_REPLACEMENT, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_FOR_ALARM_REPLACEMENT, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // The share text comes from buildNowPlayingText. When that text is empty, the
                    // text falls back to the listening_to string wrapped around the app name. A
                    // missing item or missing playlist gives a toast, and then no intent is sent.
                    Intent shareIntent = null;

                    if (null != playlist) {
                        final AudioItem shareItem = playlist.getItem(itemId);

                        if (null != shareItem) {
                            final String selectionString;
                            final String currentSelection = buildNowPlayingText(shareItem);

                            if (0 == currentSelection.length()) {
                                selectionString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            } else {
                                selectionString = currentSelection;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectionString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // send the intent
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // download and play
                if (this.playlist != null) {
                    final AudioItem cacheItem = this.playlist.getItem(itemId);

                    if (cacheItem != null && cacheItem.isStreamable() && !cacheItem.streamInfo.isLive()) {
                        // A fresh request code keeps each PendingIntent distinct. PendingIntent
                        // matching ignores extras, so two play intents for different tracks would
                        // otherwise collapse into one and carry the wrong track index.
                        final int requestCode = RequestCodes.next();
                        final Playlist pl = this.playlist;
                        final String title = cacheItem.title;
                        // The play command is not sent now. It is wrapped in a PendingIntent and
                        // handed to the cache service, which can start playback once the download
                        // allows it.
                        final Intent startIntent = new Intent("com.selririx.lagunatal2018.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            startIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_ID", pl.id);
                        }
                        startIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio447745_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.selririx.lagunatal2018.extra.TITLE", title);
                        }

                        // The playlist manager's load intent travels inside the play intent as its
                        // own PendingIntent, under its own request code.
                        Intent loadIntent = Audio447745_PlaylistManager.createLoadIntent(this, "Audio447745_playlist.json");
                        startIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent startPendingIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);

                        // If no PendingIntent could be made, nothing could start playback later.
                        // The user is told, and the menu item still counts as handled.
                        if (startPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // delegate download-and-play to AudioCacheService
                        if (cacheService != null) {
                            cacheService.enqueueDownload(cacheItem.uri, false, true, startPendingIntent);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY_INTENT",
                                    startPendingIntent);
                            startService(cacheIntent);
                        }

                        // The analytics helpers are called here, as they are after other play
                        // actions.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // download
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);

                    // A plain download uses the same streamable, non-live checks as
                    // download-and-play, but sets AUTOPLAY to false and attaches no play intent.
                    if (cacheItem != null && cacheItem.isStreamable() && !cacheItem.streamInfo.isLive()) {
                        // delegate download to AudioCacheService
                        if (cacheService != null) {
                            cacheService.downloadItem(cacheItem.uri);
                            return true;
                        }
                        Intent cacheIntent =
                                new Intent("com.selririx.lagunatal2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", cacheItem.uri);
                        cacheIntent.putExtra("com.selririx.lagunatal2018.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // cancel download
                if (this.playlist != null && cacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);

                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Resume and Play both go through playTrack. playTrack resets the service's
            // startPosition to zero before starting the track.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when this row is the service's current track of this playlist.
            // For any other row the command is dropped silently.
            case 16:
                // pause
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    // startPosition and autoplay are reset before the pause command is sent, so a
                    // later start does not resume from a stale position or start on its own.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                // stop
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18:
                // rewind to the start
                if (audioService != null && this.playlist != null) {
                    // For the current track the player seeks to zero and the saved cache progress
                    // is cleared. For any other row only the saved progress is cleared, and that
                    // needs the cache service. The rows are redrawn only when something changed.
                    boolean changed = false;

                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete from cache
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);

                    if (cacheItem != null) {
                        // delegate delete to AudioCacheService
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.selririx.lagunatal2018.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.selririx.lagunatal2018.extra.FROM_URI", cacheItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                // Groups that no row menu creates are passed to the base class, whose return value
                // is then used.
                return super.onContextItemSelected(item);
        }

        // Every handled group, including those that broke out without acting, reports the
        // selection as consumed.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447745_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // handle result
        switch (requestCode) {
            // The settings screen's resultCode is not trusted. canWrite is checked again instead.
            // If it was granted and a request is still pending, the flow moves on to the
            // storage-permission step; otherwise the pending request is discarded.
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class still receives every result, including WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its share icon when enabled, and removed
        // from the inflated menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when the playlist is expandable. Its MenuItem is kept so
        // showRefreshProgress can expand its action view. A progress request that arrived before
        // the menu existed is honoured here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base-class overload that takes the inflater decides the final return value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into contentAdLayout after the base class's delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The stop command is sent only when the service is bound, but the menu item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items set the mode but leave handled false. The item therefore also
                // goes to the base class's onOptionsItemSelected.
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists. Without one,
                // handled stays false and the base class receives the item.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position and playback state are saved before expansion replaces the
                // list. expandPlaylist then starts the refresh spinner.
                savePlaybackState();
                expandPlaylist();

                // use current item ID for Analytics
                getEventName();

                // use current screen for Analytics
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String shareCurrentSelection = "";

                // The service's current track is preferred. If its title is not the no_track text,
                // it becomes "listening to <title>", and the item's uri is appended after a space
                // when isShowingUrl. Otherwise the playlist's current item is used, and after that
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTrackTitle();

                    // The no_track string is the placeholder the title line shows when idle, so it
                    // is never shared as if it were a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareCurrentSelection =
                                getString(
                                        R.string.listening_to,
                                        title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShowingUrl()) {
                        if (shareCurrentSelection.length() > 0) {
                            shareCurrentSelection += " ";
                        }
                        shareCurrentSelection += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareCurrentSelection = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (0 == shareCurrentSelection.length()) {
                    final String defaultName = AppInfo.getAppName(this, defaultColor);
                    shareCurrentSelection = getString(R.string.listening_to, defaultName);
                }
                Intent shareActivity = new Intent(Intent.ACTION_SEND);
                shareActivity.setType("text/plain");
                shareActivity.putExtra(Intent.EXTRA_TEXT, shareCurrentSelection);
                startActivity(shareActivity);
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked sub-item follows the stored mode in preferences, not the playlist's
                // field. The two can differ until setShuffleMode or setRepeatMode writes both.
                item = subMenu.findItem((getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the starting choice, so any repeat mode other than ONE_TRACK or
                // ALL_TRACKS checks the Off item.
                int idToFind = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        idToFind = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToFind = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(idToFind);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A tap on track item.
     *
     * @param position The position tapped.
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row's position after it has left the adapter, are ignored.
        // Every other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // use item ID for Analytics
        getEventName();

        // use current screen for Analytics
        getActivityTitleForAnalytics();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track-info view is inflated once per managed dialog and kept in trackInfoView,
            // so that onPrepareDialog can refill it each time the dialog is shown. Both OK and
            // cancel clear showingTrackInfo, which stops a saved state from reopening it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GET_TRACK_INFO: {
                // The progress dialog is indeterminate and can be cancelled. Cancelling stops the
                // running task and removes the dialog, so the next showDialog builds a fresh one,
                // which onPrepareDialog then fills with a new fetch.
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
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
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

        // onPrepareDialog runs before each showing. The info dialog is filled only while
        // showingTrackInfo is set, from the trackInfo fields that showTrackInfo or a restored
        // state supplied.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text, so the title line
                    // is never blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // showInfoSection hides the heading, rule and text of each section whose value is
                // null or empty. showTrackInfo empties artist, album and year, so those three
                // sections stay hidden.
                showInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text),
                        trackInfoArtist);
                showInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text),
                        trackInfoAlbum);
                showInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text),
                        trackInfoYear);
                showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text),
                        trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views have been
                            // laid out. The saved offset would not take effect on a view that has
                            // not been measured yet.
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // This branch starts the metadata fetch that the progress dialog waits for. For a live
            // stream, a fetch runs only when its uri differs from lastBadUrl. Otherwise the dialog
            // is shown straight away with empty metadata.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    if (isDifferentFromLastUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask metadataTask =
                                new StreamInfoTask(new Audio447745_TrackInfoDownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoCallback callback = new Audio447745_TrackInfoLoadedCallback(this, item);
                // Assets are opened through AssetManager.openFd under the playlist folder. Folder
                // music and uri a.mp3 give music/a.mp3, and a null or empty folder leaves a.mp3.
                // If opening fails, the task is dropped and an empty result is posted.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio447745_TrackInfoEmptyRunnable(this, item));
                        }
                    }
                    return;
                }

                // Anything that is neither live nor an asset is read by FileInfoTask from its uri.
                // The task is kept in trackInfoTask so that cancel or onDestroy can stop it.
                FileInfoTask streamTask = new FileInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // If there is no pending item, an error runnable is posted in place of a fetch, so the
            // progress dialog does not wait forever.
            if (handler != null) {
                handler.post(new Audio447745_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Show or hide one labelled section of the track info dialog.
     */
    private void showInfoSection(View heading, View line, TextView text, String value) {
        // Null views are tolerated, so a layout that lacks any of the heading, rule or text still
        // works. An empty string is treated the same as null.
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_RINGTONE_REPLACEMENT:
                // Request codes 1, 2 and 3 match the sound types chosen in the menu. Each grant
                // maps to its RingtoneManager type and uses the stored track index. A denial does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_FOR_NOTIFICATION_REPLACEMENT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_FOR_ALARM_REPLACEMENT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any permission result, granted, denied or unknown,
        // so a stale index can never be reused.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. EXPANDED expands again. SAVED reloads the
        // file, accepting a copy up to one day old (86,400,000 ms). Every other status leaves the
        // list as it is.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio447745_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is starting; take appropriate actions for our state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player-type preference is read again on each start, so a change made on another
        // screen takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first connection is pending.
        // serviceBound is set only in onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            final Intent startIntent = new Intent("com.selririx.lagunatal2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);

            // don't set "serviceBound" until we're really bound
            serviceBinding = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player; its connection runs the cache sync.
        if (!cacheServiceBound) {
            // bindService's return value is stored, so a binding that failed to start is never
            // unbound in onStop.
            cacheServiceBound = bindService(new Intent("com.selririx.lagunatal2018.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The rows show the cache's states: each change redraws them, and a loaded index is synced.
        IntentFilter cacheFilter = new IntentFilter("com.selririx.lagunatal2018.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver is final, and it is registered here and unregistered in onStop, so the two
        // calls stay paired on every start and stop.
        broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);

        // be sure to reattach the serviceReceiver; it's lost when the Activity is stopped
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.lagunatal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // be sure to reattach the ringtone receiver; it's lost when the Activity is stopped
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.lagunatal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // be sure to reattach the playlist manager receiver; it's lost when the Activity is stopped
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connects, audioService is null, so this shows the disabled seek bar
        // and the no_track title. onServiceConnected runs it again with the service.
        updateServiceUi();
    }

    /**
     * Called when the Activity is becoming visible to the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the Activity is losing focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, playback state and current index are saved whenever the screen loses
        // focus, so refreshAdapter can scroll back to the same row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is set while the system keeps a non-configuration instance across recreation, and
        // onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written out on stop, unless the manager is already saving or
        // expanding, because that work would race with this save.
        if (playlistIsExpandable) {
            // expandable playlists save on stop
            if (!Audio447745_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads the activity's fields from a background thread, so it is cancelled
        // before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that is still pending is unbound too, since bindService was already called
        // with playerConnection. Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        broadcastManager.unregisterReceiver(audioCacheServiceReceiver);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear service views
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback cannot post a dialog to a destroyed activity.
        // The bindings were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored in onCreate.
     *
     * @param savedInstanceState a Bundle in which to place any instance information.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is parcelled so that, after recreation, the restored progress dialog's
        // onPrepareDialog can fetch its info again.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // save info popup dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. Otherwise the previous
        // trackInfoScrollY is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate restore the refresh action and its spinner without asking the
        // playlist manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // The title line text is saved so onCreate can show it at once, before the player
        // connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the music_controls stub and the ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * SetRingtoneReceiver receives SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selririx.lagunatal2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PlaylistManagerReceiver receives PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // see if AudioService is playing this playlist; if so, be sure not to mess it up
            boolean serviceIsPlayingThisList = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restore loaded playlist details
                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
                final Playlist.PlaybackMode newPlaybackMode = getShuffleMode();

                // get loaded playlist
                final Playlist loadedPlaylist = Audio447745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackMode = newPlaybackMode;

                    // sync playlist with audioService
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // be sure to update saved playlist
                    savePlaylist();

                    if (serviceIsPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceUi();

                    // While paused, the current-time label does not blink, which matches the
                    // Paused branch of AudioServiceReceiver.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion. expandPlaylist saves afterwards
                // and starts the spinner.
                expandPlaylist();
            } else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // restore loaded playlist details
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.PlaybackMode newPlaybackMode = getShuffleMode();

                // get loaded playlist
                final Playlist loadedPlaylist = Audio447745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackMode = newPlaybackMode;

                    // sync playlist with audioService
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceIsPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // clear progress spinner
                hideRefreshProgress();

            } else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // local playlist was saved; nothing to do
            } else if ("com.selririx.lagunatal2018.Audio447745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus. Only an expansion error clears the
                // spinner. Enum.valueOf throws IllegalArgumentException for an unknown name.
                String statusName = intent.getStringExtra("com.selririx.lagunatal2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // clear progress spinner
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver receives AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An index loaded after the binding is synced with the files; every change redraws.
            if ("com.selririx.lagunatal2018.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio447745.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * AudioServiceReceiver receives AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored, including errors, while the service plays a different
            // playlist or is not bound. This keeps another screen's playback out of this UI.
            if (!isPlayingThisPlaylist()) {
                // if not playing this playlist, ignore events from audioService
                return;
            }

            if ("com.selririx.lagunatal2018.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.selririx.lagunatal2018.extra.STATE");
                intent.getIntExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a name that is null or unknown, so the STATE extra must
                // be one of PlaybackState's names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // On stop the seek bar and time return to 0:00, and Play is shown. A real
                        // title is cleared, while the no_track placeholder is kept.
                        resetSeekBar();

                        // restore play icon
                        updatePlayPauseButtons(false);

                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear last track info for status text
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the coming title and the Pause button, starts the
                        // blinking time label, and zeroes the seek bar before any position
                        // arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        // start blinking status
                        startBlinking();

                        // initialize seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateServiceUi reads duration and position again and restarts
                        // progressUpdater once the track is really playing.
                        updateServiceUi();

                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after any state change in this playlist, so the playing,
                // paused and stopped indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selririx.lagunatal2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position moves the seek bar, whose maximum updateServiceUi set
                    // from getDuration. It is also shown as formatted text.
                    final int progress = intent.getIntExtra("com.selririx.lagunatal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.selririx.lagunatal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.selririx.lagunatal2018.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. When the player is
                // stopped and a real title is still shown, the text is emptied instead.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // clear last track info for status text
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.selririx.lagunatal2018.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.selririx.lagunatal2018.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.selririx.lagunatal2018.extra.ERROR_MESSAGE");
                if (text != null) {
                    // The error message replaces the title line, and only when the broadcast
                    // carries one.
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Event handler for service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName svcName, final IBinder binder) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // make sure UI is properly initialized
            updateServiceUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // The two lists are reconciled. When the service holds a non-empty list that isSameAs
            // this one, the activity and the adapter adopt the service's instance. An empty or
            // missing service list is replaced with this one. A different non-empty list is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;

                        // don't start playing yet
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // use the service playlist in the adapter
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // service isn't playing anything; pass the playlist we have
                    audioService.setPlaylist(playlist);

                    // don't start playing yet
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A start that was deferred until the service connected happens here. For example,
                // the launch extra AutoPlayTrack of 3 plays row 3 and resets autoPlayTrack to -1.
                // Otherwise a pending refresh plays row 0.
                if (pendingPlaylistRefresh || autoPlayTrack >= 0) {
                    pendingPlaylistRefresh = false;

                    if (autoPlayTrack >= 0) {
                        // start playing the specified track
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                    } else {
                        // start playing the first track
                        playTrack(0);
                    }
                }
            }

            // The icons are redrawn from the stored modes once the service is known, because the
            // modes may come from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService is kept until onDestroy, so calls that need a
            // live service must check serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Event handler for cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName svcName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache service is pointed at its data file and asked to load this screen's key. A
            // first sync then runs at once, and a LOADED broadcast later starts another one
            // against the loaded index.
            cacheService.switchFile("audio_cache.dat");

            String cacheKey = "Audio447745_cache.dat";
            cacheService.requestLoad(cacheKey);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio447745.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the pending task are cleared. cacheService keeps its reference, so
            // later checks against null still pass.
            cacheServiceBound = false;

            pendingCacheTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Audio447745_activity_title);

        // set the player views
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // give control set the correct layout & id
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it, instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            // do the inflate
            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields, because updatePlayPauseButtons toggles them. The
        // other buttons are only wired to onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required. Later methods call recyclerView.getAdapter without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app-name color as not yet resolved. It is passed to AppInfo.getAppName for
        // the share fallback text.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        if (savedInstanceState != null) {
            // reload info popup
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The keys read here mirror onSaveInstanceState. The last failing uri is kept, so a
            // restored live stream does not retry its metadata.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // are we getting track info?
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once. updateServiceUi may replace it once the
                // player connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent onStartIntent = getIntent();
        if (onStartIntent != null) {
            // -1 means no track was requested. Any other value is played once both the playlist
            // and the service are ready, either from refreshAdapter or from onServiceConnected.
            autoPlayTrack = onStartIntent.getIntExtra("AutoPlayTrack", -1);
            onStartIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // When the manager is still working for an earlier instance, no new request is made. The
        // result arrives by broadcast. Expandability is worked out here only on a fresh start,
        // since a restored state already carries it.
        if (Audio447745_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio447745_track_types,
                        R.array.Audio447745_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio447745_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // check to see if playlist is expandable and load or build as needed
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio447745_track_types,
                    R.array.Audio447745_track_files);
            if (playlistIsExpandable) {
                // need refresh action for later
                needRefreshAction = true;

                // do not use a cache age limit if info dialogs are/were showing
                loadPlaylist((showingTrackInfo || pendingTrackInfoItem != null) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // stored modes. The adapter can be filled without any broadcast.
                Playlist.PlaylistExpander assetBuilder = new Playlist.PlaylistExpander(this);

                assetBuilder.key = "Audio447745/playlist_873250_495624_447745";

                // use tracks from resources arrays
                assetBuilder = assetBuilder.withTracks(this,
                        R.array.Audio447745_track_files,
                        R.array.Audio447745_track_titles,
                        R.array.Audio447745_track_descriptions,
                        R.array.Audio447745_track_types);

                assetBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                assetBuilder.playbackMode = getShuffleMode();
                assetBuilder.repeatMode = getRepeatMode();

                // set owner using classname
                assetBuilder.ownerClass = getClass().getName();

                playlist = assetBuilder.build();

                refreshAdapter();
            }
        }

        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // The starting display rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // setup themed colors
        applyThemeColors(-1);
    }

    /**
     * Helper function for applying theme colors.
     *
     * @param textSwatch The text color for the toolbar, or -1 to use the theme.
     */
    private void applyThemeColors(final int textSwatch) {
        // prepare colors; use theme defaults in most cases
        if (textSwatch == -1) {
            // -1 selects the theme's toolbar foreground. If the toolbar_theme attribute resolves
            // to 0, activeColor keeps its current value, 0xDFFFFFFF on first use.
            final int textAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (textAttribute != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, textAttribute));
            }
        } else {
            activeColor = textSwatch;
        }
        inactiveColor = activeColor;

        // The inactive color starts equal to the active one. When the theme resolves, it is
        // replaced by the theme's secondary text color derived from activeColor.
        final int textAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textAttribute != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textAttribute), activeColor);
        }

        // The playback controls and time labels take the active color. Shuffle and repeat start
        // with the inactive tint, and their update methods change that by mode.
        final ImageView playView = (ImageView) findViewById(R.id.play);

        if (null != playView) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Show the progress on the refresh action, or remember to show it once the action exists.
     */
    private void showRefreshProgress() {
        // If the refresh item already exists, its action view is expanded now. If not, the request
        // is remembered in startProgressWhenReady, and onCreateOptionsMenu acts on it later.
        boolean showListLoadProgress = true;

        if (refreshMenuItem != null) {
            showListLoadProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = showListLoadProgress;
    }

    private void hideRefreshProgress() {
        // Hiding also clears startProgressWhenReady, so a menu built later does not show a spinner
        // for finished work.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent i = new Intent("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.LOAD", null, this, Audio447745_PlaylistManager.class);
        i.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME", "Audio447745_playlist.json");
        i.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Expand a playlist based on a track resource mapping.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio447745_PlaylistManager.class);

        // A trackless builder with the same key as onCreate's is set as the manager's current
        // playlist. The intent carries the resource ids the manager fills it from, and it asks for
        // a save when done.
        Playlist.PlaylistExpander assetBuilder = new Playlist.PlaylistExpander(this);

        assetBuilder.key = "Audio447745/playlist_873250_495624_447745";

        assetBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        assetBuilder.playbackMode = getShuffleMode();
        assetBuilder.repeatMode = getRepeatMode();

        // set owner name using classname
        assetBuilder.ownerClass = getClass().getName();

        // set playlist
        Audio447745_PlaylistManager.setCurrentPlaylist(assetBuilder.build());

        // set list ID resources
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio447745_track_files);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio447745_track_titles);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio447745_track_descriptions);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio447745_track_types);
        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME",
                "Audio447745_playlist.json");

        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.SAVE", null,
                this, Audio447745_PlaylistManager.class);

        intent.putExtra("com.selririx.lagunatal2018.PlaylistManager.extra.FILENAME",
                "Audio447745_playlist.json");

        // The playlist object goes to the manager through a static setter, because the intent
        // carries only the file name. It must therefore be set before startService.
        Audio447745_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Refresh the adapter from the current playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        final PlaylistAdapter adapter;
        // On first use the adapter is created with this activity as click and context-menu
        // listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447745);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // reset offset to previous
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            // The list scrolls back to the row savePlaybackState stored, or to row 0 if none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track plays only if the service is stopped, or paused on a different list.
        // For example, a service paused on this same list keeps its paused track. The request is
        // cleared in every case.
        if (autoPlayTrack >= 0) {
            boolean serviceIsPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

            // start playing the specified track
            // unless audioService is paused and playlist has changed
            if (audioService.isStopped()
                    || audioService.isPaused() && !serviceIsPlayingThisList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingPlaylistRefresh = false;

        } else if (pendingPlaylistRefresh) {
            boolean serviceIsPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

            // start playing the first track
            // unless audioService is paused and playlist has changed
            if (audioService.isStopped()
                    || audioService.isPaused() && !serviceIsPlayingThisList) {
                playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Hand the loaded playlist to the service, keeping the service's current track.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A missing service list is simply replaced. When the service already holds the
            // activity's playlist instance, no re-indexing is needed.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.logDebugInfo();
                if (!svcPlaylist.isSameInstance(playlist)) {
                    // A service list with different content is left alone, and the new list is not
                    // handed over.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the item is searched in the new list by item, then by uri. For
                    // example, a track at index 4 that moved to 6 becomes current index 6.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // indicator after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Get the SharedPreferences object that holds the audio modes.
     */
    private SharedPreferences getAppPreferences() {
        // This named file holds the REPEAT_MODE and PLAYLIST_MODE keys, kept apart from the
        // per-activity preferences that store the list position.
        return getSharedPreferences("com.selririx.lagunatal2018.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the stored repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The stored name defaults to OFF, so result is null only when no preferences object
            // exists. An unknown stored name makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            // backup plan 1: get mode from current playlist, if we have one
            if (playlist != null) {
                return playlist.repeatMode;
            }

            // backup plan 2: get mode from audio service, if we have one
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            // final fall back
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Get the stored shuffle mode.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The default is SEQUENTIAL, so the fallbacks below apply only without a preferences
            // object. The PLAYLIST_MODE key is written by setShuffleMode.
            result = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            // backup plan 1: get mode from current playlist, if we have one
            if (playlist != null) {
                return playlist.playbackMode;
            }

            // backup plan 2: get mode from audio service, if we have one
            if (audioService != null) {
                return audioService.getPlaybackMode();
            }

            // final fall back: default to sequential
            result = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Save the list position and the playlist's playback state.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // find first complete row; use it as top of visible area
        int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleRow == -1) {
            // nothing completely visible; start at top
            firstVisibleRow = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleRow);

                if (playlist != null) {
                    // The state and current index are stored beside the scroll row in this
                    // activity's own preferences. commit writes them synchronously.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Check if this activity is playing this playlist.
     *
     * @return True if the current playlist is the same content as audioService's
     */
    private boolean isPlayingThisPlaylist() {
        // This is false while either the service or the playlist is missing.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Whether the source differs from the last one that failed to give metadata.
     */
    private boolean isDifferentFromLastUrl(String testSrc) {
        // A null uri never counts as different, so it never starts a metadata fetch.
        return (testSrc != null && !testSrc.equals(lastBadUrl));
    }

    /**
     * Build the share text for the given item.
     *
     * @param item The track.
     * @return The "listening to" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in brackets after the title. Artist, album and year give "Song (A, B,
                // Y)", an album and year alone give "Song (B, Y)", and a year alone gives "Song
                // (Y)". A title with none of these stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When isShowingUrl, the uri follows the text after a space.
                text = item.isShowingUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Untitled item: the uri alone, or empty text when the uri is empty too. Empty
                // text is returned as it is, so that callers fall back to the app's name.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in listening_to. Empty text comes back empty, which is what
        // the callers test for.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared first, so a cancel or onDestroy arriving after
        // this callback finds nothing to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // must show item's properties after closing the progress dialog
        if (handler != null) {
            // The dialog work is posted so the progress dialog is removed before the info dialog
            // is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String metaString;
                    final String nl = System.getProperty("line.separator");

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        metaString = "";
                    } else {
                        // A non-empty summary follows the title after two line breaks. The online
                        // status, listener counts, peak, maximum and bitrate fill the metadata
                        // section one per line.
                        if (metadata.getSummary().length() > 0) {
                            trackInfoTitle = item.title + nl + nl
                                    + metadata.getSummary();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        metaString =
                                getString(
                                        ((metadata.online != 0)
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline))
                                        + nl
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                        + nl
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + nl
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + nl
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    trackInfoShoutcast = metaString;

                    // Artist, album and year are always emptied, which hides those sections. Only
                    // the title, metadata and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top. A restored state is the only
                    // source of another offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle icon for the specified mode.
     *
     * @param mode The new shuffle mode.
     */
    private void updateShuffleIcon(final Playlist.PlaybackMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            // SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
            // drawable in the active tint. Any other mode falls back to the inactive look.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat icon for the specified mode.
     *
     * @param mode The new repeat mode.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS the plain one. Both end with
            // the active tint from the final setColorFilter, while OFF keeps the inactive tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode and keeps everything updated.
     *
     * @param mode    The shuffle mode.
     * @param message Optional string to show as a popup message.
     */
    private void setShuffleMode(final Playlist.PlaybackMode mode, final String message) {
        Playlist svcPlaylist = null;

        // Entering SHUFFLE reorders the activity's list at once. Switching back to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.playbackMode = mode;
            // The service's list is shuffled separately only when its content is not isSameContent
            // with the activity's list, or when the activity has no list.
            if (mode == Playlist.PlaybackMode.SHUFFLE
                    && (playlist == null || !svcPlaylist.isSameContent(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // The rows follow the new order.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // update preferences
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under PLAYLIST_MODE, which getShuffleMode and
                // onPrepareOptionsMenu read back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            // The service is told directly, the activity's list is updated too, and the mode is
            // stored under REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // update preferences
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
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

    /**
     * Update the play and pause buttons based on the current state.
     *
     * @param playing Flag indicating whether the track is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist. For example, if the service is playing another
        // list, Play is shown and Pause is hidden. Exactly one of the two is visible.
        playing = playing && isPlayingThisPlaylist();

        // play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playing) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (playing) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Show the specified message in a shared toast popup.
     *
     * @param message The message to be shown.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode toggles replace its text instead of queuing
            // popups.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // return true for older versions
        boolean result = true;

        // Before API 23 the permission is granted at install, so the check only applies on newer
        // systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Determine whether the device has a phone radio.
     *
     * @return True unless the phone type is none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        // Blinking needs both the timer and the time label. The label is made visible first, and
        // the timer then toggles it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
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
     * Each tick flips the label: visible, then invisible, then visible again. blinkVisible records
     * which state the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTotalTime(final String durationString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationString);
        }
    }

    /**
     * Start playing the specified track.
     *
     * @param trackIndex The 0-based index of the track to play.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's index moves even when no service is bound. The item itself is read
            // from the adapter, so a row the adapter does not hold starts nothing.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // the service needs the entire playlist
            audioService.setPlaylist(playlist);

            // The service gets the whole list, because next, previous and repeat work on it.
            // Autoplay is turned off, and the track index in the play intent selects what starts.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            startIntent.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // reset title
            trackTitleView = null;

            // bind the AudioService if it's not bound
            if (!serviceBound) {
                // If the service is not bound, the play intent also binds it. onServiceConnected
                // then updates the UI, otherwise that is done at once.
                serviceBinding = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }
    }

    /**
     * Update audioService-related UI elements like blinkers and seek bar.
     */
    private void updateServiceUi() {
        // The seek bar is looked up on every call, because onStop set the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when there is no cached view, no text, or the
                    // placeholder. An error or now-playing text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // try to show the current track title
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final String currentTimeString;
                    final int serviceCurrentPosition = audioService.getPosition();
                    // A position or duration of -1 shows 0:00. For example, a stream without a
                    // known length shows a total of 0:00.
                    if (serviceCurrentPosition != -1) {
                        seekBar.setProgress(serviceCurrentPosition);
                        currentTimeString = TimeFormatter.format(serviceCurrentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    final String totalTimeString;
                    final int totalTimeMilliseconds = audioService.getDuration();
                    if (totalTimeMilliseconds != -1) {
                        totalTimeString = TimeFormatter.format(totalTimeMilliseconds);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying()) {
                        // start updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The setProgress calls made in code pass fromUser
                        // as false, so they never feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service playing this list, the controls show an idle state: the seek
                // bar is disabled, times are 0:00, the title is the placeholder, and the time
                // label blinks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Update the track title text.
     *
     * @param text The new text for the title TextView.
     */
    private void setTrackTitle(String text) {
        // statusText keeps the last title text. It is saved with the instance state and compared
        // against no_track in several places.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;
    private String statusText;

    /**
     * Update the current time text.
     *
     * @param text The new text for the Current Time TextView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The updater reschedules itself every 1000 ms while playing. It stops once playback
            // stops or the seek bar is cleared.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent svc;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service receives this list, and the current index, or 0 without a
                    // playlist, picks the track to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // start the service with the index for the current track
                    svc = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    if (playlist != null) {
                        svc.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        svc.putExtra("com.selririx.lagunatal2018.extra.TRACK_INDEX", 0);
                    }

                    svc.putExtra("com.selririx.lagunatal2018.extra.PLAYER_TYPE", 0);

                    startService(svc);

                    // use current item ID for Analytics
                    getEventName();

                    // use current screen for Analytics
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
                break;

            case R.id.prev:
                // skip to previous song (only if already playing this list)
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // This mirrors prev. A MANUAL advance moves the list's cursor when the service is
                // playing something else.
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The toggle reads the stored mode. Any mode other than SEQUENTIAL switches back
                // to sequential, with a toast confirming the change.
                if ((getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL)) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Get the event name for Analytics.
     *
     * @return The name of the current event.
     */
    private static String getEventName() {
        // This yields audio_event.
        return "Audio"
                .toLowerCase()
                + "_event";
    }

    /**
     * Set the sound once storage permission is available, asking for it first if needed.
     *
     * @param soundType  Which type of sound (request code 1, 2 or 3) to set.
     * @param trackIndex The index of the track to use.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        // remember what we were doing
        pendingRingtoneType = soundType;
        // The request is remembered first. The permission callback and the rationale dialog read
        // the pending fields later, after this method has returned.
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, it is shown first. OK requests the permission
            // with the stored type as request code, and Cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio447745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    default:
                                        // don't bother retrying
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission
                ActivityCompat.requestPermissions(Audio447745.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // With storage access already granted, the request code maps to its RingtoneManager
            // type, and the pending request is cleared at once.
            switch (soundType) {
                case REQUEST_PERMISSION_FOR_RINGTONE_REPLACEMENT:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_FOR_NOTIFICATION_REPLACEMENT:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_FOR_ALARM_REPLACEMENT:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to allow modifying system settings.
     *
     * @param soundType  Which type of sound (request code 1, 2 or 3) to set.
     * @param trackIndex The index of the track to use.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // remember what we were doing
        pendingRingtoneType = soundType;
        // The request is stored before the dialog opens. OK opens the system screen under
        // WRITE_SETTINGS, and onActivityResult reads the stored values afterwards.
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: uri opens the write-settings entry for this app's
                                // package.
                                permissionIntent.setData(Uri.parse("package:com.selririx.lagunatal2018"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS);
                                break;

                            default:
                                // don't bother retrying
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Show a permission dialog.
     *
     * @param message        The message to display.
     * @param listener       The click listener.
     * @param cancelListener The cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel, and it tells them apart by the which argument.
        // Dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Ask the SetRingtoneService to set a sound, with error Toasts if local validation fails.
     *
     * @param index     The index of the selected track.
     * @param soundType The type of sound to set, one of
     *                  {@link RingtoneManager#TYPE_ALARM},
     *                  {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                  {@link RingtoneManager#TYPE_RINGTONE}.
     */
    private void setSound(final int index, final int soundType) {
        final String state = Environment.getExternalStorageState();
        // A sound file needs mounted external storage. Without it, the toast names the sound type,
        // and getSoundTypeName throws for any other type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream cannot become a sound, and a ringtone needs a phone radio.
                    // Each failure ends with a toast before the service is called.
                    if (item.streamInfo.isLive()) {
                        final String toastPrefix = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

                        Toast.makeText(this, toastPrefix, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones need a phone radio
                    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // everything looks ok; call the service to set the sound
                    final Intent svc = new Intent(this, SetRingtoneService.class);

                    // SetRingtoneService receives the track, the playlist folder and the
                    // RingtoneManager type.
                    svc.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_ITEM", item);
                    svc.putExtra("com.selririx.lagunatal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.selririx.lagunatal2018.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(svc);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String toastStringFormat = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

            Toast.makeText(this, toastStringFormat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name for the specified type.
     *
     * @param type The ringtone type, one of
     *             {@link RingtoneManager#TYPE_ALARM},
     *             {@link RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link RingtoneManager#TYPE_RINGTONE}.
     * @return A localized name of the sound type.
     */
    private String getSoundTypeName(final int type) {
        final int resId;
        // Only the three RingtoneManager types are accepted. setSound receives one of them from
        // every caller in this class.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Toolbar initialization complete; update colors for non-toolbar elements.
     *
     * @param background Background color.
     * @param text       Text color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // -1 means no background swatch, so the player keeps its background. The text colors are
        // always applied again, and -1 falls back to the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // always apply text colors
        applyThemeColors(text);
    }

    /**
     * Bring the cache states of the playlist items in line with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity must be set before execute, because every step reads the activity's
         * playlist and services through it from the background thread.
         */
        Audio447745 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist and a cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The active item is the service's current track only while it plays this
                    // list. Otherwise AudioItem.empty() is compared against.
                    AudioItem activeItem = (isPlaying) ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop ends the pass after the
                    // current row.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean matchesActiveItem = item.matches(activeItem);

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // A row marked downloaded whose file is missing, or whose cache is
                                // disabled, loses the flag. A DOWNLOADED status without the flag
                                // gains it if the file exists, and resets to NONE if not.
                                if (cacheItem.downloaded) {
                                    // if the file doesn't exist, update downloaded flag
                                    boolean cacheFileExists = cacheEnabled
                                            && (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists());

                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // if the file exists, fix downloaded flag; if not, reset the state
                                    boolean cacheFileExists = cacheEnabled
                                            && (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists());

                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Queued rows begin downloading only while auto-download is
                                // enabled and the track is streamable and not live.
                                if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // start the download of a queued item
                                    if (item.isStreamable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // fix bad states for non-playing or non-current items
                                    if (!isPlaying || !matchesActiveItem) {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // mark the current item so play/pause/status indicators work correctly
                            if (isPlaying && matchesActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // not playing at all, so only the cache files matter
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    // if the file doesn't exist, update downloaded flag
                                    boolean cacheFileExists = cacheEnabled
                                            && (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists());

                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // if the file exists, fix downloaded flag; if not, reset the state
                                    boolean cacheFileExists = cacheEnabled
                                            && (activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists());

                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when a row changed and the task was not cancelled.
            boolean updated = (Boolean) result;

            if (!this.isCancelled()) {
                if (updated && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * View references are looked up lazily and cached. onStop sets seekBar and trackTitleView to
     * null so they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
}
