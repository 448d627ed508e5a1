package com.selnotia.storage;

/**
 * Opens streams over bytes kept in memory.
 */
public final class Streams
{
    private Streams()
    {
    }

    /**
     * A stream over the bytes of the data, which carries the key an encrypted content is read
     * with (null for none).
     */
    public static StorageInputStream open(StreamData data, String key)
    {
        byte[] bytes = data.getBytes();
        StorageInputStream stream = new StorageInputStream(bytes == null ? new byte[0] : bytes);
        stream.setKey(key);
        return stream;
    }
}
