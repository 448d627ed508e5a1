package com.selnotia.storage;

/**
 * The bytes of a stream kept in memory, such as the compound file a workbook was read from.
 */
public class StreamData
{
    private final byte[] bytes;

    public StreamData(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public boolean hasContent()
    {
        return bytes != null && bytes.length > 0;
    }
}
