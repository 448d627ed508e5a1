package com.selnotia.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * A single-byte codec for a Windows code page, converting through the Java charset of the same
 * code page; an unknown code page converts as 1252.
 */
public class FallbackCodec extends CharsetCodec
{
    private Charset charset = Charset.forName("windows-1252");
    private char[] decodeTable = new char[256];
    private CharsetEncoder encoder;

    public FallbackCodec()
    {
        setCodePage((short) 1252);
    }

    @Override
    public void setCodePage(short codePage)
    {
        try
        {
            charset = Charset.forName("windows-" + (codePage & 0xFFFF));
        }
        catch (RuntimeException e)
        {
            charset = Charset.forName("windows-1252");
        }
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++)
            all[i] = (byte) i;
        CharBuffer chars = charset.decode(ByteBuffer.wrap(all));
        for (int i = 0; i < 256 && i < chars.limit(); i++)
            decodeTable[i] = chars.get(i);
        encoder = charset.newEncoder();
    }

    /**
     * Bytes that the code page leaves unmapped decode to replacement.
     */
    @Override
    public TextBuffer decodeChunk(TextBuffer dst, byte[] src, int off, int max, char replacement)
    {
        if (dst == null)
            dst = new TextBuffer();
        else
            dst.clear();
        for (int i = 0; i < max; i++)
        {
            char ch = decodeTable[src[off + i] & 0xFF];
            dst.append(ch == '\uFFFD' ? replacement : ch);
        }
        return dst;
    }

    /**
     * Writes one byte a character, replacement for a character the code page lacks. With out null
     * only the length is counted; returns -1 once out is full.
     */
    @Override
    public int encodeChunk(byte[] out, TextBuffer src, int off, int max, byte replacement)
    {
        int outPos = 0;
        for (int i = 0; i < max; i++)
        {
            if (out != null && outPos == out.length)
                return -1;
            char ch = src.charAt(off + i);
            byte code = replacement;
            if (encoder.canEncode(ch))
            {
                ByteBuffer bytes = charset.encode(String.valueOf(ch));
                if (bytes.limit() == 1)
                    code = bytes.get(0);
            }
            if (out != null)
                out[outPos] = code;
            outPos++;
        }
        return outPos;
    }
}
