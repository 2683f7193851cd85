/*
 * Manages one BLE link, built on BleManager, to a UART-style peripheral chosen by MAC address.
 * connect enqueues a connection and starts a timer that ticks every 990 ms. On each tick it either
 * reconnects while the link is not ready, or decrements the countdown, broadcasts it with the
 * antenna id and MAC, and requests RSSI. The GATT handler finds the write and notify
 * characteristics, sends the passcode packet and forwards notifications to the listener; RSSI
 * results and connection changes reach the same listener. The connected flag pairs onDeviceReady
 * with onDeviceDisconnected.
 */
package antenna.log;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.state.AntennaCommands;
import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.RssiCallback;
import no.nordicsemi.android.ble.data.Data;

import com.melmelin.magnumconnect.antenna.AntennaBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// Connects to the device over the UART service, polls it periodically and
// forwards received data, RSSI and connection state to the listener.

public class Device extends BleManager implements Serializable, BleManagerCallbacks {
	/**
	 * This is the constructor's context cast to the interface, so a context that does not
	 * implement BroadcastListener makes construction throw ClassCastException.
	 */
	private final BroadcastListener listener;
	/**
	 * Both characteristics are set in isRequiredServiceSupported and cleared in
	 * onServicesInvalidated. Both being non-null is part of isLinkReady.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

	public BluetoothDevice device;

	public final ArrayList<AntennaBlock> antennas = new ArrayList<>();

	public ImageView levelIcon;
	public TextView levelText;
	/**
	 * Set to zero when setAntennaEnabled(false) is called, and compared against each
	 * AntennaBlock's encodedValue to pick which cardio checkbox is shown.
	 */
	public byte antennaId;
	public int rssi;

	public String passcode = "";
	public String name = "";
	public String macAddress = "";

	/**
	 * Decremented once per tick while the link is ready, stopping at 0, and sent in each antenna
	 * broadcast.
	 */
	public int countdown = 0;

	public boolean enabled = true;
	public boolean active = false;
	public boolean paused = false;

	/**
	 * Once cancelled, a Timer rejects new tasks, so connect must not run on this instance after
	 * cancelTimer or retry.
	 */
	private final Timer timer;
	private boolean connected = false;
	/**
	 * Starts at -255, which computeLevel never returns (its range is 0 to 100), so the first
	 * refreshLevel with views attached always updates them.
	 */
	private int lastLevel = -255;

	private final RssiListener rssiListener = new RssiListener();


	class PollTask extends TimerTask {

		@Override
		public void run() {
			// While the link is not ready, each tick tries to reconnect. A MAC address whose
			// length is not 17 characters, as in "AA:BB:CC:DD:EE:FF", skips the tick.
			if (!isLinkReady()) {
				if (macAddress == null || macAddress.length() != 17) {
					return;
				}

				// Discovery starts only if scan permission is granted or the platform is below
				// Android 12, and only if discovery is not already running.
				if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
						|| Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
						&& !BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
					BluetoothAdapter.getDefaultAdapter().startDiscovery();
				}

				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
				// Each tick enqueues a new connection request with up to 5 retries, 150 ms apart.
				connect(device).useAutoConnect(false).retry(5, 150).enqueue();
			} else {
				// countdown never goes below zero.
				if (countdown > 0) countdown -= 1;

				Intent i = new Intent("example.android.nordic.ACTION_ANTENNA");
				i.putExtra("example.android.nordic.EXTRA_CARDIO_VALUE_ANT", antennaId);
				i.putExtra("example.android.nordic.EXTRA_CARDIO_VALUE", countdown);
				i.putExtra("example.android.nordic.EXTRA_MAC", macAddress);
				getContext().sendBroadcast(i);

				// The result arrives in RssiListener, which stores it in rssi and forwards it to
				// the listener.
				readRssi().with(rssiListener).enqueue();
			}
		}
	}

	/**
	 * Creates the device and, if the given MAC address is valid, starts connecting to it.
	 *
	 * @param layoutContainer context that also implements {@link BroadcastListener}
	 * @param macAddress      the mac address of device
	 */
	public Device(Context layoutContainer, String macAddress) {
		// Shares the listener, callback and timer setup with the single-argument constructor.
		this(layoutContainer);

		this.macAddress = macAddress;

		// An invalid MAC address is still stored, but nothing connects and the poll timer does not
		// start.
		if (macAddress == null || macAddress.length() != 17) {
			return;
		}

		connect(this.macAddress);
	}

	public Device(Context layoutContainer) {
		super(layoutContainer);
		listener = (BroadcastListener) layoutContainer;
		setGattCallbacks(this);

		timer = new Timer();
	}

	public void cancelTimer() {
		timer.cancel();
	}

	public void connect(String macAddress) {
		this.macAddress = macAddress;

		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		connect(device).useAutoConnect(false).retry(5, 100).enqueue();

		// The first tick runs 990 ms after the call and then every 990 ms. Each call to connect
		// schedules one more PollTask on the same timer.
		timer.schedule(new PollTask(), 990, 990);
	}

	public boolean isLinkReady() {
		// Ready only after both UART characteristics were found and isConnected() holds.
		return device != null && writeCharacteristic != null && notifyCharacteristic != null && isConnected();
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return new GattHandler();
	}

	/**
	 * Stops polling, then tears down the link. If it is already disconnected or disconnecting, it
	 * is closed and the disconnect is reported directly; otherwise a disconnect request is
	 * enqueued.
	 */
	public void retry() {
		cancelTimer();

		final int state = getConnectionState();
		switch (state) {
			// Calling onDeviceDisconnected directly reports the disconnect only if the connected flag is still set.
			case BluetoothGatt.STATE_DISCONNECTED:
			case BluetoothGatt.STATE_DISCONNECTING:
				close();
				onDeviceDisconnected(device);
				break;
			default:
				super.disconnect().enqueue();
		}
	}

	/**
	 * Returns true if the first antenna in the list exists and is a DxBlock.
	 */
	public boolean hasActiveAntenna() {
		return !antennas.isEmpty() && (antennas.get(0).isDxBlock());
	}

	@SuppressLint("SetTextI18n")
	public int refreshLevel() {
		final int level = computeLevel();
		// Views are updated only when both are attached and the level has changed. With no views
		// attached, the method returns -255 until a level has been shown.
		if (levelIcon != null && levelText != null && level != lastLevel) {
			lastLevel = level;
			levelIcon.setImageLevel(level);
			levelText.setText(level + "%");
			// When the link is not ready the level is 0 and the percent text is hidden.
			levelText.setVisibility(isLinkReady() ? View.VISIBLE : View.GONE);
		}

		return lastLevel;
	}

	public interface BroadcastListener {
		void onBroadcast(Device device, BluetoothDevice bd, byte[] data, String action, int status);
	}

	public void broadcastUartRx(BluetoothDevice device, byte[] data) {
		// Passes the raw notification bytes with status 0.
		listener.onBroadcast(this, device, data, "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX", 0);
	}

	public void writeBytes(byte[] bytes) {
		if (writeCharacteristic != null) {
			writeCharacteristic(writeCharacteristic, bytes).enqueue();
		}
	}

	private class RssiListener implements RssiCallback {
		@Override
		public void onRssiRead(BluetoothDevice device, int rssi) {
			Device.this.rssi = rssi;
			listener.onBroadcast(Device.this, device, null, "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_RSSI", rssi);
		}
	}

	public int computeLevel() {
		// RSSI is mapped as (rssi + 100) * 1.6, clamped to 0 to 100: -100 dBm gives 0, -60 gives
		// 64, and -37.5 or stronger gives 100. It returns 0 while the link is not ready.
		return isLinkReady() ? (int) Math.max(Math.min((this.rssi + 100) * 1.6, 100), 0) : 0;
	}

	public void dispatch(BluetoothDevice device, byte[] data, String action, int connectionState) {
		if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")) {
			// For a disconnect, an intent asking for a toast is sent before the listener is told.
			if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {
				final Intent i = new Intent("example.android.nordic.ACTION_SEND");
				i.putExtra("example.android.nordic.EXTRA_TOAST", "Устройство отключено");
				getContext().sendBroadcast(i);
			}
		}

		listener.onBroadcast(this, device, data, action, connectionState);
	}

	/**
	 * Turning the antenna off clears antennaId. The cardio checkbox is shown only for the antenna
	 * whose encodedValue equals antennaId while active; all others are hidden.
	 */
	public void setAntennaEnabled(boolean yes) {
		active = yes;
		if (!active)
			antennaId = (byte) 0x00;

		for (final AntennaBlock antenna : antennas) {
			final View view = antenna.cardioCheckBox;
			if (view != null) {
				if (antennaId == antenna.encodedValue && active) view.setVisibility(View.VISIBLE);
				else view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDeviceConnecting(BluetoothDevice device) {

	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {

	}

	@Override
	public void onDeviceDisconnecting(BluetoothDevice device) {

	}

	@Override
	public void onLinkLossOccurred(BluetoothDevice device) {

	}

	@Override
	public void onBondingRequired(BluetoothDevice device) {

	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {
		// Sets the flag that onDeviceDisconnected checks, then reports connection-state value 1.
		connected = true;

		dispatch(device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 1);
	}

	@Override
	public void onBonded(BluetoothDevice bd) {

	}

	@Override
	public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

	}

	@Override
	public void onError(BluetoothDevice device, String message, int errorCode) {
	}

	@Override
	public void onBatteryValueReceived(BluetoothDevice device, int batteryLevel) {

	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
		return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(device);
	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		// The flag makes the reset and the disconnect report happen once per connection, even if this
		// is called again.
		if (connected) {
			for (AntennaBlock antenna : antennas) {
				antenna.reset();
			}
			dispatch(device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", BluetoothGatt.STATE_DISCONNECTED);
			connected = false;
		}
	}

	@Override
	public void onBondingFailed(BluetoothDevice bd) {

	}

	@Override
	public void onDeviceNotSupported(BluetoothDevice device) {

	}

	private class GattHandler extends BleManagerGattCallback {

		private void onUartData(BluetoothDevice device, Data data) {
			broadcastUartRx(device, data.getValue());
		}

		@Override
		protected void initialize() {
			// UART
			Device.this.setNotificationCallback(notifyCharacteristic).with((device, data) -> onUartData(device, data));
			Device.this.requestMtu(260).enqueue();
			Device.this.enableNotifications(notifyCharacteristic).enqueue();
		}

		@Override
		protected void onServicesInvalidated() {
			// Clearing these makes isLinkReady() false, so the poll task goes back to reconnecting.
			writeCharacteristic = null;
			notifyCharacteristic = null;
		}

		@Override
		public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
			// These fixed service and characteristic UUIDs decide which peripherals count as
			// supported.
			final UUID uuidService = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
			final UUID UUID_WRITE_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
			final UUID UUID_NOTIFY_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

			final BluetoothGattService uartService = gatt.getService(uuidService);
			if (uartService != null) {
				writeCharacteristic = uartService.getCharacteristic(UUID_WRITE_CHAR);
				notifyCharacteristic = uartService.getCharacteristic(UUID_NOTIFY_CHAR);

				if (writeCharacteristic != null) {
					writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
			}

			// Send the passcode packet once both characteristics are found
			if (writeCharacteristic != null && notifyCharacteristic != null) {
				// A blank passcode skips both the passcode packet and the first RSSI read.
				if (!passcode.isBlank()) {
					writeBytes(AntennaCommands.buildPacket(passcode, Device.this.getContext()));
					Device.this.readRssi().with(rssiListener).enqueue();
				}
			}

			// Returning false makes BleManager treat the device as not supported.
			return writeCharacteristic != null && notifyCharacteristic != null;
		}
	}
}
