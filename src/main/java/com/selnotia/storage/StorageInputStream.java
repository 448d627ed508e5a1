package com.selnotia.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of a compound file, or a whole file, held in memory and read with a position that
 * can be moved. The key, when there is one, is what an encrypted content is read with; the bytes
 * themselves are returned as they are.
 */
public class StorageInputStream extends InputStream
{
    private final byte[] data;
    private final int start;
    private final int length;
    private int position;
    private String key;
    private boolean closed;

    public StorageInputStream(byte[] data)
    {
        this(data, 0, data.length);
    }

    public StorageInputStream(byte[] data, int offset, int length)
    {
        this.data = data;
        this.start = offset;
        this.length = length;
    }

    /**
     * Reads the stream to its end and keeps its bytes; the stream is not closed.
     */
    public StorageInputStream(InputStream in) throws IOException
    {
        this(readAll(in));
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public long length()
    {
        return length;
    }

    public long getPosition()
    {
        return position;
    }

    /**
     * Moves to the byte offset; past the end reads give -1.
     */
    public void seek(long pos) throws IOException
    {
        if (pos < 0)
            throw new IOException("negative seek offset");
        position = (int) Math.min(pos, (long) length);
    }

    @Override
    public int read() throws IOException
    {
        checkOpen();
        return position < length ? data[start + position++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        checkOpen();
        if (len == 0)
            return 0;
        if (position >= length)
            return -1;
        int n = Math.min(len, length - position);
        System.arraycopy(data, start + position, b, off, n);
        position += n;
        return n;
    }

    /**
     * Reads exactly len bytes; fewer left is an error.
     */
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        if (read(b, off, len) != len && len > 0)
            throw new IOException("unexpected end of stream");
    }

    @Override
    public long skip(long n)
    {
        int k = (int) Math.max(0, Math.min(n, (long) (length - position)));
        position += k;
        return k;
    }

    @Override
    public int available()
    {
        return length - position;
    }

    /**
     * A copy of all the bytes of the stream, whatever the position.
     */
    public byte[] toByteArray()
    {
        byte[] copy = new byte[length];
        System.arraycopy(data, start, copy, 0, length);
        return copy;
    }

    @Override
    public void close()
    {
        closed = true;
    }

    private void checkOpen() throws IOException
    {
        if (closed)
            throw new IOException("stream closed");
    }
}
