/*
 * Robolectric tests that drive screen Audio447749 through a ScreenRig, which setUp builds fresh
 * and tearDown closes for each test. Each test opens the screen with a bare Intent, or with the
 * intent a tap in the start screen produces, then acts through taps, clicks, menu items and
 * seek-bar drags. It checks the rig's player, the screen's views and the intents the screen
 * starts. The feed is loaded in steps the test controls: each manager action is taken from the
 * rig's queue with nextStart and run with run, so the refresh progress can be checked between
 * queueing and completion. Playback time moves only through advance, and pump is called before
 * views are read after queued work.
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

/** The jobs of screen Audio447749, driven through the screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio447749Test {
    /**
     * Prefix of the playlist manager's action names; tests append LOAD, EXPAND or SAVE and compare
     * the result with Intent.getAction() or with the entries logged in rig.ran.
     */
    private static final String PM = "com.selririx.lagunatal2018.Audio447749.PlaylistManager.action.";
    /**
     * URIs the rig gives to episodes 1 and 2 of this screen's feed; tests pass them to describe so
     * the player has a length for them.
     */
    private static final String E1 = ScreenRig.episode("Audio447749", 1);
    private static final String E2 = ScreenRig.episode("Audio447749", 2);
    private ScreenRig rig;

    /**
     * The rig's constructor can throw IOException, so setUp declares it.
     */
    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Opens with an empty Intent rather than through the start screen and drops the controller, so
     * callers cannot drive this screen's lifecycle further.
     */
    private Audio447749 open() {
        return rig.open(Audio447749.class, new Intent()).get();
    }

    /**
     * The start opens the screen: its title, the refresh progress while the manager expands the
     * feed, the titles; the next open loads the saved list.
     */
    @Test
    public void opensFromTheStartWithTheExpandedListThenTheSavedOne() {
        // The row titled "Audio 4" in the start screen gives the intent that opens this screen,
        // and the toolbar title shows that the title is carried over.
        Intent open = rig.tapInStart(Audio447749.class, "Audio 4");
        ActivityController<Audio447749> screen = rig.start(Audio447749.class, open);
        assertEquals("Audio 4", toolbar(screen.get()).getTitle());
        // LOAD is queued first, and EXPAND is queued only after LOAD has run, which fixes their
        // order.
        Intent load = rig.nextStart();
        assertEquals(PM + "LOAD", load.getAction());
        rig.run(load);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        // While EXPAND is queued but not yet run, the refresh item's action view is expanded;
        // running it and pumping collapses it.
        assertTrue(item(screen.get(), R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen.get(), R.id.refresh).isActionViewExpanded());
        // Five rows: three fixed Dunes rows, then the two episodes the feed held by default.
        assertEquals(asList("Dunes chime", "Dunes song", "Dunes radio", "Episode 1", "Episode 2"),
                ScreenRig.titles(list(screen.get())));
        screen.pause().stop().destroy();
        rig.pump();

        // Clears the action log so the next assertion sees only the actions of the second open.
        rig.ran.clear();
        // The feed now holds 3 episodes, yet the second open logs LOAD then SAVE with no EXPAND.
        // It lists 5 rows, 3 Dunes plus the 2 saved episodes, not 6, so the saved list is what is
        // shown.
        rig.episodes = 3;
        Audio447749 again = open();
        assertEquals(asList(PM + "LOAD", PM + "SAVE"), rig.ran);
        assertEquals(5, ScreenRig.titles(list(again)).size());
    }

    /**
     * A tapped row plays (title, times, seek bar moving); pause, play, next, previous, the menu's
     * stop and a drag on the seek bar drive the player.
     */
    @Test
    public void aTappedRowPlaysAndTheControlsDriveThePlayer() {
        // Each episode gets a 10000 ms length, which the screen shows as 0:10.
        ScreenRig.describe(E1, 10000, 100);
        ScreenRig.describe(E2, 10000, 100);
        Audio447749 screen = open();
        // Row 3 is Episode 1, since rows 0 to 2 are the Dunes tracks.
        rig.tap(screen, 3);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));
        // After 2600 ms the current time reads 0:02 because it shows whole seconds; the seek bar,
        // updated once a second, sits near 2000 within 300.
        rig.advance(2600);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 300); // polled each second

        // Pausing swaps the visible button from pause to play.
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // The player's position on resume is 2500 within 100, which matches the roughly 2600 ms
        // played before the pause. The 500 ms spent paused are not counted.
        rig.advance(500);
        assertFalse(shown(screen, R.id.time_current)); // the paused time blinks
        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(2500, rig.player.getPosition(), 100);
        assertTrue(shown(screen, R.id.pause));
        assertTrue(shown(screen, R.id.time_current));

        // A drag to 0.65 of the bar gives 0.65 × 10000 = 6500 ms, shown as 0:06.
        rig.seek(seekBar, 0.65f);
        assertEquals(6500, rig.player.getPosition(), 300);
        assertEquals("0:06", text(screen, R.id.time_current));

        // Each skip gets 200 ms for the new item to start before the player and title are checked.
        rig.click(screen, R.id.next);
        rig.advance(200);
        assertEquals(E2, rig.player.getCurrentItem().uri);
        assertEquals("Episode 2", text(screen, R.id.track_title));
        rig.click(screen, R.id.prev);
        rig.advance(200);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));

        // The menu's stop is pumped before checking, and it leaves the play button showing.
        menu(screen, R.id.stop);
        rig.pump();
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
    }

    /**
     * Modes from the menu and the indicators: the indicator's look, the toast, the rows in the new
     * order, the player's list; a new start shows them.
     */
    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() {
        // The controller is kept so this screen can be destroyed before the second open reads the
        // saved modes.
        ActivityController<Audio447749> first = rig.open(Audio447749.class, new Intent());
        Audio447749 screen = first.get();
        // The play button's tint stands for the active look; the shuffle indicator lacks it while
        // shuffle is off.
        Object active = tint(screen, R.id.play);
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        ScreenRig.titles(list(screen));
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        // After shuffling, the list rows follow the player's playlist order, item by item.
        Playlist shuffled = rig.player.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, shuffled.playbackMode);
        for (int i = 0; i < shuffled.size(); i++) {
            assertEquals(shuffled.getItem(i).title, ScreenRig.titles(list(screen)).get(i));
        }
        // Each click on the indicator toggles shuffle and toasts the new state, here off and then
        // back on.
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The repeat indicator cycles through one, all and off. Off keeps the repeat-all icon but
        // loses the active tint, which is why only i < 2 expects it.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] looks = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            rig.click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(looks[i], drawable(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active.equals(tint(screen, R.id.indicator_repeat)));
        }
        // The menu sets repeat-all directly. With shuffle left on, the next open must restore both
        // modes.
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

    /** Refresh expands the feed again, with the progress until it is done. */
    @Test
    public void refreshExpandsTheListAgain() {
        // The feed grows to 3 episodes before refresh. After EXPAND, row 5 is Episode 3: 3 Dunes
        // rows plus episodes at rows 3, 4 and 5.
        Audio447749 screen = open();
        rig.episodes = 3;
        menu(screen, R.id.refresh);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        assertTrue(item(screen, R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen, R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3", ScreenRig.titles(list(screen)).get(5));
    }

    /**
     * Share sends the app's name with nothing playing and the track while one plays; go to current
     * track only says no track plays; Up opens the start.
     */
    @Test
    public void shareGoToCurrentTrackAndUp() {
        // Only E1 is described, because only Episode 1 is played here.
        ScreenRig.describe(E1, 10000, 100);
        Audio447749 screen = open();
        menu(screen, R.id.share);
        assertEquals("Listening to Laguna Tal 2018",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // While a track plays, the shared text is "Listening to ", the track title, a space, then
        // the track's URI.
        rig.tap(screen, 3);
        rig.advance(200);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + E1, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Up starts MainActivity and finishes this screen.
        up(screen);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** After a rotation while playing: the list, its scroll position and the player's state. */
    @Test
    public void rotatingWhilePlayingBringsBackTheListItsPositionAndThePlayer() {
        // Plays Episode 1 for 2100 ms and scrolls row 2 to the top, then rotates.
        ScreenRig.describe(E1, 10000, 100);
        ActivityController<Audio447749> controller = rig.open(Audio447749.class, new Intent());
        rig.tap(controller.get(), 3);
        rig.advance(2100);
        ((LinearLayoutManager) list(controller.get()).getLayoutManager()).scrollToPositionWithOffset(2, 0);
        rig.pump();

        // The landscape qualifier makes configurationChange recreate the activity. The new screen
        // must bring back the 5 rows, first visible row 2 and the playing state.
        RuntimeEnvironment.setQualifiers("+land");
        Audio447749 screen = controller.configurationChange().visible().get();
        rig.pump();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        // 2100 + 1000 = 3100 ms played, and the once-a-second seek bar shows about 3000, within
        // 300, and 0:03.
        rig.advance(1000);
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));
    }
}
