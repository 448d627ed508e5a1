package com.selnotia.storage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream written in order, to a target stream (a file, say) or, in a subclass, to a stream of
 * a compound file. Only a SeekableOutputStream can move back to change what it wrote.
 */
public class StorageOutputStream extends OutputStream
{
    private final OutputStream target;

    /**
     * A stream for a subclass that keeps the bytes itself.
     */
    protected StorageOutputStream()
    {
        this(null);
    }

    public StorageOutputStream(OutputStream target)
    {
        this.target = target;
    }

    public boolean isSeekable()
    {
        return false;
    }

    @Override
    public void write(int b) throws IOException
    {
        target.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        target.write(b, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        if (target != null)
            target.flush();
    }

    @Override
    public void close() throws IOException
    {
        if (target != null)
            target.close();
    }
}
