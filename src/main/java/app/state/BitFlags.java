/*
 * Wraps an int as 32 addressable bit flags. It packs an antenna type into positions 24 to 26, so
 * toByte yields the byte form that AntennaCommands.toAntennaType decodes.
 */
package app.state;

import com.melmelin.magnumconnect.antenna.AntennaBlock;

public class BitFlags {
    private int bits;

    public BitFlags(int bits) {
        this.bits = bits;
    }

    // Position 0 is the most significant bit
    private int bitMask(int position) {
        // Positions outside 0 to 31 throw before any shift is done.
        if (position < 0 || position > Integer.SIZE - 1)
            throw new IllegalArgumentException("Illegal boolean address" + position);
        // The unsigned shift keeps the result a single bit: position 26 gives 0x80000000 >>> 26 =
        // 0x20, and position 24 gives 0x80.
        return Integer.MIN_VALUE >>> position;
    }

    public boolean getBit(int position) {
        int b = bitMask(position);
        return (bits & b) != 0;
    }

    public void clearBit(int position) {
        int b = bitMask(position);
        bits = bits & ~b;
    }

    public void setBit(int position) {
        int b = bitMask(position);
        bits = bits | b;
    }

    public void setAntennaType(AntennaBlock.BlockType type) {
        // The three type bits are cleared first so a new type replaces an old one. For example,
        // tdDX20 sets 0x40 | 0x20 = 0x60, which toAntennaType reads back as 0x60 >> 5 = 3.
        clearBit(24);
        clearBit(25);
        clearBit(26);
        switch (type) {
            case tdDX8:
                setBit(26);
                break;
            case tdDX16:
                setBit(25);
                break;
            case tdDX20:
                setBit(25);
                setBit(26);
                break;
            case tdDX24:
                setBit(24);
                break;
            case tdDX32:
                setBit(24);
                setBit(26);
                break;
        }
    }

    public Byte toByte() {
        // Keeps only the low 8 bits, which are positions 24 to 31.
        return (byte)bits;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i=0;i<=Integer.SIZE - 1;i++) {
            text.append(i);
            text.append(" = ");
            text.append(getBit(i));
            text.append("\n");
        }
        return text.toString();
    }
}
