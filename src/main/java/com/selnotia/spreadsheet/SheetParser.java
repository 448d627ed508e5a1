package com.selnotia.spreadsheet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records of the Workbook stream of an .xls file (BIFF8) for a sheet: nextRecord loads the
 * next record, with the data of the CONTINUE records that follow it, and the read methods take
 * little-endian values from its data. A string is read as an option byte, whose bit 0 tells
 * 16-bit characters from 8-bit ones, and its characters.
 */
public class SheetParser
{
    private static final int CONTINUE = 0x003C;

    private final SheetImpl source;
    private final InputStream input;
    private int recordId = -1;
    private byte[] data = new byte[256];
    private int length;
    private int position;
    /** The header read after the current record, which starts the next one; -1 when none. */
    private int nextId = -1;
    private int nextSize;

    public SheetParser(SheetImpl source, InputStream input)
    {
        this.source = source;
        this.input = input;
    }

    /**
     * The sheet whose records are read.
     */
    public SheetImpl getSource()
    {
        return source;
    }

    public int getRecordId()
    {
        return recordId;
    }

    /**
     * Loads the next record and returns its type, or -1 at the end of the stream.
     */
    public int nextRecord() throws IOException
    {
        if (nextId < 0 && !readHeader())
            return recordId = -1;
        recordId = nextId;
        length = 0;
        position = 0;
        do {
            int size = nextSize;
            if (length + size > data.length) {
                byte[] grown = new byte[Math.max(length + size, data.length * 2)];
                System.arraycopy(data, 0, grown, 0, length);
                data = grown;
            }
            for (int read = 0; read < size; ) {
                int n = input.read(data, length + read, size - read);
                if (n < 0)
                    throw new IOException("Truncated record " + recordId);
                read += n;
            }
            length += size;
            nextId = -1;
        } while (readHeader() && nextId == CONTINUE);
        return recordId;
    }

    private boolean readHeader() throws IOException
    {
        int b0 = input.read();
        if (b0 < 0)
            return false;
        int b1 = input.read();
        int b2 = input.read();
        int b3 = input.read();
        if (b3 < 0)
            throw new IOException("Truncated record header");
        nextId = b0 | b1 << 8;
        nextSize = b2 | b3 << 8;
        return true;
    }

    private int next() throws IOException
    {
        if (position >= length)
            throw new IOException("Read past the end of record " + recordId);
        return data[position++] & 0xFF;
    }

    public byte readByte() throws IOException
    {
        return (byte) next();
    }

    public short readShort() throws IOException
    {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return next() | next() << 8;
    }

    /**
     * Reads a count of entries, 16 bits.
     */
    public int readCount() throws IOException
    {
        return readUnsignedShort();
    }

    /**
     * Reads a length in bytes, 16 bits.
     */
    public int readLength() throws IOException
    {
        return readUnsignedShort();
    }

    public void readBytes(byte[] target, int offset, int count) throws IOException
    {
        if (position + count > length)
            throw new IOException("Read past the end of record " + recordId);
        System.arraycopy(data, position, target, offset, count);
        position += count;
    }

    public void skip(int count)
    {
        position = Math.min(length, position + count);
    }

    /**
     * Reads a string of count characters: the option byte and the characters.
     */
    public String readString(int count) throws IOException
    {
        boolean wide = (next() & 1) != 0;
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = (char) (wide ? readUnsignedShort() : next());
        return new String(chars);
    }

    /**
     * Reads a string written as its length in characters (16 bits), the option byte and the
     * characters.
     */
    public String readUnicodeString() throws IOException
    {
        return readString(readUnsignedShort());
    }
}
