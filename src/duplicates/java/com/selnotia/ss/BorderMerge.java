/*
 * Narrows the border sides of a formatted range to those that agree on both sides of it.
 * mergeStyle marks each merged format as changed. writeStyle, while writing, reads the formats of
 * the cells just before and just after the range along one axis. It clears on the target every
 * side where those two cells differ, and drops the change mark when no border side is left.
 */
package com.selnotia.ss;

import com.selnotia.format.Borders;
import com.selnotia.format.RGBColor;

class BorderMerge extends RangeFormatter
{

    /**
     * Chooses the axis of the neighbour lookup: true compares the cells above and below the range,
     * false the cells left and right of it.
     */
    boolean vertical;

    BorderMerge(Sheet2 sheet, CellPos pos, boolean vertical)
    {
        super(sheet, pos);
        keepOriginal = true;
        ascending = false;
        this.vertical = vertical;
    }

    @Override
    public void mergeStyle(CellFormat merger)
    {
        merger.protectionChanged = true;
    }

    @Override
    public void writeStyle(CellFormat target)
    {
        if(target.protectionChanged)
        {
            if(writing)
            {
                CellFormat prev;
                CellFormat next;
                int row = startRow;
                int col = currentRow;
                if(vertical)
                {
                    int i = rangeBox.getFirstRow();
                    // The pre-decrement here and the pre-increment below step to the row just
                    // outside each end of the range.
                    prev = sheetData.getTmpFormat(sheetData.getCell(--i, col), i, col, 1);
                    i = rangeBox.getLastRow();
                    next = sheetData.getTmpFormat(sheetData.getCell(++i, col), i, col, 2);
                } else
                {
                    int c = rangeBox.getFirstCol();
                    // The same lookup across columns: the column just left of the first column and
                    // the column just right of the last.
                    prev = sheetData.getTmpFormat(sheetData.getCell(row, --c), row, c, 1);
                    c = rangeBox.getLastCol();
                    next = sheetData.getTmpFormat(sheetData.getCell(row, ++c), row, c, 2);
                }
                Borders align0 = prev.alignment;
                Borders align1 = next.alignment;
                Borders align2 = target.alignment;
                // A side survives only when both neighbours carry the same style and a matching
                // colour; otherwise it is reset to style 0 with colour 0.
                if(align1.bottomStyle != align0.bottomStyle || !align1.bottomColor.sameAs(align0.bottomColor))
                {
                    align2.bottomStyle = 0;
                    align2.bottomColor = new RGBColor(0);
                }
                if(align1.rightStyle != align0.rightStyle || !align1.rightColor.sameAs(align0.rightColor))
                {
                    align2.rightStyle = 0;
                    align2.rightColor = new RGBColor(0);
                }
                if(align1.leftStyle != align0.leftStyle || !align1.leftColor.sameAs(align0.leftColor))
                {
                    align2.leftStyle = 0;
                    align2.leftColor = new RGBColor(0);
                }
                if(align1.topStyle != align0.topStyle || !align1.topColor.sameAs(align0.topColor))
                {
                    align2.topStyle = 0;
                    align2.topColor = new RGBColor(0);
                }
                // If every side is now style 0 with colour index 0, nothing is left to write, so
                // the change mark is cleared.
                if((align2.bottomStyle | align2.bottomColor.getIndex() | align2.rightStyle | align2.rightColor.getIndex() | align2.leftStyle | align2.leftColor.getIndex() | align2.topStyle | align2.topColor.getIndex()) == 0)
                    target.protectionChanged = false;
            }
        }
    }
}
