/*
 * Checks helper rules without starting any screen: bit packing of the antenna type, the login
 * packet, tag parsing, command broadcasts, antenna code decoding, threat timing, DX counts, the
 * IntRange type and the scheduler's priority. Most tests call static AntennaCommands methods or
 * build an AntennaBlock directly, then compare bytes, strings or view contents. Where a method
 * writes to views, the views are attached by hand. Two tests change static AntennaCommands fields,
 * deviceId and alarmInterval, and the threat test sets alarmInterval back to 1 at its end.
 */
package com.melmelin.magnumconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.magnumconnect.antenna.AntennaBlock;
import com.melmelin.magnumconnect.antenna.AntennaBlock.BlockType;
import com.melmelin.magnumconnect.antenna.AntennaBlock.ThreatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import app.dispatch.Scheduler;
import app.range.IntRange;
import app.state.AntennaCommands;
import app.state.BitFlags;

/** The rules that the jobs rest on: packets, codes, threats, ranges and the scheduler. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bitFlagsPutTheTypeInTheTopBitsOfTheByte() {
        // With low bits 5, tdDX20 adds 0x60 and tdDX8 adds 0x20 on top, giving 0x65 and 0x25;
        // tdNone clears them back to 0x05.
        BitFlags flags = new BitFlags(5);
        flags.setAntennaType(BlockType.tdDX20);
        assertEquals((byte) 0x65, (byte) flags.toByte());
        flags.setAntennaType(BlockType.tdDX8);
        assertEquals((byte) 0x25, (byte) flags.toByte());
        flags.setAntennaType(BlockType.tdNone);
        assertEquals((byte) 0x05, (byte) flags.toByte());
        // Bit 0 is the most significant bit of the int and index 32 is rejected, so valid indexes
        // run from 0 to 31.
        assertTrue(new BitFlags(0x80000000).getBit(0));
        assertThrows(IllegalArgumentException.class, () -> flags.getBit(32));
        // Each DX type written by BitFlags must be read back unchanged by toAntennaType.
        for (BlockType type : new BlockType[]{BlockType.tdDX8, BlockType.tdDX16, BlockType.tdDX20, BlockType.tdDX24, BlockType.tdDX32}) {
            flags.setAntennaType(type);
            assertEquals(type, AntennaCommands.toAntennaType(flags.toByte()));
        }
        // 0xE0, with all three top bits set, still reads as tdDX8.
        assertEquals(BlockType.tdDX8, AntennaCommands.toAntennaType((byte) 0xE0));
    }

    @Test
    public void loginPacketLayout() {
        // The ID "a1b2c3" shows up twice in the packet: as bytes A1 B2 C3 at 5 to 7, zero-padded
        // to byte 10, and as text at 11 to 26, padded with '0' to 16 characters.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AntennaCommands.deviceId = "Телефон#100000000042";
        // Byte 0 is 0x48, and PIN "1234" becomes the values 1, 2, 3, 4 in bytes 1 to 4.
        byte[] packet = AntennaCommands.buildPacket("1234", app);
        assertEquals(67, packet.length);
        assertArrayEquals(new byte[]{0x48, 1, 2, 3, 4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0, 0, 0}, Arrays.copyOf(packet, 11));
        assertEquals("a1b2c30000000000", new String(packet, 11, 16));
        // The 20-character phone id starts at byte 27 with one byte per character, so its last '2'
        // sits at 27 + 19 = 46 and byte 47 is zero.
        assertEquals((byte) 0xD2, packet[27]);
        assertEquals('2', packet[46]);
        assertEquals(0, packet[47]);
        // A three-digit PIN leaves byte 1 zero.
        assertEquals(0, AntennaCommands.buildPacket("123", app)[1]);
    }

    @Test
    public void parseHelpers() {
        // A missing closing tag gives the default, while 300 does not fit a signed byte, so
        // parsing throws NumberFormatException.
        assertEquals(12, AntennaCommands.parseByteBetween("<n>12</n>", "<n>", "</n>", (byte) 1));
        assertEquals(1, AntennaCommands.parseByteBetween("<n>12", "<n>", "</n>", (byte) 1));
        assertThrows(NumberFormatException.class, () -> AntennaCommands.parseByteBetween("<n>300</n>", "<n>", "</n>", (byte) 1));
        assertEquals("1.2", AntennaCommands.extractBetween("<version>1.2</version>", "<version>", "</version>"));
        // extractBetween returns "" when the end tag is missing, and the OrDefault form returns
        // its default when the tags are absent.
        assertEquals("", AntennaCommands.extractBetween("<version>1.2", "<version>", "</version>"));
        assertEquals("x", AntennaCommands.extractBetweenOrDefault("1.2", "<v>", "</v>", "x"));
    }

    @Test
    public void broadcastsCarryThePackageAndTheMac() {
        // The value 300 goes out as its low byte 44 (300 − 256), after 0xA8 and before the command
        // byte 4.
        AntennaCommands.sendCommand(app, (byte) 4, 300, null, "C4:7F:51:00:00:01", "");
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The broadcast is limited to the app's own package and carries the MAC as a string extra.
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals("C4:7F:51:00:00:01", sent.getStringExtra("example.android.nordic.EXTRA_MAC"));
        assertArrayEquals(new byte[]{(byte) 0xA8, 44, 4, 0}, sent.getByteArrayExtra("example.android.nordic.EXTRA_BYTE"));
        // broadcastWithMac sends the named extra along with the MAC.
        AntennaCommands.broadcastWithMac(app, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_DELETE", "m");
        Intent delete = shadowOf(app).getBroadcastIntents().get(1);
        assertTrue(delete.hasExtra("example.android.nordic.EXTRA_DELETE"));
        assertEquals("m", delete.getStringExtra("example.android.nordic.EXTRA_MAC"));
    }

    @Test
    public void codesDecodeToTypesAndNumbers() {
        // Codes decode by range: 99 stays PKS number 99, 141 is MMD number 41 and 210 is RF number
        // 10.
        AntennaBlock pks = new AntennaBlock((byte) 99, "m", true, BlockType.tdNone, false);
        AntennaBlock mmd = new AntennaBlock((byte) 141, "m", true, BlockType.tdNone, false);
        AntennaBlock rf = new AntennaBlock((byte) 210, "m", true, BlockType.tdNone, false);
        // For 0x83 the kept type is tdDX24 although tdDX8 is passed in, with value 3 and the label
        // built from it.
        AntennaBlock dx = new AntennaBlock((byte) 0x83, "m", true, BlockType.tdDX8, false);
        assertEquals(BlockType.tdPKS, pks.blockType);
        assertEquals(99, pks.number);
        assertEquals(BlockType.tdMMD, mmd.blockType);
        assertEquals(41, mmd.number);
        assertTrue(mmd.isMmdSpecial());
        // 141 counts as an MMD special code, but 144 does not.
        assertFalse(new AntennaBlock((byte) 144, "m", true, BlockType.tdNone, false).isMmdSpecial());
        assertEquals(BlockType.tdRF, rf.blockType);
        assertEquals(10, rf.number);
        assertEquals(BlockType.tdDX24, dx.blockType);
        assertEquals(3, dx.encodedValue);
        assertEquals("Блок 3", dx.label);
        // matchesCode accepts 0xA3, which has the same low value 3, but not 0xA4; encode maps 0x63
        // to 3 for a DX block and leaves it unchanged for PKS.
        assertTrue(dx.matchesCode((byte) 0xA3));
        assertFalse(dx.matchesCode((byte) 0xA4));
        assertEquals(3, dx.encode(0x63));
        assertEquals((byte) 0x63, pks.encode(0x63));
    }

    /**
     * Gives the block the title, row and cardio views that updateThreats writes to, with the title
     * nested inside an inner layout.
     */
    private AntennaBlock shown(AntennaBlock block) {
        LinearLayout row = new LinearLayout(app);
        LinearLayout inner = new LinearLayout(app);
        block.titleView = new TextView(app);
        block.rowView = new TextView(app);
        block.cardioCheckBox = new CheckBox(app);
        inner.addView(block.titleView);
        row.addView(inner);
        return block;
    }

    @Test
    public void threatClearsOnlyAfterTheIntervalOfItsBand() {
        AntennaBlock block = shown(new AntennaBlock((byte) 5, "m", true, BlockType.tdNone, false));
        // alarmInterval is static; at 2, a threat followed by state 0 still holds 7 seconds later
        // and clears only at 8.1 seconds.
        AntennaCommands.alarmInterval = 2;
        assertEquals(ThreatType.taMagnet, block.updateThreats((byte) 2, false));
        assertEquals(0xFF58DD1F, block.titleView.getCurrentTextColor());
        assertEquals(ThreatType.taMagnet, block.updateThreats((byte) 0, false));
        // Moving lastUpdate back in time replaces actually waiting.
        block.lastUpdate = new Date(System.currentTimeMillis() - 7000);
        assertEquals(ThreatType.taMagnet, block.updateThreats((byte) 0, false));
        block.lastUpdate = new Date(System.currentTimeMillis() - 8100);
        // The row's tag is set to a Device holding this block before the report that clears the
        // threat.
        block.rowView.setTag(deviceWith(block));
        assertEquals(ThreatType.taNone, block.updateThreats((byte) 0, false));
        assertEquals(Color.BLACK, block.titleView.getCurrentTextColor());
        // State 7 on this code gives taPKS, while state 3 on the MMD code 120 gives taMagnet.
        assertEquals(ThreatType.taPKS, block.updateThreats((byte) 7, false));
        AntennaBlock mmd = shown(new AntennaBlock((byte) 120, "m", true, BlockType.tdNone, false));
        assertEquals(ThreatType.taMagnet, mmd.updateThreats((byte) 3, false));
        AntennaCommands.alarmInterval = 1;
    }

    /**
     * Builds DeviceActivity without running its lifecycle, adds the block and cancels the device's
     * timer so it does not fire during the test.
     */
    private antenna.log.Device deviceWith(AntennaBlock block) {
        antenna.log.Device device = new antenna.log.Device(
                org.robolectric.Robolectric.buildActivity(com.melmelin.magnumconnect.device.DeviceActivity.class).get());
        device.antennas.add(block);
        device.cancelTimer();
        return device;
    }

    @Test
    public void dxCountsFollowTheBlockType() {
        // 0x61 carries the bits BitFlags writes for tdDX20 (0x60), so the total is 20 although
        // tdDX8 is passed; free is 20 − 2 − 3 − 1 = 14, and the two shown counts are the second
        // and third arguments.
        AntennaBlock dx = new AntennaBlock((byte) 0x61, "m", true, BlockType.tdDX8, false);
        dx.firstCountView = new TextView(app);
        dx.secondCountView = new TextView(app);
        dx.freeCountView = new TextView(app);
        dx.totalCountView = new TextView(app);
        dx.updateCounts(2, 3, 1);
        assertEquals("20", dx.totalCountView.getText().toString());
        assertEquals("14", dx.freeCountView.getText().toString());
        assertEquals("3", dx.firstCountView.getText().toString());
        assertEquals("1", dx.secondCountView.getText().toString());
    }

    @Test
    public void intRangeRules() {
        // A start past its end is empty, equals the shared empty range and hashes to -1; a
        // non-empty range hashes to 31 × start + end, here 31 × 2 + 4 = 66.
        assertEquals(new IntRange(5, 3), IntRange.Companion.getEmpty());
        assertEquals(-1, new IntRange(5, 3).hashCode());
        assertEquals(66, new IntRange(2, 4).hashCode());
        assertNotEquals(new IntRange(2, 4), new IntRange(2, 5));
        // Both ends are included, and toString joins them with "..".
        assertTrue(new IntRange(2, 4).contains(4));
        assertFalse(new IntRange(2, 4).contains(5));
        assertFalse(IntRange.emptyRange().contains(0));
        assertEquals("2..4", new IntRange(2, 4).toString());
    }

    @Test
    public void schedulersReportTheCurrentThreadsPriority() throws Exception {
        // The priority reported is the calling thread's own, so a thread set to 3 sees 3 from both
        // getInstance and defaultScheduler.
        assertEquals(Thread.currentThread().getPriority(), Scheduler.getInstance().getPriority());
        int[] seen = new int[2];
        Thread thread = new Thread(() -> {
            seen[0] = Scheduler.getInstance().getPriority();
            seen[1] = Scheduler.defaultScheduler.getPriority();
        });
        thread.setPriority(3);
        thread.start();
        thread.join();
        assertArrayEquals(new int[]{3, 3}, seen);
    }
}
