package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.rowMenu;
import static com.selririx.lagunatal2018.ScreenRig.select;
import static com.selririx.lagunatal2018.ScreenRig.status;
import static com.selririx.lagunatal2018.ScreenRig.worker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache actions of screen Audio447745's rows, through their context menus, against the rig's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio447745CacheTest {
    private static final String SONG = ScreenRig.BASE + "Audio447745/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447745", 1);
    private static final String E2 = ScreenRig.episode("Audio447745", 2);
    private static final int SONG_ROW = 1, LIVE_ROW = 2, E1_ROW = 3, E2_ROW = 4;
    private ScreenRig rig;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        rig = new ScreenRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private Audio447745 open() {
        return rig.open(Audio447745.class, new Intent()).get();
    }

    /** Download, then the row shows it queued, downloading, downloaded; a play then takes the file. */
    @Test
    public void aDownloadFromTheRowShowsItsProgressThenPlaysFromTheFile() throws InterruptedException {
        Audio447745 screen = open();
        assertEquals("", status(screen, SONG_ROW));
        select(screen, SONG_ROW, "Download");
        assertEquals("Queued", status(screen, SONG_ROW));
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        assertEquals("Downloading", status(screen, SONG_ROW));
        rig.gate.countDown();
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        String path = rig.cache.getFilePath(SONG);
        assertTrue(new File(path).exists());

        ScreenRig.describe(path, 10000, 100);
        select(screen, SONG_ROW, "Play");
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
    }

    /** Download and play: nothing plays until the file is there, then the file plays. */
    @Test
    public void downloadAndPlayPlaysOnceDownloaded() {
        Audio447745 screen = open();
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        select(screen, SONG_ROW, "Download and play");
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
        assertEquals("Downloaded", status(screen, SONG_ROW));
    }

    /** Cancel download on a running download: it stops, leaves no file, and the row can download again. */
    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        Audio447745 screen = open();
        select(screen, SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = rig.downloadInBackground();
        assertFalse(rowMenu(screen, SONG_ROW).contains("Download"));
        select(screen, SONG_ROW, "Cancel download");
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy(); // what the system does with a service that stopped itself
        rig.gate.countDown();
        worker(downloader).getThread().join(5000);
        rig.pump();

        assertEquals("Download cancelled", status(screen, SONG_ROW));
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    /** Delete download: the file goes, the row loses its mark and offers the download again. */
    @Test
    public void deleteRemovesTheFileAndTheMark() {
        Audio447745 screen = open();
        select(screen, SONG_ROW, "Download");
        rig.pump();
        File file = new File(rig.cache.getFilePath(SONG));
        assertTrue(file.exists());
        assertEquals("Downloaded", status(screen, SONG_ROW));
        select(screen, SONG_ROW, "Delete download");
        rig.pump();
        assertFalse(file.exists());
        assertEquals("", status(screen, SONG_ROW));
        assertFalse(rowMenu(screen, SONG_ROW).contains("Delete download"));
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download"));
    }

    /**
     * A track the player leaves keeps its position: its row shows it and offers the rewind, and it
     * plays on from there. Rewind seeks the playing row, and clears the position of a row that is
     * not playing: it starts at 0 again. Pause, resume and stop from the row menu.
     */
    @Test
    public void aLeftTrackKeepsItsPositionUntilRewoundAndPlayPauseResumeStopFromTheRowMenu() {
        ScreenRig.describe(E1, 10000, 100);
        ScreenRig.describe(E2, 10000, 100);
        Audio447745 screen = open();
        select(screen, E1_ROW, "Play");
        rig.pump();
        rig.advance(3100);
        assertFalse(rowMenu(screen, E1_ROW).contains("Play"));
        select(screen, E1_ROW, "Pause");
        rig.pump();
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        select(screen, E1_ROW, "Resume");
        rig.pump();
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        select(screen, E2_ROW, "Play");
        rig.pump();
        assertEquals("0:03", status(screen, E1_ROW));
        assertTrue(rowMenu(screen, E1_ROW).contains("Rewind to the start"));

        select(screen, E1_ROW, "Play");
        rig.pump();
        rig.advance(200);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        assertEquals(3200, rig.player.getPosition(), 300);
        select(screen, E1_ROW, "Rewind to the start");
        rig.pump();
        assertEquals(0, rig.player.getPosition(), 300);

        rig.advance(2000);
        select(screen, E2_ROW, "Play");
        rig.pump();
        assertEquals("0:02", status(screen, E1_ROW));
        select(screen, E1_ROW, "Rewind to the start");
        assertEquals("", status(screen, E1_ROW));
        assertFalse(rowMenu(screen, E1_ROW).contains("Rewind to the start"));
        select(screen, E2_ROW, "Stop");
        rig.pump();
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(rowMenu(screen, E2_ROW).contains("Play"));
        select(screen, E1_ROW, "Play");
        rig.pump();
        rig.advance(200);
        assertEquals(0, rig.player.getPosition(), 300);
    }

    /**
     * A file removed behind the app's back loses its mark: in the sync when the screen binds the
     * running cache again, and in the sync after a new process has loaded the index from its file.
     */
    @Test
    public void theSyncClearsTheMarkOfARemovedFile() throws IOException {
        ActivityController<Audio447745> controller = rig.open(Audio447745.class, new Intent());
        select(controller.get(), SONG_ROW, "Download");
        select(controller.get(), E1_ROW, "Download");
        rig.pump();
        assertTrue(new File(rig.cache.getFilePath(SONG)).delete());
        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("", status(controller.get(), SONG_ROW));
        assertEquals("Downloaded", status(controller.get(), E1_ROW));

        assertTrue(new File(rig.cache.getFilePath(E1)).delete());
        rig.close();
        rig = new ScreenRig();
        Audio447745 screen = open();
        assertTrue(rig.cache.containsItem(E1)); // the index came from its file
        assertEquals("", status(screen, E1_ROW));
    }

    /** A live stream row, like a shipped one, offers no download; a remote file does. */
    @Test
    public void aLiveStreamRowOffersNoDownload() {
        Audio447745 screen = open();
        List<String> live = rowMenu(screen, LIVE_ROW);
        assertTrue(live.contains("Play"));
        assertFalse(live.contains("Download"));
        assertFalse(live.contains("Download and play"));
        assertFalse(rowMenu(screen, 0).contains("Download"));
        assertTrue(rowMenu(screen, SONG_ROW).contains("Download and play"));
    }
}
