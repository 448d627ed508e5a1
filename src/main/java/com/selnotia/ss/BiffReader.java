package com.selnotia.ss;

import com.selnotia.text.TextSource;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * A RecordReader for the binary parts of a pivot cache.
 */
public class BiffReader extends RecordReader {

    public BiffReader(InputStream input, RecordContext context) {
        super(input, context);
    }

    /**
     * Reads count UTF-16 characters of the record; where a source is given, the text it holds
     * for them is returned.
     */
    public TextBuffer readString(TextSource source, int offset, int count) throws IOException {
        TextBuffer text = new TextBuffer(readString(count));
        return source != null ? source.share(text, offset) : text;
    }
}
