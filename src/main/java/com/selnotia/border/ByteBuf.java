package com.selnotia.border;

import com.selnotia.util.TextBuffer;

/**
 * Text read from or written to a record, where each character takes one byte when the text is
 * compressed (every character below 256) and two bytes otherwise.
 */
public class ByteBuf extends TextBuffer {

	public ByteBuf() {
	}

	/**
	 * True when every character fits in one byte.
	 */
	public boolean isCompressible() {
		for (int i = 0; i < length; i++)
			if (chars[i] > 0xFF)
				return false;
		return true;
	}
}
