package com.selnotia.common;

import java.io.IOException;

/**
 * A source of characters that is read one at a time and can be read again from its start.
 */
public interface CharSource
{
	/**
	 * The next character, or 0 at the end of the source.
	 */
	char read() throws IOException;

	/**
	 * Starts reading again from the first character.
	 */
	void reset() throws IOException;
}
