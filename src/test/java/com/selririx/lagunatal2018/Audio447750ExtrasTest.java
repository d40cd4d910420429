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
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Screen Audio447750's row menus: track info, sounds and cache actions. */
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

    private static MenuItem item(Audio447750 screen, int row, String title) {
        for (MenuItem item : menu(screen, row)) {
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title + " is not offered on row " + row);
    }

    /** Picks the item of the row's context menu, as the menu hands it to the screen; runs the main looper. */
    private static void select(Audio447750 screen, int row, String title) {
        screen.onContextItemSelected(item(screen, row, title));
        shadowOf(getMainLooper()).idle();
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
        long[] sizes = {0, "ID3".length(), 0};
        try (AssetFileDescriptor chime = rig.app.getAssets().openFd("Audio447750/chime.ogg")) {
            sizes[0] = sizes[2] = chime.getLength();
        }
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

    /** The dialog's sections as shown: title, artist, album, year, stream status, description; null where hidden. */
    private static List<String> fields(Dialog info) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    /**
     * Track info: an asset's and a file's tags, a stream's status. A stream without a status page shows title and
     * description and is not asked again; the toast comes where the screen gives it, for a progress
     * dialog restored with no fetch to wait for (a rotation between the answer and its dialog).
     */
    @Test
    @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)
    public void trackInfoShowsTheFieldsAndAnOrphanProgressTheToast() throws IOException {
        String nl = System.lineSeparator();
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
        assertEquals(asList("Tide chime", null, null, "2018", null, "A short chime shipped with the app."),
                fields(ShadowDialog.getLatestDialog()));
        select(controller.get(), SONG_ROW, "Track info");
        assertEquals(asList("Tide song", "Tide band", "Shallows", "2017", null, "A song downloaded or streamed from the web."),
                fields(ShadowDialog.getLatestDialog()));
        rig.statusPage = "<html><body>12,1,30,100,9,128,Tide hits</body></html>";
        select(controller.get(), RADIO_ROW, "Track info");
        assertEquals(asList("Tide radio" + nl + nl + "Tide hits", null, null, null, "Online" + nl + "Listeners: 12 (9 unique)"
                + nl + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", "A live radio stream."),
                fields(ShadowDialog.getLatestDialog()));

        rig.statusPage = null;
        for (int i = 0; i < 2; i++) {
            select(controller.get(), RADIO_ROW, "Track info");
            assertEquals(asList("Tide radio", null, null, null, null, "A live radio stream."), fields(ShadowDialog.getLatestDialog()));
        }
        assertEquals(2, Collections.frequency(rig.asked, "/7.html"));
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.get().onContextItemSelected(item(controller.get(), RADIO_ROW, "Track info"));
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
