/*
 * Drives the screen's context menu that sets a track as ringtone, notification or alarm sound,
 * through the write-settings and storage permission steps, and checks the media store rows it
 * leaves behind. A menu item's group picks the sound type (1 ringtone, 2 notification, 3 alarm, by
 * the asserts) and its id picks the track. canWrite toggles the WRITE_SETTINGS app op, answer
 * clicks a button on the latest dialog, and storage answers the last runtime permission request.
 * assertSet follows the type's default URI into the fake media store.
 */
package com.meltano.liichki.jonon;

import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;
import com.meltano.liichki.jonon.host.DeviceMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class SetRingtoneTest
{
    private Audio279198 screen;
    private Application app;
    private DeviceMediaStore media;

    @Before
    public void start() throws Exception
    {
        screen = AppHost.<Audio279198>start().get();
        app = AppHost.app();
        media = AppHost.mediaStore;
    }

    private void canWrite(boolean allowed)
    {
        // The write-settings permission is granted or refused through the app-ops mode for this
        // package and uid, not through a runtime grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int track) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        AppHost.idle();
    }

    private static void answer(int button) throws Exception
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    private void storage(boolean granted) throws Exception
    {
        var request = shadowOf(screen).getLastRequestedPermission();
        if (granted)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        // Result codes 0 and -1 are PackageManager's granted and denied.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted ? 0 : -1});
        AppHost.idle();
    }

    /** The type's default is a media store row, a flagged copy of the asset. */
    private void assertSet(int type, String flag, String folder, String name)
    {
        // The row key is the id at the end of the type's default URI, so a missing default makes
        // this fail.
        ContentValues row = media.rows.get(ContentUris.parseId(getActualDefaultRingtoneUri(app, type)));
        for (String f : new String[] {"is_ringtone", "is_notification", "is_alarm"})
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        File copy = new File(row.getAsString("_data"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), name), copy);
        // The copy must be as long as the asset, so a partial copy fails.
        assertEquals(new File("src/main/assets", name).length(), copy.length());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("RINGTONE_SET")));
    }

    @Test
    public void setsARingtoneAfterBothPermissions() throws Exception
    {
        canWrite(false);
        // With write settings refused, the menu choice first opens a dialog instead of doing
        // anything.
        select(1, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        var settings = shadowOf(screen).getNextStartedActivityForResult();
        // The positive button opens the system write-settings screen for this package, with
        // request code 50.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.meltano.liichki.jonon", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        canWrite(true);
        // Result -1 (RESULT_OK) with the permission now allowed moves on to the storage request.
        shadowOf(screen).receiveResult(settings.intent, -1, null);
        storage(true);
        assertSet(1, "is_ringtone", "Ringtones", "track-one.wav");
    }

    @Test
    public void refusesStreamsNoStorageAndRingtonesWithoutPhone() throws Exception
    {
        // Track 3 is a live stream: it is refused even after storage is granted.
        select(2, 3);
        storage(true);
        assertEquals("A live stream can't be set as Notification sound.", ShadowToast.getTextOfLatestToast());
        // Read-only storage is refused at once, before any permission is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(3, 0);
        assertEquals("No external storage: the track can't be set as Alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone can't be set on a device without a phone.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals wrote a row.
        assertTrue(media.rows.isEmpty());
        // Only a ringtone needs a phone.
        select(2, 1);
        assertSet(2, "is_notification", "Notifications", "track-two.wav");
        select(3, 0);
        // Menu group 3 shows up as type 4 because the alarm type in RingtoneManager is 4.
        assertSet(4, "is_alarm", "Alarms", "track-one.wav");
    }

    @Test
    public void decliningEitherPermissionDropsTheRequest() throws Exception
    {
        canWrite(false);
        select(2, 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The negative button starts no settings activity.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        select(2, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Result 0 (cancelled) for request 50 drops the pending choice.
        screen.onActivityResult(50, 0, null);
        // A later grant revives nothing.
        canWrite(true);
        screen.onActivityResult(50, -1, null);
        // The late OK result asks for no storage permission.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        select(2, 0);
        // Refusing storage leaves the media store empty.
        storage(false);
        assertTrue(media.rows.isEmpty());
    }
}
