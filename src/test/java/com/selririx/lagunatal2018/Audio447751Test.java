/*
 * Drives screen Audio447751 end to end in Robolectric: opening from the start screen, playing a
 * tapped row, the player buttons, the shuffle and repeat modes, the menu actions and a rotation.
 * The list jobs are service starts with the PM prefix; the rig records them and a test runs each
 * by hand with rig.run before pumping, so the screen's state between a start and its run can be
 * checked. Playback goes to the rig's fake player, whose clock moves only with rig.advance. Each
 * test builds a new rig and opens the screen itself.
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

/** The jobs of screen Audio447751 (expandable list), driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio447751Test {
    /**
     * Prefix of the playlist manager's actions; the tests match the LOAD, EXPAND and SAVE starts
     * against it.
     */
    private static final String PM = "com.selririx.lagunatal2018.Audio447751.PlaylistManager.action.";
    private static final String E1 = ScreenRig.episode("Audio447751", 1);
    private static final String E2 = ScreenRig.episode("Audio447751", 2);
    private ScreenRig rig;
    private ActivityController<Audio447751> controller;
    private Audio447751 screen;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Opens a fresh screen with a blank intent and keeps its controller and activity in the
     * fields.
     */
    private ActivityController<Audio447751> open() {
        controller = rig.open(Audio447751.class, new Intent());
        screen = controller.get();
        return controller;
    }

    /** Opens the screen and taps the row of episode 1, which plays once prepared. */
    private void openAndPlayEpisode1() {
        // Both episodes are described as 10000 ms long, so Next has a second item it can prepare.
        ScreenRig.describe(E1, 10000, 100);
        ScreenRig.describe(E2, 10000, 100);
        open();
        // Row 3 is Episode 1, after the chime, the song and the radio; the tap sets the current
        // item at once, and the 200 ms advance lets it finish preparing.
        rig.tap(screen, 3);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        rig.advance(200);
    }

    /**
     * The start opens it: title, the refresh progress while the feed is expanded, the titles; the
     * next open loads the saved list.
     */
    @Test
    public void opensFromTheStartWithTheExpandedListThenTheSavedOne() {
        controller = rig.start(Audio447751.class, rig.tapInStart(Audio447751.class, "Audio 6"));
        screen = controller.get();
        assertEquals("Audio 6", toolbar(screen).getTitle());
        // Starts are taken in order: LOAD first, and only after it runs does EXPAND appear.
        Intent load = rig.nextStart();
        assertEquals(PM + "LOAD", load.getAction());
        rig.run(load);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        // The refresh item's action view stays expanded while the expand is pending and collapses
        // once its result is pumped.
        assertTrue(item(screen, R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(asList("Pier chime", "Pier song", "Pier radio", "Episode 1", "Episode 2"),
                ScreenRig.titles(list(screen)));
        controller.pause().stop().destroy();
        rig.pump();

        // The recorded runs are cleared so only the second open's jobs are compared.
        rig.ran.clear();
        // The feed now has three episodes, yet the next open runs only LOAD and SAVE, with no
        // EXPAND, and keeps five rows: the list comes from what was saved, not from the feed.
        rig.episodes = 3;
        open();
        assertEquals(asList(PM + "LOAD", PM + "SAVE"), rig.ran);
        assertEquals(5, ScreenRig.titles(list(screen)).size());
    }

    /** A tapped row plays: title, times, the seek bar following, share sends it; a drag on the seek bar seeks. */
    @Test
    public void tappingARowPlaysItAndTheSeekBarSeeks() {
        openAndPlayEpisode1();
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        // The described 10000 ms shows as 0:10.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        rig.advance(2000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // After 2000 ms more of play the bar is within 300 ms of 2000 and the current time reads
        // 0:02.
        assertEquals(2000, seekBar.getProgress(), 300);
        assertEquals("0:02", text(screen, R.id.time_current));
        menu(screen, R.id.share);
        rig.pump();
        // The share text is the track title followed by its address.
        assertEquals("Listening to Episode 1 " + E1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Dragging to 0.65 of a 10000 ms bar seeks to 6500 ms, within 300, and the time reads 0:06
        // since partial seconds are dropped.
        rig.seek(seekBar, 0.65f);
        assertEquals(6500, rig.player.getPosition(), 300);
        assertEquals("0:06", text(screen, R.id.time_current));
    }

    /** The pause and play buttons, next, previous and the menu's stop. */
    @Test
    public void pausePlayNextPreviousAndStop() {
        openAndPlayEpisode1();
        rig.advance(2400);
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        // The position is kept over the pause, still within 100 ms of 2500 when play resumes.
        assertEquals(2500, rig.player.getPosition(), 100);
        assertTrue(shown(screen, R.id.pause));

        rig.click(screen, R.id.next);
        // Each skip needs the 200 ms advance to prepare the new item before its address and title
        // are checked.
        rig.advance(200);
        assertEquals(E2, rig.player.getCurrentItem().uri);
        assertEquals("Episode 2", text(screen, R.id.track_title));
        rig.click(screen, R.id.prev);
        rig.advance(200);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));

        menu(screen, R.id.stop);
        rig.pump();
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
    }

    /**
     * Modes from the menu and the indicators: the indicator's look, the toast, the rows in the new
     * order, the player's list; a new start keeps them.
     */
    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() {
        ActivityController<Audio447751> first = open();
        // The play button's tint stands for the active look; an indicator matches it only while
        // its mode is on.
        Object active = tint(screen, R.id.play);
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        ScreenRig.titles(list(screen));
        menu(screen, R.id.shuffle_mode_on);
        rig.pump();
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        Playlist shuffled = rig.player.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, shuffled.playbackMode);
        // With shuffle on, the rows follow the player's shuffled order one for one.
        for (int i = 0; i < shuffled.size(); i++) {
            assertEquals(shuffled.getItem(i).title, ScreenRig.titles(list(screen)).get(i));
        }
        // A click on the indicator toggles shuffle and toasts the new state.
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // From the start state each click on the repeat indicator steps one, all, off; the third
        // step keeps the repeat-all icon but loses the active tint, which i < 2 checks.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] looks = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            rig.click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(looks[i], drawable(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active.equals(tint(screen, R.id.indicator_repeat)));
        }
        // The menu sets repeat all directly, and shuffle is still on from above; the next open
        // must restore both.
        menu(screen, R.id.repeat_mode_all);
        rig.pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getRepeatMode());
        // The first screen is destroyed before the second opens, so the modes can only come from
        // what was kept.
        first.pause().stop().destroy();

        open();
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        assertEquals(active, tint(screen, R.id.indicator_repeat));
        assertTrue(item(screen, R.id.shuffle_mode_on).isChecked());
        assertTrue(item(screen, R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getPlaylist().repeatMode);
    }

    /**
     * Refresh expands the feed again; with nothing playing share sends the app's name and go to
     * current track says no track plays; Up opens the start.
     */
    @Test
    public void refreshShareGoToCurrentTrackAndUp() {
        open();
        // Set before the refresh, so its expand finds three episodes and adds Episode 3 as the
        // sixth row, index 5.
        rig.episodes = 3;
        menu(screen, R.id.refresh);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        assertTrue(item(screen, R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(screen, R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3", ScreenRig.titles(list(screen)).get(5));

        menu(screen, R.id.share);
        rig.pump();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing the share text names the app instead of a track.
        assertEquals("Listening to Laguna Tal 2018", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        rig.pump();
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Up starts the start screen and finishes this one.
        up(screen);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** After a rotation while playing: the list, its scroll position, the player's state and times. */
    @Test
    public void rotatingWhilePlayingKeepsTheListAndThePlayer() {
        openAndPlayEpisode1();
        // Puts the position near 2000 ms, as the 3000 after one more second below bears out.
        rig.advance(1900);
        ((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(2, 0);
        rig.pump();

        // Landscape qualifiers make the configuration change a real turn; screen is taken again
        // from the controller after it.
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.configurationChange().visible().get();
        rig.pump();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        rig.advance(1000);
        // One more second after the turn moves the bar to about 3000 and the time to 0:03, so
        // playback and the bar's updates carried on through the turn.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 300);
        assertEquals("0:03", text(screen, R.id.time_current));
    }
}
