/*
 * Robolectric tests of screen Audio447750, whose three rows, chime, song and radio, are built in
 * place rather than loaded by the playlist manager, and which has no refresh item. Each test gets
 * a fresh ScreenRig and opens the screen with a bare Intent or through the start screen. It then
 * drives playback, shuffle and repeat modes, share, Up and a rotation, and checks the rig's player
 * and the screen's views. Songs are played through playSong, which taps row 1 and gives playback
 * 200 ms to start. Later timings add to those 200 ms.
 */
package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.drawable;
import static com.selririx.lagunatal2018.ScreenRig.item;
import static com.selririx.lagunatal2018.ScreenRig.list;
import static com.selririx.lagunatal2018.ScreenRig.menu;
import static com.selririx.lagunatal2018.ScreenRig.shown;
import static com.selririx.lagunatal2018.ScreenRig.text;
import static com.selririx.lagunatal2018.ScreenRig.tint;
import static com.selririx.lagunatal2018.ScreenRig.toolbar;
import static com.selririx.lagunatal2018.ScreenRig.up;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen Audio447750 (a list built in place, not expandable), driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio447750Test {
    /**
     * SONG is row 1 and RADIO row 2; tests give them a 10000 ms length with describe before
     * playing.
     */
    private static final String SONG = ScreenRig.BASE + "Audio447750/song.mp3";
    private static final String RADIO = ScreenRig.BASE + "radio/live";
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        // The rig's constructor can throw IOException, so setUp declares it.
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private Audio447750 open() {
        return rig.open(Audio447750.class, new Intent()).get();
    }

    /** Taps the song's row and lets it play. */
    private void playSong(Audio447750 screen) {
        rig.tap(screen, 1);
        rig.advance(200);
    }

    /** The start opens the screen: its title and its tracks, built in place, with no refresh item. */
    @Test
    public void opensFromTheStartWithItsTitleAndTracks() {
        // Opened through the start screen's tap for this class. After a pump the action log holds
        // no PlaylistManager action, and item returns null for the missing refresh entry.
        Audio447750 screen = rig.start(Audio447750.class, rig.tapInStart(Audio447750.class)).get();
        assertEquals("Audio 5", toolbar(screen).getTitle());
        rig.pump();
        assertFalse(String.valueOf(rig.ran).contains("PlaylistManager"));
        assertEquals(asList("Tide chime", "Tide song", "Tide radio"), ScreenRig.titles(list(screen)));
        assertNull(item(screen, R.id.refresh));
    }

    /** Modes from the menu and the indicators: look, toast, the rows in the new order; a new start shows them. */
    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() {
        // The controller is kept so this screen can be destroyed before the second open reads the
        // saved modes.
        ActivityController<Audio447750> first = rig.open(Audio447750.class, new Intent());
        Audio447750 screen = first.get();
        // The play button's tint stands for the active look; the shuffle indicator lacks it while
        // shuffle is off.
        Object active = tint(screen, R.id.play);
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        ScreenRig.titles(list(screen));
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        // After shuffling, the rows follow the player's playlist order, item by item.
        Playlist shuffled = rig.player.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, shuffled.playbackMode);
        for (int i = 0; i < shuffled.size(); i++) {
            assertEquals(shuffled.getItem(i).title, ScreenRig.titles(list(screen)).get(i));
        }
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The repeat indicator cycles through one, all and off. Off keeps the repeat-all icon
        // without the active tint, so only i < 2 expects it.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] looks = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            rig.click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(looks[i], drawable(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active.equals(tint(screen, R.id.indicator_repeat)));
        }
        // Repeat-all is set from the menu, and shuffle is left on, so the next open must show
        // both.
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getRepeatMode());
        first.pause().stop().destroy();

        screen = open();
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        assertEquals(active, tint(screen, R.id.indicator_repeat));
        assertTrue(item(screen, R.id.shuffle_mode_on).isChecked());
        assertTrue(item(screen, R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getPlaylist().repeatMode);
    }

    /** With nothing playing: share sends the app's name, go to current track says so, Up opens the start. */
    @Test
    public void shareGoToCurrentTrackAndUpWithNothingPlaying() {
        Audio447750 screen = open();
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Laguna Tal 2018", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        up(screen);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A tapped row plays: title, total time, the seek bar and the time moving; share sends it. */
    @Test
    public void tappingARowPlaysItAndShareSendsIt() {
        // A 10000 ms length gives the total 0:10 and a seek bar maximum of 10000.
        ScreenRig.describe(SONG, 10000, 100);
        Audio447750 screen = open();
        playSong(screen);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Tide song", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // 200 + 3000 = 3200 ms played. The seek bar shows about 3000, within 300, and the time
        // 0:03.
        rig.advance(3000);
        assertEquals(3000, seekBar.getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));

        // The shared text is "Listening to ", the title, a space, then the song's URI.
        menu(screen, R.id.share);
        assertEquals("Listening to Tide song " + SONG,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The pause and play buttons, next, previous, a drag on the seek bar, the menu's stop, play again. */
    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        // The radio is described too so that next has a length for it.
        ScreenRig.describe(SONG, 10000, 100);
        ScreenRig.describe(RADIO, 10000, 100);
        Audio447750 screen = open();
        playSong(screen);
        // 200 + 2400 = 2600 ms played before the pause. Two paused seconds later the time still
        // reads 0:02, and on resume the position is 2500 within 100.
        rig.advance(2400);
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        rig.advance(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(2500, rig.player.getPosition(), 100);
        assertTrue(shown(screen, R.id.pause));

        // Next moves from the song on row 1 to the radio on row 2, and previous moves back; each
        // gets 200 ms to start.
        rig.click(screen, R.id.next);
        rig.advance(200);
        assertEquals(RADIO, rig.player.getCurrentItem().uri);
        assertEquals("Tide radio", text(screen, R.id.track_title));
        rig.click(screen, R.id.prev);
        rig.advance(200);
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Tide song", text(screen, R.id.track_title));

        // A drag to 0.65 of the bar gives 0.65 × 10000 = 6500 ms, shown as 0:06.
        rig.seek((SeekBar) screen.findViewById(R.id.seekbar), 0.65f);
        assertEquals(6500, rig.player.getPosition(), 300);
        assertEquals("0:06", text(screen, R.id.time_current));

        menu(screen, R.id.stop);
        rig.pump();
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // Play after stop starts the song again, the item that was current when stopped.
        rig.click(screen, R.id.play);
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
    }

    /** After a rotation while playing: the list and the player's state. */
    @Test
    public void rotatingWhilePlayingBringsBackTheListItsPositionAndThePlayer() {
        ScreenRig.describe(SONG, 10000, 100);
        ActivityController<Audio447750> controller = rig.open(Audio447750.class, new Intent());
        playSong(controller.get());
        // 200 + 1900 = 2100 ms played before the rotation; after 1000 more ms the bar shows about
        // 3000, within 300, and 0:03.
        rig.advance(1900);

        // The landscape qualifier makes configurationChange recreate the activity; the new screen
        // must show the same rows and the playing state.
        RuntimeEnvironment.setQualifiers("+land");
        Audio447750 screen = controller.configurationChange().visible().get();
        rig.pump();
        assertEquals(asList("Tide chime", "Tide song", "Tide radio"), ScreenRig.titles(list(screen)));
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Tide song", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        rig.advance(1000);
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));
    }
}
