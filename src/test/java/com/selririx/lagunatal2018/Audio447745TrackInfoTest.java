/*
 * Robolectric tests of the track-info flow on Audio447745. Long-pressing a row and picking "Track
 * info" shows a ProgressDialog while a fetch runs off the main thread, then an info dialog whose
 * empty fields are hidden. Tags come from ShadowMediaMetadataRetriever entries keyed by
 * DataSource, a live stream's status comes from rig.statusPage, and rig.statusPagesAsked counts
 * how often the status page was requested. Because the fetch runs on another thread, the tests
 * poll with await, idling the main looper between short sleeps. Rotations check that both dialogs
 * and the pending fetch come back.
 */
package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static com.selririx.lagunatal2018.ScreenRig.anyShown;
import static com.selririx.lagunatal2018.ScreenRig.rotate;
import static com.selririx.lagunatal2018.ScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info on screen Audio447745: the row's context menu, the progress dialog, the info dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
public class Audio447745TrackInfoTest {
    /**
     * Row 1's song on the rig's server; the tags are registered for the DataSource of this URI.
     */
    private static final String SONG = ScreenRig.BASE + "Audio447745/song.mp3";
    /**
     * The dialog joins its lines with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * The values map onto ONLINE as follows: 12 listeners, 1 for online, peak 30, maximum 100, 9
     * unique, bitrate 128, then the current song, which is added to the radio's title after a
     * blank line.
     */
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Lagoon hits</body></html>";
    private static final String ONLINE = "Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
            + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s";
    private ScreenRig rig;
    /**
     * Opened in setUp, so every test starts with the screen already created.
     */
    private ActivityController<Audio447745> controller;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig();
        controller = rig.open(Audio447745.class, new Intent());
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Long-presses a row and picks "Track info"; returns the dialog that opens. */
    private Dialog trackInfo(int row) {
        // Returns the progress dialog so tests can check that it closes once the info dialog
        // arrives.
        ScreenRig.trackInfo(controller.get(), row);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs the main looper, with short sleeps for the fetch's thread and the server, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 400 tries of 25 ms each, about ten seconds, by failing with "timed out".
        // Idling the looper runs what the fetch thread posted back.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static Dialog infoDialog() throws InterruptedException {
        // The info dialog is told apart from the progress dialog by its scrollview.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses OK and idles so the dialog is closed before the next pick.
     */
    private static void ok(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetTrackShowsArtistAndYearOfItsFileWithTitleAndDescriptionAndHidesTheEmptyAlbum()
            throws Exception {
        // Data-source keys for file descriptors become "asset" plus the offset, so the tags
        // registered here match the same asset when it is opened again at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor afd = controller.get().getAssets().openFd("Audio447745/chime.ogg");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagoon band");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Only the test's descriptor is closed; the tags stay registered under the key.
        afd.close();

        // Row 0 is the chime asset; it has no album tag, so every album view stays hidden, and as
        // a file it has no stream status.
        Dialog progress = trackInfo(0);
        Dialog info = infoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Lagoon chime", text(info, R.id.title_text));
        assertEquals("Lagoon band", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("A short chime shipped with the app.", text(info, R.id.description_text));
        assertTrue(anyShown(info, R.id.artist_heading) && anyShown(info, R.id.year_line));
        assertFalse(anyShown(info, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_heading));
    }

    @Test
    public void remoteFileShowsItsTagsAndLiveStreamTheStatusItsServerGives() throws Exception {
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagoon band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shallows");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        // Row 1 is the remote song; all three of its tags show, and the status views stay hidden
        // because it is not a stream.
        trackInfo(1);
        Dialog info = infoDialog();
        assertEquals("Lagoon song", text(info, R.id.title_text));
        assertEquals("Lagoon band", text(info, R.id.artist_text));
        assertEquals("Shallows", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertFalse(anyShown(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        ok(info);

        // Row 2 is the live stream; its dialog shows the status from this page and hides the tag
        // fields.
        rig.statusPage = STATUS;
        trackInfo(2);
        info = infoDialog();
        assertEquals("Lagoon radio" + NL + NL + "Lagoon hits", text(info, R.id.title_text));
        assertEquals(ONLINE, text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(info, R.id.description_text));
        assertFalse(anyShown(info, R.id.artist_heading, R.id.album_text, R.id.year_text));
        ok(info);

        // A second field of 0 reads "Offline" and a first field of 0 reads "Listeners: 0"; the
        // unique count 9 still shows.
        rig.statusPage = "<html><body>0,0,30,100,9,0,</body></html>";
        trackInfo(2);
        info = infoDialog();
        assertEquals("Lagoon radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline" + NL + "Listeners: 0 (9 unique)"));
        // Two requests in total, one for each stream fetch.
        assertEquals(2, rig.statusPagesAsked());
    }

    /**
     * A failed fetch closes the progress dialog and shows what the item has (title, description).
     * The toast comes where the screen gives it: a progress dialog restored with no fetch to wait
     * for, here a rotation between the answer and its dialog.
     */
    @Test
    public void failedFetchShowsTitleAndDescriptionABadStreamIsNotAskedAgainAndAnOrphanProgressToasts()
            throws Exception {
        // The retriever throws for the song, so the fetch fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        Dialog progress = trackInfo(1);
        Dialog info = infoDialog();
        assertFalse(progress.isShowing());
        // Even after a failure, the dialog shows the title and description that the list item
        // carries.
        assertEquals("Lagoon song", text(info, R.id.title_text));
        assertEquals("A song downloaded or streamed from the web.", text(info, R.id.description_text));
        assertFalse(anyShown(info, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.year_text));
        ok(info);

        // The local server has no status page for the stream (statusPage null): no status line.
        progress = trackInfo(2);
        info = infoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Lagoon radio", text(info, R.id.title_text));
        assertEquals("A live radio stream.", text(info, R.id.description_text));
        assertFalse(anyShown(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        ok(info);
        // Setting a status page now does not help: the stream that failed is not asked again, so
        // the count stays 1 and no status shows.
        rig.statusPage = STATUS;
        trackInfo(2);
        info = infoDialog();
        assertEquals("Lagoon radio", text(info, R.id.title_text));
        assertEquals(1, rig.statusPagesAsked());
        ok(info);

        // No toast yet: each failure so far showed the info dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
        trackInfo(2);
        rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        // Idling lets the restored progress dialog find nothing to wait for, so it closes and
        // toasts, with still no new status request.
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rig.statusPagesAsked());
    }

    @Test
    public void cancellingTheProgressStopsTheFetchAndBothDialogsSurviveARotation() throws Exception {
        rig.statusPage = STATUS;
        // A fresh latch, so the request reaches the server and then waits until the test counts
        // the gate down.
        rig.gate = new CountDownLatch(1);
        Dialog progress = trackInfo(2);
        // The task is kept before the cancel, so its state can be checked after the screen has let
        // it go.
        AsyncTask<?, ?, ?> task = controller.get().trackInfoTask;
        // The cancel comes only after the server has received the request.
        await(() -> rig.statusPagesAsked() == 1);
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(task.isCancelled());
        rig.gate.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The cancelled fetch opened no info dialog: the latest dialog is still the progress
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // Rotated while fetching: the progress dialog is back and its fetch starts again.
        rig.gate = new CountDownLatch(1);
        trackInfo(2);
        rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        rig.gate.countDown();
        Dialog info = infoDialog();
        assertFalse(restored.isShowing());
        assertEquals(ONLINE, text(info, R.id.shoutcast_text));
        // Three requests: the one cancelled above, the one started before the rotation, and the
        // one started again after it.
        assertEquals(3, rig.statusPagesAsked());

        rotate(controller);
        Dialog again = ShadowDialog.getLatestDialog();
        // The rotation recreates the info dialog as a new instance with the same title, status and
        // description.
        assertTrue(again != info && again.isShowing());
        assertEquals("Lagoon radio" + NL + NL + "Lagoon hits", text(again, R.id.title_text));
        assertEquals(ONLINE, text(again, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(again, R.id.description_text));
        assertFalse(anyShown(again, R.id.artist_heading, R.id.album_heading, R.id.year_heading));
        ok(again);
        // The pump lets the list load again before the next fetch.
        rig.pump();

        // An asset track rotated while fetching: the list is not loaded again yet, so the restored
        // fetch cannot find the file and the dialog shows title and description.
        trackInfo(0);
        rotate(controller);
        info = infoDialog();
        assertEquals("Lagoon chime", text(info, R.id.title_text));
        assertEquals("A short chime shipped with the app.", text(info, R.id.description_text));
    }
}
