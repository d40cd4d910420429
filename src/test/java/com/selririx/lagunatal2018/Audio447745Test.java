/*
 * Robolectric tests that drive screen Audio447745 through a ScreenRig that is built before each
 * test and closed after it. Each test opens the screen and acts on it through menu items, clicks,
 * row taps and seek bar drags. It then checks the views, the toasts, the started intents and the
 * rig's player. Intents the screen starts are taken one at a time with rig.nextStart and run with
 * rig.run, so a test can look at the screen between the playlist manager's LOAD and EXPAND
 * actions. Time moves by rig.advance and queued work runs by rig.pump, which lets the tests check
 * timed behaviour such as the blinking current time.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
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

/** The jobs of screen Audio447745, driven through the screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio447745Test {
    /**
     * Each playlist manager action is this prefix plus a verb such as LOAD, EXPAND or SAVE, and
     * the tests compare the full action strings.
     */
    private static final String PM = "com.selririx.lagunatal2018.Audio447745.PlaylistManager.action.";
    /**
     * Episode URIs as the rig serves them for this screen; in the list they are rows 3 and 4,
     * after the three fixed items.
     */
    private static final String E1 = ScreenRig.episode("Audio447745", 1);
    private static final String E2 = ScreenRig.episode("Audio447745", 2);
    /**
     * A fresh rig for each test, so the player, the server and the recorded actions start anew.
     */
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Opens the screen directly with an empty Intent rather than through the start screen, and
     * returns the created activity.
     */
    private Audio447745 open() {
        return rig.open(Audio447745.class, new Intent()).get();
    }

    /**
     * The start opens the screen: its title, the refresh progress while the manager expands the
     * feed, the titles; the next open loads the saved list.
     */
    @Test
    public void opensFromTheStartWithTheExpandedListThenTheSavedOne() {
        // Starts the screen with the intent that tapping its entry in the start produces, which is
        // why the title is "Audio 2".
        ActivityController<Audio447745> screen = rig.start(Audio447745.class, rig.tapInStart(Audio447745.class));
        assertEquals("Audio 2", toolbar(screen.get()).getTitle());
        // The started intents come out in order: LOAD first, and EXPAND only after LOAD has been
        // run.
        Intent load = rig.nextStart();
        assertEquals(PM + "LOAD", load.getAction());
        rig.run(load);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        // While EXPAND is still pending, the refresh item's action view is expanded, which is the
        // progress shown during the refresh.
        assertTrue(item(screen.get(), R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen.get(), R.id.refresh).isActionViewExpanded());
        // The expanded list holds the three fixed items followed by one row for each episode in
        // the feed, two by default.
        assertEquals(asList("Lagoon chime", "Lagoon song", "Lagoon radio", "Episode 1", "Episode 2"),
                ScreenRig.titles(list(screen.get())));
        screen.pause().stop().destroy();
        rig.pump();

        // The recorded actions are cleared so that only those of the second open are checked.
        rig.ran.clear();
        // The feed now has three episodes, yet the second open still shows five rows and runs LOAD
        // then SAVE with no EXPAND. This proves it showed the saved list and not a new expansion.
        rig.episodes = 3;
        Audio447745 again = rig.open(Audio447745.class, new Intent()).get();
        assertEquals(asList(PM + "LOAD", PM + "SAVE"), rig.ran);
        assertEquals(5, ScreenRig.titles(list(again)).size());
    }

    /**
     * Modes from the menu and the indicators: the indicator's look, the toast, the rows in the new
     * order, the player's list; a new start shows them.
     */
    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() {
        ActivityController<Audio447745> first = rig.open(Audio447745.class, new Intent());
        Audio447745 screen = first.get();
        // The play button's tint is taken as the "active" look; an indicator whose mode is off has
        // a different tint.
        Object active = tint(screen, R.id.play);
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        ScreenRig.titles(list(screen));
        // Switching shuffle on from the menu tints the indicator active and sets the player's
        // playlist to SHUFFLE.
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        Playlist shuffled = rig.player.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, shuffled.playbackMode);
        // Row i shows playlist item i for every i, so the list follows the shuffled order.
        for (int i = 0; i < shuffled.size(); i++) {
            assertEquals(shuffled.getItem(i).title, ScreenRig.titles(list(screen)).get(i));
        }
        // Each click on the shuffle indicator toggles the mode and toasts the new state, so two
        // clicks bring shuffle back on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Each click on the repeat indicator steps one mode: one song, then all songs, then off.
        // The repeat_one icon shows only in the first mode, and the tint is active only for the
        // first two (i < 2).
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] looks = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(looks[i], drawable(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active.equals(tint(screen, R.id.indicator_repeat)));
        }
        // After the cycle has ended at "off", the menu sets repeat-all directly, and the player
        // follows.
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getRepeatMode());
        // The first screen is destroyed, so the second open must show the modes as they were kept.
        first.pause().stop().destroy();

        // On the new screen both indicators are active, both menu items are checked, and the
        // player's playlist repeats all tracks.
        screen = open();
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        assertEquals(active, tint(screen, R.id.indicator_repeat));
        assertTrue(item(screen, R.id.shuffle_mode_on).isChecked());
        assertTrue(item(screen, R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getPlaylist().repeatMode);
    }

    /** Refresh expands the feed again, with the progress until it is done. */
    @Test
    public void refreshExpandsTheListAgain() {
        Audio447745 screen = open();
        // The feed gets a third episode before the refresh, so the expansion has a new row to add.
        rig.episodes = 3;
        menu(screen, R.id.refresh);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        assertTrue(item(screen, R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen, R.id.refresh).isActionViewExpanded());
        // Index 5 is the third episode: three fixed items, then episodes 1 and 2 at indexes 3 and
        // 4.
        assertEquals("Episode 3", ScreenRig.titles(list(screen)).get(5));
    }

    /**
     * With nothing playing: share sends the app's name, go to current track says no track plays,
     * Up opens the start.
     */
    @Test
    public void shareGoToCurrentTrackAndUpWithNothingPlaying() {
        // With nothing playing, share sends the app's name, go to current track only toasts, and
        // Up starts MainActivity and finishes this screen.
        Audio447745 screen = open();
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

    /**
     * A tapped row plays: title, blinking time while preparing, total time, the seek bar and the
     * time moving; share sends it.
     */
    @Test
    public void tappingARowPlaysItShowsItsTimesAndShareSendsIt() {
        // The values make E1 10000 ms long (shown as 0:10, seek bar max 10000); it is still
        // preparing right after the tap and playing once 1100 ms have passed.
        ScreenRig.describe(E1, 10000, 1000);
        Audio447745 screen = open();
        // Row 3 is Episode 1.
        rig.tap(screen, 3);
        assertEquals(AudioService.PlaybackState.Preparing, rig.player.getPlaybackState());
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // While preparing, the current time flips visibility every 500 ms. The starting state is
        // recorded rather than assumed, and it returns after two flips.
        boolean visible = shown(screen, R.id.time_current);
        rig.advance(500);
        assertEquals(!visible, shown(screen, R.id.time_current));
        rig.advance(500);
        assertEquals(visible, shown(screen, R.id.time_current));

        rig.advance(100);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        rig.advance(3000);
        // After 3000 ms of play the progress lies within 300 of 3000. The time shows whole seconds
        // as m:ss, so it reads "0:03".
        assertEquals(3000, seekBar.getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));

        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // While a track plays, the share text names the track's title and its URI in place of the
        // app's name.
        assertEquals("Listening to Episode 1 " + E1, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The pause and play buttons, next, previous and the menu's stop. */
    @Test
    public void pausePlayNextPreviousAndStop() {
        // Both episodes are 10000 ms long and prepare quickly, so short advances are enough to
        // reach playing.
        ScreenRig.describe(E1, 10000, 100);
        ScreenRig.describe(E2, 10000, 100);
        Audio447745 screen = open();
        rig.tap(screen, 3);
        // 2600 ms minus about 100 ms of preparing leaves the position near 2500, which is shown
        // truncated as "0:02".
        rig.advance(2600);
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        rig.advance(2000);
        // The paused time stands still, shown.
        assertTrue(shown(screen, R.id.time_current));
        assertEquals("0:02", text(screen, R.id.time_current));
        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        // The 2000 ms spent paused did not move the position: it is still about 2500.
        assertEquals(2500, rig.player.getPosition(), 100);
        assertTrue(shown(screen, R.id.pause));

        // Next moves to E2 and previous back to E1; each 200 ms advance covers the new track's
        // preparation.
        screen.findViewById(R.id.next).performClick();
        rig.advance(200);
        assertEquals(E2, rig.player.getCurrentItem().uri);
        assertEquals("Episode 2", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        rig.advance(200);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));

        menu(screen, R.id.stop);
        // The pump lets the stop reach the screen before its buttons are checked.
        rig.pump();
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
    }

    /** A drag on the seek bar moves the player. */
    @Test
    public void draggingTheSeekBarSeeks() {
        ScreenRig.describe(E1, 10000, 100);
        Audio447745 screen = open();
        rig.tap(screen, 3);
        rig.advance(200);
        // Dragging to 0.65 of the bar gives 0.65 × 10000 = 6500 ms, within 300, which is shown as
        // "0:06".
        rig.seek((SeekBar) screen.findViewById(R.id.seekbar), 0.65f);
        assertEquals(6500, rig.player.getPosition(), 300);
        assertEquals("0:06", text(screen, R.id.time_current));
    }

    /** After a rotation while playing: the list, its scroll position and the player's state. */
    @Test
    public void rotatingWhilePlayingBringsBackTheListItsPositionAndThePlayer() {
        ScreenRig.describe(E1, 10000, 100);
        ActivityController<Audio447745> controller = rig.open(Audio447745.class, new Intent());
        rig.tap(controller.get(), 3);
        // 2100 ms minus about 100 ms of preparing leaves the position near 2000.
        rig.advance(2100);
        ((LinearLayoutManager) list(controller.get()).getLayoutManager()).scrollToPositionWithOffset(2, 0);
        rig.pump();

        // The land qualifier plus configurationChange recreates the activity as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        Audio447745 screen = controller.configurationChange().visible().get();
        rig.pump();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        // One more second after the rotation brings about 2000 + 1000 = 3000 ms, shown as "0:03",
        // so playback kept running across it.
        rig.advance(1000);
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));
    }
}
