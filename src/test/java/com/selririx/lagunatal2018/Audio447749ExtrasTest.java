/*
 * Robolectric tests of the row menu on screen Audio447749: track info, setting a row as ringtone,
 * notification or alarm sound, downloads into rig.cache, and rewind. AsyncTask work runs inline,
 * and open keeps the controller and the activity in fields for the helpers. The track-info helper
 * picks the first row-menu entry, and info idles the main looper, then reads the dialog as six
 * fields: title, artist, album, year, stream status and description, with null for a hidden field.
 * The download tests hold the download service with rig.gate and release it to finish or to
 * cancel.
 */
package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static com.selririx.lagunatal2018.ScreenRig.pick;
import static com.selririx.lagunatal2018.ScreenRig.rotate;
import static com.selririx.lagunatal2018.ScreenRig.rowMenu;
import static com.selririx.lagunatal2018.ScreenRig.status;
import static com.selririx.lagunatal2018.ScreenRig.worker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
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

/** The row menu's jobs of screen Audio447749: track info, sounds and cache actions, against the rig's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio447749ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447749/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447749", 1);
    /**
     * The same layout as the other screens' pages: 12 listeners, online, peak 30, maximum 100, 9
     * unique, 128 kbit/s, then the current song.
     */
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Dune hits</body></html>";
    /**
     * Row 0 is the chime asset and row 2 the live radio; row 1 is the song and row 3 episode 1.
     */
    private static final int SONG_ROW = 1, E1_ROW = 3;
    private ScreenRig rig;
    private ActivityController<Audio447749> controller;
    /**
     * Set by open and replaced after each rotation, so the helpers act on the current activity.
     */
    private Audio447749 screen;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void open() {
        controller = rig.open(Audio447749.class, new Intent());
        screen = controller.get();
    }

    /** Long-presses the row and picks "Track info" as one does; the main looper does not run. */
    private void trackInfo(int row) {
        // Picking the entry shows the progress dialog at once, before the looper runs.
        assertEquals("Track info", rowMenu(screen, row).get(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Runs the main looper; the info dialog's fields. */
    private static List<String> info() {
        // The fetch's result is posted to the main looper, so idling it opens the info dialog that
        // is read next.
        shadowOf(getMainLooper()).idle();
        return ScreenRig.info();
    }

    @Test
    @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
    public void trackInfoShowsTheTagsOfAnAssetAndAFileAndTheStatusOfALiveStream() throws IOException {
        // Keys for asset descriptors become "asset" plus the offset, so the screen's own opening
        // of the chime finds the artist registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor afd = rig.app.getAssets().openFd("Audio447749/chime.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dunes band");
        afd.close();
        // The song has only an album and a year, so its artist field reads null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Erg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Set before opening, so the radio row reads the status page and shows it as the fifth
        // field.
        rig.statusPage = STATUS;
        open();
        trackInfo(0);
        assertEquals(Arrays.asList("Dunes chime", "Dunes band", null, null, null, "A short chime shipped with the app."), info());
        trackInfo(SONG_ROW);
        assertEquals(Arrays.asList("Dunes song", null, "Erg", "2018", null, "A song downloaded or streamed from the web."), info());
        trackInfo(2);
        String nl = System.lineSeparator();
        assertEquals(Arrays.asList("Dunes radio" + nl + nl + "Dune hits", null, null, null, "Online" + nl
                + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl
                + "Bitrate: 128 kbit/s", "A live radio stream."), info());
    }

    /**
     * A failed fetch shows what the item has; a stream without a status page is not asked again. The
     * toast comes where the screen gives it: a progress dialog restored with no fetch to wait for.
     */
    @Test
    @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
    public void aFailedFetchShowsTheItemAndARestoredProgressWithNothingToWaitForTheToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        open();
        trackInfo(SONG_ROW);
        assertEquals(Arrays.asList("Dunes song", null, null, null, null, "A song downloaded or streamed from the web."), info());
        // Two passes: the first without a status page and the second with STATUS set. Both show no
        // status, and only one request is made, because a stream that has failed is not asked
        // again.
        for (int i = 0; i < 2; i++) {
            trackInfo(2);
            assertEquals(Arrays.asList("Dunes radio", null, null, null, null, "A live radio stream."), info());
            rig.statusPage = STATUS;
        }
        assertEquals(1, rig.statusPagesAsked());
        assertNull(ShadowToast.getTextOfLatestToast());

        trackInfo(2);
        screen = rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        // The restored progress dialog has no fetch to wait for, so idling closes it with the
        // toast and no new request.
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rig.statusPagesAsked());
        // The pump lets the list load again before the next pick.
        rig.pump();

        // An asset's fetch restored before the list is loaded again: title and description.
        trackInfo(0);
        screen = rotate(controller);
        assertEquals(Arrays.asList("Dunes chime", null, null, null, null, "A short chime shipped with the app."), info());
    }

    /** The default sound of the type: a media-store entry marked as such, holding the bytes. */
    private void assertDefault(int type, String isType, byte[] sound) throws IOException {
        // The default URI for the type points into the media store. The row gives the stored
        // file's path and the column that flags the type, which must be 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(rig.app, type);
        try (Cursor row = rig.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, isType}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            assertTrue(Arrays.equals(sound, Files.readAllBytes(new File(row.getString(0)).toPath())));
        }
    }

    @Test
    public void setsTheChimeAsRingtoneTheSongAsNotificationAndAnEpisodeAsAlarm() throws IOException {
        rig.allowSounds();
        open();
        // The asset's bytes are read so the ringtone's file can be compared with them.
        ByteArrayOutputStream chime = new ByteArrayOutputStream();
        try (InputStream in = rig.app.getAssets().open("Audio447749/chime.ogg")) {
            for (int b; (b = in.read()) != -1; ) {
                chime.write(b);
            }
        }
        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] rows = {0, SONG_ROW, E1_ROW};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] marks = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Each pass sets one row as one sound type and expects the matching toast and flag. The
        // chime's file must hold the asset's bytes, while the song and the episode hold the three
        // bytes "ID3" that the rig's server gives for them.
        for (int i = 0; i < 3; i++) {
            pick(screen, rows[i], "Set as " + sounds[i]);
            rig.pump();
            assertEquals("Track set as " + sounds[i], ShadowToast.getTextOfLatestToast());
            assertDefault(types[i], marks[i], i == 0 ? chime.toByteArray() : "ID3".getBytes("UTF-8"));
        }
    }

    /** The row shows the download queued, running, done; the mark outlasts the sync of a new start. */
    @Test
    public void downloadShowsItsProgressAndTheMarkOutlastsTheSync() throws InterruptedException {
        open();
        pick(screen, SONG_ROW, "Download");
        // The status is "Queued" right after the pick and "Downloading" once the service has
        // started in the background and is held at rig.gate.
        assertEquals("Queued", status(screen, SONG_ROW));
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        assertEquals("Downloading", status(screen, SONG_ROW));
        // Releasing the gate and idling the worker lets the download finish; the pump then brings
        // "Downloaded" to the row.
        rig.gate.countDown();
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        assertTrue(new File(rig.cache.getFilePath(SONG)).exists());

        // A stop and a new start run the screen's sync again, yet the row keeps "Downloaded" and
        // its menu no longer offers "Download".
        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        assertFalse(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceItIsThere() {
        open();
        // The duration is described for the file's path in the cache, because the player opens the
        // downloaded file there.
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        pick(screen, SONG_ROW, "Download and play");
        // Playback waits for the file: the player is still stopped right after the pick and plays
        // only after the pump and 200 ms.
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        // The current item keeps the song's URI but does not stream, since it plays from the local
        // file.
        assertFalse(rig.player.isStreaming());
        assertEquals("Downloaded", status(screen, SONG_ROW));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        open();
        pick(screen, SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        pick(screen, SONG_ROW, "Cancel download");
        // The cancel intent is handed to the running service as its second start, before the gate
        // lets the transfer go on.
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy();
        rig.gate.countDown();
        // Waits at most five seconds for the worker thread to end before the row is checked.
        worker(downloader).getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(screen, SONG_ROW));
        // The cancelled download leaves no file, and the row offers "Download" again.
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        open();
        pick(screen, E1_ROW, "Download");
        // With no gate held, the pump alone lets the download finish.
        rig.pump();
        File file = new File(rig.cache.getFilePath(E1));
        assertEquals("Downloaded", status(screen, E1_ROW));
        pick(screen, E1_ROW, "Delete download");
        rig.pump();
        assertFalse(file.exists());
        // After the delete the row's status is empty and the file is gone.
        assertEquals("", status(screen, E1_ROW));
        assertTrue(rowMenu(screen, E1_ROW).contains("Download"));
    }

    /** Rewind clears a stored position; on the playing row it also seeks to the start. */
    @Test
    public void rewindClearsTheStoredPositionAndSeeksThePlayingRow() {
        ScreenRig.describe(E1, 10000, 100);
        open();
        // A stored position of 5000 on a row that is not playing only resets to 0; nothing seeks.
        rig.cache.setProgress(SONG, 5000);
        pick(screen, SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);
        pick(screen, E1_ROW, "Play");
        rig.pump();
        // 3100 ms minus about 100 ms of preparing leaves E1 near 3000 ms, so the rewind's seek to
        // 0 (within 300) is visible.
        rig.advance(3100);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        pick(screen, E1_ROW, "Rewind to the start");
        rig.pump();
        assertEquals(0, rig.player.getPosition(), 300);
    }
}
