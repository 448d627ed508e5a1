/*
 * Formats a double into a TextRunBuilder with a DoubleFormatter. begin stores the magnitude in the
 * builder, writes any minus sign and records where the number starts. finish has the formatter
 * prepare the digits, prepares again with smaller counts when an exponent or a fraction is
 * present, writes the digits, and stores the resulting length as the builder's limit. begin must
 * run first, since finish formats the magnitude that begin stored.
 */
package com.selnotia.util;

class NumberEmitter
{
    private final TextRunBuilder output;
    private final DoubleFormatter formatter;

    NumberEmitter(TextRunBuilder output, DoubleFormatter formatter)
    {
        this.output = output;
        this.formatter = formatter;
    }

    void begin(double value, short vt, double format)
    {
        this.output.scale = value;
        if (this.output.scale < 0)
        {
            this.output.scale = -this.output.scale;
            // The minus sign is left out only when vt is 3 and format is 0.
            if (vt != 3 || format != 0)
                this.output.append( '-');
        }
        this.output.skipFlag = true;
        this.output.pendingCount = 11;
        this.output.offset = this.output.length();
    }

    void finish(CellWriter out, boolean reset)
    {
        try
        {
        this.formatter.prepare(this.output.scale, 11, 11, 14, true, 0);
        if (this.formatter.exponentDigits.length() != 0)
        {
            TextBuffer sb = new TextBuffer();
            this.formatter.appendExponent( sb );
            // Shrink the digits to leave room for the exponent
            int limit = 11;
            // The exponent is rendered first only to measure it; if appendExponent writes 3
            // characters, limit becomes 11 − 2 − 3 = 6.
            limit -= 2 + sb.length();
            this.formatter.prepare(this.output.scale, 11, limit, limit, true, 0);
            this.formatter.writeTo( this.output, out );
        }
        else
        {
            int intDigits = this.formatter.integerDigits.length();
            if (intDigits == 0)
                intDigits = 1;
            // The count is lowered by 1 when integer digits exist and by 2 when there are none,
            // giving 10 or 9.
            boolean overflow = this.formatter.fractionDigits.length() != 0 && intDigits < 10;
            if (overflow)
            {
                int decimals = this.formatter.integerDigits.length() != 0 ? 1 : 2;
                this.formatter.prepare(this.output.scale, 11 - decimals, 11,
                               14, true, 0);
            }
            else if (this.formatter.fractionDigits.length() != 0)
            {
                this.formatter.prepare(this.output.scale, 10, 11,
                               14, true, 0);
            }
            this.formatter.writeTo( this.output, out );
        }
        this.output.limit = this.output.length();
        }
        finally
        {
            // Runs in finally, so the character is inserted at the front even when formatting
            // throws.
            if (reset)
                this.output.insert( 0, '\u0e50' );
        }
    }
}
