package com.selnotia.spreadsheet;

import com.selnotia.text.RichTextRuns;

/**
 * A value and the text runs to give a cell with a style: the runs are null for a value without
 * rich text.
 */
public class StyleCell
{
    public final ValueBase value;
    public final RichTextRuns runs;

    public StyleCell(ValueBase value, RichTextRuns runs)
    {
        this.value = value;
        this.runs = runs;
    }
}
