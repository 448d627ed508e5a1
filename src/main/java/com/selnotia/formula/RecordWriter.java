package com.selnotia.formula;

import java.util.ArrayList;

/**
 * Writes the tokens of a formula as bytes, little-endian, into a growing buffer. A jump token
 * writes a placeholder for its distance; patchJumps fills the placeholders once the offset of the
 * token that a jump goes to is known.
 */
public class RecordWriter {
    /**
     * A jump placeholder: the offset of its two bytes, the token it goes to and the amount added
     * to the distance.
     */
    private static final class Jump {
        final int position;
        final FormulaToken target;
        final int adjust;

        Jump(int position, FormulaToken target, int adjust) {
            this.position = position;
            this.target = target;
            this.adjust = adjust;
        }
    }

    private byte[] buffer = new byte[64];
    private int length;
    private final ArrayList<Jump> jumps = new ArrayList<Jump>();

    /**
     * Set by a token whose encoding must be adjusted after the formula is written.
     */
    public boolean needsFixup;

    /**
     * When set, tokens keep to the limits of the file format strictly.
     */
    public boolean strictLimits;

    private void ensure(int count) {
        if (length + count > buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length * 2, length + count)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[length++] = (byte) value;
    }

    public void writeShort(int value) {
        ensure(2);
        buffer[length++] = (byte) value;
        buffer[length++] = (byte) (value >> 8);
    }

    public void writeShort(short value) {
        writeShort((int) value);
    }

    public void writeUnsignedShort(int value) {
        writeShort(value & 0xFFFF);
    }

    public void writeInt(int value) {
        ensure(4);
        buffer[length++] = (byte) value;
        buffer[length++] = (byte) (value >> 8);
        buffer[length++] = (byte) (value >> 16);
        buffer[length++] = (byte) (value >> 24);
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) bits);
        writeInt((int) (bits >>> 32));
    }

    /**
     * Writes the code of a token.
     */
    public void writeToken(short code) {
        writeByte(code);
    }

    public void writeFuncToken(short code) {
        writeByte(code);
    }

    /**
     * Writes the index of a built-in function.
     */
    public void writeFunctionIndex(int index) {
        writeShort(index);
    }

    /**
     * Writes the characters of a string, as single bytes when compressed, else as UTF-16.
     */
    public void writeChars(char[] chars, boolean compressed) {
        ensure(chars.length * (compressed ? 1 : 2));
        for (int i = 0; i < chars.length; i++) {
            buffer[length++] = (byte) chars[i];
            if (!compressed)
                buffer[length++] = (byte) (chars[i] >> 8);
        }
    }

    /**
     * Writes the length of a string as two bytes, then its characters.
     */
    public void writeString(char[] text, boolean compressed) {
        writeShort(text.length);
        writeChars(text, compressed);
    }

    /**
     * Writes a placeholder for the distance to target, plus adjust.
     */
    public void writeJump(FormulaToken target, int adjust) {
        jumps.add(new Jump(length, target, adjust));
        writeShort(0);
    }

    /**
     * Fills the placeholders of the jumps to target, which starts at offset: each gets the number
     * of bytes from the end of its placeholder to offset, plus its adjust.
     */
    public void patchJumps(FormulaToken target, int offset) {
        for (int i = 0; i < jumps.size(); i++) {
            Jump jump = jumps.get(i);
            if (jump.target == target) {
                int distance = offset - (jump.position + 2) + jump.adjust;
                buffer[jump.position] = (byte) distance;
                buffer[jump.position + 1] = (byte) (distance >> 8);
            }
        }
    }

    /**
     * Number of bytes written.
     */
    public int size() {
        return length;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }
}
