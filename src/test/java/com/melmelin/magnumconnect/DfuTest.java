/*
 * Drives the firmware-update activity under Robolectric, from picking a file to the screen
 * closing. setUp registers a content provider that answers file queries and makes the package
 * manager resolve the zip picker intent. It also records the action code of every DFU action
 * broadcast and starts the activity with a MAC extra through Rig. The helpers feed the activity a
 * picked file, progress broadcasts or a running-service report. Each test then checks views, the
 * started service intent, toasts, the recorded actions and whether the activity is finishing.
 * Rig.run or Rig.until follows each step so that work posted to the main looper has run before
 * anything is asserted.
 */
package com.melmelin.magnumconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.dfu.DfuActivity;
import com.melmelin.magnumconnect.dfu.DfuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The firmware update screen: the pick, the upload through the DFU library, progress and abort. */
@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * The device address put in the start intent and expected back in the service intent; the
     * progress and error broadcasts sent by the tests carry the same address.
     */
    private static final String MAC = "C4:7F:51:00:00:01";
    /**
     * Built once per test instance, so its constructor grants the Bluetooth and location
     * permissions and clears the static AntennaCommands state before each test.
     */
    private final Rig rig = new Rig();
    /**
     * Action codes in arrival order, as captured by the receiver registered in setUp; -1 marks a
     * broadcast that had no action extra.
     */
    private final List<Integer> actions = new ArrayList<>();
    private DfuActivity dfu;

    /** A file picker's content provider: one zip, or no row for "empty". */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Every query returns a cursor with the name and size columns, but the row is left out
            // when the path contains "empty", which is how aPickWithoutARowIsRefused gets a cursor
            // with no row.
            if (!uri.getPath().contains("empty")) cursor.addRow(new Object[]{"magnum_fw.zip", 4096});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Files.class, "files");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files.picker";
        picker.activityInfo.name = "Picker";
        // Adds an activity for exactly this action, zip type and openable category, so the picker
        // intent resolves in the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE), picker);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // Started through Rig, so the rig.stop call in tearDown destroys it.
        dfu = rig.start(DfuActivity.class, new Intent(RuntimeEnvironment.getApplication(), DfuActivity.class).putExtra("mac", MAC));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private String text(int id) {
        return ((TextView) dfu.findViewById(id)).getText().toString();
    }

    private void pick(String path) {
        dfu.findViewById(R.id.action_select_file).performClick();
        // The click must start the picker for a result; the captured request is then answered with
        // RESULT_OK and a URI under the provider's authority.
        Intent request = shadowOf(dfu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(dfu).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/" + path)));
        // Waits up to about three seconds for the status text to leave its initial value, because
        // the file details are filled in only after the result is handled.
        Rig.until(() -> !text(R.id.file_status).equals("Файл не выбран"));
    }

    private void progress(int percent) {
        // Reports part 1 of 1 for the test's MAC; the following Rig.run lets the activity's local
        // receiver handle it before the caller asserts.
        LocalBroadcastManager.getInstance(dfu).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        Rig.run();
    }

    private void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(dfu, DfuService.class);
        // Makes the activity manager list DfuService as running, which turns a click on the upload
        // button into an abort prompt.
        shadowOf((ActivityManager) dfu.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void pickAndUploadThroughTheDfuService() {
        pick("magnum_fw.zip");
        // Name and size come from the provider's row, with the size 4096 shown with a unit suffix.
        assertEquals("magnum_fw.zip", text(R.id.file_name));
        assertEquals("4096 байт", text(R.id.file_size));
        assertEquals(View.VISIBLE, dfu.findViewById(R.id.action_upload).getVisibility());

        dfu.findViewById(R.id.action_upload).performClick();
        // After the click, the DFU service must be started with the MAC and the picked URI, and
        // the upload button hidden.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.parse("content://files/magnum_fw.zip"), service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals(View.GONE, dfu.findViewById(R.id.action_upload).getVisibility());

        progress(42);
        assertEquals(42, ((ProgressBar) dfu.findViewById(R.id.progressbar_file)).getProgress());
        assertEquals("42%", text(R.id.textviewProgress));
        assertEquals("Обновление...", text(R.id.textviewUploading));
        // PROGRESS_COMPLETED is a library constant, not a percent; receiving it closes the screen
        // with a success toast.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertTrue(dfu.isFinishing());
        assertEquals("Устройтво обновлено!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickWithoutARowIsRefused() {
        // The provider returns no row for this path, so the activity shows the invalid-format
        // status and keeps the upload button hidden.
        pick("empty.zip");
        assertEquals("Неверный формат файла", text(R.id.file_status));
        assertEquals(View.GONE, dfu.findViewById(R.id.action_upload).getVisibility());
    }

    @Test
    public void abortAsksFirstNoResumesYesCloses() {
        // No file is picked here; the button is clicked only while the service is reported as
        // running.
        serviceRunning();
        dfu.findViewById(R.id.action_upload).performClick();
        Rig.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the prompt must broadcast pause and then resume, in that order, and leave the
        // screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Rig.run();
        assertEquals(List.of(DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_RESUME), actions);
        assertFalse(dfu.isFinishing());

        dfu.findViewById(R.id.action_upload).performClick();
        Rig.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.run();
        // Confirming must make abort the latest recorded action and finish the activity.
        assertEquals(DfuBaseService.ACTION_ABORT, (int) actions.get(actions.size() - 1));
        assertTrue(dfu.isFinishing());
    }

    @Test
    public void errorClosesWithItsMessage() {
        // An error broadcast for the test's MAC must close the screen; only the toast prefix is
        // checked, not the message that follows.
        LocalBroadcastManager.getInstance(dfu).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        Rig.run();
        assertTrue(dfu.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка: "));
    }
}
