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
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Screen Audio447750's row menus: sounds and cache actions. */
@RunWith(RobolectricTestRunner.class)
public class Audio447750ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447750/song.mp3";
    private static final int CHIME_ROW = 0, SONG_ROW = 1, RADIO_ROW = 2;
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

    private Audio447750 open() {
        return rig.open(Audio447750.class, new Intent()).get();
    }

    private static RecyclerView list(Audio447750 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses the row: the items of its context menu. */
    private static List<MenuItem> menu(Audio447750 screen, int row) {
        ScreenRig.titles(list(screen));
        assertTrue(list(screen).getChildAt(row).performLongClick());
        ListAdapter shown = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            items.add((MenuItem) shown.getItem(i));
        }
        return items;
    }

    private static List<String> titles(Audio447750 screen, int row) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : menu(screen, row)) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /** Picks the item of the row's context menu as the menu hands it to the screen, then runs what that starts. */
    private void select(Audio447750 screen, int row, String title) {
        for (MenuItem item : menu(screen, row)) {
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail(title + " is not offered on row " + row);
    }

    private static String status(Audio447750 screen, int row) {
        ScreenRig.titles(list(screen));
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.status)).getText().toString();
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
        ActivityController<Audio447750> controller = rig.open(Audio447750.class, new Intent());
        Audio447750 screen = controller.get();
        select(screen, SONG_ROW, "Download");
        assertEquals("Queued", status(screen, SONG_ROW));
        ServiceController<FileDownloader> downloader = downloadInBackground();
        assertEquals("Downloading", status(screen, SONG_ROW));
        rig.gate.countDown();
        shadowOf(ReflectionHelpers.<android.os.Looper>getField(downloader.get(), "mServiceLooper")).idle();
        downloader.destroy();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));

        controller.pause().stop().restart().start().resume();
        rig.pump();
        assertEquals("Downloaded", status(screen, SONG_ROW));
        ScreenRig.describe(rig.cache.getFilePath(SONG), 10000, 100);
        select(screen, SONG_ROW, "Play");
        assertPlaysTheFile();
    }

    /** Download and play: nothing plays until the file is there, then the file plays. */
    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() {
        Audio447750 screen = open();
        ScreenRig.describe(new File(rig.cache.cache.getDirectory(), rig.cache.cache.createFileName(SONG)).getPath(), 10000, 100);
        select(screen, SONG_ROW, "Download and play");
        assertEquals(AudioService.PlaybackState.Stopped, rig.player.getPlaybackState());
        assertPlaysTheFile();
        assertEquals("Downloaded", status(screen, SONG_ROW));
    }

    /** Cancel download on a running download: it stops, leaves no file, and the row offers the download again. */
    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        Audio447750 screen = open();
        select(screen, SONG_ROW, "Download");
        ServiceController<FileDownloader> downloader = downloadInBackground();
        select(screen, SONG_ROW, "Cancel download");
        downloader.withIntent(rig.nextStart()).startCommand(0, 2);
        downloader.destroy();
        rig.gate.countDown();
        ReflectionHelpers.<android.os.Looper>getField(downloader.get(), "mServiceLooper").getThread().join(5000);
        rig.pump();
        assertEquals("Download cancelled", status(screen, SONG_ROW));
        assertFalse(new File(rig.cache.getFilePath(SONG)).exists());
        assertTrue(titles(screen, SONG_ROW).contains("Download"));
    }

    /** Delete download takes file and mark; rewind clears a stored position, and on the playing row seeks to 0. */
    @Test
    public void deleteAndRewindFromTheRow() {
        Audio447750 screen = open();
        select(screen, SONG_ROW, "Download");
        rig.pump();
        File file = new File(rig.cache.getFilePath(SONG));
        assertTrue(file.exists());
        select(screen, SONG_ROW, "Delete download");
        rig.pump();
        assertFalse(file.exists());
        assertEquals("", status(screen, SONG_ROW));
        assertTrue(titles(screen, SONG_ROW).contains("Download"));

        ScreenRig.describe(SONG, 10000, 100);
        rig.cache.setProgress2(SONG, 5000);
        select(screen, SONG_ROW, "Rewind to the start");
        assertEquals(0, rig.cache.getCacheItem(SONG).progress);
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Audio447750 screen = open();
        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] rows = {CHIME_ROW, SONG_ROW, CHIME_ROW};
        long chime = size(rig.app.getAssets().open("Audio447750/chime.ogg"));
        long[] sizes = {chime, "ID3".length(), chime};
        for (int i = 0; i < 3; i++) {
            select(screen, rows[i], "Set as " + sounds[i]);
            rig.pump();
            assertEquals("Track set as " + sounds[i], ShadowToast.getTextOfLatestToast());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(rig.app, types[i]);
            try (Cursor row = rig.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(sizes[i], new File(row.getString(0)).length());
            }
        }
        select(screen, RADIO_ROW, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private static long size(InputStream in) throws IOException {
        try (InputStream stream = in) {
            long n = 0;
            while (stream.read() != -1) {
                n++;
            }
            return n;
        }
    }
}
