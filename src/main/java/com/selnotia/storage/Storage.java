package com.selnotia.storage;

import java.io.IOException;

/**
 * A storage of a compound file: a folder of named streams and storages. The root storage is the
 * file itself; StorageFactory opens and creates one. Mode 16 opens for reading, 18 for reading
 * and writing.
 */
public interface Storage
{
    int READ = 16;
    int READ_WRITE = 18;

    /**
     * The stream of the name, found without regard to case; a missing one is an IOException.
     */
    StorageInputStream openStream(String name, int mode) throws IOException;

    /**
     * The storage of the name; a missing one is an IOException.
     */
    Storage openStorage(String name, int mode) throws IOException;

    /**
     * The storage of the name as a directory of streams; a missing one is an IOException.
     */
    default StorageDirectory openDirectory(String name, int mode) throws IOException
    {
        return new StorageDirectory(openStorage(name, mode));
    }

    /**
     * Makes a stream of the name, replacing one there; its content is what is written to it until
     * it is closed.
     */
    StorageOutputStream createStream(String name, int mode) throws IOException;

    /**
     * Makes a storage of the name, or returns the one there.
     */
    Storage createStorage(String name, int mode) throws IOException;

    /**
     * A new storage of the name as a directory of streams.
     */
    default StorageDirectory createEntry(String name, int mode) throws IOException
    {
        return new StorageDirectory(createStorage(name, mode));
    }

    /**
     * The names of the streams and storages directly in this storage.
     */
    String[] listEntries();

    boolean isStream(String name);

    boolean isStorage(String name);

    /**
     * Copies the stream or the whole storage of the name into the target storage under the new
     * name, replacing what is there.
     */
    void copyEntry(String name, Storage target, String targetName, int flags) throws IOException;

    /**
     * Closes the storage. Closing a root storage created for writing writes the compound file to
     * its output.
     */
    void close() throws IOException;
}
