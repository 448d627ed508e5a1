package com.selnotia.ss;

import java.io.InputStream;

/**
 * What a reader of a binary part needs besides the part: the stream it reads from.
 */
public class ReadContext {
    private final InputStream stream;

    public ReadContext(InputStream stream) {
        this.stream = stream;
    }

    /**
     * The stream of the part being read.
     */
    public InputStream getStream() {
        return stream;
    }
}
