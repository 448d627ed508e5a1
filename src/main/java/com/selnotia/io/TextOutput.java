package com.selnotia.io;

import com.selnotia.util.TextBuffer;

import java.io.IOException;

/**
 * A destination of text that is written piece by piece.
 */
public interface TextOutput
{
	void write(TextBuffer text) throws IOException;
}
