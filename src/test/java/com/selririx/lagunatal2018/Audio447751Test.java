package com.selririx.lagunatal2018;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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

    private Toolbar toolbar() {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    private MenuItem item(int id) {
        return toolbar().getMenu().findItem(id);
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        rig.pump();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        rig.pump();
    }

    private Object tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ActivityController<Audio447751> open() {
        controller = rig.open(Audio447751.class, new Intent());
        screen = controller.get();
        return controller;
    }

    /** Opens the screen and taps the row of episode 1, which plays once prepared. */
    private void openAndPlayEpisode1() {
        ScreenRig.describe(E1, 10000, 100);
        ScreenRig.describe(E2, 10000, 100);
        open();
        ScreenRig.titles(list());
        list().getChildAt(3).performClick();
        rig.pump();
        assertEquals(E1, rig.player.getCurrentItem().uri);
        rig.advance(200);
    }

    /**
     * The start opens it: title, the refresh progress while the feed is expanded, the titles; the
     * next open loads the saved list.
     */
    @Test
    public void opensFromTheStartWithTheExpandedListThenTheSavedOne() {
        MainActivity main = rig.start(MainActivity.class, new Intent()).get();
        ListView start = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = asList(MainActivity.SCREENS).indexOf(Audio447751.class);
        assertEquals("Audio 6", start.getItemAtPosition(row));
        start.performItemClick(start.getChildAt(row), row, row);
        controller = rig.start(Audio447751.class, shadowOf(main).getNextStartedActivity());
        screen = controller.get();
        assertEquals("Audio 6", toolbar().getTitle());
        Intent load = rig.nextStart();
        assertEquals(PM + "LOAD", load.getAction());
        rig.run(load);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        assertTrue(item(R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(R.id.refresh).isActionViewExpanded());
        assertEquals(asList("Pier chime", "Pier song", "Pier radio", "Episode 1", "Episode 2"), ScreenRig.titles(list()));
        controller.pause().stop().destroy();
        rig.pump();

        rig.ran.clear();
        rig.episodes = 3;
        open();
        assertEquals(asList(PM + "LOAD", PM + "SAVE"), rig.ran);
        assertEquals(5, ScreenRig.titles(list()).size());
    }

    /** A tapped row plays: title, times, the seek bar following, share sends it; a drag on the seek bar seeks. */
    @Test
    public void tappingARowPlaysItAndTheSeekBarSeeks() {
        openAndPlayEpisode1();
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        rig.advance(2000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 300);
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.share);
        assertEquals("Listening to Episode 1 " + E1, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        float y = seekBar.getHeight() / 2f;
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.65f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        rig.pump();
        assertEquals(6500, rig.player.getPosition(), 300);
        assertEquals("0:06", text(R.id.time_current));
    }

    /** The pause and play buttons, next, previous and the menu's stop. */
    @Test
    public void pausePlayNextPreviousAndStop() {
        openAndPlayEpisode1();
        rig.advance(2400);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(2500, rig.player.getPosition(), 100);
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        rig.advance(200);
        assertEquals(E2, rig.player.getCurrentItem().uri);
        assertEquals("Episode 2", text(R.id.track_title));
        click(R.id.prev);
        rig.advance(200);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /**
     * Modes from the menu and the indicators: the indicator's look, the toast, the rows in the new
     * order, the player's list; a new start keeps them.
     */
    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() {
        ActivityController<Audio447751> first = open();
        Object active = tint(R.id.play);
        assertNotEquals(active, tint(R.id.indicator_shuffle));
        ScreenRig.titles(list());
        menu(R.id.shuffle_mode_on);
        assertEquals(active, tint(R.id.indicator_shuffle));
        Playlist shuffled = rig.player.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, shuffled.playbackMode);
        for (int i = 0; i < shuffled.size(); i++) {
            assertEquals(shuffled.getItem(i).title, ScreenRig.titles(list()).get(i));
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] looks = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            assertEquals(looks[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, active.equals(tint(R.id.indicator_repeat)));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getRepeatMode());
        first.pause().stop().destroy();

        open();
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(active, tint(R.id.indicator_repeat));
        assertTrue(item(R.id.shuffle_mode_on).isChecked());
        assertTrue(item(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.player.getPlaylist().repeatMode);
    }

    /**
     * Refresh expands the feed again; with nothing playing share sends the app's name and go to
     * current track says no track plays; Up opens the start.
     */
    @Test
    public void refreshShareGoToCurrentTrackAndUp() {
        open();
        rig.episodes = 3;
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        Intent expand = rig.nextStart();
        assertEquals(PM + "EXPAND", expand.getAction());
        assertTrue(item(R.id.refresh).isActionViewExpanded());
        rig.run(expand);
        rig.pump();
        assertFalse(item(R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3", ScreenRig.titles(list()).get(5));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Laguna Tal 2018", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick(); // the Up arrow
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** After a rotation while playing: the list, its scroll position, the player's state and times. */
    @Test
    public void rotatingWhilePlayingKeepsTheListAndThePlayer() {
        openAndPlayEpisode1();
        rig.advance(1900);
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        rig.pump();

        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.configurationChange().visible().get();
        rig.pump();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        rig.advance(1000);
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 300);
        assertEquals("0:03", text(R.id.time_current));
    }
}
