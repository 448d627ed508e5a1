/*
 * Writes go into one growable byte array, where position is the next write offset and length is
 * the furthest byte ever written. Seek moves position anywhere from zero to Integer.MAX_VALUE, and
 * only a seek or write past length extends it. Nothing reaches the target until close, which sends
 * the first length bytes once.
 */
package com.selnotia.storage;

import java.io.IOException;
import java.util.Arrays;

/**
 * Makes any output stream seekable by keeping what is written in memory; close writes it all to
 * the target in order, flushes the target and leaves it open.
 */
public class BufferedSeekableStream extends SeekableOutputStream
{
    private final StorageOutputStream target;
    private byte[] buffer = new byte[8192];
    private int length;
    private int position;
    private boolean closed;

    public BufferedSeekableStream(StorageOutputStream target)
    {
        this.target = target;
    }

    private void ensure(int size)
    {
        // Grows to the larger of size and twice the capacity: size 8200 on an 8192 buffer gives
        // 16384, and size 20000 gives 20000.
        if (size > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
    }

    @Override
    public void write(int b) throws IOException
    {
        checkOpen();
        ensure(position + 1);
        buffer[position++] = (byte) b;
        if (position > length)
            length = position;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        checkOpen();
        ensure(position + len);
        System.arraycopy(b, off, buffer, position, len);
        position += len;
        // With length 100, seeking to 10 and writing 5 bytes leaves position 15 and length 100.
        if (position > length)
            length = position;
    }

    @Override
    public void seek(long pos) throws IOException
    {
        if (pos < 0 || pos > Integer.MAX_VALUE)
            throw new IOException("bad seek offset " + pos);
        ensure((int) pos);
        // bytes skipped over by a seek past the end read as zeros
        if (pos > length) {
            Arrays.fill(buffer, length, (int) pos, (byte) 0);
            length = (int) pos;
        }
        position = (int) pos;
    }

    @Override
    public long getPosition()
    {
        return position;
    }

    @Override
    public long length()
    {
        return length;
    }

    /**
     * Nothing is sent before close, so there is nothing to flush.
     */
    @Override
    public void flush()
    {
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        // Set before sending, so a second close returns at once and later writes throw.
        closed = true;
        target.write(buffer, 0, length);
        target.flush();
    }

    private void checkOpen() throws IOException
    {
        if (closed)
            throw new IOException("stream closed");
    }
}
