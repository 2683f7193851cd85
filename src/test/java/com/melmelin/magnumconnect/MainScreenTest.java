/*
 * Runs the main device list against one controller object installed before the activity starts,
 * with a saved entry holding three antennas: a PKS, an MMD and a DX16 block. setUp saves the entry
 * through StartApp, starts the main screen via Rig and waits until the controller reports a login
 * and the first connection's link is ready. Tests then click rows, menus and dialogs, or push
 * status and frames from the controller side. They check views, toasts, the frames the controller
 * received, the static AntennaCommands lists and stored preferences. A restart stops every started
 * activity and starts the main screen again, so anything checked afterwards must come from saved
 * data.
 */
package com.melmelin.magnumconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.antenna.AntennaBlock;
import com.melmelin.magnumconnect.device.DeviceActivity;
import com.melmelin.magnumconnect.pdy.PdyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.state.AntennaCommands;
import start.StartApp;
import stubs.ControllerStandIn;

/** The main screen with one saved controller in reach: two antennas and a DX block. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Built once per test instance, so its constructor clears the static AntennaCommands lists and
     * settings before setUp runs.
     */
    private final Rig rig = new Rig();
    private ControllerStandIn controller;
    private DeviceActivity main;

    @Before
    public void setUp() throws Exception {
        // install returns the same object, which is kept so tests can read its received frames and
        // change its status.
        controller = new ControllerStandIn("Magnum", "C4:7F:51:00:00:01", "1234",
                (byte) 5, (byte) 0, (byte) 1, (byte) 105, (byte) 0, (byte) 1).install();
        // Block counts read by the DX row: listsSavedControllerWithAntennas expects 16 in total
        // and 10 free, that is 16 − 2 − 3 − 1, the same rule as dxCountsFollowTheBlockType.
        controller.blocks = new byte[]{0x41, 2, 3, 1};
        // After the address, name and PIN come code–label–type triples; the codes 5, 105 and 1 are
        // the ones that frames and rows refer to below.
        StartApp.save(controller.address, "Зал", "1234", 5, "Вход", "tdPKS", 105, "Касса", "tdMMD", 1, "Стойка", "tdDX16");
        main = rig.main();
        // Rig.until fails after about three seconds; the extra run lets the list redraw with the
        // connection's data.
        Rig.until(() -> controller.loggedIn && AntennaCommands.connections.get(0).isLinkReady());
        Rig.run();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private View deviceRow() {
        // Only the first child is read, since a single controller is saved.
        ListView devices = main.findViewById(R.id.lvDevices);
        return devices.getChildAt(0);
    }

    private View antennaRow(int index) {
        return ((LinearLayout) deviceRow().findViewById(R.id.llants)).getChildAt(index);
    }

    private byte[] lastFrame() {
        // Frames arrive in order, so the last entry is the newest one.
        return controller.received.get(controller.received.size() - 1);
    }

    @Test
    public void listsSavedControllerWithAntennas() {
        assertEquals("Зал", ((TextView) deviceRow().findViewById(R.id.tvName)).getText().toString());
        assertEquals(3, ((LinearLayout) deviceRow().findViewById(R.id.llants)).getChildCount());
        assertEquals("Касса", ((TextView) antennaRow(1).findViewById(R.id.tvName)).getText().toString());
        assertEquals("16", ((TextView) antennaRow(2).findViewById(R.id.tvBlockCount)).getText().toString());
        assertEquals("10", ((TextView) antennaRow(2).findViewById(R.id.tvFreeCount)).getText().toString());
        assertEquals(48, ((ImageView) deviceRow().findViewById(R.id.rssi)).getDrawable().getLevel());
        ListView devices = main.findViewById(R.id.lvDevices);
        // The adapter builds a fresh row twice with no recycled view; the second build must still
        // show the alarm button on the first antenna.
        devices.getAdapter().getView(0, null, devices);
        View redrawn = ((LinearLayout) devices.getAdapter().getView(0, null, devices).findViewById(R.id.llants)).getChildAt(0);
        assertEquals(View.VISIBLE, redrawn.findViewById(R.id.btnAlarm).getVisibility());
    }

    @Test
    public void rowActionsReachTheController() {
        // The alarm button on the first antenna must send a two-byte frame ending in that
        // antenna's code 5, and toast its name.
        antennaRow(0).findViewById(R.id.btnAlarm).performClick();
        Rig.until(() -> lastFrame().length == 2);
        assertArrayEquals(new byte[]{40, 5}, lastFrame());
        assertEquals("Проверка тревоги Вход", ShadowToast.getTextOfLatestToast());

        // The signal toast shows the same 48 as the icon's drawable level.
        deviceRow().findViewById(R.id.rssi).performClick();
        assertEquals("Сигнал 48%", ShadowToast.getTextOfLatestToast());

        // The PDY button on the DX row opens PdyActivity; Rig.next fails if a different activity
        // was started.
        antennaRow(2).findViewById(R.id.btnPdy).performClick();
        PdyActivity pdy = rig.next(main, PdyActivity.class);
        pdy.findViewById(R.id.btnControllerDefOn).performClick();
        Rig.until(() -> lastFrame()[0] == (byte) 0xA8);
        assertArrayEquals(new byte[]{(byte) 0xA8, 1, 1, 0}, lastFrame());
        // Losing the connection must close the PDY screen.
        controller.disconnect();
        Rig.run();
        assertTrue(pdy.isFinishing());

        // With the static flag set, the settings button answers with a toast instead of opening
        // AntennaActivity.
        AntennaCommands.settingsBlocked = true;
        deviceRow().findViewById(R.id.btnSettings).performClick();
        assertEquals("Настройки заблокированы", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threatColoursTheRowAndIsLoggedOnce() {
        // Setting slot 1 and reporting twice must colour the first antenna row but add only one
        // log entry, so a repeated report of the same threat is not logged again.
        controller.antennas[1] = 1;
        controller.statusChanged();
        Rig.run();
        controller.statusChanged();
        Rig.run();
        assertEquals(0xFFCA00AF, ((TextView) antennaRow(0).findViewById(R.id.tvName)).getCurrentTextColor());
        assertEquals(1, AntennaCommands.messages.size());
        // The log adapter's first entry names the antenna and the threat type.
        View entry = ((ListView) main.findViewById(R.id.lvLog)).getAdapter().getView(0, null, null);
        assertEquals("Вход", ((TextView) entry.findViewById(R.id.tvNameAnt)).getText().toString());
        assertEquals("Металл", ((TextView) entry.findViewById(R.id.tvType)).getText().toString());

        // After the PIN is changed and the link dropped, the row colour must be back to black.
        controller.pin = "0000";
        controller.disconnect();
        Rig.run();
        assertEquals(Color.BLACK, ((TextView) antennaRow(0).findViewById(R.id.tvName)).getCurrentTextColor());
    }

    @Test
    public void cardioWindowShowsTheBoxAndCountsDown() {
        // A frame from the controller side for code 5 with 30; only that antenna's row shows the
        // heart box.
        controller.send((byte) 0x58, (byte) 5, (byte) 30);
        Rig.run();
        assertEquals(View.VISIBLE, antennaRow(0).findViewById(R.id.cbHeart).getVisibility());
        assertEquals(View.GONE, antennaRow(1).findViewById(R.id.cbHeart).getVisibility());
        // A status of 3 in slot 2 is then logged as a cardio threat against the same antenna.
        controller.antennas[2] = 3;
        controller.statusChanged();
        Rig.run();
        assertEquals(AntennaBlock.ThreatType.taCardio, AntennaCommands.messages.get(0).type);
        assertEquals("Вход", AntennaCommands.messages.get(0).antennaName);

        deviceRow().findViewById(R.id.btnSettings).performClick();
        AntennaActivity antennas = rig.next(main, AntennaActivity.class);
        ProgressBar bar = antennas.findViewById(R.id.pbCardio);
        // The bar must appear and have counted part of the way down from 30, so it is neither 0
        // nor 30.
        Rig.until(() -> bar.getVisibility() == View.VISIBLE);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 30);
    }

    @Test
    public void phoneIdKeepsTwentyCharacters() {
        shadowOf(main).clickMenuItem(R.id.miPhoneId);
        Rig.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText id = dialog.findViewById(R.id.etID);
        // Nineteen characters are refused with a toast and the dialog stays open.
        id.setText("1234567890123456789");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("Введите 20 символов, чтобы продолжить", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Exactly twenty characters, Cyrillic included, are accepted and stored under deviceId in
        // the settings preferences.
        id.setText("Телефон#000000000042");
        dialog.findViewById(R.id.btnOK).performClick();
        Rig.run();
        assertFalse(dialog.isShowing());
        assertEquals("Телефон#000000000042", RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceId", ""));
    }

    @Test
    public void saveAndDeleteSurviveARestart() {
        deviceRow().findViewById(R.id.btnSettings).performClick();
        AntennaActivity antennas = rig.next(main, AntennaActivity.class);
        ListView list = antennas.findViewById(R.id.lvItems);
        // Toggling the add box of the second item and saving must leave two antennas after a
        // restart, with the DX antenna second.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cbAdd).performClick();
        antennas.findViewById(R.id.btnSave).performClick();
        Rig.run();
        // Every started activity is destroyed, then the main screen is rebuilt from what was
        // saved.
        rig.stop();
        main = rig.main();
        Rig.run();
        assertEquals(2, ((LinearLayout) deviceRow().findViewById(R.id.llants)).getChildCount());
        assertEquals("Стойка", AntennaCommands.connections.get(0).antennas.get(1).label);

        deviceRow().findViewById(R.id.btnSettings).performClick();
        antennas = rig.next(main, AntennaActivity.class);
        ((Toolbar) antennas.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miDelete, 0);
        Rig.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Rig.run();
        rig.stop();
        main = rig.main();
        assertEquals(0, AntennaCommands.connections.size());
    }
}
