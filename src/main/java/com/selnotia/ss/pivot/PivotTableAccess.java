package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Access to the pivot tables of a {@link PivotTable2}.
 */
public class PivotTableAccess {

    /**
     * Identifies a region of a pivot table.
     */
    public static class PivotRegion extends ShortEnum {
        public static final PivotRegion NONE = new PivotRegion((short) 0);

        public static final PivotRegion ROW = new PivotRegion((short) 1);

        public static final PivotRegion COLUMN = new PivotRegion((short) 2);

        public static final PivotRegion PAGE = new PivotRegion((short) 3);

        public static final PivotRegion DATA = new PivotRegion((short) 4);

        /**
         * @param code
         *            the code of the region.
         */
        public PivotRegion(short code) {
            super(code);
        }
    }

    /**
     * Every beginEdit below is paired with endEdit in a finally block, so the lock is released
     * even when a step throws.
     */
    public final void beginEdit() {
        this.getSheet().lock();
    }

    public final void endEdit() {
        this.getSheet().unlock();
    }

    private PivotTable buildTable(String rows, String columns, FormatOptions options) throws XlsException {

        // Editability is checked before locking, so a non-editable table throws without taking the
        // lock.
        getSheet().checkEditable();

        this.beginEdit();
        try {
            final CommandHolder command = CommandHolder.create(table.getBook(), table.getView());
            ArRecord _table = table.createField(new TextBuffer(rows), new TextBuffer(columns), options);
            // The command runs after the field is created. If runOwner throws, finish is skipped
            // but the lock is still released.
            command.runOwner();
            PivotTable result = _table.getCacheHolder();
            command.finish();
            return result;
        } finally {
            this.endEdit();
        }
    }

    /**
     * Creates a pivot table with the given row and column field names.
     * 
     * @param rowColNames
     *            the names of the row fields
     * 
     * @param columnColNames
     *            the names of the column fields
     * @return the new pivot table
     */
    public PivotTable createTable(String rowColNames, String columnColNames) throws XlsException {

        return this.buildTable(rowColNames, columnColNames, com.selnotia.util.FormatOptions.create(this.table.getDefaults().getContext().getConfig(), 536870912));
    }

    /**
     * Rebuilds the pivot table.
     */
    public void refreshTable() throws XlsException {

        this.beginEdit();

        try {
            final CommandHolder command = CommandHolder.create(table.getBook(), table.getView());
            table.rebuild();
            command.runOwner();
            command.finish();
        } finally {
            this.endEdit();
        }
    }

    /**
     * Finds the PivotTable that makes use of the source column name provided here.
     * 
     * @param sourceColName
     *            String with the column name
     * @return PivotTable, or null if there is none
     */
    public PivotTable findTable(String sourceColName) {

        ArRecord pivotField = table.findField(sourceColName);

        return pivotField != null ? pivotField.getCacheHolder() : null;
    }

    /**
     * Gets the area of the specified region of the pivot table.
     * 
     * @param pivotRegion
     *            the region
     * @return the area of the region
     */
    public PivotFieldBase getRange(PivotRegion pivotRegion) {

        // The region's short code is the key used for the lookup.
        return this.getSheet().getRegion(pivotRegion.getValue());
    }

    public CellRange2 getSize() {

        return new CellRange2(table.getBounds());
    }

    /**
     * Gets the cells the pivot table lies in on its sheet.
     */
    public CellRange2 getLocation() {

        return table.getLocation();
    }

    /** Gets the number of fields. */
    public int getCount() {

        return getSheet().getFieldCount();
    }

    /**
     * Gets the pivot table of the field at the index position (0-based).
     * 
     * @param index
     *            index (0-based)
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    public PivotTable getTable(int index) {

        // Checked against the field count, so an out-of-range index throws before any field
        // lookup.
        if (index < 0 || index >= this.getCount()) {

            throw new IndexOutOfBoundsException();
        }

        return this.getSheet().getField( index).getCacheHolder();
    }

    /**
     * Returns a text description of the table.
     */
    public String describe() {

        return this.getSheet().getInfo().toString();
    }

    /**
     * Returns the wrapped PivotTable2; locking, region and field lookups all go through it.
     */
    final public PivotTable2 getSheet() {

        return table;
    }

    private PivotTable2 table;

    protected PivotTableAccess(PivotTable2 table) {
        this.table = table;
    }
}
