package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;

/**
 * CellRow is a row holder of cells.
 */
public class CellRow extends MutableArray {

    /**
     * rows is a typed alias of the backing array and is refreshed on every setArray call.
     */
    public static class CellRowList extends MutableArray {

        private CellRow[] rows;

        @Override
        public Mutable newInstance(CopyInfo cxt) {
            return new CellRowList();
        }

        @Override
        protected void setArray(Object[] elems) {
            super.setArray(elems);
            rows = (CellRow[]) elems;
        }

        public CellRow getRow(int index) {
            return rows[index];
        }

        /**
         * Cuts the storage of the row at index to its last cell; a row left with no cells is
         * dropped.
         */
        public void compactRow(int index) {
            if (index < size() && rows[index] != null) {
                rows[index].shrink();
                if (rows[index].size() == 0) {
                    rows[index] = null;
                }
            }
        }

        public CellRowList() {
            super(CellRow.class);
        }

    }

    public CellRecord[] cells;

    private final SheetImpl sheet;

    public CellRow(SheetImpl sheet) {
        super(CellRecord.class);
        this.sheet = sheet;
    }

    @Override
    public Mutable newInstance(CopyInfo cxt) {
        return new CellRow((SheetImpl) sheet.getCopy(cxt));
    }

    /**
     * A placement copy resizes to the source length and updates existing cells in place. A cell is
     * cloned when the target slot is empty or its hidden flag differs, and a null source cell
     * clears the slot.
     */
    @Override
    protected void copyFrom(Const mutable, CopyInfo cxt, boolean isPlacement) {
        CellRow cr0 = (CellRow) mutable;

        if (!isPlacement) {
            super.copyFrom(mutable, cxt, isPlacement);

        } else {

            CopyContext cc = (CopyContext) cxt;
            int len = cr0.size();

            CellRecord[] cells0 = cr0.cells;
            reallocate(len, true);
            CellRecord[] cells = this.cells;
            for (int i = 0; i < len; i++) {
                CellRecord cell0 = cells0[i];
                CellRecord cell = cells[i];
                if (cell0 != null) {
                    if ((cell == null) || (cell0.isHidden() != cell.isHidden())) {
                        cells[i] = (CellRecord) cell0.clone(cxt);
                    } else {
                        cell.copy(cell0, cxt);
                    }
                } else {
                    cells[i] = null;
                }
            }
        }
    }

    /**
     * Returns the cell at the specified column index.
     * @param colIndex column index
     * @return cell at the specified column index, or null if beyond the row
     */
    public final CellRecord getCell(int colIndex) {
        return (colIndex >= size()) ? null : cells[colIndex];
    }

    /**
     * Returns the base column index of this row.
     * @return the zero-based column index
     */
    public final int getMinIndex() {
        return leadingNullCount();
    }

    /**
     * Returns the last column index of this row.
     * @return the zero-based column index
     */
    public final int getLastIndex() {
        return size() - 1;
    }

    /**
     * Returns the cell size of this row.
     * @return cell size of this row
     */
    public final int getSize() {
        return size();
    }

    /**
     * Grows the cell size in this row.
     * @param colIndex column index
     * @param shrink flag passed on to the resize
     */
    public void ensureSize(int colIndex, boolean shrink) {
        if (colIndex >= size()) {
            reallocate(colIndex + 1, shrink);
        }
    }

    public void growIfNeeded(int colIndex) {
        if (colIndex >= size()) {
            reallocate(colIndex + 1, false);
        }
    }

    /**
     * Keeps cells aliased to the current backing array. Every reallocation reports the new
     * capacity to the sheet, or 0 for a null array.
     */
    @Override
    protected void setArray(Object[] elems) {
        super.setArray(elems);
        cells = (CellRecord[]) elems;
        if (sheet != null) sheet.invalidateColumn(elems != null ? elems.length : 0);
    }

    void growIfNeededInternal(int colIndex) {
        if (colIndex >= size()) {
            reallocate(colIndex + 1, false);
        }
    }

    public void setCell(int index, CellRecord cell) {
        cells[index] = cell;
    }

    boolean hasIndex(int i, int length) {
        return i < size();
    }

    /**
     * Returns -1 when no cell has content. Null cells and cells without content are skipped.
     */
    int findLastCell() {
        for (int i = size(); --i >= 0;) {
            CellRecord cell = cells[i];
            if ((cell != null) && cell.hasContent()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first column that holds a cell, with or without content; -1 when none does.
     */
    int getFirstExtentCol() {
        for (int i = 0; i < size(); i++) {
            if (cells[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last column that holds a cell, with or without content; -1 when none does.
     */
    int getLastExtentCol() {
        for (int i = size(); --i >= 0;) {
            if (cells[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from column 0 and returns -1 when no cell has content.
     */
    int findFirstCell() {
        int col = -1;
        do {
            if (++col >= size()) {
                return -1;
            }
        } while ((cells[col] == null) || !cells[col].hasContent());
        return col;
    }
}
