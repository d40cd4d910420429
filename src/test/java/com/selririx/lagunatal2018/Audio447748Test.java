/*
 * Robolectric tests of screen Audio447748 with AsyncTask work run inline on the calling thread, so
 * the playlist manager's actions and the track-info fetch finish within a call or a pump with no
 * polling. They check the opening from the start, playing a row with pause and play, and track
 * info, which shows the tags for a file but only a toast for a stream whose status cannot be read.
 */
package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.anyShown;
import static com.selririx.lagunatal2018.ScreenRig.list;
import static com.selririx.lagunatal2018.ScreenRig.shown;
import static com.selririx.lagunatal2018.ScreenRig.text;
import static com.selririx.lagunatal2018.ScreenRig.toolbar;
import static com.selririx.lagunatal2018.ScreenRig.trackInfo;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
    /**
     * Each playlist manager action is this prefix plus a verb.
     */
    private static final String PM = "com.selririx.lagunatal2018.Audio447748.PlaylistManager.action.";
    /**
     * Row 1's song; its tags are registered under this URI's DataSource.
     */
    private static final String SONG = ScreenRig.BASE + "Audio447748/song.mp3";
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
        // With the inline executor, background parts run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private Audio447748 open() {
        return rig.open(Audio447748.class, new Intent()).get();
    }

    @Test
    public void opensFromTheStartWithItsTitleAndItsExpandedList() {
        // The start's entry is tapped by its label, and its title becomes the toolbar title.
        Audio447748 screen = rig.open(Audio447748.class, rig.tapInStart(Audio447748.class, "Audio 3")).get();

        assertEquals("Audio 3", toolbar(screen).getTitle());
        // Opening alone has already run LOAD and then EXPAND, in that order.
        assertEquals(asList(PM + "LOAD", PM + "EXPAND"), rig.ran);
        assertEquals(asList("Reef chime", "Reef song", "Reef radio", "Episode 1", "Episode 2"),
                ScreenRig.titles(list(screen)));
    }

    @Test
    public void tappingARowPlaysItThenPauseAndPlay() {
        // A 10000 ms song, shown as "0:10", that is playing after 200 ms.
        ScreenRig.describe(SONG, 10000, 100);
        Audio447748 screen = open();
        rig.tap(screen, 1);
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Reef song", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));

        rig.advance(2000);
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        // About 2000 ms have been played, shown truncated as "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        int pausedAt = rig.player.getPosition();
        rig.advance(1000);

        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        // The 1000 ms spent paused did not move the position; play goes on from where it stopped,
        // within 100 ms.
        assertEquals(pausedAt, rig.player.getPosition(), 100);
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void trackInfoShowsTheTagsAndAFailedFetchTheToast() {
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reef band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shallows");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Audio447748 screen = open();

        trackInfo(screen, 1);
        // The pump lets the fetch's result open the info dialog.
        rig.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Reef song", text(info, R.id.title_text));
        assertEquals("Reef band", text(info, R.id.artist_text));
        assertEquals("Shallows", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("A song downloaded or streamed from the web.", text(info, R.id.description_text));
        assertFalse(anyShown(info, R.id.shoutcast_text));
        info.dismiss();

        // The local server has no stream status page (7.html) for the live radio.
        trackInfo(screen, 2);
        rig.pump();
        // Here a failed stream gives the toast with no info dialog, and the screen records the URL
        // it could not read.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // no info dialog follows the progress dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(ScreenRig.BASE + "radio/live", screen.lastBadUrl);
    }
}
