/*
 * Tests, under Robolectric, the alarm, notification and ringtone choices in a playlist row's
 * context menu. Each choice either copies the row's bundled sound into public storage and makes it
 * a default, or refuses with a long toast. setUp mounts storage, installs a media provider that
 * records its one insert, and collects the local broadcast actions sent under the service's name,
 * all before the activity launches. Tests then read the outcome from three places: the collected
 * actions, the recorded row, and RingtoneManager's stored default. Write-settings and storage
 * grants are switched per test through the app-ops and permission shadows.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix for both actions the receiver accepts: RINGTONE_SET on success and SERVICE +
     * ".ERROR".
     */
    private static final String SERVICE = "com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService";
    private static final String RINGTONE_SET = SERVICE + ".RINGTONE_SET";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order, filled by the receiver from setUp; tests poll it through
     * host.waitFor because the result comes back asynchronously.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStand media;
    private AppHost host;
    private Audio254884 activity;

    /**
     * Stands in for the device's media provider: keeps the one row inserted and answers its MIME
     * type, which RingtoneManager checks before it changes a default sound.
     */
    public static class MediaStand extends ContentProvider {
        /**
         * Values of the latest insert, null until one happens; the refusal test relies on that
         * null to show nothing reached the provider.
         */
        ContentValues row;
        Uri inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // Id 1 is always appended, so each test's inserted URI is predictable and is compared
            // directly with the stored default.
            inserted = ContentUris.withAppendedId(uri, 1);
            return inserted;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is read back from the inserted row, so it is null before any insert.
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No cursor is served; tests read the inserted values from the fields instead.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // Mounted before launch; the refusal test unmounts it only briefly and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under "media", the authority MediaStore URIs use, so inserts from the code
        // under test land here.
        media = Robolectric.setupContentProvider(MediaStand.class, "media");
        // RingtoneManager asks for the type with the user id in the authority ("0@media").
        ShadowContentResolver.registerProviderInternal("0@media", media);
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(SERVICE + ".ERROR");
        // A filter rejects intents carrying categories it does not list, so the default category
        // is added to let broadcasts tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Launching last means the provider and receiver already exist when anything the activity
        // triggers happens.
        activity = host.launch(Audio254884.class).get();
    }

    @Test
    public void alarmSoundFromTheRowMenuCopiesTheAssetTrackAndBecomesTheDefault() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Row 0, group 3 is the alarm item; both grants are given up front, so the choice proceeds
        // without any prompt being answered.
        assertTrue(activity.onContextItemSelected(rowMenuItem(0, 3)));
        // Waits up to 10 s; the first action must be RINGTONE_SET, not ERROR.
        assertTrue(host.waitFor(() -> !broadcasts.isEmpty(), 10000));
        assertEquals(RINGTONE_SET, broadcasts.get(0));
        assertNotNull(media.inserted);
        // The default alarm must be exactly the URI the provider returned from insert.
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The DATA column holds the copy's path; its parent must be the public Alarms directory.
        File copy = new File(media.row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The copy must match the asset tone.wav byte for byte.
        try (InputStream asset = app.getAssets().open("tone.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedForAndTheirGrantsFinishTheJob() {
        ShadowActivity screen = shadowOf(activity);
        // With canWrite false, the choice must first show the confirm dialog that leads to the
        // system settings screen.
        allowWriteSettings(false);
        // Back from the settings screen without the grant: the request is dropped.
        activity.onContextItemSelected(rowMenuItem(0, 3));
        ShadowActivity.IntentForResult settings = confirmAndTakeSettingsScreen();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        // Request code 50 is how the settings screen's result is routed back.
        assertEquals(50, settings.requestCode);
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        // The grant now exists, but the pending choice was already dropped by the first result, so
        // a replayed result asks for nothing.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(screen.getLastRequestedPermission());
        // With the grant, the storage permission is asked for, and its grant sets the sound.
        allowWriteSettings(false);
        activity.onContextItemSelected(rowMenuItem(0, 3));
        settings = confirmAndTakeSettingsScreen();
        allowWriteSettings(true);
        // The result code is still RESULT_CANCELED: the outcome follows canWrite when the result
        // arrives, not the code.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // Reports the grant through the activity's callback, which must go on to set the alarm.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.waitFor(() -> !broadcasts.isEmpty(), 10000));
        assertEquals(RINGTONE_SET, broadcasts.get(0));
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamMissingStorageAndRingtoneWithoutPhoneAreRefused() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Row 2, group 2: a live stream cannot be copied as a notification sound, and the message
        // names the sound kind.
        activity.onContextItemSelected(rowMenuItem(2, 2));
        assertLongToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));
        // Unmounted storage refuses the alarm choice on row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(rowMenuItem(0, 3));
        assertLongToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNotNull(rowMenuItem(0, 1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone item (group 1) is offered only while the phone type is not NONE.
        assertNull(rowMenuItem(0, 1));
        // The menu no longer offers it, so a bare item with group 1 is passed in directly to reach
        // the no-phone refusal.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertLongToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // Lets pending work finish before checking that no refusal broadcast anything or inserted
        // a row.
        host.settle();
        assertTrue(broadcasts.isEmpty());
        assertNull(media.row);
    }

    /**
     * The item of the group (1 ringtone, 2 notification, 3 alarm) in the context menu of the row
     * at index, or null when the menu does not offer it.
     */
    private MenuItem rowMenuItem(int index, int group) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own view fills the menu, giving the same items a long press would; a row with
        // no view holder at that position throws here.
        recycler.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        // The first item with the group id wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Settings.System.canWrite follows the app op that the system's write-settings screen sets.
     */
    private void allowWriteSettings(boolean allowed) {
        // Sets the op for this process's uid; MODE_IGNORED is used for the denial.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        // Fails at once if canWrite does not follow the op.
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    private ShadowActivity.IntentForResult confirmAndTakeSettingsScreen() {
        // The latest dialog must be the write-settings explanation; its positive button starts the
        // settings screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Takes the started intent off the shadow's queue, so each call returns the next one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void assertLongToast(String text) {
        // Both the text and LENGTH_LONG are checked.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
