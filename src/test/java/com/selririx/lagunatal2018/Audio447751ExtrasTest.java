package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.Adapter;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Screen Audio447751's row menus: ringtone, notification and alarm sound, and the cache actions. */
@RunWith(RobolectricTestRunner.class)
public class Audio447751ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447751/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447751", 1);
    private static final int CHIME = 0, SONG_ROW = 1, RADIO = 2, E1_ROW = 3;
    private ScreenRig rig;
    private ActivityController<Audio447751> controller;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        rig = new ScreenRig();
        controller = rig.open(Audio447751.class, new Intent());
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** Long-presses the row: the titles of its context menu. */
    private List<String> menu(int row) {
        ScreenRig.titles(list());
        assertTrue(list().getChildAt(row).performLongClick());
        Adapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        return titles;
    }

    /** Picks the entry of the row's context menu; run(): then runs what the screen starts. */
    private void pick(int row, String entry) {
        int index = menu(row).indexOf(entry);
        assertTrue(entry + " on row " + row, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    private void choose(int row, String entry) {
        pick(row, entry);
        rig.pump();
    }

    private String status(int row) {
        ScreenRig.titles(list());
        return ((TextView) list().getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    private static Looper worker(ServiceController<FileDownloader> downloader) {
        return ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
    }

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                menu(CHIME).subList(0, 5));
        choose(CHIME, "Set as ringtone");
        assertEquals("Track set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_RINGTONES,
                defaultFolder(rig.app, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
        choose(SONG_ROW, "Set as notification sound");
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
                defaultFolder(rig.app, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
        choose(E1_ROW, "Set as alarm sound");
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_ALARMS,
                defaultFolder(rig.app, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
    }

    /** Download: queued, downloading (held at the server), downloaded; Play then plays the file. */
    @Test
    public void aDownloadShowsItsProgressThenPlaysFromTheFile() throws InterruptedException {
        assertFalse(menu(RADIO).contains("Download"));
        pick(SONG_ROW, "Download");
        assertEquals("Queued", status(SONG_ROW));
        rig.gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, rig.nextStart()).create().startCommand(0, 1);
        assertTrue(rig.requested.await(5, SECONDS));
        shadowOf(getMainLooper()).idle();
        assertEquals("Downloading", status(SONG_ROW));
        rig.gate.countDown();
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(SONG_ROW));
        String path = rig.cache.getFilePath(SONG);
        assertTrue(new File(path).exists());

        ScreenRig.describe(path, 10000, 100);
        choose(SONG_ROW, "Play");
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() {
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        choose(SONG_ROW, "Download and play");
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
        assertEquals("Downloaded", status(SONG_ROW));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        pick(SONG_ROW, "Download");
        rig.gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, rig.nextStart()).create().startCommand(0, 1);
        assertTrue(rig.requested.await(5, SECONDS));
        shadowOf(getMainLooper()).idle();
        pick(SONG_ROW, "Cancel download");
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy(); // what the system does with a service that stopped itself
        rig.gate.countDown();
        worker(downloader).getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(SONG_ROW));
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(menu(SONG_ROW).contains("Download"));
    }

    /** Delete removes file and mark; a file removed behind the app's back loses its mark at the next start. */
    @Test
    public void deleteAndTheSyncClearTheMarks() {
        choose(SONG_ROW, "Download");
        choose(E1_ROW, "Download");
        File song = new File(rig.cache.getFilePath(SONG));
        assertTrue(song.exists());
        choose(SONG_ROW, "Delete download");
        assertFalse(song.exists());
        assertEquals("", status(SONG_ROW));
        assertTrue(menu(SONG_ROW).contains("Download"));

        choose(SONG_ROW, "Download");
        assertTrue(song.delete());
        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("", status(SONG_ROW));
        assertEquals("Downloaded", status(E1_ROW));
    }

    /** Rewind clears a stored position, and seeks the playing row; pause, resume and stop there. */
    @Test
    public void rewindPauseResumeAndStopFromTheRow() {
        rig.cache.setProgress2(SONG, 5000);
        choose(SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);

        ScreenRig.describe(E1, 10000, 100);
        choose(E1_ROW, "Play");
        rig.advance(3100);
        assertEquals(E1, rig.player.getCurrentItem().uri);
        choose(E1_ROW, "Rewind to the start");
        assertEquals(0, rig.player.getPosition(), 300);
        choose(E1_ROW, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, rig.player.getPlaybackState());
        choose(E1_ROW, "Resume");
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        choose(E1_ROW, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertTrue(menu(E1_ROW).contains("Play"));
    }
}
