/*
 * Checks how screen Audio447745 makes a row's track the ringtone, notification or alarm sound
 * through the row's context menu: the toast it shows, and the media-store entry the system default
 * then points at. Rows 0, 1 and 3 are an asset, a file and an episode, and row 2 is a live stream.
 * Each test gets a new rig with sounds allowed and the screen already open, and the rig is closed
 * afterwards.
 */
package com.selririx.lagunatal2018;

import static com.selririx.lagunatal2018.ScreenRig.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio447745: a row's sound choices, through the context menu and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class Audio447745RingtoneTest {
    private ScreenRig rig;
    private Audio447745 screen;

    @Before
    public void setUp() throws IOException {
        rig = new ScreenRig();
        rig.allowSounds();
        screen = rig.open(Audio447745.class, new Intent()).get();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it even when a read throws; an
     * empty stream gives an empty array.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 only at the end and may fill less than the buffer, so only n bytes are
            // written.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The default of the type: a media-store entry whose file lies in the folder and holds the bytes. */
    private void assertDefault(int type, String folder, String isType, byte[] sound) throws IOException {
        // The type's default uri is queried for its file path and for the flag column named by
        // isType.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(rig.app, type);
        try (Cursor row = rig.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, isType}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The copy must sit directly in the type's public folder, with its flag set to 1 and
            // the same bytes as its source.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertEquals(1, row.getInt(1));
            assertTrue(Arrays.equals(sound, Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void setsAnAssetAsRingtoneAFileAsNotificationSoundAndAnEpisodeAsAlarmSound() throws IOException {
        // Row 0's menu must start with these five entries, in this order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), rowMenu(screen, 0).subList(0, 5));
        rig.choose(screen, 0, "Set as ringtone");
        assertEquals("Track set as ringtone", ShadowToast.getTextOfLatestToast());
        // The ringtone copy must match chime.ogg as read straight from the assets.
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, bytes(rig.app.getAssets().open("Audio447745/chime.ogg")));

        rig.choose(screen, 1, "Set as notification sound");
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
        // The content of rows 1 and 3 must equal the three bytes of "ID3" in UTF-8.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "ID3".getBytes("UTF-8"));

        rig.choose(screen, 3, "Set as alarm sound");
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "ID3".getBytes("UTF-8"));
    }

    /**
     * Without write-settings access the screen asks for it: refused, nothing is set; granted, the
     * choice goes on, through the storage permission when that is lacking too.
     */
    @Test
    public void asksForWriteSettingsAndGoesOnOnlyWhenItIsGranted() throws IOException {
        // Write-settings access is refused from the start, so every choice first goes through the
        // screen's request dialog.
        rig.canWrite(false);
        ShadowActivity shadow = shadowOf(screen);
        // The first pass refuses access and the second grants it, but storage is denied at the end
        // of the first pass, so the granted pass still stops short.
        for (boolean grant : new boolean[]{false, true}) {
            rig.choose(screen, 0, "Set as alarm sound");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            rig.pump();
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
            assertEquals("package:com.selririx.lagunatal2018", asked.intent.getDataString());
            rig.canWrite(grant);
            shadow.receiveResult(asked.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            rig.pump();
            // No alarm default in either pass: access is refused in the first, and storage is
            // still missing in the second.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
            shadowOf(rig.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The storage request made by the granted pass is answered here by hand, with its own
        // request code.
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        rig.pump();
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Only now is the choice carried out, with row 0's asset bytes.
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, bytes(rig.app.getAssets().open("Audio447745/chime.ogg")));
    }

    /** A live stream cannot be set; nor anything without external storage; a phone without radio has no ringtone entry. */
    @Test
    public void liveStreamsAndMissingStorageAreRefusedWithTheirMessage() {
        // Row 2 is a live stream, refused with a message that names the sound type.
        rig.choose(screen, 2, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With external storage removed, row 0's alarm choice is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rig.choose(screen, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));

        // Once the phone reports no radio, row 0's menu no longer offers the ringtone entry.
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(screen, 0).contains("Set as ringtone"));
    }
}
