/*
 * Parses a date or time format string into a list of integer codes, one per recognized token,
 * skipping spaces. The constructor walks the string with the private cursor class and tests single
 * characters before bracketed words. For each code it records the code itself, ORs in one bit
 * derived from the code's low byte, and notes whether the code carries the time bit or the date
 * bit. A format must end up with exactly one of those two kinds, or construction fails. compare
 * orders formats by token count, then by codes with both kind bits removed.
 */
package com.selnotia.util;

/** stores a specific format for a date, as used in a date format */
public class DateTimeFormat extends ConstBase
{   
    /** bit for the low byte of a code */
    public static int bitmask(int index) { return 1 << (index & 0xFF); }
    
    
    /**
     * the bitmasks of all parsed codes combined
     */
    private final int combinedFlags;
    
    
    /**
     * Each bit comes from bitmask on one code's low byte, and Java uses only five bits of a shift
     * distance. So '/' (16390, low byte 6) sets 64, ':' (32778, low byte 10) sets 1024, and the M,
     * D and Y letter codes all share bit 1.
     */
    public int getCombined() { return combinedFlags; }
    
    /**
     * spaces removed
     */
    private final int[] codes;
    private final int count;
    
    
    public int getCount() { return count; }
    
    public int getCode(int index) { return codes[index]; }

    private final boolean hasTime;
    private final boolean hasDate;
    
    
    public boolean hasTimeFlag() { return hasTime; }
    
    public boolean hasDateFlag() { return hasDate; }
    
    
    /**
     * Stored as given and returned by getKind; neither parsing nor compare reads it.
     */
    private final short kind;
    
    
    public short getKind() { return kind; }
    

    public DateTimeFormat(String format, short kind)
    {
        this(format, kind, false);
    }
    
    /**
     * Throws AssertionError for any character or bracket sequence outside the token list. It also
     * throws when the format has both time-marked and date-marked codes, or neither. Example:
     * "D/M/Y" gives 256, 16390, 512, 16390, 768 and counts as a date format through its '/' codes.
     * With the third argument true, '/' becomes 8, no code is date-marked, and construction fails.
     */
    public DateTimeFormat(String format, short kind, boolean xls97OrCompatible)
    {
        this.kind = kind;
        int length = format.length();
        codes = new int[length];
        int i = 0;
        int combined = 0;        
        boolean hasTime = false;
        boolean hasDate = false;        
        FormatParser parser = new FormatParser(format);
        for (;;)
        {
            parser.skipSpaces();
            if (parser.atEnd())
                break;
            
            int code = 0;
            // '[' matches none of the single-character tests, so bracketed tokens reach the
            // consume calls, where "[am/pm]" is taken whole. "[Month]" is tried before "[M]", and
            // "[M]" cannot match the start of "[MH]".
            if (parser.consumeChar('/'))
                code = xls97OrCompatible ? 8 : 16390;
            else if (parser.consumeChar(':'))
                code = 32778;
            else if (parser.consumeChar('M'))
                code = 512;
            else if (parser.consumeChar('D'))
                code = 256;
            else if (parser.consumeChar('Y'))
                code = 768;
            else if (parser.consumeChar('E'))
                code = 1280;
            else if (parser.consumeChar('G'))
                code = 16386;
            else if (parser.consumeChar('h'))
                code = 1536;
            else if (parser.consumeChar('m'))
                code = 1792;
            else if (parser.consumeChar('s'))
                code = 2048;
            else if (parser.consumeChar(','))
                code = 7;           
            else if (parser.consumeChar('.'))
                code = 8;
            else if (parser.consume("[YYYY]"))
                code = 1024;
            else if (parser.consume("[Month]"))
                code = 16385;
            else if (parser.consume("[M]"))
                code = 16387;
            else if (parser.consume("[D]"))
                code = 16388;
            else if (parser.consume("[Y]"))
                code = 16389;
            else if (parser.consume("[am/pm]"))
                code = 32777;
            else if (parser.consume("[h]"))
                code = 32779;
            else if (parser.consume("[m]"))
                code = 32780;
            else if (parser.consume("[s]"))
                code = 32781;
            else if (parser.consume("[MH]"))
                code = 16398;
            else if (parser.consume("[DH]"))
                code = 16399;
            else if (parser.consume("[YH]"))
                code = 16400;                 

            if (code == 0)
                throw new AssertionError();
            codes[i++] = code;
            combined |= bitmask(code);
            // 0x8000 marks time codes, 0x4000 date codes
            hasTime |= (code & 0x8000) != 0;
            hasDate |= (code & 0x4000) != 0;
        }
        count = i;
        combinedFlags = combined;        
        this.hasTime = hasTime;
        this.hasDate = hasDate;
        // Rejects formats with no marked code, such as "M D Y", and mixed ones such as "[M] h:m".
        if (!(hasTime ^ hasDate))
            throw new AssertionError();
    }

    /**
     * First compares token counts, returning the source's count minus this one. Then it compares
     * the first differing code with 0xC000 cleared, this minus source. So '/' (16390) compares as
     * 6 and "[Month]" (16385) as 1.
     */
    public int compare(Const source)
    {
        DateTimeFormat cl = (DateTimeFormat)source;
        int r = cl.count - count;
        for (int i = 0; r == 0 && i < count; i++) 
        {
            int mine = codes[i] & 0x3fff;
            int his = cl.codes[i] & 0x3fff;
            r = mine - his;
        }
        return r;
    }
    
    /**
     * Each test either advances past a match and returns true, or leaves the position alone and
     * returns false; skipSpaces skips only ' '.
     */
    private static class FormatParser
    {
        final private String source;
        private int pos;

        FormatParser(String source)
        {
            this.source = source;
            this.pos = 0;
        }

        FormatParser skipSpaces()
        {
            while (pos < source.length() && source.charAt(pos) == ' ')
                pos++;
            return this;
        }

        boolean consume(String s)
        {
            if (source.startsWith(s, pos))
            {
                pos += s.length();
                return true;
            }
            return false;
        }

        boolean consumeChar(char c)
        {
            if (pos < source.length() && source.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            return false;
        }

        boolean atEnd()
        {
            return pos >= source.length();
        }
    }
}
