/*
 * Holds the one cell format that a selection applies and gives it out through FormatSource; a copy
 * made through the shared-base copy path gets a new FormatInfo that refers to the same CellFormat
 * object.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;

/**
 * The cell format that a selection applies to its cells.
 */
public class FormatInfo extends SharedBase implements FormatSource
{
    private CellFormat format;

    public FormatInfo()
    {
    }

    public FormatInfo(CellFormat format)
    {
        this.format = format;
    }

    public CellFormat getFormat()
    {
        return format;
    }

    public void setFormat(CellFormat format)
    {
        this.format = format;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo)
    {
        return new FormatInfo();
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo)
    {
        // The format is taken before the base copy runs; this assignment shares the source's
        // CellFormat, so a change made to that object shows in both.
        format = ((FormatInfo) source).format;
        super.copyFrom(source, copyInfo);
    }
}
