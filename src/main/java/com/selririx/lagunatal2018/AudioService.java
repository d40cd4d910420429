package com.selririx.lagunatal2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. The screens bind it (START), hand it their Playlist and send it the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions; it plays the list's tracks through one MediaPlayer and
 * reports through local broadcasts. While a track is loaded it is a foreground service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Names are CamelCase: the screens read them back with valueOf from the STATE extra. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.selririx.lagunatal2018.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selririx.lagunatal2018.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selririx.lagunatal2018.audio.action.STOP";
    private static final String ACTION_NEXT = "com.selririx.lagunatal2018.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.selririx.lagunatal2018.audio.action.PREVIOUS";
    private static final String BROADCAST = "com.selririx.lagunatal2018.broadcast.";
    private static final String EXTRA = "com.selririx.lagunatal2018.extra.";
    /**
     * The cache index the screens use; a track downloaded into it plays from its file, and a track
     * starts from the position stored there.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' hooks. */
    private static volatile AudioService running;

    /**
     * Index of the track that a download-and-play starts once its playlist arrives. The screens
     * set it to 0 and auto-play off before their own commands, which drops such a waiting start.
     */
    public int startPosition;
    private boolean autoPlay;
    /** Id of the playlist that a download-and-play waits for. */
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** A manager has read a fresh copy of a playlist; a download-and-play waiting for it starts. */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isAwaited(playlist)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded the given (seed) playlist. Nothing to do: the seed has no tracks, and
     * the screens hand the expanded list over themselves.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                leaveTrack();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * TRACK_INDEX -1 plays the current (or first) track; the loaded track resumes if paused. A
     * download-and-play of a playlist that is not the one in hand sends its PLAYLIST_LOAD_INTENT
     * and starts once onPlaylistLoaded delivers the playlist with its PLAYLIST_ID.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startPosition = index;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /** Loads the track from its asset, its cached file or its address, and prepares it. */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (AudioItem.isSameTrack(currentItem, item) && (isPlaying() || isPaused())) {
            storePosition(0); // the prepared track loaded again (Previous on the first) starts over
        } else {
            leaveTrack();
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        player.reset();
        streaming = false;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                if (cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        setState(PlaybackState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** Moves on as the playlist's repeat mode says; stops when it stays. */
    private void next(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.advance(reason)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        leaveTrack();
        if (player != null) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Stopped first, so that the screens keep the message they show for the ERROR. */
    private void fail() {
        state = PlaybackState.Stopped; // a failed track keeps the position it had
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, getTrackTitle())));
    }

    /** A prepared track that the player leaves keeps its position, so that its next play starts there. */
    private void leaveTrack() {
        if (isPlaying() || isPaused()) {
            storePosition(player.getCurrentPosition());
        }
    }

    /** Keeps the loaded track's position in the cache index under the screens' key; a live stream keeps none. */
    private void storePosition(int ms) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && !currentItem.streamInfo.isLive()) {
            cache.setProgress(currentItem.uri, ms);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title)
                .setContentIntent(content)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private boolean isAwaited(Playlist list) {
        return autoPlay && list != null && list.id != null && list.id.equals(pendingPlaylistId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        int stored = cache != null ? cache.getItem(currentItem.uri).progress : 0;
        if (stored > 0) {
            mp.seekTo(stored);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        storePosition(0);
        state = PlaybackState.Stopped; // played to its end: it keeps 0
        next(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** May be null, as the screens pass it; the list a download-and-play waits for starts playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (isAwaited(playlist)) {
            autoPlay = false;
            playTrack(startPosition);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Lets a download-and-play waiting for its playlist start it (on), or drops it (off). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track loaded into the player (also after it stopped); null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the loaded track's title, or its address when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** Milliseconds, -1 while no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** Milliseconds, -1 while no track is prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Moves a prepared track; POSITION_CHANGED reports where it landed. */
    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track comes from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
