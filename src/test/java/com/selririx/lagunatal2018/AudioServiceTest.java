/*
 * Drives the audio service the way its callers do, through start commands built by send and play,
 * and checks the local broadcasts, playback state and foreground notification that follow. setUp
 * registers each media source with the Robolectric media player shadow as 1000 ms long and 100 ms
 * to prepare. It builds a three-track list of one asset and two remote tracks, records the
 * service's broadcasts, and binds once to reach the service instance. Time moves only when idle
 * advances the main looper, so each test steps through preparing, playing and completion by chosen
 * milliseconds. events drains the recorded broadcasts into short strings, so each assertion sees
 * only what happened since the previous call.
 */
package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The player's jobs through the real service: tracks of 1 s that take 0.1 s to prepare. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.selririx.lagunatal2018.";
    /**
     * Remote track addresses, used here as keys under which the media player shadow finds the info
     * registered in setUp.
     */
    private static final String SONG_A = "http://127.0.0.1:8089/a.mp3";
    private static final String SONG_B = "http://127.0.0.1:8089/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder as broadcasts are delivered and emptied by events, keeping delivery
     * order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Built and created in setUp and destroyed in tearDown; send starts every command through it.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each send, so every start command gets a new, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Asset file descriptors become a data source named by their start offset, so the chime
        // the service opens matches the info registered on the next lines.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio447745/chime.ogg")) {
            describe(DataSource.toDataSource("asset@" + fd.getStartOffset()));
        }
        describe(DataSource.toDataSource(SONG_A));
        describe(DataSource.toDataSource(SONG_B));
        // Track types are asset for the chime and remote for both songs, and all descriptions are
        // empty; indices 0, 1 and 2 are what the tests play.
        playlist = new Playlist.PlaylistExpander("Audio447745/playlist_test", "Test list")
                .addTracks(new String[] {"chime.ogg", SONG_A, SONG_B}, new String[] {"Chime", "Song A", "Song B"},
                        new String[] {"", "", ""}, new String[] {"asset", "remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter lists the five service broadcasts with the default category, so recorder
        // hears them all.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created but not started; onBind's serviceReference then lets tests call the service's
        // methods directly.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Empties the audio cache, so a cache installed by one test does not carry into the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        controller.destroy();
    }

    private static MediaInfo describe(DataSource source) {
        // 1000 ms duration and 100 ms preparation for every source; the tests that idle 150 ms
        // rely on preparation being over by then.
        MediaInfo info = new MediaInfo(1000, 100);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /**
     * Integer.MIN_VALUE sends the bare action; any other index, -1 included, adds the track index
     * and player type extras.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** As a screen does: hand over the list, then PLAY the track. */
    private void play(int index) {
        // The list, a start position of 0 and autoplay off are set before PLAY, so each call
        // begins the given track from its start.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    private void idle(long ms) {
        // Advances the main looper clock by ms and runs the work that falls due, such as the 100
        // ms prepare completion or the end of a 1000 ms track.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts received so far as "NAME[=extra]", then forgets them. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // The action without its prefix, e.g. STATE_CHANGED.
            String name = i.getAction().substring((P + "broadcast.").length());
            // Extras are tried as state, then now-playing text, then error message; a seek
            // position, when present, replaces whatever was found, giving e.g.
            // POSITION_CHANGED=600.
            String extra = i.getStringExtra(P + "extra.STATE");
            if (extra == null) {
                extra = i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
            if (extra == null) {
                extra = i.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            if (i.hasExtra(P + "extra.SEEK_POSITION")) {
                extra = String.valueOf(i.getIntExtra(P + "extra.SEEK_POSITION", -1));
            }
            names.add(extra == null ? name : name + "=" + extra);
        }
        received.clear();
        return names;
    }

    @Test
    public void playsTrackNAsForegroundService() {
        // Right after PLAY and before the 100 ms preparation ends: a track change, the title,
        // Preparing, and a foreground notification titled with the track.
        play(0);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Chime", "STATE_CHANGED=Preparing"), events());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("Chime", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // 150 ms passes the 100 ms preparation, so the only new broadcast is Playing.
        idle(150);
        assertEquals(asList("STATE_CHANGED=Playing"), events());
        // The chime is an asset, so it plays without streaming.
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pausesResumesAndStops() {
        play(1);
        idle(150);
        // Drops the broadcasts from starting the track.
        events();
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        // 2000 ms is well past the 1000 ms length, yet no Stopped arrives because a paused track
        // does not run out.
        idle(2000);
        // PLAY with index -1 resumes the paused track; only Playing follows, with no track change.
        send(service.getPlayAction(), -1);
        assertEquals(asList("STATE_CHANGED=Paused", "STATE_CHANGED=Playing"), events());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertEquals(asList("STATE_CHANGED=Stopped"), events());
        assertTrue(service.isStopped() && !service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void nextPreviousAndTheEndOfTheListAsTheRepeatModeSays() {
        // No idle between commands, so next and previous act while tracks are still preparing, and
        // the titles move from Song A to Song B and back.
        play(1);
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals("Song B", service.getTrackTitle());
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals("Song A", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        // Previous on the first track starts it over, though the index keeps where tracks were left.
        AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap(null));
        play(0);
        // 650 ms is 100 ms of preparing plus about 550 ms into the chime when previous arrives.
        idle(650);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        idle(150);
        // A delta of 50 around 50 accepts any position from 0 to 100 ms after the restart and 150
        // ms more, so the chime was rewound rather than left.
        assertEquals(50, service.getPosition(), 50);

        // off: track 2 ends the list; all: it wraps to track 0; one: it plays again
        String[] after = {null, "Chime", "Song B"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK};
        // Each round gives track 2 150 ms to start, drops those broadcasts, then idles its 1000 ms
        // length, when the repeat mode chooses what follows.
        for (int m = 0; m < modes.length; m++) {
            play(2);
            service.setRepeatMode(modes[m]);
            idle(150);
            events();
            idle(1000);
            if (after[m] == null) {
                assertEquals(asList("STATE_CHANGED=Stopped"), events());
            } else {
                assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=" + after[m], "STATE_CHANGED=Preparing"), events());
                idle(150);
                assertTrue(service.isPlaying());
                // Stopping leaves the service at rest before the next round plays track 2 again.
                send(service.getStopAction(), Integer.MIN_VALUE);
            }
        }
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        play(1);
        idle(150);
        events();
        service.seekTo(600);
        // 10 ms lets the seek complete and its POSITION_CHANGED broadcast arrive.
        idle(10);
        assertEquals(asList("POSITION_CHANGED=600"), events());
        assertTrue(service.getPosition() >= 600);
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() {
        CacheSettings.setDirectory(app.getFilesDir().getAbsolutePath());
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(SONG_B, "b.mp3");
        cache.setDownloaded(SONG_B, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // Streaming Song B would throw, so a track that plays and is not streaming shows the
        // cached file b.mp3 in the files directory was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG_B), new IOException("not to be streamed"));
        describe(DataSource.toDataSource(new File(app.getFilesDir(), "b.mp3").getAbsolutePath()));
        play(2);
        idle(150);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void sourceThatFailsToPlayBroadcastsItsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG_A), new IOException("unreachable"));
        // Song A cannot be set as a source, and Song B plays but reports an error 500 ms in.
        describe(DataSource.toDataSource(SONG_B)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(1);
        // Song A's failure is reported during the PLAY command itself: Stopped, then an error
        // naming the track.
        assertEquals(asList("STATE_CHANGED=Stopped", "ERROR=Unable to play Song A"), events());
        play(2);
        // 800 ms covers the 100 ms preparation and the error 500 ms into playback; the error is
        // the last broadcast.
        idle(800);
        List<String> events = events();
        assertEquals("ERROR=Unable to play Song B", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithLoadIntentLoadsThePlaylistThenPlays() throws Exception {
        // Saves the list to a file and builds the manager's load intent for it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio447745_playlist.json");
        Intent load = Audio447745_PlaylistManager.createLoadIntent(app, "Audio447745_playlist.json");
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio447745_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Song B")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // PLAY carries a playlist id and a pending load intent instead of a list, so the service
        // holds no list yet and starts the load intent instead.
        controller.withIntent(intent).startCommand(0, 1);
        assertNull(service.getPlaylist());

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio447745_PlaylistManager manager = Robolectric.buildService(Audio447745_PlaylistManager.class, sent).create().get();
        // Runs the manager's load job by calling its onHandleIntent through reflection; once
        // loaded, the service plays track 2 after the 150 ms idle.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, sent));
        idle(150);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Song B", service.getTrackTitle());
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
