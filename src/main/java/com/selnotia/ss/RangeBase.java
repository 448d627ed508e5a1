/*
 * Records the endpoints of a range that may span two sheet lists, two sheets or two cell records,
 * and whether each pair is one and the same object. setBounds is the base step that setSheets and
 * setFormats build on. Each setter registers the range with the second endpoint's owner when the
 * two endpoints differ.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CopyInfo;

public abstract class RangeBase extends CopyInfo
{
    /**
     * Pair flags hold 1 when both ends are the same object and 0 when they differ; sameSheet and
     * sameBounds start at 1.
     */
    private int sameSheet;
    private int sameBounds;
    private int sameFormat;
    private short flags;
    private SheetImpl firstSheet;
    private SheetImpl lastSheet;
    private ViewList firstBounds;
    private ViewList secondBounds;
    private CellRecord firstFormat;
    private CellRecord lastFormat;

    public RangeBase()
    {
        this(null);
    }

    protected RangeBase(CopyInfo parent)
    {
        super(parent);
        sameSheet = 1;
        sameBounds = 1;
        flags = 0;
    }

    /**
     * Both distinct tests answer true only while flags is zero.
     */
    public boolean isDistinctBounds() {
		return flags == 0 && sameBounds == 0;
	}

    public boolean isDistinctSheets() {
		return flags == 0 && sameSheet == 0;
	}
    
    /**
     * True until bounds are set.
     */
    public final boolean isUnbound(){
    	return firstBounds == null;
    }

    public RangeBase(ViewList bounds1, ViewList bounds2)
    {
        this();
        setBounds(bounds1, bounds2);
    }

    public RangeBase(SheetImpl sheet1, SheetImpl sheet2)
    {
        this();
        setSheets(sheet1, sheet2);
    }

    protected void setBounds(ViewList b1, ViewList b2)
    {
        firstBounds = b1;
        secondBounds = b2;
        // sameSheet is cleared here and set again by setSheets only when both sheets match.
        sameSheet = 0;
        sameBounds = secondBounds != firstBounds ? 0 : 1;
        if(b2 != b1)
            b2.registerRange(b1, this);
    }

    protected void setSheets(SheetImpl sheet1, SheetImpl sheet2)
    {
        setBounds(sheet1.sheetList, sheet2.sheetList);
        firstSheet = sheet1;
        lastSheet = sheet2;
        if(lastSheet == firstSheet)
            sameSheet = 1;
        else
            lastSheet.registerRange(firstSheet, this);
    }

    /**
     * Through setBounds, sameSheet ends at 0 even when both records share a sheet.
     */
    protected void setFormats(CellRecord first, CellRecord last)
    {
        setBounds(first.sheet.sheetList, last.sheet.sheetList);
        firstFormat = first;
        lastFormat = last;
        sameFormat = lastFormat != firstFormat ? 0 : 1;
    }

    protected void clearFormats()
    {
        firstFormat = lastFormat = null;
        sameFormat = 1;
    }

    protected short getFlags() {
		return flags;
	}

    public void setFlags(short s)
    {
        flags = s;
    }

	public SheetImpl getFirstSheet() {
		return firstSheet;
	}

	public SheetImpl getLastSheet() {
		return lastSheet;
	}

	public ViewList getSecondBounds() {
		return secondBounds;
	}

	public ViewList getFirstBounds() {
		return firstBounds;
	}
}
