package com.selnotia.ss;

import com.selnotia.border.AsRecord;
import com.selnotia.layout.LayoutSpec;

/**
 * A view of an object on a sheet: the object, the anchor it hangs on and its placement there, the
 * first and second index it spans, and the record it is saved as.
 */
public class SeriesView {
    private final Object object;
    private final LayoutSpec.Anchor anchor;
    private final LayoutSpec.Placement placement;
    private final int first;
    private final int second;
    private final AsRecord record;

    public SeriesView(Object object, LayoutSpec.Anchor anchor, LayoutSpec.Placement placement, int first, int second, AsRecord record) {
        this.object = object;
        this.anchor = anchor;
        this.placement = placement;
        this.first = first;
        this.second = second;
        this.record = record;
    }
}
