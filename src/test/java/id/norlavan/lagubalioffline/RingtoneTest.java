/*
 * Robolectric tests that make a track of a screen's list the ringtone, notification or alarm sound
 * through its row context menu. onContextItemSelected takes the group as the kind of sound and the
 * item id as the track. The screen first asks for the write-settings app-op through the system
 * settings screen, then for the storage permission, and only then queues a request to
 * SetRingtoneService. The tests run that request, wait for its RINGTONE_SET or ERROR broadcast,
 * then check the system default URI and the media store row it points to. Refusals are checked by
 * no queued service request and an unset system setting.
 */
package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: a track of a screen's list set as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted or denied per test through the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's parts: its storage, media store and file types. */
    @Before
    public void setUp() {
        // Media store inserts and queries through the content resolver reach FakeMediaProvider
        // from here on.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A MimeTypeMap lookup of "ogg" then yields audio/ogg for the stored sound.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
    }

    @Test
    public void afterTheGrantsAnAssetTrackBecomesTheRingtoneAndAnotherTheAlarm() throws Exception {
        // With the app-op errored, the screen must show its dialog and the settings screen first.
        allowWriteSettings(false);
        Audio437708 screen = screens.open(Audio437708.class).get();
        choose(screen, 1, 0);

        // The write-settings screen, then the storage permission.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posted, so the settings screen has been started when it
        // is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The switch is on before the result arrives, so the screen finds it allowed on return and
        // goes on to the storage request.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage request code follows the chosen group here (ringtone, 1) and in the refused
        // test (notification, 2).
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("SetRingtoneService.RINGTONE_SET", runSetRingtoneService());
        assertEquals("Ringtone set: Tone 440 Hz", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // An asset track is copied into the media store as a ringtone file, and the ringtone
        // default points at that row.
        assertStored(ringtone, "tone_440.ogg", "Ringtones/", MediaStore.Audio.AudioColumns.IS_RINGTONE);

        // Both grants are in place now, so the alarm choice queues the service request with no
        // dialog or prompt.
        choose(screen, 3, 1);
        assertEquals("SetRingtoneService.RINGTONE_SET", runSetRingtoneService());
        assertEquals("Alarm sound set: Tone 523 Hz", ShadowToast.getTextOfLatestToast());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertStored(alarm, "tone_523.ogg", "Alarms/", MediaStore.Audio.AudioColumns.IS_ALARM);
        // Setting the alarm leaves the earlier ringtone default unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        // Write settings already allowed, so the storage prompt is the first and only step.
        allowWriteSettings(true);
        Audio437708 screen = screens.open(Audio437708.class).get();
        choose(screen, 2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).denyPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertNull(screens.next(SetRingtoneService.class));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio437830 screen = screens.open(Audio437830.class).get();
        screens.runManager("LOAD");
        // Audio437830 has its four rows only after LOAD and EXPAND. Track 3 is its live stream,
        // which the screen refuses before any permission step.
        screens.runManager("EXPAND");
        choose(screen, 3, 3);

        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(screens.next(SetRingtoneService.class));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void withoutTelephonyTheRowMenuHasNoRingtoneItem() {
        Audio437708 screen = screens.open(Audio437708.class).get();
        // With the default phone type, the row menu offers all three groups.
        assertTrue(Screens.rowMenuGroups(screen, 0).containsAll(Arrays.asList(1, 2, 3)));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The menu is read again without reopening the screen, so the phone type is checked each
        // time the menu is built.
        List<Integer> groups = Screens.rowMenuGroups(screen, 0);
        assertFalse(groups.contains(1));
        assertTrue(groups.containsAll(Arrays.asList(2, 3)));
    }

    /** The system's "modify system settings" switch for this app. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED turns the switch off and MODE_ALLOWED on, for this app's own uid and
        // package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Chooses a row menu item: group 1 ringtone, 2 notification, 3 alarm; the item id is the track. */
    private static void choose(Activity screen, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Runs what the selection posted, such as a dialog, a permission request or a queued
        // service request.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the screen's request to SetRingtoneService on its worker and returns the broadcast it sent. */
    private String runSetRingtoneService() {
        Intent intent = screens.next(SetRingtoneService.class);
        assertNotNull("SetRingtoneService not started", intent);
        String[] sent = new String[1];
        // Registered before the service runs so its broadcast is not missed. Stripping the package
        // prefix leaves names like "SetRingtoneService.RINGTONE_SET".
        screens.listen(broadcast -> sent[0] = broadcast.getAction().replace("id.norlavan.lagubalioffline.", ""),
                "id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET",
                "id.norlavan.lagubalioffline.SetRingtoneService.ERROR");
        screens.run(intent);
        // The service works on its own worker, so the test polls until one of the two broadcasts
        // arrives.
        screens.waitFor(() -> sent[0] != null);
        return sent[0];
    }

    /** The sound's media store entry: its name, folder, kind, finished, and the asset's bytes. */
    private void assertStored(Uri sound, String name, String folder, String kindColumn) throws Exception {
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kindColumn)));
            // IS_PENDING 0 means the file was finished and published, not left half-written.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
        try (InputStream stored = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("audio/" + name)) {
            // The stored file must equal the asset under "audio/" byte for byte.
            assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
        }
    }
}
