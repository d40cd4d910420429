package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The row menu's jobs of screen Audio447749: sounds and cache actions, against the rig's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio447749ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447749/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447749", 1);
    private static final int SONG_ROW = 1, E1_ROW = 3;
    private ScreenRig rig;
    private ActivityController<Audio447749> controller;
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

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The items of the context menu that a long press on the row opens. */
    private List<MenuItem> menu(int row) {
        ScreenRig.titles(list());
        assertTrue(list().getChildAt(row).performLongClick());
        ListAdapter shown = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            items.add((MenuItem) shown.getItem(i));
        }
        return items;
    }

    private List<String> titles(int row) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : menu(row)) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /** Picks the entry of the row's menu as the menu hands it to the screen; runs the main looper. */
    private void select(int row, String title) {
        for (MenuItem item : menu(row)) {
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail(title + " is not offered on row " + row);
    }

    private String status(int row) {
        ScreenRig.titles(list());
        return ((TextView) list().getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /** The default sound of the type: a media-store entry marked as such, holding the bytes. */
    private void assertDefault(int type, String isType, byte[] sound) throws IOException {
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        open();
        ByteArrayOutputStream chime = new ByteArrayOutputStream();
        try (InputStream in = rig.app.getAssets().open("Audio447749/chime.ogg")) {
            for (int b; (b = in.read()) != -1; ) {
                chime.write(b);
            }
        }
        select(0, "Set as ringtone");
        rig.pump();
        assertEquals("Track set as ringtone", ShadowToast.getTextOfLatestToast());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, chime.toByteArray());
        select(SONG_ROW, "Set as notification sound");
        rig.pump();
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "ID3".getBytes("UTF-8"));
        select(E1_ROW, "Set as alarm sound");
        rig.pump();
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "ID3".getBytes("UTF-8"));
    }

    /** Starts the next started download on its own worker, as Android does, and holds it at the server. */
    private ServiceController<FileDownloader> downloadInBackground() throws InterruptedException {
        rig.gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, rig.nextStart()).create().startCommand(0, 1);
        assertTrue(rig.requested.await(5, SECONDS));
        shadowOf(getMainLooper()).idle();
        return downloader;
    }

    private static Looper worker(ServiceController<FileDownloader> downloader) {
        return ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
    }

    /** The row shows the download queued, running, done; the mark outlasts the sync of a new start. */
    @Test
    public void downloadShowsItsProgressAndTheMarkOutlastsTheSync() throws InterruptedException {
        open();
        select(SONG_ROW, "Download");
        assertEquals("Queued", status(SONG_ROW));
        ServiceController<FileDownloader> downloader = downloadInBackground();
        assertEquals("Downloading", status(SONG_ROW));
        rig.gate.countDown();
        shadowOf(worker(downloader)).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(SONG_ROW));
        assertTrue(new File(rig.cache.getFilePath(SONG)).exists());

        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("Downloaded", status(SONG_ROW));
        assertFalse(titles(SONG_ROW).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceItIsThere() {
        open();
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        select(SONG_ROW, "Download and play");
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        rig.pump();
        rig.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        assertEquals(SONG, rig.player.getCurrentItem().uri);
        assertFalse(rig.player.isStreaming());
        assertEquals("Downloaded", status(SONG_ROW));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        open();
        select(SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = downloadInBackground();
        select(SONG_ROW, "Cancel download");
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy();
        rig.gate.countDown();
        worker(downloader).getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(SONG_ROW));
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(titles(SONG_ROW).contains("Download"));
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        open();
        select(E1_ROW, "Download");
        rig.pump();
        File file = new File(rig.cache.getFilePath(E1));
        assertEquals("Downloaded", status(E1_ROW));
        select(E1_ROW, "Delete download");
        rig.pump();
        assertFalse(file.exists());
        assertEquals("", status(E1_ROW));
        assertTrue(titles(E1_ROW).contains("Download"));
    }

    /** Rewind clears a stored position; on the playing row it also seeks to the start. */
    @Test
    public void rewindClearsTheStoredPositionAndSeeksThePlayingRow() {
        ScreenRig.describe(E1, 10000, 100);
        open();
        rig.cache.setProgress2(SONG, 5000);
        select(SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);
        select(E1_ROW, "Play");
        rig.pump();
        rig.advance(3100);
        assertEquals(AudioService.PlaybackState.Playing, rig.player.getPlaybackState());
        select(E1_ROW, "Rewind to the start");
        rig.pump();
        assertEquals(0, rig.player.getPosition(), 300);
    }
}
