package com.selnotia.ss;

import java.io.InputStream;

/**
 * A RecordReader for the binary parts of a pivot cache.
 */
public class BiffReader extends RecordReader {

    public BiffReader(InputStream input, RecordContext context) {
        super(input, context);
    }
}
