package com.selnotia.ss;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.selnotia.storage.StorageStream;
import com.selnotia.util.RecordException;
import com.selnotia.util.TextBuffer;

/**
 * Reads the records of a BIFF stream. Each record is a header (type and data size, two
 * little-endian bytes each) and its data; nextRecord loads the data of the next record, and the
 * read methods take little-endian values from it.
 */
public class RecordReader2 {
    private final InputStream input;
    private int recordType = -1;
    private int length;

    /**
     * Data of the current record, and the read position in it.
     */
    public byte[] data = new byte[256];
    public int position;

    /**
     * A reader of the records of the stream, which belongs to the file that book reads. The
     * records are taken in at once, so the stream may be closed afterwards.
     */
    public RecordReader2(BookReader book, StorageStream stream) throws IOException {
        this.input = new ByteArrayInputStream(stream.getInput().readAllBytes());
    }

    /**
     * Fails the read of a record that is not valid where it stands.
     */
    public static void invalidRecord() throws RecordException {
        throw new RecordException("invalid record");
    }

    /**
     * Rethrows an error met while opening or reading a stream as a RecordException.
     */
    public static void handleError(Exception e) throws RecordException {
        if (e instanceof RecordException)
            throw (RecordException) e;
        throw new RecordException(e);
    }

    private int readHeaderShort() throws IOException {
        int low = input.read();
        int high = input.read();
        if (low < 0 || high < 0)
            throw new EOFException();
        return low | (high << 8);
    }

    /**
     * Loads the next record: its type, its size and its data.
     */
    public void nextRecord() throws IOException {
        recordType = readHeaderShort();
        length = readHeaderShort();
        if (data.length < length)
            data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = input.read(data, read, length - read);
            if (n < 0)
                throw new EOFException();
            read += n;
        }
        position = 0;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getLength() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    public void skip(int count) {
        position += count;
    }

    private void require(int count) throws IOException {
        if (position + count > length)
            throw new EOFException();
    }

    /**
     * Reads one byte, unsigned.
     */
    public int readByte() throws IOException {
        require(1);
        return data[position++] & 0xFF;
    }

    public short readShort() throws IOException {
        require(2);
        short value = (short) ((data[position] & 0xFF) | (data[position + 1] << 8));
        position += 2;
        return value;
    }

    public int readUShort() throws IOException {
        return readShort() & 0xFFFF;
    }

    /**
     * Reads a 16-bit field of flags.
     */
    public int readFlags() throws IOException {
        return readUShort();
    }

    /**
     * Reads a 16-bit index or count.
     */
    public int readIndex() throws IOException {
        return readUShort();
    }

    public int readInt() throws IOException {
        require(4);
        int value = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8)
                | ((data[position + 2] & 0xFF) << 16) | ((data[position + 3] & 0xFF) << 24);
        position += 4;
        return value;
    }

    public double readDouble() throws IOException {
        long low = readInt() & 0xFFFFFFFFL;
        long high = readInt() & 0xFFFFFFFFL;
        return Double.longBitsToDouble(low | (high << 32));
    }

    /**
     * Reads a string of count characters stored after its option byte: with bit 0 of the option
     * set each character takes two bytes, else one.
     */
    public String readChars(int count) throws IOException {
        TextBuffer text = readText(new TextBuffer(count), count);
        return text.toString();
    }

    /**
     * Reads a string of count characters, stored like readChars, into buffer, and returns it.
     */
    public TextBuffer readText(TextBuffer buffer, int count) throws IOException {
        buffer.clear();
        boolean wide = (readByte() & 0x01) != 0;
        for (int i = 0; i < count; i++)
            buffer.append(wide ? (char) readUShort() : (char) readByte());
        return buffer;
    }

    public void close() throws IOException {
        input.close();
    }
}
