/*
 * Base for codecs that convert between bytes and a TextBuffer in chunks, with subclasses supplying
 * the code-page-specific encodeChunk, decodeChunk and setCodePage. The convenience methods fix the
 * replacement character: '?' when encoding and U+FFFD when decoding. forCodePage builds a codec
 * for a code page and configures it before returning it.
 */
package com.selnotia.util;

public abstract class CharsetCodec {
    protected int pendingBytes = 0;
    protected byte[] buffer = new byte[3];

    private static FlagUtil.Options codecFactory = new FlagUtil.Options(false, true, true, false);


    public abstract void setCodePage(short codePage);

    public int encodeChunkWith(byte[] out, TextBuffer src, int off, int max, byte badChar) {
        return encodeChunk(out, src, off, max, badChar);
    }


    public abstract int encodeChunk(byte[] out, TextBuffer src, int off, int max, byte badChar);


    public abstract TextBuffer decodeChunk(TextBuffer dst, byte[] src, int off, int max, char badChar);


    public int encodeAll(byte[] out, TextBuffer src, int off, int max) {
        // Goes through encodeChunkWith, which a subclass may override, whereas encodeAllDefault
        // calls encodeChunk directly.
        return encodeChunkWith(out, src, off, max, (byte)'?');
    }


    public int encodeAllDefault(byte[] out, TextBuffer src, int off, int max) {
        return encodeChunk(out, src, off, max, (byte)'?');
    }


    public TextBuffer decodeAll(TextBuffer dst, byte[] src, int off, int max) {
        // Resets pendingBytes so state left by earlier chunked calls does not carry into a fresh
        // whole decode; decodeAllDefault keeps it.
        pendingBytes = 0;
        return decodeChunk(dst, src, off, max, (char)0xFFFD);
    }


    public TextBuffer decodeAllDefault(TextBuffer dst, byte[] src, int off, int max) {
        return decodeChunk(dst, src, off, max, (char)0xFFFD);
    }


    static CharsetCodec forCodePage(short cp) {
        CharsetCodec codec;
        try {
            codec = (CharsetCodec)codecFactory.create(CharsetCodec.class, cp);
            codec.setCodePage(cp);
        }
        catch (Exception e) {
            codec = new FallbackCodec();
            codec.setCodePage((short)1252);
        }
        return codec;
    }

}
