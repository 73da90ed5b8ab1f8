/*
 * Drives the context actions of the two sound screens that set a track as the default ringtone,
 * notification or alarm sound, together with the service that makes the copy. setUp grants the
 * storage permission and records every local broadcast the service sends, so a test can read the
 * last one after host.run(). The helpers open a screen and pick an action by group and row. They
 * also answer the permission dialogs and requests. Finally they check that the asset's bytes
 * landed in the public folder and that RingtoneManager's default points at a media store row
 * flagged for that type only.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * This is the runtime permission the screens need before copying to public storage. setUp
     * grants it, and only the tests that need it denied take it away.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Both screens are run through the same permission and refusal paths.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio45167.class, Audio45179.class);

    private AppHost host;
    /**
     * Holds every broadcast the service sends during a test, in the order received; lastBroadcast
     * reads the end of the list.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // A new AppHost is made for each test before the grant and the receiver are set up on its
        // application.
        host = new AppHost();
        shadowOf(host.app).grantPermissions(STORAGE);
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter matches an intent only if the filter lists every category the intent
        // carries. CATEGORY_DEFAULT is added so that broadcasts carrying it still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void setsAnAssetTrackAsEachKindOfDefaultSound() throws IOException {
        final Activity tones = open(Audio45167.class);
        // Group 1 at row 0 ends with tone_low.ogg set as the ringtone, and group 2 at row 1 ends
        // with tone_high.ogg as the notification sound, as the checks after each call show.
        choose(tones, 1, 0);
        final Uri ringtone = assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_low.ogg");
        choose(tones, 2, 1);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_high.ogg");
        // Set again, the copy keeps its media store entry.
        choose(tones, 1, 0);
        // assertSet returns the default's uri, so the second setting must give the same uri as the
        // first.
        assertEquals(ringtone, assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_low.ogg"));
        // Group 3 on Audio45179 sets its first row, chirp.ogg, as the alarm.
        choose(open(Audio45179.class), 3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chirp.ogg");
    }

    @Test
    public void withoutWriteSettingsAccessOkOpensTheSettingsScreenAndTheRequestIsRetried() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            final Activity activity = open(screen);
            // Write settings access is refused after the screen opens and before the action, so
            // the action meets the refusal.
            setWriteSettingsAllowed(false);
            choose(activity, 2, 0);
            confirm(R.string.write_settings_permission_request);
            // OK on the explaining dialog sends the user to the system's write settings page for
            // this package, started for a result.
            final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
            assertEquals(50, settings.requestCode);

            // Access is allowed before the result comes back, so the screen's retry of the same
            // request succeeds and the notification sound is set from row 0.
            setWriteSettingsAllowed(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    screen == Audio45167.class ? "tone_low.ogg" : "chirp.ogg");
        }
    }

    @Test
    public void withoutStoragePermissionOnlyAGrantSetsTheSound() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            final Activity activity = open(screen);
            // With the rationale flag set, the screen shows its explaining dialog first and asks
            // for the permission only after OK.
            shadowOf(host.app).denyPermissions(STORAGE);
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(activity, 3, 0);
            confirm(R.string.file_save_permission_request);
            // The request code matches the action's group, 3 here and 1 below, and
            // answerPermissionRequest checks it.
            answerPermissionRequest(activity, 3, PackageManager.PERMISSION_GRANTED);
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    screen == Audio45167.class ? "tone_low.ogg" : "chirp.ogg");

            shadowOf(host.app).denyPermissions(STORAGE);
            // Without a rationale the request goes out at once with no dialog, and a denial then
            // starts no service.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            choose(activity, 1, 0);
            answerPermissionRequest(activity, 1, PackageManager.PERMISSION_DENIED);
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    @Test
    public void refusalsAreToasts() {
        for (Class<? extends Activity> screen : SCREENS) {
            final Activity activity = open(screen);
            // A phone type of NONE makes the ringtone action refuse with a toast. The type is set
            // back to GSM so later checks see a phone.
            final TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(activity, 1, 0);
            assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // Removed external storage makes the alarm action refuse. Storage is mounted again
            // before the next screen runs.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, 3, 0);
            assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        // Row 2 of Audio45167 holds a live stream, and the notification action refuses it.
        choose(open(Audio45167.class), 2, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // Running the host after all the refusals shows that none of them left work that sends a
        // broadcast.
        host.run();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void serviceFetchesRemoteFilesAndReportsTracksItCannotCopy() throws IOException {
        // The served file reuses the bytes of an asset, so the downloaded copy can be compared
        // byte for byte.
        final byte[] bell = read(host.app.getAssets().open("pulse.ogg"));
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /sounds/bell.ogg has a handler, so the request for gone.ogg gets HttpServer's 404
        // for a path with no matching context.
        server.createContext("/sounds/bell.ogg", exchange -> {
            exchange.sendResponseHeaders(200, bell.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bell);
            }
        });
        server.start();
        try {
            final String base = "http://localhost:" + server.getAddress().getPort() + "/sounds/";
            // The download lands in the public notifications folder under the last segment of its
            // uri.
            setSound(new AudioItem(base + "bell.ogg", "Bell", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.ogg");
            assertArrayEquals(bell, Files.readAllBytes(file.toPath()));
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, file);

            // A failed download and a missing asset each end with an ACTION_ERROR broadcast whose
            // message starts with the track's title.
            setSound(new AudioItem(base + "gone.ogg", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast().getAction());
            setSound(new AudioItem("gone.ogg", "Gone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
            assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast().getAction());
            assertTrue(lastBroadcast().getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set Gone: "));
            // Neither failure set a default, so the alarm and ringtone stay unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
    }

    private Activity open(final Class<? extends Activity> screen) {
        // setup() takes the screen through create, start and resume before the host runs.
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** Picks a row's context action, as a menu item of the group with the row's position. */
    private static void choose(final Activity activity, final int group, final int position) {
        // The row position goes in as the item id and the group picks the action. The screen reads
        // both from the item.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Presses OK on the screen's permission dialog, after checking that it explains itself. */
    private void confirm(final int messageId) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click left queued before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the screen the user's answer to its storage permission request. */
    private void answerPermissionRequest(final Activity activity, final int requestCode, final int result) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen must ask for exactly the storage permission, under the request code of the
        // action.
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded before the result is delivered, so any later check of the
            // permission sees it held.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * MODE_ERRORED refuses write settings access and MODE_ALLOWED grants it, for this app's uid
     * and package.
     */
    private void setWriteSettingsAllowed(final boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void setSound(final AudioItem item, final int type) {
        // Starts the service directly, with no screen involved, for items that no playlist holds.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        host.run();
    }

    /**
     * Runs the service the screen started and checks that the asset now lies in the public folder
     * and is the default sound of the type.
     */
    private Uri assertSet(final int type, final String folder, final String asset) throws IOException {
        host.run();
        final File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        // The copy must match the packaged asset byte for byte.
        assertArrayEquals(read(host.app.getAssets().open(asset)), Files.readAllBytes(file.toPath()));
        return assertDefault(type, file);
    }

    /** Checks that the default sound of the type is the file's media store entry, flagged as that type only. */
    private Uri assertDefault(final int type, final File file) {
        // The last broadcast must report success before the default is read.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast().getAction());
        // The default is a media store uri, queried for its file path and its three kind flags.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getPath(), row.getString(0));
            // A flag is 1 only for the requested type. For example, a notification gives 0, 1, 0
            // across the three flags.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, row.getInt(1));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, row.getInt(2));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(3));
        }
        return uri;
    }

    private Intent lastBroadcast() {
        // When no broadcast has arrived, get(-1) throws and the test fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static byte[] read(final InputStream in) throws IOException {
        // The stream is closed once reading ends, even on a failure.
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream. Until then, each chunk of up to 8192 bytes
            // is appended as it arrives.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
