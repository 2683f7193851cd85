/*
 * Shows one row per Device with its name and signal level, and under it one child view per antenna
 * block with alarm, cardio and PDY controls. getView rebuilds the antenna children on every bind.
 * It also points each Device and AntennaBlock at the widgets of the row showing it, so those
 * objects can update the row themselves later. Taps open AntennaActivity with per-antenna lists
 * and an alarm byte record, open PdyActivity for a block, or broadcast byte commands keyed by MAC.
 * The adapter must be created with a DeviceActivity context, since getView casts getContext() to
 * it.
 */
package com.melmelin.magnumconnect.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.antenna.AntennaBlock;
import com.melmelin.magnumconnect.pdy.PdyActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.state.AntennaCommands;

import antenna.log.Device;

public class DeviceAdapter extends ArrayAdapter<Device> {

    private final ArrayList<Device> items;
    private final int resourceId;
    private final LayoutInflater inflater;

    DeviceAdapter(Context context, int textViewResourceId, ArrayList<Device> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.resourceId = textViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Holds the device row's widget lookups; antenna children are not cached here because they are
     * recreated on each bind.
     */
    private static class DeviceViewHolder{
        final Button settingsButton;
        final LinearLayout antennaContainer;
        final TextView rssiText;
        final TextView nameText;
        final CheckBox heartCheck;
        final ImageView signalIcon;

        DeviceViewHolder(View view){
            settingsButton = (Button) view.findViewById(R.id.btnSettings);
            antennaContainer = (LinearLayout) view.findViewById(R.id.llants);
            rssiText = (TextView) view.findViewById(R.id.tvRSSI);
            nameText = (TextView) view.findViewById(R.id.tvName);
            heartCheck = (CheckBox) view.findViewById(R.id.cbHeart);
            signalIcon = (ImageView) view.findViewById(R.id.rssi);
        }
    }

    /**
     * Settings open only while AntennaCommands.settingsBlocked is false. The parallel lists hold one
     * entry per antenna in list order. arrActive starts with one 0 byte, then adds a record for
     * each alarm-active antenna: encodedValue, 0, then 0,0 if the device has an active antenna,
     * else lastStatus. Records are therefore 4 or 3 bytes. Two active antennas give 9 or 7 bytes.
     * write keeps only the low 8 bits of each value.
     */
    private void showDeviceSettings(final Device device, final View view){
        if (!AntennaCommands.settingsBlocked){
            ArrayList<String> antsNames = new ArrayList<>();
            ArrayList<Integer> antsColors = new ArrayList<>();
            ArrayList<Integer> antsDontShowAlarms = new ArrayList<>();
            ArrayList<String> antsTexts = new ArrayList<>();
            ArrayList<String> antsTypes = new ArrayList<>();
            ByteArrayOutputStream arrActive = new ByteArrayOutputStream();
            arrActive.write(0);
            for (int antIndex = 0; antIndex < device.antennas.size(); antIndex++) {
                antsNames.add(device.antennas.get(antIndex).label);
                // hidden is stored as 1 or 0 so it fits the Integer list read by AntennaActivity.
                antsDontShowAlarms.add(device.antennas.get(antIndex).hidden ? 1 : 0);
                antsColors.add(device.antennas.get(antIndex).color);
                antsTexts.add(device.antennas.get(antIndex).note);
                antsTypes.add(device.antennas.get(antIndex).blockType.toString());
                // Worked example: two alarm-active antennas with encodedValue 3 and 7, lastStatus
                // 1 and 2, and no active antenna give {0,3,0,1,7,0,2}; with an active antenna they
                // give {0,3,0,0,0,7,0,0,0}.
                if (device.antennas.get(antIndex).alarmActive) {
                    arrActive.write(device.antennas.get(antIndex).encodedValue);
                    arrActive.write(0);
                    // hasActiveAntenna takes no argument and nothing in the loop changes the
                    // device, so every record in one payload takes the same branch.
                    if (device.hasActiveAntenna()) {
                        arrActive.write(0);
                        arrActive.write(0);
                    } else {
                        arrActive.write(device.antennas.get(antIndex).lastStatus);
                    }
                }
            }
                Intent settings = new Intent(getContext(), AntennaActivity.class);
                // Each ArrayList goes through putExtra's Serializable overload, so the receiver
                // reads these lists as serializable extras.
                settings.putExtra("example.android.nordic.EXTRA_CONFIG", false);
                settings.putExtra("example.android.nordic.EXTRA_MAC", device.macAddress);
                settings.putExtra("example.android.nordic.EXTRA_NAME", device.name);
                settings.putExtra("example.android.nordic.EXTRA_ANTS_NAMES", antsNames);
                settings.putExtra("example.android.nordic.EXTRA_ANTS_COLORS", antsColors);
                settings.putExtra("example.android.nordic.EXTRA_ANTS_TEXTS", antsTexts);
                settings.putExtra("example.android.nordic.EXTRA_ANTS_BUTTON_ALARM", antsDontShowAlarms);
                settings.putExtra("example.android.nordic.EXTRA_BYTE", arrActive.toByteArray());
                settings.putExtra("example.android.nordic.EXTRA_ANTS_TYPES", antsTypes);
                getContext().startActivity(settings);
        } else {
            AntennaCommands.showToast(getContext(), "Настройки заблокированы");
        }
    }

    /**
     * computeLevel is shown here as a percentage and is also used as the signal icon's image level
     * in getView.
     */
    private void showSignal(final Device device, final View view){
        int rssi = device.computeLevel();
        AntennaCommands.showToast(getContext(), "Сигнал "+ rssi + "%");
    }

    /**
     * Passes the device's MAC, the block number and the block label to PdyActivity.
     */
    private void openPdy(final Device device, final AntennaBlock block, final View view){
        Intent a = new Intent(getContext(), PdyActivity.class);
        a.putExtra("example.android.nordic.EXTRA_MAC", device.macAddress);
        a.putExtra("example.android.nordic.EXTRA_ANT_ID", block.number);
        a.putExtra("example.android.nordic.EXTRA_NAME", block.label);
        getContext().startActivity(a);
    }

    /**
     * Works like AntennaAdapter's alarm check, but passes the device to sendCommand for DX blocks
     * and uses the device's MAC. For other blocks it sends {40, number} only when isLinkReady is
     * true; otherwise only a warning toast appears.
     */
    private void onAntennaAlarmClick(final AntennaBlock block, final Device device, final View view){
        if (block.isDxBlock()) {
            AntennaCommands.sendCommand(getContext(), (byte) 8, block.number, device, device.macAddress, "Проверка тревоги "+block.label);
        } else{
            if (device.isLinkReady()) {
                byte[] bytes = {40, (byte) block.number};
                AntennaCommands.broadcastByteArray(getContext(), "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_BYTE", device.macAddress, bytes);
                AntennaCommands.showToast(getContext(), "Проверка тревоги "+block.label);
            } else {
                AntennaCommands.showToast( getContext(), "Утройство не подключено!");
            }
        }
    }



    /**
     * The toast text follows the box's state after the tap. The box is then cleared, and {56,
     * number cut to its low 8 bits} is broadcast with the block's MAC whichever way it was
     * toggled.
     */
    private void toggleHeartMode(final AntennaBlock block, final View view){
        String toastMessage =  block.cardioCheckBox.isChecked() ?  "Активация кардиорежима..." : "Отключение кардиорежима...";
        AntennaCommands.showToast(getContext(), toastMessage);
        block.cardioCheckBox.setChecked(false);
        byte[] bytes = {56, (byte) block.number};
        AntennaCommands.broadcastByteArray(getContext(), "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_BYTE", block.mac, bytes);
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        DeviceViewHolder holder;
        View rowView = convertView;
        // A row is inflated with a new holder only when nothing is offered for reuse; otherwise
        // the tagged holder is reused.
        if (rowView == null) {
            rowView = inflater.inflate(resourceId, parent, false);
            holder = new DeviceViewHolder(rowView);
            rowView.setTag(holder);
        }else{
            holder = (DeviceViewHolder) rowView.getTag();
        }

        final Device d = items.get(position);
        // The device keeps references to this row's signal widgets so it can update them outside
        // getView.
        d.levelIcon = holder.signalIcon;
        d.levelText = holder.rssiText;
        holder.nameText.setText(d.name);
        d.levelIcon.setImageLevel(d.computeLevel());
        holder.settingsButton.setOnClickListener(v -> showDeviceSettings(d, v));
        d.levelIcon.setOnClickListener(v -> showSignal(d, v));
        // Children are cleared first; otherwise a recycled row would add a second set of antenna
        // views under the old ones.
        holder.antennaContainer.removeAllViews();
        for (final AntennaBlock block : d.antennas) {
            // Inflated with a null parent and attached at the end of the loop; this line needs
            // getContext() to be a DeviceActivity.
            View childView = ((DeviceActivity) getContext()).getLayoutInflater().inflate(R.layout.list_item_ants_in_device, null);
            (childView.findViewById(R.id.trDef)).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            (childView.findViewById(R.id.trFree)).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            (childView.findViewById(R.id.trLine)).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            (childView.findViewById(R.id.trProtect)).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            (childView.findViewById(R.id.tvBlockCount)).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            childView.findViewById(R.id.btnPdy).setOnClickListener(v -> openPdy(d, block, v));

            Button alarmButton = (Button) childView.findViewById(R.id.btnAlarm);
            alarmButton.setOnClickListener(v -> onAntennaAlarmClick(block, d, v));

            block.cardioCheckBox = childView.findViewById(R.id.cbHeart);
            // The cardio box is visible only for the antenna whose encodedValue equals the
            // device's antennaId, and only while the device is active. For example, antennaId 4
            // shows it on the block with encodedValue 4 alone.
            if (d.antennaId == block.encodedValue) {
                if (d.active) {
                    block.cardioCheckBox.setVisibility(View.VISIBLE); // делаем активным если это та же антенна
                } else {
                    block.cardioCheckBox.setVisibility(View.GONE);
                }
            } else {
                block.cardioCheckBox.setVisibility(View.GONE);
            }
            block.cardioCheckBox.setOnClickListener(v -> toggleHeartMode(block, v));

            childView.findViewById(R.id.trDef).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            childView.findViewById(R.id.trFree).setVisibility(block.isDxBlock() ? View.VISIBLE : View.GONE);
            // Each block is rebound to its fresh child widgets, replacing those from earlier
            // binds, so the update calls below draw into the current child.
            block.firstCountView = childView.findViewById(R.id.tvDefCount);
            block.secondCountView = childView.findViewById(R.id.tvProtectCount);
            block.freeCountView = childView.findViewById(R.id.tvFreeCount);
            block.totalCountView = childView.findViewById(R.id.tvBlockCount);
            block.menuButton = childView.findViewById(R.id.btnPdy);
            block.actionButton = alarmButton;
            // All blocks of the device get the same device name view, and that view's tag is set
            // to the device.
            block.rowView = holder.nameText;
            block.titleView = childView.findViewById(R.id.tvName);
            block.titleView.setText(block.label);
            block.rowView.setTag(d);
            // Redraws from the stored lastStatus and activeLevel before the child is attached to
            // the container.
            block.updateSignals(block.lastStatus, getContext(), true);
            block.updateThreats(block.activeLevel, true);
            block.updateVisibility();
            holder.antennaContainer.addView(childView);
        }
        return rowView;
    }
}
