package com.selnotia.storage.impl;

import com.selnotia.storage.SeekableOutputStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;

import java.io.IOException;

/**
 * Opens and creates compound files.
 */
public final class StorageFactory
{
    private StorageFactory()
    {
    }

    /**
     * Reads the compound file the stream holds, from its first byte; mode 16 opens it for
     * reading, 18 lets its storages be changed in memory.
     */
    public static Storage open(StorageInputStream stream, int mode) throws IOException
    {
        return CompoundStorage.read(stream.toByteArray(), mode);
    }

    /**
     * A new, empty compound file that is written to the stream when it is closed.
     */
    public static Storage create(SeekableOutputStream stream, int mode)
    {
        return CompoundStorage.create(stream);
    }
}
