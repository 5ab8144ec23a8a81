/*
 * Drives the three Audio screens' context menus to set a row's track as ringtone, notification or
 * alarm, and checks the result through RingtoneManager's defaults and MediaStoreStandIn, which is
 * registered under the MediaStore authority. grantEverything meets every precondition before each
 * test, and each test then withdraws one of them (storage, mounted state, phone, write-settings)
 * to reach a refusal or a permission dialog. Menu entries come either from the screen itself
 * through offered, which shows what the screen adds, or from item, which builds an entry whose id
 * carries the row whatever the screen would offer. The service test skips the screens and starts
 * SetRingtoneService with an intent, collecting its local broadcasts.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a row's track as ringtone, notification sound or alarm from the context menu (groups
 * 1, 2, 3) of each screen, through the permission flows, the screens' checks and
 * SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Indexed by menu group, so group 1 maps to ringtone, 2 to notification and 3 to alarm; index
     * 0 is unused so that a group number indexes the array directly.
     */
    private static final int[] GROUP_TYPES = {0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Java cannot create a generic array, so a raw Class array is assigned and the unchecked
     * warning is suppressed; the refusal and dialog tests loop over these three screens.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{
            Audio446203.class, Audio446208.class, Audio446263.class};

    /**
     * Rebuilt before every test; its app is the application whose shadow grants permissions and
     * records started services.
     */
    private AppDriver driver;

    @Before
    public void grantEverything() {
        driver = new AppDriver();
        // Every test gets a new provider instance with an empty row list, so the ids it returns
        // restart at 1.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(driver.app).grantPermissions(STORAGE);
        // The write-settings grant is held as the app-op mode, which the write-settings test turns
        // off and checks through Settings.System.canWrite.
        setCanWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void morningScreenSetsTheThreeSounds() throws IOException {
        // The folder is named after the screen, and the files are the assets expected at rows 0, 1
        // and 4 of its playlist.
        setsTheThreeSounds(Audio446203.class, "Audio446203", "sunrise.wav", "birdsong.wav", "dawn_chorus.wav");
    }

    @Test
    public void eveningScreenSetsTheThreeSounds() throws IOException {
        setsTheThreeSounds(Audio446208.class, "Audio446208", "sunset.wav", "crickets.wav", "twilight.wav");
    }

    @Test
    public void nightScreenSetsTheThreeSounds() throws IOException {
        setsTheThreeSounds(Audio446263.class, "Audio446263", "moonrise.wav", "night_wind.wav", "starlight.wav");
    }

    /** Rows 0, 1 and 4 (the first track of the expanded playlist file) as the three sounds. */
    private void setsTheThreeSounds(Class<? extends Activity> type, String folder, String... files)
            throws IOException {
        Activity screen = driver.open(type).get();
        // Row per group, e.g. group 3 takes rows[2] = 4, GROUP_TYPES[3] = TYPE_ALARM and files[2].
        int[] rows = {0, 1, 4};
        for (int group = 1; group <= 3; group++) {
            // The screen fills the menu itself, so a null here means it did not offer that group
            // for the row.
            MenuItem entry = offered(screen, rows[group - 1], group);
            assertNotNull("entry of group " + group, entry);
            screen.onContextItemSelected(entry);
            // The sound is checked only after pumping, because the pick on its own is not expected
            // to set it.
            driver.pump();
            assertSoundIs(GROUP_TYPES[group], folder + "/" + files[group - 1]);
        }
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = driver.open(type).get();

            // Storage is unmounted only for this pick and mounted again at once, so the later
            // refusals fail for their own reason and not for storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            refused(screen, 2, 0, "Unable to set the notification sound: no external storage is available");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Row 3 must be refused as a live stream and row 6 as a track that cannot be read,
            // each with its own toast.
            refused(screen, 3, 3, "A live stream cannot be set as the alarm sound");
            refused(screen, 2, 6, "Could not get the selected track");

            // Without a phone the screen must drop the ringtone entry (group 1) for row 0 while
            // still offering the notification entry; an entry built by hand for group 1 is then
            // refused with the no-phone toast.
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(type.getSimpleName(), offered(screen, 0, 1));
            assertNotNull(offered(screen, 0, 2));
            refused(screen, 1, 0, "Ringtones cannot be set on a device without a phone");
        }
    }

    @Test
    public void rationaleDialogAsksForStorageAndItsNegativeButtonDropsTheRequest() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = driver.open(type).get();
            // Storage is denied after the screen has opened and the rationale flag is raised, so a
            // pick shows the explanation dialog and does not request the permission straight away.
            shadowOf(driver.app).denyPermissions(STORAGE);
            shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

            // OK asks for the permission under the entry's code; its grant sets the sound.
            screen.onContextItemSelected(item(2, 1));
            pressOnDialog("To set a track as a sound, the app needs permission to save files on your device.",
                    DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The request code equals the entry's group (2, the notification), and the screen's
            // result handler receives that same code.
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            shadowOf(driver.app).grantPermissions(STORAGE);
            // Robolectric does not answer a permission request, so the grant is applied first and
            // the result is then delivered by hand.
            screen.onRequestPermissionsResult(2, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // getNextStartedService takes the started intent off the queue, so the null check at
            // the end sees only services started after this point.
            assertEquals(SetRingtoneService.class.getName(),
                    shadowOf(driver.app).getNextStartedService().getComponent().getClassName());

            // Cancel drops the pending request: a later result finds nothing to set.
            shadowOf(driver.app).denyPermissions(STORAGE);
            screen.onContextItemSelected(item(3, 1));
            pressOnDialog("To set a track as a sound, the app needs permission to save files on your device.",
                    DialogInterface.BUTTON_NEGATIVE);
            shadowOf(driver.app).grantPermissions(STORAGE);
            // The same grant arriving for code 3 after Cancel must start nothing, because the
            // screen no longer holds a pending pick.
            screen.onRequestPermissionsResult(3, new String[]{STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertNull(type.getSimpleName(), shadowOf(driver.app).getNextStartedService());
        }
    }

    @Test
    public void writeSettingsDialogOpensTheSystemScreenAndItsGrantSetsTheSound() throws IOException {
        // Row 0's asset on each screen, paired with SCREENS by index.
        String[] tracks = {"Audio446203/sunrise.wav", "Audio446208/sunset.wav", "Audio446263/moonrise.wav"};
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = driver.open(SCREENS[i]).get();
            // Write access is withdrawn only after the screen has opened, so the check made at
            // pick time sees it denied.
            setCanWriteSettings(false);
            assertTrue(!Settings.System.canWrite(screen));

            // Group 3 is the alarm, row 0 the first track.
            screen.onContextItemSelected(item(3, 0));
            pressOnDialog("To set a track as a sound, the app needs permission to change system settings.",
                    DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
            // The package URI points the system screen at this app's own entry.
            assertEquals(Uri.parse("package:com.melmeza.noriel"), started.intent.getData());
            // While the user is away on the settings screen, nothing may have been started yet.
            assertNull(shadowOf(driver.app).getNextStartedService());

            setCanWriteSettings(true);
            // The grant is applied before the result arrives, as if the user returned from the
            // system screen; the screen then sets row 0 as the alarm.
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
            driver.pump();
            assertSoundIs(RingtoneManager.TYPE_ALARM, tracks[i]);
        }
    }

    @Test
    public void serviceDownloadsUrlTracksAndReportsFailures() throws IOException {
        // Broadcasts are stored in arrival order: index 0 is the download's success, 1 the missing
        // URL path and 2 the missing asset.
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // The served bytes are compared against the saved file's contents.
        byte[] body = "RIFF-remote-track".getBytes("US-ASCII");
        try (LocalServer server = new LocalServer()) {
            // Only this path is served, so the second request names a path the server never
            // serves, and its error message must mention 404.
            server.serve("/talk.wav", 200, "audio/x-wav", body);
            setSound(new AudioItem("Talk", server.url("/talk.wav"), "", AudioItem.Type.URL),
                    RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
            // A null asset skips the asset comparison, since the content came from the server.
            File file = assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, null);
            assertArrayEquals(body, read(new FileInputStream(file)));

            setSound(new AudioItem("Gone", server.url("/gone.wav"), "", AudioItem.Type.URL),
                    RingtoneManager.TYPE_ALARM);
        }
        // The server is already closed here; an ASSET item whose name does not exist must give the
        // third broadcast, an error.
        setSound(new AudioItem("Missing", "missing.wav", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals(3, results.size());
        for (Intent error : results.subList(1, 3)) {
            assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
            assertNotNull(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        }
        assertTrue(results.get(1).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // Neither failure set an alarm, so the alarm default is still unset after both.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Runs the service on the intent through the driver, then idles the main looper so that the
     * broadcasts LocalBroadcastManager queued are delivered to the receiver.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(driver.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio446203");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        driver.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the default sound of the type is a MediaStore row of that kind whose file, on
     * external storage, holds the asset (when one is named).
     */
    private File assertSoundIs(int type, String asset) throws IOException {
        // The URI is read back from the settings that the set step wrote, so a null means no sound
        // of this type was set.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
        assertNotNull("default for type " + type, sound);
        try (Cursor row = driver.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(sound.toString(), row.moveToFirst());
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // Expected public directory per type; any type other than ringtone or notification
            // falls through to alarms.
            String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertTrue(file.getPath(), file.isFile());
            String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_ALARM;
            // MediaStoreStandIn.query turns the stored Boolean true into 1, which is the value
            // this check expects.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            if (asset != null) {
                // The saved file keeps the asset's name, e.g. "Audio446203/sunrise.wav" ends with
                // "/sunrise.wav".
                assertTrue(asset.endsWith("/" + file.getName()));
                assertArrayEquals(asset, read(driver.app.getAssets().open(asset)), read(new FileInputStream(file)));
            }
            return file;
        }
    }

    /** Picks an entry and checks that it ends with the toast and starts no service. */
    private void refused(Activity screen, int group, int row, String toast) {
        // The entry is built by hand, so the refusal is tested whether or not the screen would
        // offer it.
        screen.onContextItemSelected(item(group, row));
        // Idling lets a toast posted to the main looper show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // This also takes any started service off the queue, so each refusal is checked on its
        // own.
        assertNull(toast, shadowOf(driver.app).getNextStartedService());
    }

    private void pressOnDialog(String message, int button) {
        // The first idle lets the dialog show; the one after the click runs the button's handler
        // before the caller checks what it did.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's context menu entry of the group as the screen offers it, or null. */
    private static MenuItem offered(Activity screen, int row, int group) {
        ItemMenu menu = new ItemMenu(screen);
        ((PlaylistAdapter.PlaylistMenuListener) screen).onCreateItemMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The screen must use the row as the entry's item id, which the selection handlers
                // read back.
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A context menu entry of the group for the row (the item id carries the row). */
    private MenuItem item(int group, int row) {
        // Only group and item id matter; a new menu is built each time and the title is never
        // read.
        return new RoboMenu(driver.app).add(group, row, 0, "entry");
    }

    private void setCanWriteSettings(boolean allowed) {
        // Denial uses MODE_ERRORED and grant MODE_ALLOWED, both for this process's uid and
        // package.
        shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB blocks until read returns -1; closing the stream is left to the
            // try-with-resources.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A context menu as a row's long press hands it to the screen. */
    private static final class ItemMenu extends RoboMenu implements ContextMenu {
        ItemMenu(Context context) {
            super(context);
        }

        @Override public ContextMenu setHeaderTitle(int titleRes) { return this; }
        @Override public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        @Override public ContextMenu setHeaderIcon(int iconRes) { return this; }
        @Override public ContextMenu setHeaderIcon(Drawable icon) { return this; }
        @Override public ContextMenu setHeaderView(View view) { return this; }
        @Override public void clearHeader() { }
    }

    /** Stands in for the system's MediaStore: keeps the rows inserted under "media". */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's id is its position plus one, so the first insert gets id 1.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied on insert, so later changes by the caller do not change the
            // stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The id in the URI selects the row; an id never returned by insert makes
            // ArrayList.get throw IndexOutOfBoundsException.
            ContentValues values = rows.get((int) ContentUris.parseId(uri) - 1);
            String[] columns = values.keySet().toArray(new String[0]);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Object value = values.get(columns[i]);
                // MatrixCursor.getInt cannot read a Boolean, so true and false are stored as 1 and
                // 0 for the flag columns.
                row[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is the one the service inserted with the row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Deletes and updates change nothing and report zero rows affected.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
