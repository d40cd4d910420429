/*
 * Robolectric tests of the context menu on the rows of Audio447750, where each entry is chosen by
 * row index and entry title through select. setUp sends AsyncTask work to an inline executor
 * before the rig is built, so tasks the screen starts run on the calling thread. Download tests
 * start the FileDownloader service with rig.downloadInBackground, which holds it until rig.gate is
 * counted down, so a status can be read mid-download. Then the worker's looper is idled, or its
 * thread joined, and the service destroyed before pumping. Sound tests read the system default
 * URIs through RingtoneManager and the media store. Track info tests feed tags to
 * ShadowMediaMetadataRetriever and a status page string to the rig.
 */
package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static com.selririx.lagunatal2018.ScreenRig.entry;
import static com.selririx.lagunatal2018.ScreenRig.fields;
import static com.selririx.lagunatal2018.ScreenRig.rotate;
import static com.selririx.lagunatal2018.ScreenRig.rowMenu;
import static com.selririx.lagunatal2018.ScreenRig.select;
import static com.selririx.lagunatal2018.ScreenRig.status;
import static com.selririx.lagunatal2018.ScreenRig.worker;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio447750's row menus: track info, sounds and cache actions. */
@RunWith(RobolectricTestRunner.class)
public class Audio447750ExtrasTest {
    /**
     * Remote URI of the song row. When the downloaded file plays, the player's current item still
     * carries this URI, but isStreaming is false.
     */
    private static final String SONG = ScreenRig.BASE + "Audio447750/song.mp3";
    /**
     * Row indexes in display order.
     */
    private static final int CHIME_ROW = 0, SONG_ROW = 1, RADIO_ROW = 2;
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        // Set before the rig and screen exist, so every AsyncTask started after it runs inline
        // instead of being queued.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private Audio447750 open() {
        return rig.open(Audio447750.class, new Intent()).get();
    }

    /**
     * Pumps, then gives 200 ms for playback to start, and checks that the song plays from the
     * cached file rather than as a stream.
     */
    private void assertPlaysTheFile() {
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
    }

    /** Download: queued, downloading, downloaded; the mark outlives the sync of the next start; play takes the file. */
    @Test
    public void aDownloadShowsItsProgressKeepsItsMarkAndPlaysFromTheFile() throws InterruptedException {
        // The controller is kept so the screen can be stopped and restarted later.
        ActivityController<Audio447750> controller = rig.open(Audio447750.class, new Intent());
        Audio447750 screen = controller.get();
        // The row reads Queued until the service runs, and Downloading while the service is held
        // at the gate.
        select(screen, SONG_ROW, "Download");
        assertEquals("Queued", status(screen, SONG_ROW));
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        assertEquals("Downloading", status(screen, SONG_ROW));
        // Releasing the gate lets the transfer finish. Idling the worker's looper runs its
        // remaining messages, and pump delivers the result to the row.
        rig.gate.countDown();
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));

        // A full stop and restart re-syncs the list; the Downloaded mark must survive it.
        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        // The cached file gets a 10000 ms length so that playing it can be timed.
        ScreenRig.describe(rig.cache.getFilePath(SONG), 10000, 100);
        select(screen, SONG_ROW, "Play");
        assertPlaysTheFile();
    }

    /** Download and play: nothing plays until the file is there, then the file plays. */
    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() {
        Audio447750 screen = open();
        // Describes the path the cache will build from its directory and createFileName(SONG),
        // ahead of the file's existence, so the player has a length once the file is written.
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        select(screen, SONG_ROW, "Download and play");
        // Right after the choice nothing plays; only after the download completes does the file
        // start.
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertPlaysTheFile();
        assertEquals("Downloaded", status(screen, SONG_ROW));
    }

    /** Cancel download on a running download: it stops, leaves no file, and the row offers the download again. */
    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        Audio447750 screen = open();
        select(screen, SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        // Cancel queues a new intent for the downloader, delivered here as its second start
        // command, with start id 2.
        select(screen, SONG_ROW, "Cancel download");
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy();
        // The gate opens only after the cancel and destroy, so the held transfer sees the
        // cancellation. The join waits at most 5000 ms for the worker thread.
        rig.gate.countDown();
        worker(downloader).getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(screen, SONG_ROW));
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    /** Delete download takes file and mark; rewind clears a stored position, and on the playing row seeks to 0. */
    @Test
    public void deleteAndRewindFromTheRow() {
        // This download is not held at the gate; pumping alone leaves the file in place.
        Audio447750 screen = open();
        select(screen, SONG_ROW, "Download");
        rig.pump();
        File file = new File(rig.cache.getFilePath(SONG));
        assertTrue(file.exists());
        select(screen, SONG_ROW, "Delete download");
        rig.pump();
        assertFalse(file.exists());
        assertEquals("", status(screen, SONG_ROW));
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));

        ScreenRig.describe(SONG, 10000, 100);
        // A stored position of 5000 ms is cleared to 0 by rewind without anything playing.
        rig.cache.setProgress(SONG, 5000);
        select(screen, SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);
        // The song plays for 3100 ms; a rewind on the playing row seeks the player back to 0,
        // within 300.
        select(screen, SONG_ROW, "Play");
        rig.pump();
        rig.advance(3100);
        select(screen, SONG_ROW, "Rewind to the start");
        rig.pump();
        assertEquals(0, rig.player.getPosition(), 300);
    }

    /** The sounds: an asset as ringtone and alarm sound, a remote file as notification sound; a live stream is refused. */
    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        // allowSounds is called before the screen opens so the sound entries can write the
        // settings.
        rig.allowSounds();
        Audio447750 screen = open();
        // Parallel arrays indexed by i: the entry's label, the RingtoneManager type it must set,
        // and the row it is chosen on.
        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] rows = {CHIME_ROW, SONG_ROW, CHIME_ROW};
        // Expected file sizes: the song's file is 3 bytes, the length of "ID3", and the chime's
        // size is read from its asset descriptor below.
        long[] sizes = {0, "ID3".length(), 0};
        try (AssetFileDescriptor chime = rig.app.getAssets().openFd("Audio447750/chime.ogg")) {
            sizes[0] = sizes[2] = chime.getLength();
        }
        for (int i = 0; i < 3; i++) {
            select(screen, rows[i], "Set as " + sounds[i]);
            rig.pump();
            assertEquals("Track set as " + sounds[i], ShadowToast.getTextOfLatestToast());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(rig.app, types[i]);
            // The default URI for each type must resolve to a media store row whose DATA path
            // names a file of the expected size.
            try (Cursor row = rig.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(sizes[i], new File(row.getString(0)).length());
            }
        }
        // The radio row is refused with a toast, and no sound is set.
        select(screen, RADIO_ROW, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Track info: an asset's and a file's tags, a stream's status. A stream without a status page shows title and
     * description and is not asked again; the toast comes where the screen gives it, for a progress
     * dialog restored with no fetch to wait for (a rotation between the answer and its dialog).
     */
    @Test
    @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
    public void trackInfoShowsTheFieldsAndAnOrphanProgressTheToast() throws IOException {
        // Multi-line fields are joined with the platform line separator.
        String nl = System.lineSeparator();
        // The transform keys asset descriptors as "asset" plus their offset, so metadata added for
        // the chime asset matches what the screen reads from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor chime = rig.app.getAssets().openFd("Audio447750/chime.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(),
                chime.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        chime.close();
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tide band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shallows");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        ActivityController<Audio447750> controller = rig.open(Audio447750.class, new Intent());
        select(controller.get(), CHIME_ROW, "Track info");
        // Field order is title, artist, album, year, status and description; the chime has only a
        // year tag.
        assertEquals(asList("Tide chime", null, null, "2018", null, "A short chime shipped with the app."),
                fields(ShadowDialog.getLatestDialog()));
        select(controller.get(), SONG_ROW, "Track info");
        assertEquals(asList("Tide song", "Tide band", "Shallows", "2017", null, "A song downloaded or streamed from the web."),
                fields(ShadowDialog.getLatestDialog()));
        // The expected status maps 12 to listeners, 9 to unique listeners, 30 to peak, 100 to
        // maximum and 128 to the bitrate. The last field, "Tide hits", is appended to the title
        // after a blank line.
        rig.statusPage = "<html><body>12,1,30,100,9,128,Tide hits</body></html>";
        select(controller.get(), RADIO_ROW, "Track info");
        assertEquals(asList("Tide radio" + nl + nl + "Tide hits", null, null, null, "Online" + nl + "Listeners: 12 (9 unique)"
                + nl + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", "A live radio stream."),
                fields(ShadowDialog.getLatestDialog()));

        // With no status page, both asks show only title and description. statusPagesAsked is 2 in
        // all: one for the page above, one for the first failed ask, and none for the second.
        rig.statusPage = null;
        for (int i = 0; i < 2; i++) {
            select(controller.get(), RADIO_ROW, "Track info");
            assertEquals(asList("Tide radio", null, null, null, null, "A live radio stream."), fields(ShadowDialog.getLatestDialog()));
        }
        assertEquals(2, rig.statusPagesAsked());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The entry is chosen directly and the screen rotated before the main looper runs. The
        // progress dialog is restored with no fetch behind it, and idling dismisses it and shows
        // the failure toast.
        controller.get().onContextItemSelected(entry(controller.get(), RADIO_ROW, "Track info"));
        rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
