/*
 * Keeps the saved controllers and the alarm log for the main screen. It loads both the controller
 * list and the shared settings from preferences at creation and reconnects each saved controller.
 * Other screens drive it through ACTION_SEND broadcasts, which sendReceiver dispatches by the
 * extra they carry. Device objects report back through onBroadcast, and onFrame turns their
 * received frames into antenna updates, log entries and rebroadcasts. The saved list and the one
 * pending, not yet saved connection live in static fields of AntennaCommands that all these
 * methods share. Adding, renaming and deleting a controller each end in save, which rewrites the
 * whole JSON list.
 */
package com.melmelin.magnumconnect.device;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.antenna.AntennaBlock;
import com.melmelin.magnumconnect.dfu.DfuActivity;
import com.melmelin.magnumconnect.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import antenna.log.AntennaLogAdapter;
import antenna.log.AntennaLogEntry;
import antenna.log.Device;
import app.dialog.PhoneIdDialog;
import app.pin.PinDialog;
import app.state.AntennaCommands;
import app.state.BitFlags;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Main screen: the saved controllers and the alarm log. It creates every Device, answers the
 * screens' ACTION_SEND requests and turns the controllers' frames into broadcasts for them.
 */
public class DeviceActivity extends AppCompatActivity implements Device.BroadcastListener {

    /**
     * Prefix of every action and extra name built here. The receiver only matches the ACTION_SEND
     * intent carrying this prefix, and the extras it reads all start with it.
     */
    private static final String P = "example.android.nordic.";

    private SharedPreferences prefs;
    private DeviceAdapter deviceAdapter;
    private AntennaLogAdapter logAdapter;

    /**
     * Handles only the first matching extra in the order written, so an intent that carries both
     * EXTRA_BYTE and EXTRA_PIN only writes bytes. The device is looked up once by EXTRA_MAC and
     * may be null; each branch decides on its own whether null is allowed.
     */
    private final BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mac = intent.getStringExtra(P + "EXTRA_MAC");
            Device device = findDevice(mac);
            if (intent.hasExtra(P + "EXTRA_BYTE")) {
                if (device == null) return;
                device.writeBytes(intent.getByteArrayExtra(P + "EXTRA_BYTE"));
                // An antenna id of 0 disables the antenna and any other value enables it. The same
                // id is then rebroadcast on ACTION_ANTENNA so open antenna screens can follow it.
                if (intent.hasExtra(P + "EXTRA_CARDIO_ANT")) {
                    int antenna = intent.getIntExtra(P + "EXTRA_CARDIO_ANT", 0);
                    // The cast keeps only the low 8 bits, so an extra of 300 would be stored as
                    // 44.
                    device.antennaId = (byte) antenna;
                    device.setAntennaEnabled(antenna != 0);
                    AntennaCommands.broadcastIntExtra(DeviceActivity.this, P + "ACTION_ANTENNA", P + "EXTRA_CARDIO_ANT", mac, antenna);
                }
            } else if (intent.hasExtra(P + "EXTRA_PIN")) {
                // The device may be null here on purpose: login then creates a new Device for this
                // address.
                login(device, mac, intent.getStringExtra(P + "EXTRA_PIN"));
            } else if (intent.hasExtra(P + "EXTRA_DISCONNECT")) {
                // Only a device that is not in the saved list, in practice the pending one, is
                // retried, and the pending slot is cleared. A saved or unknown address is left
                // alone.
                if (device != null && !AntennaCommands.connections.contains(device)) {
                    device.retry();
                    AntennaCommands.activeConnection = null;
                }
            } else if (intent.hasExtra(P + "EXTRA_SAVE_ANT")) {
                if (device != null) saveAntennas(device, intent);
            } else if (intent.hasExtra(P + "EXTRA_DELETE")) {
                // remove returns false for an address that is not saved, so deleting an unsaved
                // device changes nothing. A removed device is retried, the list is persisted, and
                // the main list is redrawn.
                if (device != null && AntennaCommands.connections.remove(device)) {
                    device.retry();
                    save();
                    deviceAdapter.notifyDataSetChanged();
                }
            } else if (intent.hasExtra(P + "EXTRA_SAVE_CONFIG") || intent.hasExtra(P + "EXTRA_SAVE_FILE")) {
                // Both flags only persist the current static state; neither changes it first.
                save();
            } else if (intent.hasExtra(P + "EXTRA_DFU_ACTIVE")) {
                startActivity(new Intent(DeviceActivity.this, DfuActivity.class).putExtra("mac", mac));
            } else if (intent.hasExtra(P + "EXTRA_TOAST")) {
                AntennaCommands.showToast(DeviceActivity.this, intent.getStringExtra(P + "EXTRA_TOAST"));
            } else if (intent.hasExtra(P + "EXTRA_CARDIO_PUSH")) {
                // An unknown address gives a cardio log entry with an empty controller name
                // instead of being dropped.
                addLogEntry(new AntennaLogEntry(device == null ? "" : device.name, intent.getStringExtra(P + "EXTRA_CARDIO_PUSH"),
                        AntennaBlock.ThreatType.taCardio, "", false, 0));
            }
        }
    };

    /**
     * Searches the saved list first and the pending connection second, so a saved device wins if
     * both share an address. A null mac matches nothing and gives null.
     */
    private Device findDevice(String mac) {
        for (Device device : AntennaCommands.connections)
            if (device.macAddress.equals(mac)) return device;
        Device pending = AntennaCommands.activeConnection;
        return pending != null && pending.macAddress.equals(mac) ? pending : null;
    }

    /**
     * A new address gets its own Device; a connected one gets the login packet again.
     */
    private void login(Device device, String mac, String pin) {
        // The new device becomes the pending connection before connect is called, so findDevice
        // can already resolve its address while the link comes up. On a known device the packet is
        // only sent when the link reports ready; otherwise only the stored passcode changes.
        if (device == null) {
            device = new Device(this);
            device.passcode = pin;
            AntennaCommands.activeConnection = device;
            device.connect(mac);
        } else {
            device.passcode = pin;
            if (device.isLinkReady()) device.writeBytes(AntennaCommands.buildPacket(pin, this));
        }
    }

    /**
     * A DX antenna's type is folded into its code, as AntennaActivity.showBlocks does, so that the
     * block reads its type back from the code.
     */
    private static AntennaBlock newAntenna(byte code, String label, String mac, String type, int color, String note, boolean hidden) {
        // valueOf throws IllegalArgumentException for a type name that is not a BlockType
        // constant, which in load becomes a failed start.
        AntennaBlock.BlockType blockType = AntennaBlock.BlockType.valueOf(type);
        // A throwaway block with code 0x01 is built only to ask whether this type is a DX type.
        // Only DX codes get the type written into their bits through BitFlags.
        if (new AntennaBlock((byte) 0x01, "", true, blockType, true).isDxBlock()) {
            BitFlags flags = new BitFlags(code);
            flags.setAntennaType(blockType);
            code = flags.toByte();
        }
        return new AntennaBlock(code, label, mac, true, blockType, color, note, hidden);
    }

    /**
     * The name, colour, text, type and button-alarm lists are read in step with codes. Each must
     * have at least codes.length entries, or get throws. A button-alarm value of 1 becomes the
     * hidden flag. The antenna list is rebuilt from scratch, so antennas missing from the intent
     * are dropped.
     */
    private void saveAntennas(Device device, Intent intent) {
        byte[] codes = intent.getByteArrayExtra(P + "EXTRA_SAVE_ANT");
        ArrayList<String> names = intent.getStringArrayListExtra(P + "EXTRA_ANTS_NAMES");
        ArrayList<Integer> colors = intent.getIntegerArrayListExtra(P + "EXTRA_ANTS_COLORS");
        ArrayList<String> texts = intent.getStringArrayListExtra(P + "EXTRA_ANTS_TEXTS");
        ArrayList<String> types = intent.getStringArrayListExtra(P + "EXTRA_ANTS_TYPES");
        ArrayList<Integer> buttonAlarm = intent.getIntegerArrayListExtra(P + "EXTRA_ANTS_BUTTON_ALARM");
        device.name = intent.getStringExtra(P + "EXTRA_NAME");
        device.antennas.clear();
        for (int i = 0; i < codes.length; i++)
            device.antennas.add(newAntenna(codes[i], names.get(i), device.macAddress, types.get(i), colors.get(i), texts.get(i), buttonAlarm.get(i) == 1));
        // The contains check keeps a device from appearing twice when an already saved controller
        // is edited again.
        if (!AntennaCommands.connections.contains(device)) AntennaCommands.connections.add(device);
        // Once saved, the device leaves the pending slot, so a later EXTRA_DISCONNECT no longer
        // retries it.
        if (AntennaCommands.activeConnection == device) AntennaCommands.activeConnection = null;
        save();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Writes only the saved list; the pending connection is never persisted. The keys written here
     * must match those load reads back, one object per device with a nested antenna array.
     */
    private void save() {
        JSONArray list = new JSONArray();
        try {
            for (Device device : AntennaCommands.connections) {
                JSONArray antennas = new JSONArray();
                for (AntennaBlock antenna : device.antennas)
                    antennas.put(new JSONObject().put("code", antenna.encodedValue).put("label", antenna.label)
                            .put("type", antenna.blockType.toString()).put("color", antenna.color)
                            .put("note", antenna.note).put("hidden", antenna.hidden));
                list.put(new JSONObject().put("mac", device.macAddress).put("name", device.name)
                        .put("pin", device.passcode).put("antennas", antennas));
            }
        } catch (JSONException e) {
            // The checked JSON exception is rethrown unchecked, so callers need no handling and a
            // failed write stops at once instead of storing a partial list.
            throw new IllegalStateException(e);
        }
        // settingsBlocked is a Boolean that may be null, and null is stored as false. apply writes
        // in the background, so the preferences file may lag briefly behind memory.
        prefs.edit().putString("deviceId", AntennaCommands.deviceId)
                .putInt("antennaBand", AntennaCommands.alarmInterval)
                .putBoolean("blocked", AntennaCommands.settingsBlocked != null && AntennaCommands.settingsBlocked)
                .putString("devices", list.toString())
                .apply();
    }

    /**
     * Missing settings keys keep the current static values as defaults, except blocked, which
     * defaults to false. Any device entry missing a key makes getString or getInt throw, which
     * aborts the whole load. Each restored device starts connecting as soon as it is added.
     */
    private void load() {
        AntennaCommands.deviceId = prefs.getString("deviceId", AntennaCommands.deviceId);
        AntennaCommands.alarmInterval = prefs.getInt("antennaBand", AntennaCommands.alarmInterval);
        AntennaCommands.settingsBlocked = prefs.getBoolean("blocked", false);
        AntennaCommands.connections.clear();
        try {
            JSONArray list = new JSONArray(prefs.getString("devices", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject saved = list.getJSONObject(i);
                Device device = new Device(this);
                device.passcode = saved.getString("pin");
                device.name = saved.getString("name");
                String mac = saved.getString("mac");
                JSONArray antennas = saved.getJSONArray("antennas");
                for (int j = 0; j < antennas.length(); j++) {
                    JSONObject a = antennas.getJSONObject(j);
                    // The stored code is narrowed back to a byte and goes through newAntenna
                    // again, so DX type bits are folded in the same way as when the antenna was
                    // first saved.
                    device.antennas.add(newAntenna((byte) a.getInt("code"), a.getString("label"), mac, a.getString("type"),
                            a.getInt("color"), a.getString("note"), a.getBoolean("hidden")));
                }
                AntennaCommands.connections.add(device);
                device.connect(mac);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addLogEntry(AntennaLogEntry entry) {
        // Inserting at index 0 keeps the newest entry at the top of the log list.
        AntennaCommands.messages.add(0, entry);
        logAdapter.notifyDataSetChanged();
    }

    /**
     * Only three actions are handled and the rest are ignored. Received frames shorter than 2
     * bytes are dropped here, because onFrame reads data[1] without a check.
     */
    @Override
    public void onBroadcast(Device device, BluetoothDevice bd, byte[] data, String action, int status) {
        if (action.equals("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_RSSI")) {
            device.refreshLevel();
        } else if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")) {
            deviceAdapter.notifyDataSetChanged();
            // A lost link tells the PDY and antenna screens to close, while the main list has
            // already been redrawn to show the new state.
            if (status == BluetoothGatt.STATE_DISCONNECTED) {
                AntennaCommands.broadcastFlag(this, P + "ACTION_PDY", P + "EXTRA_CLOSE");
                AntennaCommands.broadcastFlag(this, P + "ACTION_ANTENNA", P + "EXTRA_CLOSE");
            }
        } else if (action.equals("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX") && data != null && data.length > 1) {
            onFrame(device, data);
        }
    }

    /**
     * The first byte selects the frame kind, and unknown kinds are ignored.
     */
    private void onFrame(Device device, byte[] data) {
        switch (data[0]) {
            case 0x48:
                // A second byte of 1 closes the PIN dialog. Only a device that is not yet saved
                // then opens the antenna screen in config mode. Any other value sends EXTRA_LOGIN
                // so the PIN screen asks again.
                if (data[1] == 1) {
                    AntennaCommands.broadcastFlag(this, P + "ACTION_PIN", P + "EXTRA_CLOSE");
                    if (!AntennaCommands.connections.contains(device))
                        startActivity(new Intent(this, AntennaActivity.class)
                                .putExtra(P + "EXTRA_CONFIG", true)
                                .putExtra(P + "EXTRA_MAC", device.macAddress));
                } else {
                    AntennaCommands.broadcastFlag(this, P + "ACTION_PIN", P + "EXTRA_LOGIN");
                }
                break;
            case 0x41:
            case 0x42:
                // The whole frame is forwarded to the antenna screen first. The bytes after the
                // kind are then read as records of 3 bytes (code, threat, signal) or 4 bytes (code
                // and three counts). A trailing partial record is skipped: a 10-byte block frame
                // gives records at offsets 1 and 5, and stops because 9 + 4 > 10.
                boolean blocks = data[0] == 0x42;
                AntennaCommands.broadcastByteArray(this, P + "ACTION_ANTENNA", P + (blocks ? "EXTRA_BLOCKS" : "EXTRA_CONFIG"), device.macAddress, data);
                int size = blocks ? 4 : 3;
                for (int from = 1; from + size <= data.length; from += size)
                    for (AntennaBlock antenna : device.antennas)
                        if (antenna.encodedValue == antenna.encode(data[from])) {
                            if (blocks) {
                                antenna.updateCounts(data[from + 1], data[from + 2], data[from + 3]);
                            } else {
                                antenna.updateSignals(data[from + 2], this, false);
                                AntennaBlock.ThreatType before = antenna.threatType;
                                AntennaBlock.ThreatType threat = antenna.updateThreats(data[from + 1], false);
                                // A log entry is added only when the threat changes to something
                                // other than taNone, so a repeated or cleared alarm adds nothing.
                                if (threat != before && threat != AntennaBlock.ThreatType.taNone)
                                    addLogEntry(new AntennaLogEntry(device.name, antenna.label, threat, antenna.note, antenna.isMmdSpecial(), antenna.color));
                            }
                        }
                break;
            case 0x58:
                // The countdown is read as unsigned, 0 to 255, so a byte of -1 gives 255. A 2-byte
                // frame gives 0, which disables the antenna.
                device.antennaId = data[1];
                device.countdown = data.length > 2 ? data[2] & 0xFF : 0;
                device.setAntennaEnabled(device.countdown > 0);
                break;
        }
    }

    /**
     * Scans for controllers; a pick asks for its PIN.
     */
    private void addDevice() {
        // The addresses list stays index-aligned with the rows of found, so the picked row index
        // gives the address for the PIN dialog. Repeated results and already known controllers are
        // skipped, and scanning stops when the dialog closes by any path.
        ArrayList<String> addresses = new ArrayList<>();
        ArrayAdapter<String> found = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress();
                if (addresses.contains(address) || findDevice(address) != null) return;
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                addresses.add(address);
                // A row shows the advertised name over the address, or only the address when the
                // scan record has no name.
                found.add((name == null ? "" : name + "\n") + address);
            }
        };
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(callback);
        new AlertDialog.Builder(this)
                .setTitle("Поиск устройств")
                .setAdapter(found, (dialog, which) -> PinDialog.newInstance(addresses.get(which)).show(getSupportFragmentManager(), "pin_fragment"))
                .setNegativeButton("Отмена", null)
                .setOnDismissListener(dialog -> scanner.stopScan(callback))
                .show();
    }

    /**
     * load must run before the adapters wrap AntennaCommands.connections and messages, because it
     * clears and refills the same list. The receiver is registered as not exported, so only
     * broadcasts from this app reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        setSupportActionBar(findViewById(R.id.toolbar));
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        load();
        deviceAdapter = new DeviceAdapter(this, R.layout.list_item_device, AntennaCommands.connections);
        ((ListView) findViewById(R.id.lvDevices)).setAdapter(deviceAdapter);
        logAdapter = new AntennaLogAdapter(this, R.layout.list_item_log, AntennaCommands.messages);
        ((ListView) findViewById(R.id.lvLog)).setAdapter(logAdapter);
        ContextCompat.registerReceiver(this, sendReceiver, new IntentFilter(P + "ACTION_SEND"), ContextCompat.RECEIVER_NOT_EXPORTED);

        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        // One missing permission is enough to request all three together, and the break keeps the
        // request from being made more than once.
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                break;
            }
    }

    /**
     * The receiver is removed first so no request arrives while the connections are closing. The
     * pending connection is closed as well and its slot cleared, because it is not in the saved
     * list.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(sendReceiver);
        for (Device device : AntennaCommands.connections) {
            device.cancelTimer();
            device.close();
        }
        if (AntennaCommands.activeConnection != null) {
            AntennaCommands.activeConnection.cancelTimer();
            AntennaCommands.activeConnection.close();
            AntennaCommands.activeConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_main, menu);
        return true;
    }

    /**
     * The result of super is returned for every item, including the ones handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.miAdd) addDevice();
        else if (item.getItemId() == R.id.miPhoneId) PhoneIdDialog.newInstance().show(getSupportFragmentManager(), "phone_id_fragment");
        else if (item.getItemId() == R.id.miSettings) startActivity(new Intent(this, SettingsActivity.class));
        return super.onOptionsItemSelected(item);
    }
}
