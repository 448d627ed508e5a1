package com.selnotia.spreadsheet;

import com.selnotia.font.Font;

/**
 * A conditional format rule as it is written to a file: the option bits of the record, whether
 * it is an extended record, and the parts of the format that the rule applies, with the bits of
 * the parts it sets.
 */
public class RuleRecord
{
    private boolean extended;
    private int options;

    final Font font = new Font();
    final CellFormat.Border border = new CellFormat.Border();
    int patternStyle;
    int patternForeground;
    int patternBackground;
    int parts;

    public boolean isExtended()
    {
        return extended;
    }

    public void setExtended(boolean extended)
    {
        this.extended = extended;
    }

    /**
     * Sets or clears the option bit of the index.
     */
    public void setFlag(short index, boolean on)
    {
        if (on)
            options |= 1 << index;
        else
            options &= ~(1 << index);
    }

    public boolean getFlag(short index)
    {
        return (options & (1 << index)) != 0;
    }
}
