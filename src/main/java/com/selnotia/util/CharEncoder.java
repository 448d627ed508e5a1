package com.selnotia.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes chars into the bytes of a code page; chars the code page lacks become '?'.
 */
public class CharEncoder
{
	private final Charset charset;

	public CharEncoder(Charset charset)
	{
		this.charset = charset;
	}

	public Charset getCharset()
	{
		return charset;
	}

	/**
	 * Encodes length chars of the source from offset on into out, from its start; returns the
	 * number of bytes written, at most out.length.
	 */
	public int encode(byte[] out, MutableCharBuffer source, int offset, int length)
	{
		CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer target = ByteBuffer.wrap(out);
		encoder.encode(CharBuffer.wrap(source.buffer, offset, length), target, true);
		encoder.flush(target);
		return target.position();
	}
}
