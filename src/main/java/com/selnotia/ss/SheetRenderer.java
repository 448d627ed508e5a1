package com.selnotia.ss;

import com.selnotia.drawing.DrawingOwner;
import com.selnotia.format.LongRect;

/**
 * The view that lays out a sheet: it measures where an anchor lies on the sheet.
 */
public interface SheetRenderer {

    /**
     * Puts into rect the edges of the anchor's first and last cells, in 1/1440 inch.
     */
    void measure(AnchorInfo anchor, LongRect rect);

    /**
     * The model of the sheet that the view shows.
     */
    DrawingOwner getModel();
}
