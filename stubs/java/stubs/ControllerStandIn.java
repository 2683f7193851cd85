package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the antenna alarm controller (a Bluetooth LE device): it plays the remote side of
 * Robolectric's Bluetooth shadows. It is found by a scan, accepts a connection, offers the UART
 * service, answers the login packet with its PIN, sends its antenna table (0x41) and block table
 * (0x42) after login and whenever it is told that a status changed, and keeps every frame that
 * the phone wrote to it.
 */
public class ControllerStandIn {
    static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name, address;
    public String pin;
    /** Per antenna: code, threat, signal. */
    public byte[] antennas;
    /** Per DX block: code, noise, forward, backward; empty for a controller without blocks. */
    public byte[] blocks = new byte[0];
    /** Every frame the phone wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();
    public boolean loggedIn;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic tx;

    public ControllerStandIn(String name, String address, String pin, byte... antennas) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        this.antennas = antennas;
    }

    /** Puts the controller in reach: connections to its address reach it, and scans find it. */
    public ControllerStandIn install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ScanRecord record = advertisement(name);
        ScanResult result = new ScanResult(device, record, -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) callback.onScanResult(1, result);
        return this;
    }

    private static ScanRecord advertisement(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = name.getBytes();
        out.write(text.length + 1);
        out.write(0x09); // complete local name
        out.write(text, 0, text.length);
        try {
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) out.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setRssi(-70);
        shadow.setGattCallback(new Link());
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Drops the link as a controller out of reach would. */
    public void disconnect() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.notifyDisconnection(address);
    }

    public void setRssi(int rssi) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).setRssi(rssi);
    }

    /** The controller's status changed: it sends its tables again. */
    public void statusChanged() {
        if (!loggedIn) return;
        send(frame((byte) 0x41, antennas));
        if (blocks.length > 0) send(frame((byte) 0x42, blocks));
    }

    /** Sends one frame to the phone as a notification. */
    public void send(byte... frame) {
        phone.onCharacteristicChanged(gatt, tx, frame);
    }

    private static byte[] frame(byte kind, byte[] body) {
        byte[] frame = new byte[body.length + 1];
        frame[0] = kind;
        System.arraycopy(body, 0, frame, 1, body.length);
        return frame;
    }

    private void onWrite(byte[] data) {
        received.add(data);
        if (data.length > 4 && data[0] == 0x48) {
            StringBuilder typed = new StringBuilder();
            for (int i = 1; i <= 4; i++) typed.append((char) ('0' + data[i]));
            loggedIn = typed.toString().equals(pin);
            send((byte) 0x48, (byte) (loggedIn ? 1 : 0));
            statusChanged();
        }
    }

    /** The phone's side of the link, with the controller listening to the writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            phone.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> onWrite(data));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }
    }
}
