package com.selnotia.ss;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the records of a binary workbook part. Each record is a header (type and size as
 * variable-length numbers, 7 bits a byte) and its data; nextRecord loads the data of the next
 * record, and the read methods take little-endian values from it. At the end of the part the
 * record type is -1.
 */
public class RecordReader {
    private InputStream input;
    private ReadContext context;
    private Worksheet sheet;
    private int recordType = -1;
    private int length;
    private boolean pushedBack;

    /**
     * Data of the current record, and the read position in it.
     */
    public byte[] data = new byte[256];
    public int position;

    /**
     * Set while the current record comes from a later file version than the reader knows.
     */
    public boolean inFutureRecord;

    public RecordReader() {
    }

    public RecordReader(InputStream input, ReadContext context) {
        this.input = input;
        this.context = context;
    }

    public RecordReader(ReadContext context) {
        this(context.getStream(), context);
    }

    public ReadContext getContext() {
        return context;
    }

    /**
     * The book whose records are read, which the records refer to for its number formats.
     */
    public Worksheet getSheet() {
        return sheet;
    }

    public void setSheet(Worksheet sheet) {
        this.sheet = sheet;
    }

    public void open(InputStream input) {
        this.input = input;
        recordType = -1;
        length = 0;
        position = 0;
        pushedBack = false;
    }

    public void setInput(InputStream input) {
        open(input);
    }

    public void close() throws IOException {
        if (input != null)
            input.close();
    }

    /* ---- records ---- */

    /**
     * Loads the next record; its type is -1 at the end of the part.
     */
    public void nextRecord() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            position = 0;
            return;
        }
        int type = readVariable(true);
        if (type < 0) {
            recordType = -1;
            length = 0;
            position = 0;
            return;
        }
        int size = readVariable(false);
        if (size > data.length)
            data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = input.read(data, read, size - read);
            if (n < 0)
                throw new IOException("Truncated record " + type);
            read += n;
        }
        recordType = type;
        length = size;
        position = 0;
    }

    private int readVariable(boolean atRecordStart) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 28; shift += 7) {
            int b = input.read();
            if (b < 0) {
                if (atRecordStart && shift == 0)
                    return -1;
                throw new IOException("Truncated record header");
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                break;
        }
        return value;
    }

    public void advance() throws IOException {
        nextRecord();
    }

    /**
     * Loads the next record and returns its type.
     */
    public int nextTag() throws IOException {
        nextRecord();
        return recordType;
    }

    /**
     * Makes the next nextTag or nextRecord return the current record again.
     */
    public void pushBack(int tag) {
        pushedBack = recordType == tag;
    }

    public int getRecordType() {
        return recordType;
    }

    /**
     * Number of data bytes of the current record.
     */
    public int getLength() {
        return length;
    }

    /**
     * Offset just past the data of the current record.
     */
    public int getRecordEnd() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Passes over the rest of the current record of the given type.
     */
    public void skipRecord(int type) {
        if (type == recordType)
            position = length;
    }

    public void skip(int count) {
        position += count;
    }

    /* ---- values ---- */

    private int next() throws IOException {
        if (position >= length)
            throw new IOException("Read past the end of record " + recordType);
        return data[position++];
    }

    public byte readByte() throws IOException {
        return (byte) next();
    }

    public int readUByte() throws IOException {
        return next() & 0xFF;
    }

    public int readUnsignedByte() throws IOException {
        return readUByte();
    }

    public short readShort() throws IOException {
        int low = next() & 0xFF;
        return (short) (low | (next() << 8));
    }

    public int readUShort() throws IOException {
        return readShort() & 0xFFFF;
    }

    /**
     * Reads the flags of a record, 16 bits.
     */
    public int readFlags() throws IOException {
        return readUShort();
    }

    public int readInt() throws IOException {
        int b0 = next() & 0xFF;
        int b1 = next() & 0xFF;
        int b2 = next() & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (next() << 24);
    }

    /**
     * Reads the index of an item, 32 bits.
     */
    public int readIndex() throws IOException {
        return readInt();
    }

    public long readLong() throws IOException {
        long low = readInt() & 0xFFFFFFFFL;
        return low | ((long) readInt() << 32);
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads a number stored as an RK value: bit 0 divides by 100, bit 1 marks a 30-bit integer,
     * else the bits are the top 30 bits of a double.
     */
    public double readRk() throws IOException {
        int rk = readInt();
        double value;
        if ((rk & 2) != 0)
            value = rk >> 2;
        else
            value = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        return (rk & 1) != 0 ? value / 100 : value;
    }

    /**
     * Reads a byte; the value nullValue stands for no value and gives null.
     */
    public Integer readNullableByte(int nullValue) throws IOException {
        int value = readUByte();
        return value == nullValue ? null : Integer.valueOf(value);
    }

    public Integer readNullableInt(int nullValue) throws IOException {
        int value = readInt();
        return value == nullValue ? null : Integer.valueOf(value);
    }

    /* ---- strings ---- */

    /**
     * Reads count UTF-16 characters.
     */
    public char[] readChars(int count) throws IOException {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = (char) readUShort();
        return chars;
    }

    public String readString(int count) throws IOException {
        return new String(readChars(count));
    }

    /**
     * Reads a string stored as its length in characters (32 bits) and its characters; length
     * 0xFFFFFFFF gives null.
     */
    public String readString() throws IOException {
        int count = readInt();
        return count == -1 ? null : readString(count);
    }

    /**
     * Reads a string stored as readString() reads it, as text; length 0xFFFFFFFF gives null.
     */
    public com.selnotia.util.TextBuffer readText() throws IOException {
        String text = readString();
        return text == null ? null : new com.selnotia.util.TextBuffer(text);
    }

    /**
     * Reads count UTF-16 characters of the record; where a source is given, the text it holds
     * for them is returned.
     */
    public com.selnotia.util.TextBuffer readString(com.selnotia.text.TextSource source, int offset, int count) throws IOException {
        com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer(readString(count));
        return source != null ? source.share(text, offset) : text;
    }

    /* ---- bit groups, colors and byte text ---- */

    /**
     * Reads a group of 32 bits.
     */
    public com.selnotia.ss.records.BitReader readBits() throws IOException {
        return new com.selnotia.ss.records.BitReader(readInt(), 32);
    }

    /**
     * Reads a 16-bit flag record as a group of bits.
     */
    public com.selnotia.ss.records.BitReader readFlagBits() throws IOException {
        return new com.selnotia.ss.records.BitReader(readUShort(), 16);
    }

    public int readWord() throws IOException {
        return readUShort();
    }

    /**
     * The color that the palette index code stands for.
     */
    public com.selnotia.border.CellRef readCellRef(int code) {
        return new com.selnotia.border.CellRef(code);
    }

    /**
     * Reads count characters of byte text into text: a flag byte (1 when each character takes one
     * byte, which compressed then tells) and the characters.
     */
    public void readChars(com.selnotia.border.ByteBuf text, int count, com.selnotia.border.util.BoolHolder compressed) throws IOException {
        boolean oneByte = readUByte() != 0;
        compressed.set(oneByte);
        text.clear();
        for (int i = 0; i < count; i++)
            text.append(oneByte ? (char) readUByte() : (char) readUShort());
    }

    /**
     * Reads byte text stored as its length in characters (16 bits), the flag byte and the
     * characters.
     */
    public void readString(com.selnotia.border.ByteBuf text) throws IOException {
        readChars(text, readUShort(), new com.selnotia.border.util.BoolHolder());
    }
}
