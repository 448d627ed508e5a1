package com.selnotia.spreadsheet;

import com.selnotia.drawing.ChildNode;

/**
 * The node that lays out and paints a shape of a worksheet's drawing on the surface that shows the
 * worksheet.
 */
public class ShapeNode extends ChildNode {

    private final WorkSheet sheet;

    private final com.selnotia.h.Workbook surface;

    public ShapeNode(WorkSheet sheet, com.selnotia.h.Workbook surface) {
        this.sheet = sheet;
        this.surface = surface;
    }

    /**
     * The worksheet whose drawing holds the shape.
     */
    public WorkSheet getSheet() {
        return sheet;
    }

    /**
     * The surface the shape is painted on.
     */
    public com.selnotia.h.Workbook getSurface() {
        return surface;
    }
}
