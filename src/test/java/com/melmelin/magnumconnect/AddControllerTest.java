package com.melmelin.magnumconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.device.DeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.state.AntennaCommands;
import stubs.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddControllerTest {
    private final Rig rig = new Rig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void scanPinAndConfigList() {
        ControllerStandIn controller = new ControllerStandIn("Magnum-1", "AA:BB:CC:DD:EE:01", "1234",
                (byte) 5, (byte) 0, (byte) 1, (byte) 105, (byte) 0, (byte) 1).install();
        DeviceActivity main = rig.main();
        shadowOf(main).clickMenuItem(R.id.miAdd);
        Rig.run();
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = found.getListView();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Rig.run();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = pin.findViewById(R.id.etPin);
        input.setText("9999");
        // A wrong PIN sends exactly one packet, leaves the PIN dialog on screen with its field
        // cleared, and does not log in.
        Rig.until(() -> controller.received.size() == 1 && input.isShown());
        assertFalse(controller.loggedIn);
        assertEquals("", input.getText().toString());
        input.setText("1234");
        Rig.until(() -> !pin.isShowing());
        assertTrue(controller.loggedIn);
        // After a good login, no registered receiver still listens for ACTION_PIN, which shows the
        // PIN dialog unregistered when it closed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.intentFilter.hasAction("example.android.nordic.ACTION_PIN")));

        AntennaActivity config = rig.next(main, AntennaActivity.class);
        controller.statusChanged();
        ListView antennas = config.findViewById(R.id.lvItems);
        Rig.until(() -> antennas.getAdapter() != null);
        assertEquals(2, antennas.getAdapter().getCount());
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etRename)).setText("Зал");
        rename.findViewById(R.id.btnRename).performClick();
        Rig.run();
        View row = antennas.getAdapter().getView(1, null, antennas);
        // Only row 1 is ticked, so the saved controller later shows exactly one antenna.
        row.findViewById(R.id.cbAdd).performClick();
        config.findViewById(R.id.btnSave).performClick();
        Rig.run();
        assertTrue(config.isFinishing());

        // Saving from the config screen goes through EXTRA_SAVE_ANT, so the device moves from the
        // pending slot into the saved list under the new name.
        assertEquals(1, AntennaCommands.connections.size());
        assertEquals("Зал", AntennaCommands.connections.get(0).name);
        ListView devices = main.findViewById(R.id.lvDevices);
        View deviceRow = devices.getAdapter().getView(0, null, devices);
        assertEquals("Зал", ((TextView) deviceRow.findViewById(R.id.tvName)).getText().toString());
        LinearLayout ants = deviceRow.findViewById(R.id.llants);
        assertEquals(1, ants.getChildCount());
        assertEquals("Антенна 5", ((TextView) ants.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }
}
