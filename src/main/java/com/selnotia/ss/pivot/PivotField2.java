package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

/**
 * The control of a format of a pivot table: the settings of the format with the format it
 * applies, the view whose cells it formats and whether it is active.
 */
public class PivotField2 extends PivotFilterSettings {
    private final PivotTable2 table;
    private FormatProperties format;
    private boolean active;

    public PivotField2(PivotTable2 table) {
        super(table);
        this.table = table;
    }

    public PivotTable2 getTable() {
        return table;
    }

    public FormatProperties getFormat() {
        return format;
    }

    public void setFormat(FormatProperties format) {
        this.format = format;
    }

    public Selection getView() {
        return getDataSource();
    }

    /**
     * The view whose cells the format covers: the data source of the settings.
     */
    public void setView(Selection view) {
        try {
            setDataSource(view);
        } catch (NoValueException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /*
     * Each group of the format has a group flag that is set when any of its values is: fontBold
     * for the font, leftBorder for the borders, borderRightSet for the fill, wrapped for the
     * alignment and diagonalBorder for the number format.
     */

    public boolean hasFontFormat() {
        return format != null && format.isFontBold();
    }

    public boolean hasBorderFormat() {
        return format != null && format.isLeftBorder();
    }

    public boolean hasFillFormat() {
        return format != null && format.isBorderRightSet();
    }

    public boolean hasAlignmentFormat() {
        return format != null && format.isWrapped();
    }

    public boolean hasNumberFormat() {
        return format != null && format.isDiagonalBorder();
    }

    /**
     * Updates the view after the table changed.
     */
    public void refresh() {
        Selection view = getView();
        for (int i = 0; view != null && i < view.getCount(); i++)
            ((FilterCriteria) view.getItem(i)).refresh(table);
    }

    /**
     * Applies the format to the cells of dimension, while the control is active.
     */
    @Override
    public void applyFilter(RangeSet dimension) throws XlsException {
        if (!active || format == null || isEditable())
            return;
        SheetImpl sheet = table.getSheet();
        for (int i = 0; i < dimension.getCount(); i++) {
            CellRange2 range = dimension.getRangeAt(i);
            format.toXfRecord().applyRange(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        }
    }
}
