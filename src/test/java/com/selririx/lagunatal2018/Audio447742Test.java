package com.selririx.lagunatal2018;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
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

/** The jobs of screen Audio447742, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio447742Test {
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

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        rig.pump();
        rig.advance(200);
    }

    @Test
    public void opensFromTheStartWithItsTitleAndTracks() {
        MainActivity main = rig.start(MainActivity.class, new Intent()).get();
        ListView start = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = asList(MainActivity.SCREENS).indexOf(Audio447742.class);
        start.performItemClick(start.getChildAt(row), row, row);
        screen = rig.open(Audio447742.class, shadowOf(main).getNextStartedActivity()).get();
        assertEquals("Audio 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("Harbour chime", "Harbour song", "Harbour radio"), ScreenRig.titles(list()));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPausePlayStepBackAndOn() {
        ScreenRig.describe(SONG, 10000, 100);
        ScreenRig.describe(RADIO, 10000, 100);
        screen = rig.open(Audio447742.class, new Intent()).get();
        ScreenRig.titles(list());
        list().getChildAt(1).performClick();
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Harbour song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        click(R.id.next);
        assertEquals(RADIO, rig.player.getCurrentItem().uri);
        assertEquals("Harbour radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertEquals("Harbour song", text(R.id.track_title));
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private void trackInfo(int row) {
        ScreenRig.titles(list());
        list().getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        rig.advance(200);
    }

    private static String info(AlertDialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOrSaysThereAreNone() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tal Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        screen = rig.open(Audio447742.class, new Intent()).get();
        trackInfo(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(asList("Harbour song", "Tal Band", "Harbour", "2018", null, "A song downloaded or streamed from the web."),
                asList(info(dialog, R.id.title_text), info(dialog, R.id.artist_text), info(dialog, R.id.album_text),
                        info(dialog, R.id.year_text), info(dialog, R.id.shoutcast_text), info(dialog, R.id.description_text)));
        dialog.dismiss();

        // The local server has no status page for the stream.
        trackInfo(2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(RADIO, screen.failedItemId);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
