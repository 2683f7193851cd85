package com.melmelin.magnumconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AddBlockDialogFragment;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.antenna.AntennaBlock;
import com.melmelin.magnumconnect.antenna.ManualActivity;
import com.melmelin.magnumconnect.device.DeviceActivity;
import com.melmelin.magnumconnect.dfu.DfuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import antenna.log.Device;
import app.state.AntennaCommands;
import start.StartApp;
import stubs.ControllerStandIn;

/** The antenna list of a saved controller, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AntennaScreenTest {
    private final Rig rig = new Rig();
    private ControllerStandIn controller;
    private DeviceActivity main;
    private AntennaActivity antennas;
    private ListView list;

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * saved lists the antennas as repeating code, label and type-name groups, as the calls below
     * pass them. Every test must call open first, because it sets all the fields.
     */
    private void open(Object... saved) throws Exception {
        controller = new ControllerStandIn("Magnum", "C4:7F:51:00:00:01", "1234",
                (byte) 5, (byte) 0, (byte) 1, (byte) 141, (byte) 0, (byte) 1).install();
        StartApp.save(controller.address, "Зал", "1234", saved);
        main = rig.main();
        // The settings button needs both a finished login and a ready link, so the test waits for
        // both before tapping it.
        Rig.until(() -> controller.loggedIn && AntennaCommands.connections.get(0).isLinkReady());
        ((ListView) main.findViewById(R.id.lvDevices)).getChildAt(0).findViewById(R.id.btnSettings).performClick();
        antennas = rig.next(main, AntennaActivity.class);
        list = antennas.findViewById(R.id.lvItems);
    }

    /**
     * getChildAt only reaches rows currently laid out on screen, not adapter positions beyond
     * them.
     */
    private View row(int index) {
        return list.getChildAt(index);
    }

    private byte[] lastFrame() {
        return controller.received.get(controller.received.size() - 1);
    }

    /**
     * Searches depth-first for the first EditText, because the rename dialog's field is found
     * without an id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads the first saved device, whose antennas change only when btnSave has gone through the
     * main screen.
     */
    private List<AntennaBlock> savedAntennas() {
        Device device = AntennaCommands.connections.get(0);
        return device.antennas;
    }

    @Test
    public void rowActionsAndSave() {
        try {
            open(5, "Вход", "tdPKS", 141, "Ручная", "tdMMD");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        row(0).findViewById(R.id.btnAlarm).performClick();
        // The alarm button sends a two-byte frame that ends with the row's antenna code, 5.
        Rig.until(() -> lastFrame().length == 2);
        assertArrayEquals(new byte[]{40, 5}, lastFrame());

        row(0).findViewById(R.id.teName).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = editText(rename.getWindow().getDecorView());
        name.setText("Дверь");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.run();
        assertEquals("Дверь", ((TextView) row(0).findViewById(R.id.teName)).getText().toString());

        row(0).findViewById(R.id.cbHeart).performClick();
        // The heart checkbox sends a seven-byte frame. The box turns checked only afterwards, so
        // the test waits for that as well.
        Rig.until(() -> lastFrame().length == 7);
        assertArrayEquals(new byte[]{88, 0, 0, 0, 0, 0, 0}, lastFrame());
        Rig.until(() -> ((CheckBox) row(0).findViewById(R.id.cbHeart)).isChecked());

        // Ticking button-alarm on row 1 is saved as hidden for that antenna only, as the two
        // hidden checks show.
        row(1).findViewById(R.id.cbButtonAlarm).performClick();
        antennas.findViewById(R.id.btnSave).performClick();
        Rig.run();
        assertEquals("Дверь", savedAntennas().get(0).label);
        assertTrue(savedAntennas().get(1).hidden);
        assertFalse(savedAntennas().get(0).hidden);

        // Builds row 0 and then rebinds the same view as row 1. This checks that a recycled view
        // gets black text again after a status change.
        View recycled = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, recycled, list);
        controller.antennas[2] = 0;
        controller.statusChanged();
        Rig.run();
        assertEquals(Color.BLACK, ((TextView) recycled.findViewById(R.id.teName)).getCurrentTextColor());
    }

    @Test
    public void manualAntennaSettings() throws Exception {
        open(5, "Вход", "tdPKS", 141, "Ручная", "tdMMD");
        // A tdMMD row opens the manual screen instead of the rename dialog, prefilled with the
        // row's label.
        row(1).findViewById(R.id.teName).performClick();
        ManualActivity manual = rig.next(antennas, ManualActivity.class);
        assertEquals("Ручная", ((TextView) manual.findViewById(R.id.etName)).getText().toString());
        manual.findViewById(R.id.btnColor).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) manual.findViewById(R.id.etName)).setText("Склад");
        ((EditText) manual.findViewById(R.id.etPushText)).setText("Проверьте склад");
        manual.findViewById(R.id.btnSave).performClick();
        Rig.run();
        assertTrue(manual.isFinishing());
        assertEquals("Склад", ((TextView) row(1).findViewById(R.id.teName)).getText().toString());

        antennas.findViewById(R.id.btnSave).performClick();
        Rig.run();
        assertEquals("Склад", savedAntennas().get(1).label);
        assertEquals("Проверьте склад", savedAntennas().get(1).note);
        // The saved label, push text and MMD flag show that the manual screen's edits reach the
        // saved device only after btnSave on the antenna screen.
        assertTrue(savedAntennas().get(1).isMmdSpecial());
    }

    @Test
    public void dxBlockIsChangedThroughTheDialog() throws Exception {
        // Both saved antennas are DX types, and a dialog is already showing when the screen opens;
        // the test dismisses it.
        open(1, "Стойка", "tdDX16", 2, "Склад", "tdDX8");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        controller.antennas = new byte[0];
        // Twelve bytes form three 4-byte block records with codes 1, 2 and 3, the record size
        // onFrame uses for block frames.
        controller.blocks = new byte[]{1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0};
        controller.statusChanged();
        Rig.until(() -> antennas.findViewById(R.id.btnAddBlock).getVisibility() == View.VISIBLE);
        row(0).findViewById(R.id.btnAddress).performClick();
        Rig.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping a row's address button opens the block dialog in edit mode, with the row's
        // current number selected.
        assertEquals("Изменить блок упраления", ((TextView) dialog.findViewById(R.id.tv_top)).getText().toString());
        Spinner number = dialog.findViewById(R.id.sNum);
        assertEquals("Блок 1", number.getSelectedItem());
        number.setSelection(2);
        assertEquals("Блок 5", number.getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.sDX)).setSelection(4);
        ((EditText) dialog.findViewById(R.id.etName)).setText("Касса");
        dialog.findViewById(R.id.btnAddBlock).performClick();
        Rig.until(() -> lastFrame()[0] == (byte) 0xA8);
        assertArrayEquals(new byte[]{(byte) 0xA8, 1, (byte) 0x80, (byte) 0xA5}, lastFrame());
        // The row takes the new name, and spinner position 4 shows as type DX32.
        assertEquals("Касса", ((TextView) row(0).findViewById(R.id.teName)).getText().toString());
        assertEquals("Тип блока: DX32", ((TextView) row(0).findViewById(R.id.tvBlockType)).getText().toString());

        // The same dialog opened from btnAddBlock adds a third block, which appears at list
        // position 2.
        antennas.findViewById(R.id.btnAddBlock).performClick();
        Rig.run();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) add.findViewById(R.id.sNum)).setSelection(1);
        ((Spinner) add.findViewById(R.id.sDX)).setSelection(3);
        ((EditText) add.findViewById(R.id.etName)).setText("Стойка 4");
        add.findViewById(R.id.btnAddBlock).performClick();
        Rig.until(() -> lastFrame()[1] == 3);
        assertArrayEquals(new byte[]{(byte) 0xA8, 3, (byte) 0x80, (byte) 0x84}, lastFrame());
        assertEquals("Тип блока: DX24", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvBlockType)).getText().toString());
        // The dialog is built directly for code 3 with type tdDX16, to check which number its
        // spinner shows at position 2.
        AddBlockDialogFragment.newInstance(controller.address, new byte[0], (byte) 3, "", "tdDX16").show(antennas.getSupportFragmentManager(), "first");
        Rig.run();
        assertEquals("Блок 4", ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sNum)).getItemAtPosition(2));
        ShadowDialog.getLatestDialog().dismiss();
        antennas.findViewById(R.id.btnSave).performClick();
        Rig.run();
        // The added block is saved with the DX24 type chosen in the dialog.
        assertEquals(AntennaBlock.BlockType.tdDX24, savedAntennas().get(2).blockType);
        // After a single block record, the third antenna on the main screen's device row shows its
        // count.
        controller.blocks = new byte[]{4, 0, 0, 0};
        controller.statusChanged();
        Rig.run();
        View onMain = ((LinearLayout) ((ListView) main.findViewById(R.id.lvDevices)).getChildAt(0).findViewById(R.id.llants)).getChildAt(2);
        assertEquals("24", ((TextView) onMain.findViewById(R.id.tvBlockCount)).getText().toString());
    }

    @Test
    public void firmwareRequestOpensTheUpdateScreen() throws Exception {
        open(5, "Вход", "tdPKS");
        antennas.findViewById(R.id.btnDfu).performClick();
        Rig.run();
        Intent dfu = shadowOf(main).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(controller.address, dfu.getStringExtra("mac"));
    }
}
