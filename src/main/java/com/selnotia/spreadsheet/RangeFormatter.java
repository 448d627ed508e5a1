package com.selnotia.spreadsheet;

import com.selnotia.util.AccessGuard;
import com.selnotia.util.MutableCharBuffer;

/**
 * Writes the ranges of a selection as references.
 */
public final class RangeFormatter
{
    private RangeFormatter()
    {
    }

    /**
     * Appends the ranges, separated by commas, each as a cell or an area reference; the sheet
     * name, when given, leads each one. The guard brackets the reads of the ranges.
     */
    public static void appendRanges(RangeList ranges, MutableCharBuffer buffer, boolean absoluteRow,
            boolean absoluteCol, Object options, AccessGuard guard, String sheetName)
    {
        if (guard != null)
            guard.enter();
        try {
            for (int i = 0; i < ranges.size(); i++) {
                if (i > 0)
                    buffer.appendChar(',');
                if (sheetName != null) {
                    buffer.appendString(sheetName);
                    buffer.appendChar('!');
                }
                CellRange3 range = ranges.get(i);
                if (range.isSingleCell())
                    ReferenceFormatter.appendRange(range.getFirstRow(), range.getFirstCol(), absoluteRow, absoluteCol,
                            buffer);
                else
                    ReferenceFormatter.appendArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                            range.getLastCol(), absoluteRow, absoluteCol, absoluteRow, absoluteCol, false, buffer);
            }
        } finally {
            if (guard != null)
                guard.leave();
        }
    }
}
