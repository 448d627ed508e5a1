/*
 * Converts between a double-byte character set and chars. Decoding looks up each byte in a
 * single-byte table, or, if its row in the double-byte table is non-null, treats it as a lead byte
 * and reads the following trail byte. A lead byte that ends a chunk is saved in the inherited
 * buffer and pendingBytes, and joined with the first byte of the next decodeChunk call. Encoding
 * splits each char into two indexes into codeTable, which yields a first byte and an optional
 * second byte. Passing a null output array only counts the bytes.
 */
package com.selnotia.util;

public abstract class DoubleByteCodec extends CharsetCodec
{
    /**
     * Indexed by byte value 0 to 255; a 0 entry for a nonzero byte means the byte has no mapping.
     */
    protected char[] singleByteTable;
    /**
     * One row per lead byte, indexed by trail byte; a null row marks a single-byte code, and a 0
     * entry means the pair has no mapping.
     */
    protected char[][] doubleByteTable;
    /**
     * Index 0 holds first output bytes and index 1 holds second bytes, where 0 means none; each is
     * addressed by char >> 10, then char & 0x3FF.
     */
    private byte[][][] codeTable;

    // ToUnicode conversion methods

    @Override
    public TextBuffer decodeChunk(TextBuffer csCharacters, byte[] abInput, int offset, int inputLen, char replacement)
    {
        if (csCharacters == null)
            csCharacters = new TextBuffer();
        else
            csCharacters.clear();
        if (inputLen == 0)
        	return csCharacters;
        char cch;
        int highb;
        int pos;
        // pos starts at -1 so that the pos++ in the double-byte branch lands on index 0, making
        // the first byte of this chunk the trail byte of the saved lead byte.
        if (this.pendingBytes > 0)
        {
            // Lead byte left over from the previous chunk
            pos = -1;
            highb = this.buffer[0] & 0xFF;
            this.pendingBytes = 0;
        }
        else
        {
            pos = 0;
            highb = abInput[offset + pos] & 0xFF;
        }

        while (true)
        {
            if (this.doubleByteTable[highb] == null)
            {
                // Byte 0 maps to whatever its table entry holds, even 0; only nonzero bytes with a
                // 0 entry get the replacement.
                if ((cch = this.singleByteTable[highb]) == 0 && highb != 0)
                    csCharacters.append(replacement);
                else
                    csCharacters.append(cch);
            }
            else
            {
                pos++;
                // The chunk ends after a lead byte, so no char is produced; the byte is kept for
                // the next call.
                if (pos >= inputLen)
                {
                    this.pendingBytes = 1;
                    this.buffer[0] = (byte) highb;
                    return(csCharacters);
                }
                int lowb = abInput[offset + pos] & 0xFF;
                if ((cch = this.doubleByteTable[highb][lowb]) == 0)
                	csCharacters.append(replacement);
                else
                	csCharacters.append(cch);
            }
            pos++;
            if (pos >= inputLen)
            {
            	break;
            }
            highb = abInput[offset + pos] & 0xFF;
        }
        return(csCharacters);
    }

    // FromUnicode conversion methods

    @Override
    public int encodeChunk(byte[] abData, TextBuffer csCharacters, int offset, int n, byte replacement)
    {
        int outPos = 0;
        int triple = 0;
        byte code = 0;

        // Returns the number of bytes produced, or -1 as soon as abData has no room for the next
        // byte.
        for (int i = 0; i < n; i++)
        {
            if (abData != null && outPos == abData.length)
                return(-1);
            char cch = csCharacters.charAt(offset + i);
            // For example, char 0x4E2D gives l1 = 0x13 and l2 = 0x22D.
            int l1 = cch >> 10;        // level 1 in 3-level table
            int l2 = cch & 0x3FF;      // level 2 in 3-level table
            if (this.codeTable[0][l1] == null || (code = this.codeTable[0][l1][l2]) == 0)
            {
                // A NUL char with no mapping is not replaced and continues to the normal output
                // path.
                if (cch != 0)
                {
                    if (abData != null)
                    	abData[outPos] = replacement;
                    outPos++;
                	continue;
                }
            }
            
            if (abData != null)
            	abData[outPos] = code;
            outPos++;
            
            triple = this.codeTable[1][l1][l2];
            if (triple != 0)
            {
                if (abData != null)
                {
                    // The first byte is already written and counted at this point, so only the
                    // second byte needs a room check.
                    if (outPos == abData.length)
                        return(-1);
                    abData[outPos] = (byte) triple;
                }
                outPos++;
            }
        }
        return(outPos);
    }
}
