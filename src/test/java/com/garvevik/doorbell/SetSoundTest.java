/*
 * Checks the long-press entries that set a row's sound as the default ringtone (group 1),
 * notification sound (group 2) or alarm sound (group 3). Each test starts Audio72868, waits for
 * rows and picks entries with choose(). It then walks the permission steps through the helpers: a
 * write-settings rationale leading to the system settings screen, a storage rationale, and the
 * storage permission request. assertSetTo checks that the default of the type holds a
 * byte-for-byte copy of the bundled asset. The other cases check that declined steps leave the
 * defaults unset and that refusals show a toast.
 */
package com.garvevik.doorbell;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {

    private final Host host = new Host();
    private ActivityController<Audio72868> controller;
    private Audio72868 activity;

    private void start() {
        controller = Robolectric.buildActivity(Audio72868.class).setup();
        activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The rows may arrive after setup, so the test waits until the adapter has at least one,
        // and the wait must succeed.
        assertTrue(host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getCount() > 0));
    }

    @After
    public void close() {
        // Every test calls start(), so controller is set by the time this runs.
        controller.close();
    }

    /** The long-press entry of the group on the row, or null when the menu lacks it. */
    private MenuItem entry(int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills a ContextMenuBuilder from a fresh row view, so the entries reflect current
        // conditions such as the phone type.
        recycler.getAdapter().getView(row, null, recycler).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void choose(int row, int group) {
        // Hands the entry to the activity's context-menu handler, then settles so any dialog or
        // request appears.
        activity.onContextItemSelected(entry(row, group));
        host.settle();
    }

    /** Presses a button of the rationale dialog, which must show the message. */
    private void answerRationale(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message shows which rationale is up, write settings or file saving.
        assertEquals(activity.getString(message), shadowOf((AlertDialog) dialog).getMessage().toString());
        // The button must be visible before the click, and after the click the dialog must be
        // gone.
        assertEquals(View.VISIBLE, ((AlertDialog) dialog).getButton(button).getVisibility());
        ((AlertDialog) dialog).getButton(button).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
    }

    /** The user allows the system screen that the rationale's positive button opened. */
    private void allowOnSettingsScreen() {
        // The positive button of the write-settings rationale must have opened the system's
        // manage-write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        host.allowWriteSettings(true);
        // The result comes back cancelled even when the setting is allowed, so the activity has to
        // check the setting itself; the declining test sends the same result without allowing, and
        // no storage request follows.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        host.settle();
    }

    /** The system's answer to the storage permission request of the entry's group. */
    private void answerPermission(int group, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code equals the entry's group, which matches the answer to the ringtone,
        // notification or alarm entry.
        assertEquals(group, request.requestCode);
        // Granting before the result is delivered makes the later permission check agree with the
        // answer.
        if (grant)
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The answer arrives as the result of the request intent, carrying the permission names
        // and grant results extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        host.settle();
    }

    private Uri sound(int type) {
        // Reads the default from the system settings; null means the type was never set here.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** Waits for the default of the type and checks it is a copy of the row's sound. */
    private void assertSetTo(int type, String file) throws Exception {
        // The default may appear only after settling, so the test waits for it before reading.
        assertTrue(host.until(() -> sound(type) != null));
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound(type));
                InputStream asset = host.app.getAssets().open("sounds/" + file)) {
            // Byte equality with the asset shows the default points to a full copy.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void eachEntrySetsTheDefaultOfItsTypeToACopyOfTheSound() throws Exception {
        start();
        // ringtone: write-settings rationale, system screen, then the storage permission
        choose(0, 1);
        // Write settings are not yet allowed, so the first dialog is that rationale.
        answerRationale(R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE);
        allowOnSettingsScreen();
        answerPermission(1, true);
        assertSetTo(TYPE_RINGTONE, "ding_dong.wav");
        // notification sound: the storage permission after its rationale
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With the storage permission denied and a rationale asked for, the notification entry
        // shows the storage rationale first; write settings stay allowed from the ringtone step.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(1, 2);
        answerRationale(R.string.file_save_permission_request, Dialog.BUTTON_POSITIVE);
        answerPermission(2, true);
        assertSetTo(TYPE_NOTIFICATION, "classic_bell.wav");
        // alarm sound: everything allowed already
        choose(2, 3);
        // No dialog or request appears, so the default is set straight away.
        assertSetTo(TYPE_ALARM, "buzzer.wav");
    }

    @Test
    public void decliningLeavesTheDefaultUnchanged() throws Exception {
        start();
        choose(0, 1);
        // Declining the write-settings rationale opens no screen at all.
        answerRationale(R.string.write_settings_permission_request, Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the system screen left without allowing
        choose(0, 1);
        answerRationale(R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Returning from the screen without allowing requests no storage permission.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // the storage rationale declined, then the permission denied
        host.allowWriteSettings(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 1);
        // Declining the storage rationale requests nothing.
        answerRationale(R.string.file_save_permission_request, Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(1, 2);
        answerRationale(R.string.file_save_permission_request, Dialog.BUTTON_POSITIVE);
        // A denied storage permission leaves the notification sound unset.
        answerPermission(2, false);
        // an alarm sound set afterwards is the only change
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(2, 3);
        assertSetTo(TYPE_ALARM, "buzzer.wav");
        // Only the alarm changed; the ringtone and notification defaults stay null.
        assertNull(sound(TYPE_RINGTONE));
        assertNull(sound(TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirMessage() throws Exception {
        host.allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // A two-row playlist whose second track has the type live; it is saved before start, and
        // the activity shows it.
        expander.addTracks(new String[] { "ding_dong.wav", "doorbell_radio" }, null, null,
                new String[] { "local", "live" });
        host.savePlaylist(expander);
        start();
        // Row 1 is the live stream, which the alarm entry refuses with a toast.
        choose(1, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The ringtone entry is taken while the phone type still allows it, so it can be selected
        // after the menu stops offering it.
        MenuItem ringtone = entry(0, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        activity.onContextItemSelected(ringtone);
        // Selecting the kept entry shows the ringtone refusal message.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage unmounted, the notification entry refuses with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // Exactly three toasts were shown: one for each refusal and no other.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
