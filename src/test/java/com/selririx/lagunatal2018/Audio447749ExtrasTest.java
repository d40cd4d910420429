package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The row menu's jobs of screen Audio447749: track info, sounds and cache actions, against the rig's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio447749ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447749/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447749", 1);
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Dune hits</body></html>";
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

    /** Long-presses the row: the entries of the context menu it opens. */
    private List<String> menu(int row) {
        ScreenRig.titles(list());
        assertTrue(list().getChildAt(row).performLongClick());
        ListAdapter shown = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            titles.add(shown.getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the entry; runs the main looper, not what it starts. */
    private void select(int row, String title) {
        int index = menu(row).indexOf(title);
        assertTrue(title + " on row " + row, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    private String status(int row) {
        ScreenRig.titles(list());
        return ((TextView) list().getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /** Long-presses the row and picks "Track info" as one does; the main looper does not run. */
    private void trackInfo(int row) {
        assertEquals("Track info", menu(row).get(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Runs the main looper; the info dialog's title, artist, album, year, status, description (null: hidden); OK. */
    private static List<String> info() {
        shadowOf(getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) info.findViewById(id);
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    private long statusPagesAsked() {
        return rig.asked.stream().filter("/7.html"::equals).count();
    }

    @Test
    @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
    public void trackInfoShowsTheTagsOfAnAssetAndAFileAndTheStatusOfALiveStream() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor afd = rig.app.getAssets().openFd("Audio447749/chime.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dunes band");
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Erg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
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
        for (int i = 0; i < 2; i++) {
            trackInfo(2);
            assertEquals(Arrays.asList("Dunes radio", null, null, null, null, "A live radio stream."), info());
            rig.statusPage = STATUS;
        }
        assertEquals(1, statusPagesAsked());
        assertNull(ShadowToast.getTextOfLatestToast());

        trackInfo(2);
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen = controller.configurationChange(turned).get();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(1, statusPagesAsked());
        rig.pump();

        // An asset's fetch restored before the list is loaded again: title and description.
        trackInfo(0);
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        screen = controller.configurationChange(turned).get();
        assertEquals(Arrays.asList("Dunes chime", null, null, null, null, "A short chime shipped with the app."), info());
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
        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] rows = {0, SONG_ROW, E1_ROW};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] marks = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            select(rows[i], "Set as " + sounds[i]);
            rig.pump();
            assertEquals("Track set as " + sounds[i], ShadowToast.getTextOfLatestToast());
            assertDefault(types[i], marks[i], i == 0 ? chime.toByteArray() : "ID3".getBytes("UTF-8"));
        }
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
        assertFalse(menu(SONG_ROW).contains("Download"));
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
        assertTrue(menu(SONG_ROW).contains("Download"));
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
        assertTrue(menu(E1_ROW).contains("Download"));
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
