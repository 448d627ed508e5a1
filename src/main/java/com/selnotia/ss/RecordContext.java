package com.selnotia.ss;

import java.io.InputStream;

/**
 * The context in which the records of a binary part are read, with the stream that holds them.
 */
public class RecordContext extends ReadContext {

    public RecordContext(InputStream input) {
        super(input);
    }

    public InputStream getInput() {
        return getStream();
    }
}
