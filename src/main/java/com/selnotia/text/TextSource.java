package com.selnotia.text;

import com.selnotia.util.TextBuffer;

/**
 * A store of texts that read texts are shared through.
 */
public interface TextSource {

    /**
     * The text of the store equal to the characters of text from offset on.
     */
    TextBuffer share(TextBuffer text, int offset);
}
