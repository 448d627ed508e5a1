package com.selnotia.storage;

import java.io.IOException;

/**
 * An output stream that can move to any written offset and write over what is there, or past
 * the end to grow.
 */
public abstract class SeekableOutputStream extends StorageOutputStream
{
    @Override
    public boolean isSeekable()
    {
        return true;
    }

    public abstract void seek(long pos) throws IOException;

    public abstract long getPosition();

    public abstract long length();
}
