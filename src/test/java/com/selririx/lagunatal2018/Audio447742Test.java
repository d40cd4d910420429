/*
 * Drives screen Audio447742 through a ScreenRig as a user would: opening it, tapping rows, using
 * the playback controls and asking a row for track info. Each test builds a new rig in setUp and
 * closes it in tearDown.
 */
package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.list;
import static com.selririx.lagunatal2018.ScreenRig.longPress;
import static com.selririx.lagunatal2018.ScreenRig.shownText;
import static com.selririx.lagunatal2018.ScreenRig.text;
import static com.selririx.lagunatal2018.ScreenRig.toolbar;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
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

/** The jobs of screen Audio447742, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio447742Test {
    /**
     * Both addresses lie under the rig's BASE, and the tests compare them with the player's
     * current item uri and with lastBadUrl.
     */
    private static final String SONG = ScreenRig.BASE + "Audio447742/song.mp3";
    private static final String RADIO = ScreenRig.BASE + "radio/live";
    private ScreenRig rig;
    private Audio447742 screen;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Each control click is followed by advancing the rig 200, as a row tap is, before any assert
     * reads the player or the screen.
     */
    private void click(int id) {
        rig.click(screen, id);
        rig.advance(200);
    }

    @Test
    public void opensFromTheStartWithItsTitleAndTracks() {
        // Opened with the intent that rig.tapInStart gives for this screen; the toolbar title and
        // the three row titles must match.
        screen = rig.open(Audio447742.class, rig.tapInStart(Audio447742.class)).get();
        assertEquals("Audio 1", toolbar(screen).getTitle());
        assertEquals(asList("Harbour chime", "Harbour song", "Harbour radio"), ScreenRig.titles(list(screen)));
        // Through its manager: nothing saved yet, so the arrays are expanded and saved; the next
        // open loads the saved file.
        String pm = Audio447742_PlaylistManager.getActionPrefix() + "action.";
        assertEquals(asList(pm + "LOAD", pm + "EXPAND"), rig.ran);
        // Clearing the record keeps the second open apart, which gets a bare Intent and must run
        // LOAD alone.
        rig.ran.clear();
        screen = rig.open(Audio447742.class, new Intent()).get();
        assertEquals(asList(pm + "LOAD"), rig.ran);
        assertEquals("Harbour radio", ScreenRig.titles(list(screen)).get(2));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPausePlayStepBackAndOn() {
        // time_total later reads "0:10" for these items, which matches 10000 ms shown as m:ss: 10
        // s and 0 minutes.
        ScreenRig.describe(SONG, 10000, 100);
        ScreenRig.describe(RADIO, 10000, 100);
        screen = rig.open(Audio447742.class, new Intent()).get();
        // Row 1 is the second row, "Harbour song", so the player's current item must be SONG.
        rig.tap(screen, 1);
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Harbour song", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        // While playing, the play button is gone; after pause it is visible again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        // Next steps from row 1 to the radio row and prev steps back, each one updating
        // track_title.
        click(R.id.next);
        assertEquals(RADIO, rig.player.getCurrentItem().uri);
        assertEquals("Harbour radio", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Harbour song", text(screen, R.id.track_title));
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private void trackInfo(int row) {
        longPress(screen, row);
        // The long-press's context menu is the latest dialog, and position 0 is taken as "Track
        // info".
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        rig.advance(200);
    }

    @Test
    public void trackInfoShowsTheTagsOrSaysThereAreNone() {
        // The inline executor runs each AsyncTask's background work on the calling thread, so the
        // tag lookup ends inside trackInfo.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // These tags are keyed by SONG's path, so the retriever returns them for that file.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tal Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        screen = rig.open(Audio447742.class, new Intent()).get();
        trackInfo(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Title and description come from the row's item and the middle three from the tags, just
        // as TrackInfoLoadedCallback stores them.
        assertEquals(asList("Harbour song", "Tal Band", "Harbour", "2018", null, "A song downloaded or streamed from the web."),
                asList(shownText(dialog, R.id.title_text), shownText(dialog, R.id.artist_text),
                        shownText(dialog, R.id.album_text), shownText(dialog, R.id.year_text),
                        shownText(dialog, R.id.shoutcast_text), shownText(dialog, R.id.description_text)));
        dialog.dismiss();

        // The local server has no status page for the stream.
        trackInfo(2);
        // lastBadUrl equal to RADIO shows the listener got ERROR_HTTP_STATUS or ERROR_NO_METADATA,
        // the only codes that set it.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(RADIO, screen.lastBadUrl);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
