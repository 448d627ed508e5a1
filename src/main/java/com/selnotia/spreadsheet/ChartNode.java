package com.selnotia.spreadsheet;

/**
 * The node of a chart shape (format type 5) of a worksheet's drawing.
 */
public class ChartNode extends ShapeNode {

    public ChartNode(WorkSheet sheet, com.selnotia.h.Workbook surface) {
        super(sheet, surface);
    }
}
