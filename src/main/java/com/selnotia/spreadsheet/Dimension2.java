package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.ArrayList;

/**
 * A selection: the selected ranges of a sheet together with the selected sheets of the book, each
 * sheet held once, in the order they were added.
 */
public class Dimension2 extends RangeSet {

    private final ArrayList<SheetImpl> sheets = new ArrayList<SheetImpl>();

    /**
     * An empty selection for the book or context given.
     */
    public Dimension2(ContextBase context) {
        super();
    }

    @Override
    public Mutable newInstance(CopyInfo cxt) {
        return new Dimension2(null);
    }

    /**
     * Takes the ranges of source and, where source is a selection too, its sheets.
     */
    @Override
    public void copy(Const source, CopyInfo cxt) {
        super.copy(source, cxt);
        sheets.clear();
        if (source instanceof Dimension2) {
            sheets.addAll(((Dimension2) source).sheets);
        }
    }

    /**
     * Drops the ranges and the sheets.
     */
    @Override
    public void clear() {
        super.clear();
        sheets.clear();
    }

    /**
     * Adds the sheet, one of the book's sheets, unless the selection holds it already.
     */
    public void addSheet(Sheet sheet) {
        if (sheet != null && !sheets.contains(sheet)) {
            sheets.add((SheetImpl) sheet);
        }
    }

    public SheetImpl[] getSelectedSheets() {
        return sheets.toArray(new SheetImpl[sheets.size()]);
    }
}
