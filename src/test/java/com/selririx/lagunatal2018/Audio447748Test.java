package com.selririx.lagunatal2018;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio447748, driven through the screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio447748Test {
    private static final String PM = "com.selririx.lagunatal2018.Audio447748.PlaylistManager.action.";
    private static final String SONG = ScreenRig.BASE + "Audio447748/song.mp3";
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private Audio447748 open() {
        return rig.open(Audio447748.class, new Intent()).get();
    }

    private static RecyclerView list(Audio447748 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromTheStartWithItsTitleAndItsExpandedList() {
        MainActivity main = rig.start(MainActivity.class, new Intent()).get();
        ListView titles = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = asList(MainActivity.SCREENS).indexOf(Audio447748.class);
        assertEquals("Audio 3", titles.getItemAtPosition(row));
        titles.performItemClick(titles.getChildAt(row), row, row);
        Audio447748 screen = rig.open(Audio447748.class, shadowOf(main).getNextStartedActivity()).get();

        assertEquals("Audio 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList(PM + "LOAD", PM + "EXPAND"), rig.ran);
        assertEquals(asList("Reef chime", "Reef song", "Reef radio", "Episode 1", "Episode 2"),
                ScreenRig.titles(list(screen)));
    }

    @Test
    public void tappingARowPlaysItThenPauseAndPlay() {
        ScreenRig.describe(SONG, 10000, 100);
        Audio447748 screen = open();
        View ui = screen.getWindow().getDecorView();
        ScreenRig.titles(list(screen));
        list(screen).getChildAt(1).performClick();
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Reef song", text(ui, R.id.track_title));
        assertEquals("0:10", text(ui, R.id.time_total));
        assertTrue(shown(ui, R.id.pause));
        assertFalse(shown(ui, R.id.play));

        rig.advance(2000);
        screen.findViewById(R.id.pause).performClick();
        rig.pump();
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertEquals("0:02", text(ui, R.id.time_current));
        assertTrue(shown(ui, R.id.play));
        assertFalse(shown(ui, R.id.pause));
        int pausedAt = rig.player.getPosition();
        rig.advance(1000);

        screen.findViewById(R.id.play).performClick();
        rig.pump();
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(pausedAt, rig.player.getPosition(), 100);
        assertTrue(shown(ui, R.id.pause));
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    private void trackInfo(Audio447748 screen, int row) {
        ScreenRig.titles(list(screen));
        list(screen).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        rig.pump();
    }

    @Test
    public void trackInfoShowsTheTagsAndAFailedFetchTheToast() {
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reef band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shallows");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Audio447748 screen = open();

        trackInfo(screen, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Reef song", text(view, R.id.title_text));
        assertEquals("Reef band", text(view, R.id.artist_text));
        assertEquals("Shallows", text(view, R.id.album_text));
        assertEquals("2018", text(view, R.id.year_text));
        assertEquals("A song downloaded or streamed from the web.", text(view, R.id.description_text));
        assertFalse(shown(view, R.id.shoutcast_text));
        info.dismiss();

        // The local server has no stream status page (7.html) for the live radio.
        trackInfo(screen, 2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // no info dialog follows the progress dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(ScreenRig.BASE + "radio/live", screen.lastBadUrl);
    }
}
