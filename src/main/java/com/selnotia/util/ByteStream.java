/*
 * Reads and writes fixed-width integers and byte runs at a single cursor over a byte array. It is
 * little-endian by default and grows the array in fixed steps when writes pass its end. Reads
 * advance the cursor and throw once it passes bytesAvailable, which starts as the array length and
 * follows every resize. The CRC32 methods checksum a range near the cursor. compressTail replaces
 * the last bytes written with their Deflater output, so it must follow the writes it compresses.
 */
package com.selnotia.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ByteStream {

    /**
     * Starts with a zeroed array of size bytes, all counted as readable, so a fresh stream can be
     * read or overwritten from offset zero.
     */
    public ByteStream(int size, int growth) {
        isLittleEndian = true;
        buffer = new byte[size];
        this.growth = growth;
        position = 0;
        bytesAvailable = size;
    }

    /**
     * Uses buf as given, so writes that fit land in the caller's array until a resize swaps in a
     * new one.
     */
    public ByteStream(byte buf[], int growth) {
        isLittleEndian = true;
        buffer = buf;
        this.growth = growth;
        position = 0;
        bytesAvailable = buffer.length;
    }

    public void setBigEndian() {
        isLittleEndian = false;
    }

    public int remaining() {
        return bytesAvailable - position;
    }

    /**
     * The cursor moves before the check, so a failed skip still leaves it past the end; a negative
     * offset moves it back without any check.
     */
    public void skip(int offset) {
        position += offset;
        if (position > bytesAvailable)
            throw new ArrayIndexOutOfBoundsException();
        else
            return;
    }

    /**
     * Builds an int from count bytes, and only counts up to 4 fit. Big-endian puts the first byte
     * highest: bytes 0x12 0x34 give 0x1234, while little-endian gives 0x3412. Bounds are checked
     * only after reading, so a read past the array itself fails on the access instead.
     */
    public int readInt(int count) {
        int result = 0;
        if (!isLittleEndian)
            for (int i = count--; i > 0; count--) {
                result |= (buffer[position++] & 0xff) << count * 8;
                i--;
            }

        else
            for (int i = 0; i < count; i++)
                result |= (buffer[position++] & 0xff) << i * 8;

        if (position > bytesAvailable)
            throw new ArrayIndexOutOfBoundsException();
        else
            return result;
    }

    /**
     * Copies len bytes from the cursor into the start of bytes and advances; readBytesAt does the
     * same but writes at offset ofs of the target.
     */
    public void readBytes(byte bytes[], int len) {
        System.arraycopy(buffer, position, bytes, 0, len);
        position += len;
        if (position > bytesAvailable)
            throw new ArrayIndexOutOfBoundsException();
    }

    public void readBytesAt(byte bytes[], int ofs, int len) {
        System.arraycopy(buffer, position, bytes, ofs, len);
        position += len;
        if (position > bytesAvailable)
            throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Gives dest a fresh array holding the next len bytes of this stream, plus this stream's byte
     * order, with dest's cursor at zero. dest keeps its own growth value, and this stream's cursor
     * moves past the copied bytes.
     */
    public void splitInto(ByteStream dest, int len) {
        dest.buffer = new byte[len];
        dest.position = 0;
        dest.bytesAvailable = len;
        dest.isLittleEndian = isLittleEndian;
        readBytes(dest.buffer, len);
    }

    /**
     * Grows in whole steps of growth until position plus len fits. With an array of 16, growth 8,
     * cursor 14 and len 4, the size becomes 24. The growth must be positive for the loop to end.
     */
    public void writeInt(int value, int len) {
        if (position + len > buffer.length) {
            int sz = buffer.length;
            do
                sz += growth;
            while (position + len > sz);
            resize(sz);
        }
        // Writes the low len bytes of value. Big-endian emits the highest of those first, so value
        // 0x1234 with len 2 gives 0x12 0x34, and little-endian gives 0x34 0x12.
        if (!isLittleEndian)
            for (int i = len--; i > 0; len--) {
                buffer[position++] = (byte) (value >> len * 8 & 0xff);
                i--;
            }

        else
            for (int i = 0; i < len; i++)
                buffer[position++] = (byte) (value >> i * 8 & 0xff);

    }

    /**
     * Copies from the other stream's array at offset, ignoring that stream's cursor, which stays
     * where it is.
     */
    public void writeBuffer(ByteStream buf, int offset, int len) {
        writeBytesRange(buf.buffer, offset, len);
    }

    public void writeBytes(byte i[]) {
        writeBytesRange(i, 0, i.length);
    }

    public void writeBytesLen(byte i[], int len) {
        writeBytesRange(i, 0, len);
    }

    /**
     * Copies len bytes of i from offset to the cursor, growing the array by the same steps as
     * writeInt.
     */
    public void writeBytesRange(byte i[], int offset, int len) {
        if (position + len > buffer.length) {
            int sz = buffer.length;
            do
                sz += growth;
            while (position + len > sz);
            resize(sz);
        }
        System.arraycopy(i, offset, buffer, position, len);
        position += len;
    }

    public int position() {
        return position;
    }

    /**
     * Accepts any value up to bytesAvailable, including the end itself.
     */
    public void setPosition(int aPos) {
        if (aPos <= bytesAvailable) {
            position = aPos;
            return;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Keeps the leading min(old length, aSize) bytes and clamps the cursor into the new size. It
     * makes the whole new array readable, so growth from writes also widens what reads accept.
     */
    public void resize(int aSize) {
        byte newBuffer[] = new byte[aSize];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length >= aSize ? aSize : buffer.length);
        buffer = newBuffer;
        if (position > aSize)
            position = aSize;
        bytesAvailable = aSize;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * A negative size checksums the bytes just before the cursor: with cursor 10 and size -4 the
     * CRC covers offsets 6 to 9. Otherwise it covers size bytes from the cursor. The cursor does
     * not move either way.
     */
    public long checksum(int size) {
        long ret = 0L;
        if (size >= 0)
            ret = crc32(position, size);
        else
            ret = crc32(position + size, -size);
        return ret;
    }

    public long crc32(int offset, int size) {
        CRC32 checksum = new CRC32();
        checksum.update(buffer, offset, size);
        return checksum.getValue();
    }

    /**
     * Steps the cursor back by size, deflates those bytes at level 9 and writes the compressed
     * form over them from the same offset. The cursor ends after the compressed data. At least
     * size bytes must lie before the cursor.
     */
    public void compressTail(int size) throws Exception {
        Deflater def = new Deflater(9);
        try {
            position -= size;
            def.setInput(buffer, position, size);
            def.finish();
            byte temp[] = new byte[size + 64];
            int pos;
            // The body runs before each deflate call, so the output array grows by 64 bytes every
            // round from its start of size plus 64. Bytes already produced up to pos are carried
            // across.
            for (pos = 0; !def.finished(); pos += def.deflate(temp, pos, temp.length - pos)) {
                byte newtemp[] = new byte[temp.length + 64];
                System.arraycopy(temp, 0, newtemp, 0, pos);
                temp = newtemp;
            }

            writeBytesRange(temp, 0, pos);
        } finally {
            // Releases the Deflater's native resources even when deflating or the write throws.
            def.end();
        }
    }

    /**
     * Next byte to read or write; reads may not move it past bytesAvailable.
     */
    private int position;
    private byte buffer[];
    /**
     * Readable limit, set from the constructor's array length and by each resize, but not by
     * writes that fit.
     */
    private int bytesAvailable;
    private int growth;
    private boolean isLittleEndian;
}
