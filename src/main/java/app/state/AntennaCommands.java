/*
 * Holds app-wide static state for antenna connections. It also builds antenna packets, decodes
 * antenna type bits, pulls values out of delimited text and sends broadcasts scoped to this app's
 * own package. sendCommand packs a four-byte command and hands it to broadcastByteArray with the
 * target MAC, so a receiver of that action inside the same app must deliver it. buildPacket
 * combines a four-digit code, getAndroidId and deviceId into a fixed 67-byte array. The static
 * fields are shared by every caller in the process; connections is final, so its contents can
 * change but the list itself is never replaced.
 */
package app.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import antenna.log.AntennaLogEntry;
import antenna.log.Device;

import com.melmelin.magnumconnect.antenna.AntennaBlock;

public class AntennaCommands {

    /**
     * A Boolean wrapper that starts as null, unlike sending, which starts as false.
     */
    public static Boolean settingsBlocked;
    public static Boolean sending = false;
    @SuppressLint("StaticFieldLeak")
    public static Device activeConnection = null;
    public static final ArrayList<Device> connections = new ArrayList<>();
    public static ArrayList<AntennaLogEntry> messages = new ArrayList<>();
    public static String updateSize = "";
    /**
     * Random.nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the number runs from
     * 100000000000 to 102147483646 and always has 12 digits. With the 8-character prefix the
     * generated id is 20 characters, which Cp1251 encodes as exactly the 20 bytes that buildPacket
     * copies.
     */
    public static String deviceId = "Телефон#" + (100000000000L + new Random().nextInt(Integer.MAX_VALUE));
    public static String latestVersion = "";
    public static int alarmInterval = 1;

    /**
     * A null connection counts as ready, so the command is still broadcast; otherwise the device
     * link must be ready. The payload is 0xA8, the low 8 bits of parameter (300 becomes 44), the
     * command byte and a trailing 0. An empty toastMessage sends without a toast, because
     * showToast skips empty text.
     */
    public static void sendCommand(Context context, byte command, int parameter, Device connection, String mac, String toastMessage) {
        if(connection == null || connection.isLinkReady()) {
            AntennaCommands.broadcastByteArray(context, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_BYTE",
                    mac, new byte[]{(byte) 0xA8, (byte) parameter, command, 0});
            AntennaCommands.showToast(context, toastMessage);
        }
        else
            AntennaCommands.showToast(context, "Устройство не подключено!");
    }

    // Layout: marker byte, 4 code digits, 6 bytes of the hex-decoded id, 16 id characters, 20 bytes of deviceId in Cp1251
    public static byte[] buildPacket(String authCode, Context context) {
        // Bytes 47 to 66 are never written and stay zero.
        byte[] packet = new byte[67];
        packet[0] = (byte) 0x48;
        // Each digit character becomes its numeric value ('7' - 48 = 7); a code of any other
        // length leaves bytes 1 to 4 zero.
        if (authCode.length() == 4) {
            for (int i = 0; i < authCode.length(); i++) {
                packet[i + 1] = (byte)(authCode.charAt(i) - 48);
            }
        }
        StringBuilder androidId = new StringBuilder(AntennaCommands.getAndroidId(context));
        // Padding to 16 characters with '0' lets the hex loop and the 16-byte copy below read a
        // short id without running past its end; a longer id is cut to its first 16 characters by
        // the copy.
        while (androidId.length() < 16)
            androidId.append("0");
        // Each pair of hex characters becomes one byte, e.g. "a1" gives (10 << 4) + 1 = 0xA1, so
        // the first 12 characters fill bytes 5 to 10.
        for (int i = 0; i < 12; i += 2) {
            packet[5 + i/2] = (byte) ((Character.digit(androidId.charAt(i), 16) << 4) + Character.digit(androidId.charAt(i+1), 16));
        }
        try {
            System.arraycopy(androidId.toString().getBytes(), 0, packet, 11, 16);
            // Cp1251 is requested by name, which forces the checked UnsupportedEncodingException
            // to be caught; had it been thrown, bytes 27 to 46 would stay zero.
            System.arraycopy(deviceId.getBytes("Cp1251"), 0, packet, 27, 20);
        } catch (UnsupportedEncodingException ignored) {

        }
        return packet;
    }

    // The antenna type is held in the top three bits
    public static AntennaBlock.BlockType toAntennaType(byte data) {
        // Masking with 0xFF first stops sign extension: byte 0x80 is -128 as an int and would
        // shift to -4, but masked it gives 128 >> 5 = 4, which is tdDX24. Values 0, 1, 6 and 7 all
        // fall to tdDX8, and BitFlags.setAntennaType writes the same codes.
        switch (((int)data & 0x000000FF) >> 5) {
            case 2:
                return AntennaBlock.BlockType.tdDX16;
            case 3:
                return AntennaBlock.BlockType.tdDX20;
            case 4:
                return AntennaBlock.BlockType.tdDX24;
            case 5:
                return AntennaBlock.BlockType.tdDX32;
            default:
                return AntennaBlock.BlockType.tdDX8;
        }
    }

    public static void showToast(Context context, String message) {
        // Lets callers pass an empty message to suppress the toast.
        if (message.isEmpty()) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // The returned id feeds buildPacket, which pads it or cuts it to 16 characters.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses the first occurrence of start and of end, so end must come after start. The text
     * between them must parse as a decimal byte from -128 to 127 or Byte.parseByte throws
     * NumberFormatException; e.g. "[5]" with "[" and "]" gives 5.
     */
    public static byte parseByteBetween(String input, String start, String end, byte defaultValue) {
        if (input.contains(start) && input.contains(end))
            return Byte.parseByte(input.substring(input.indexOf(start) + start.length(), input.indexOf(end)));
        else
            return defaultValue;
    }

    /**
     * Uses the same search as parseByteBetween but returns the raw text, or an empty string when
     * either marker is missing.
     */
    public static String extractBetween(String input, String start, String end) {
        if (input.contains(start) && input.contains(end))
            return input.substring(input.indexOf(start) + start.length(), input.indexOf(end));
        else
            return "";
    }

    /**
     * Works like extractBetween, except the caller chooses the value returned when a marker is
     * missing.
     */
    public static String extractBetweenOrDefault(String input, String start, String end, String defaultValue) {
        if (input.contains(start) && input.contains(end))
            return input.substring(input.indexOf(start) + start.length(), input.indexOf(end));
        else
            return defaultValue;
    }

    /**
     * setPackage limits delivery to receivers in this app; the extra always carries the constant 0
     * and serves only as a flag.
     */
    public static void broadcastFlag(Context context, String action, String key) {
        final Intent data = new Intent(action);
        data.setPackage(context.getPackageName());
        data.putExtra(key, 0);
        context.sendBroadcast(data);
    }

    /**
     * Uses the same flag form as broadcastFlag, plus the target MAC under the EXTRA_MAC key that
     * the later helpers share.
     */
    public static void broadcastWithMac(Context context, String action, String key, String macAddress) {
        final Intent data = new Intent(action);
        data.setPackage(context.getPackageName());
        data.putExtra(key, 0);
        data.putExtra("example.android.nordic.EXTRA_MAC", macAddress);
        context.sendBroadcast(data);
    }

    public static void broadcastIntExtra(Context context, String action, String key, String macAddress, int value) {
        final Intent data = new Intent(action);
        data.setPackage(context.getPackageName());
        data.putExtra(key, value);
        data.putExtra("example.android.nordic.EXTRA_MAC", macAddress);
        context.sendBroadcast(data);
    }

    public static void broadcastStringExtra(Context context, String action, String key, String macAddress, String value) {
        final Intent data = new Intent(action);
        data.setPackage(context.getPackageName());
        data.putExtra(key, value);
        data.putExtra("example.android.nordic.EXTRA_MAC", macAddress);
        context.sendBroadcast(data);
    }

    /**
     * sendCommand delivers its four-byte commands through this helper.
     */
    public static void broadcastByteArray(Context context, String action, String key, String macAddress, byte[] value) {
        final Intent data = new Intent(action);
        data.setPackage(context.getPackageName());
        data.putExtra(key, value);
        data.putExtra("example.android.nordic.EXTRA_MAC", macAddress);
        context.sendBroadcast(data);
    }
}
