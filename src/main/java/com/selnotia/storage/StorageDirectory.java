/*
 * Wraps a Storage so that each stream it opens comes back as a reading StorageStream and each
 * stream it creates as a writing one; closing it closes the wrapped storage.
 */
package com.selnotia.storage;

import java.io.IOException;

/**
 * A storage of a compound file seen as a directory of streams.
 */
public class StorageDirectory
{
    private final Storage storage;

    public StorageDirectory(Storage storage)
    {
        this.storage = storage;
    }

    public StorageStream openStream(String name, int mode) throws IOException
    {
        return new StorageStream(storage.openStream(name, mode));
    }

    public StorageStream createStream(String name, int mode) throws IOException
    {
        return new StorageStream(storage.createStream(name, mode));
    }

    public void close() throws IOException
    {
        storage.close();
    }
}
