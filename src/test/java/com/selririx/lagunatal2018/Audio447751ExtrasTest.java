package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Screen Audio447751's row menus: track info, ringtone, notification and alarm sound, the cache actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
public class Audio447751ExtrasTest {
    private static final String SONG = ScreenRig.BASE + "Audio447751/song.mp3";
    private static final String E1 = ScreenRig.episode("Audio447751", 1);
    private static final int CHIME = 0, SONG_ROW = 1, RADIO = 2, E1_ROW = 3;
    private static final String NL = System.lineSeparator();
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

    /** Picks the entry of the row's context menu; pick() then runs the main looper, choose() what is started. */
    private void click(int row, String entry) {
        int index = menu(row).indexOf(entry);
        assertTrue(entry + " on row " + row, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private void pick(int row, String entry) {
        click(row, entry);
        shadowOf(getMainLooper()).idle();
    }

    private void choose(int row, String entry) {
        click(row, entry);
        rig.pump();
    }

    private String status(int row) {
        ScreenRig.titles(list());
        return ((TextView) list().getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /** Runs the started download on its own worker, as Android does, held at the server. */
    private ServiceController<FileDownloader> heldDownload() throws InterruptedException {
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

    /** The texts of the shown track info dialog's sections, null for a hidden one; then its OK. */
    private static List<String> info() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            View view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    /** Turns the phone without running the main looper. */
    private void rotate() {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheLiveStreamsStatus() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor afd = rig.app.getAssets().openFd("Audio447751/chime.ogg");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pier band");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        choose(CHIME, "Track info");
        assertEquals(asList("Pier chime", "Pier band", null, "2018", null, "A short chime shipped with the app."), info());

        rig.statusPage = "<html><body>12,1,30,100,9,128,Pier hits</body></html>";
        choose(RADIO, "Track info");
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
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        choose(SONG_ROW, "Track info");
        assertEquals(asList("Pier song", null, null, null, null, "A song downloaded or streamed from the web."), info());
        choose(RADIO, "Track info"); // the server has no status page
        assertEquals(asList("Pier radio", null, null, null, null, "A live radio stream."), info());
        assertNull(ShadowToast.getTextOfLatestToast());

        click(RADIO, "Track info");
        rotate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        rig.pump();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Collections.frequency(rig.asked, "/7.html"));

        click(CHIME, "Track info");
        rotate();
        rig.pump();
        assertEquals(asList("Pier chime", null, null, null, null, "A short chime shipped with the app."), info());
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
        ServiceController<FileDownloader> downloader = heldDownload();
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
        ServiceController<FileDownloader> downloader = heldDownload();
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
