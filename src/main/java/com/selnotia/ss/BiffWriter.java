package com.selnotia.ss;

import java.io.OutputStream;

/**
 * A RecordWriter for the binary parts of a pivot cache.
 */
public class BiffWriter extends RecordWriter {

    public BiffWriter(OutputStream output) {
        super(output);
    }
}
