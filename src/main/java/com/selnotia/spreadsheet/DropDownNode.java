package com.selnotia.spreadsheet;

/**
 * The node of a drop-down shape (format type 20) of a worksheet's drawing.
 */
public class DropDownNode extends ShapeNode {

    public DropDownNode(WorkSheet sheet, com.selnotia.h.Workbook surface) {
        super(sheet, surface);
    }
}
