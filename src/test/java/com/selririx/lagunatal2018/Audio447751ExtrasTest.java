/*
 * Drives screen Audio447751 through its row menus in Robolectric and checks the results in the
 * fake player, the download cache, the media store and the shown info. Each test opens a fresh
 * screen through ScreenRig in setUp and closes the rig in tearDown. Rows are chosen by position,
 * so the fixed row numbers below must follow the screen's list order. Background work runs inline,
 * while the main looper moves only through rig.pump, rig.advance, rotate and the lifecycle steps.
 */
package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.clickEntry;
import static com.selririx.lagunatal2018.ScreenRig.info;
import static com.selririx.lagunatal2018.ScreenRig.pick;
import static com.selririx.lagunatal2018.ScreenRig.rotate;
import static com.selririx.lagunatal2018.ScreenRig.rowMenu;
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
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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

/** Screen Audio447751's row menus: track info, ringtone, notification and alarm sound, the cache actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
public class Audio447751ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447751/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447751", 1);
    /**
     * Row positions in the loaded list: chime, song, radio, then episode 1, matching the title
     * order Audio447751Test checks; a new item ahead of these shifts every row.
     */
    private static final int CHIME = 0, SONG_ROW = 1, RADIO = 2, E1_ROW = 3;
    private static final String NL = System.lineSeparator();
    private ScreenRig rig;
    private ActivityController<Audio447751> controller;
    private Audio447751 screen;

    @Before
    public void setUp() throws IOException {
        // AsyncTask background work then runs on the calling thread, so a fetch's own work is done
        // when the click returns and only what it posts to the main looper waits for a pump.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        rig = new ScreenRig();
        controller = rig.open(Audio447751.class, new Intent());
        screen = controller.get();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheLiveStreamsStatus() throws IOException {
        // The app opens the asset by file descriptor, so its data source is keyed by "asset" plus
        // the offset; the same asset gives the same offset and so the same key, which lets the
        // metadata added below reach the app's retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor afd = rig.app.getAssets().openFd("Audio447751/chime.ogg");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is needed only for its offset and length, so it is closed before the
        // screen opens the asset itself.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pier band");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        rig.choose(screen, CHIME, "Track info");
        // The info list holds the title, then the tag values, then the description; the null
        // places are tags with no metadata added here.
        assertEquals(asList("Pier chime", "Pier band", null, "2018", null, "A short chime shipped with the app."), info());

        // The status page is one comma-separated line; traced through the assertion below, 12
        // becomes the listeners, 9 the unique ones, 30 the peak, 100 the maximum and 128 the
        // bitrate, while the last field joins the title after a blank line.
        rig.statusPage = "<html><body>12,1,30,100,9,128,Pier hits</body></html>";
        rig.choose(screen, RADIO, "Track info");
        assertEquals(asList("Pier radio" + NL + NL + "Pier hits", null, null, null, "Online" + NL + "Listeners: 12 (9 unique)"
                + NL + "Peak listeners: 30" + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s",
                "A live radio stream."), info());
    }

    /**
     * A failed fetch shows the item's title and description; a stream without status is not asked
     * again. The toast: a progress dialog restored with no fetch to wait for (turned between the
     * answer and its dialog). An asset's fetch turned before the list is loaded again shows the item.
     */
    @Test
    public void failedFetchesShowTheItemAndAnOrphanProgressToasts() {
        // The retriever throws for the song's source, so the info falls back to the item's own
        // title and description with every tag null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        rig.choose(screen, SONG_ROW, "Track info");
        assertEquals(asList("Pier song", null, null, null, null, "A song downloaded or streamed from the web."), info());
        rig.choose(screen, RADIO, "Track info"); // the server has no status page
        assertEquals(asList("Pier radio", null, null, null, null, "A live radio stream."), info());
        // Neither failure toasts; the fallback info stands in place of an error.
        assertNull(ShadowToast.getTextOfLatestToast());

        // clickEntry only clicks, so the rotation lands while the answer is pending and the
        // restored screen gets a progress dialog with no fetch behind it.
        clickEntry(screen, RADIO, "Track info");
        screen = rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        // The pump lets the restored screen find nothing to wait for: it closes the dialog and
        // toasts.
        rig.pump();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The server was asked only once: the second ask for the stream was answered without a
        // request, since the stream was already known to have no status page.
        assertEquals(1, rig.statusPagesAsked());

        // The chime's info is asked, then the screen turns before its list is loaded again; after
        // the pump the restored screen still shows the item, with no tags because this test adds
        // no metadata.
        clickEntry(screen, CHIME, "Track info");
        screen = rotate(controller);
        rig.pump();
        assertEquals(asList("Pier chime", null, null, null, null, "A short chime shipped with the app."), info());
    }

    /**
     * Reads the media-store row behind the current default sound of the given type and returns the
     * name of the folder holding its file. The row must flag the sound as that type (1 in the
     * isType column) and point at a non-empty file; try-with-resources closes the cursor even when
     * an assertion fails.
     */
    private static String defaultFolder(Context app, int type, String isType) {
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA, isType}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            File file = new File(row.getString(0));
            assertTrue(file.length() > 0);
            return file.getParentFile().getName();
        }
    }

    @Test
    public void setsTheChimeAsRingtoneTheSongAsNotificationAndAnEpisodeAsAlarmSound() {
        rig.allowSounds();
        // Only the first five entries of the chime's menu are checked, in order.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                rowMenu(screen, CHIME).subList(0, 5));
        // Each set action is checked twice: by its toast and by the default's row, whose file lies
        // in the public folder of that sound type.
        rig.choose(screen, CHIME, "Set as ringtone");
        assertEquals("Track set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_RINGTONES,
                defaultFolder(rig.app, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
        rig.choose(screen, SONG_ROW, "Set as notification sound");
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
                defaultFolder(rig.app, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
        // An episode can be set as well, here as the alarm sound.
        rig.choose(screen, E1_ROW, "Set as alarm sound");
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_ALARMS,
                defaultFolder(rig.app, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
    }

    /** Download: queued, downloading (held at the server), downloaded; Play then plays the file. */
    @Test
    public void aDownloadShowsItsProgressThenPlaysFromTheFile() throws InterruptedException {
        // The live stream offers no Download entry.
        assertFalse(rowMenu(screen, RADIO).contains("Download"));
        pick(screen, SONG_ROW, "Download");
        assertEquals("Queued", status(screen, SONG_ROW));
        // The rig starts the downloader on its own worker, where the transfer is held until
        // rig.gate is released, so the Downloading status can be read mid-transfer.
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        assertEquals("Downloading", status(screen, SONG_ROW));
        rig.gate.countDown();
        // Idling the worker's looper finishes the released transfer before the service is
        // destroyed; the pump then brings the results to the screen.
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        String path = rig.cache.getFilePath(SONG);
        assertTrue(new File(path).exists());

        // Describes the cached file to the fake player as 10000 ms long, so Play can prepare it;
        // the 200 ms advance lets that preparing finish.
        ScreenRig.describe(path, 10000, 100);
        rig.choose(screen, SONG_ROW, "Play");
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        // The item keeps its web address, yet plays from the cached file rather than streaming.
        assertFalse(rig.player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() {
        // The file does not exist yet, so its path is built from the cache's folder and its
        // file-name rule; it must equal the path the download writes, or the player would have no
        // description of the file it is given.
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        rig.choose(screen, SONG_ROW, "Download and play");
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
        assertEquals("Downloaded", status(screen, SONG_ROW));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        pick(screen, SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        pick(screen, SONG_ROW, "Cancel download");
        // Cancel starts the downloader again; delivering that start as command 2 while command 1
        // is still held lets the service stop itself.
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy(); // what the system does with a service that stopped itself
        // Releasing the server after the destroy lets the worker end the cut transfer; the join
        // waits up to 5 seconds for its thread before the results are pumped.
        rig.gate.countDown();
        worker(downloader).getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(screen, SONG_ROW));
        // No partial file is left, and the row offers Download again.
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    /** Delete removes file and mark; a file removed behind the app's back loses its mark at the next start. */
    @Test
    public void deleteAndTheSyncClearTheMarks() {
        // choose runs each download to its end, as the file's existence just after shows.
        rig.choose(screen, SONG_ROW, "Download");
        rig.choose(screen, E1_ROW, "Download");
        File song = new File(rig.cache.getFilePath(SONG));
        assertTrue(song.exists());
        rig.choose(screen, SONG_ROW, "Delete download");
        assertFalse(song.exists());
        // Delete leaves the row with an empty status and Download back in its menu.
        assertEquals("", status(screen, SONG_ROW));
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));

        rig.choose(screen, SONG_ROW, "Download");
        // The file is deleted behind the app's back while its mark stays; the restart below runs
        // the sync that notices.
        assertTrue(song.delete());
        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("", status(screen, SONG_ROW));
        // The episode's file is still there, so its mark survives the sync.
        assertEquals("Downloaded", status(screen, E1_ROW));
    }

    /** Rewind clears a stored position, and seeks the playing row; pause, resume and stop there. */
    @Test
    public void rewindPauseResumeAndStopFromTheRow() {
        // A stored position of 5000 ms on a row that is not playing; rewind sets it to 0 without
        // any playback.
        rig.cache.setProgress(SONG, 5000);
        rig.choose(screen, SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);

        ScreenRig.describe(E1, 10000, 100);
        rig.choose(screen, E1_ROW, "Play");
        // 3100 ms into a 10000 ms episode, so the rewind visibly moves the position back to 0,
        // within 300 ms.
        rig.advance(3100);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        rig.choose(screen, E1_ROW, "Rewind to the start");
        assertEquals(0, rig.player.getPosition(), 300);
        rig.choose(screen, E1_ROW, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        rig.choose(screen, E1_ROW, "Resume");
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        rig.choose(screen, E1_ROW, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        // After Stop the row's menu offers Play again.
        assertTrue(rowMenu(screen, E1_ROW).contains("Play"));
    }
}
