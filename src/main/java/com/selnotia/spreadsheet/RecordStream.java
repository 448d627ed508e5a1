/*
 * Holds the state for reading workbook records: a byte buffer with its size, position and
 * capacity, the owning Workbook, a RecordCipher handler and a scratch buffer grown on demand. The
 * readers decode 16- and 32-bit little-endian values straight from buffer, and the static helpers
 * throw XlsException with fixed codes or compare flag pairs.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

import com.selnotia.style.RichString;
import com.selnotia.util.Utf8Codec;
import com.selnotia.util.XlsException;

import java.io.IOException;

public class RecordStream {
    public final RichString header = new RichString();
    byte[] headerBytes = new byte[8];
    byte[] tempBuffer;
    Workbook owner;
    Utf8Codec lookup;
    public byte[] buffer;
    byte[] secondaryBuffer;
    public int size;
    int position;
    int capacity;
    int maxValue;
    int maxByte;
    boolean active;
    boolean initialized;
    RecordCipher handler;

    public static int booleanToInt(boolean condition) {
        return condition ? 1 : 0;
    }

    /**
     * True when both flags agree and, if they are false, the bit values agree too: (true,1,true,2)
     * gives true, (false,1,false,2) gives false.
     */
    public static boolean flagsMatch(boolean expected, int expectedBits, boolean actual, int actualBits) {
        return actual == expected && (actual || actualBits == expectedBits);
    }

    /**
     * Low byte first, so bytes 0x34, 0x12 give 0x1234; offset + 1, or offset + 3 in readInt, must
     * lie inside buffer.
     */
    public final short readShort(int offset) throws IOException {
        return (short) ((buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8));
    }

    public final int readInt(int offset) throws IOException {
        return (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 24);
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int value) {
        position = value;
    }

    public final int getSize() {
        return size;
    }

    public final int getCapacity() {
        return capacity;
    }

    public static void throwRecordError() throws Exception {
        throw new XlsException((short) 45);
    }

    public static void throwUnsupported() throws Exception {
        throw new XlsException((short) 64);
    }

    public Workbook getOwner() {
        return owner;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMaxByte() {
        return maxByte;
    }

    final void markInitialized() {
        initialized = true;
    }

    RecordStream(Workbook ownerNode) {
        owner = ownerNode;
        markInitialized();
        active = false;
        if (!initialized) {
            tempBuffer = new byte[64];
            lookup = new Utf8Codec();
        }
        // capacity matches the length of the buffer allocated next.
        capacity = 8228;
        buffer = new byte[8228];
        maxByte = 255;
        maxValue = 65535;
    }

    /**
     * A null or shorter tempBuffer is replaced by a new array of exactly length bytes, and its old
     * contents are not kept.
     */
    final void ensureTempCapacity(int length) {
        if (tempBuffer == null || tempBuffer.length < length)
            tempBuffer = new byte[length];
    }
}
