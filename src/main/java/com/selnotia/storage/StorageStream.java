package com.selnotia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream of a compound file storage, opened either for reading or for writing.
 */
public class StorageStream
{
    private final InputStream input;
    private final OutputStream output;

    public StorageStream(InputStream input)
    {
        this.input = input;
        this.output = null;
    }

    public StorageStream(OutputStream output)
    {
        this.input = null;
        this.output = output;
    }

    /**
     * The stream to read from; null for a stream opened for writing.
     */
    public InputStream getInput()
    {
        return input;
    }

    /**
     * The stream to write to; null for a stream opened for reading.
     */
    public OutputStream getOutput()
    {
        return output;
    }

    public void close() throws IOException
    {
        if (input != null)
            input.close();
        if (output != null)
            output.close();
    }
}
