package com.selnotia.ss.layout;

import com.selnotia.util.ConstBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TypedList;

/**
 * An entry of a pivot area: a pivot field, or the placeholder of the data fields. The entry
 * knows the area that holds it.
 */
public abstract class PivotItem extends ConstBase {

    /**
     * List of area entries, such as the fields named by a lookup.
     */
    public static class PivotCellList extends TypedList {

        public PivotCellList() {
            super(PivotItem.class);
        }

        /**
         * Empties the list.
         */
        public void reset() {
            clear();
        }
    }

    private PivotArea area;
    private TextBuffer value;
    private boolean showEmptyItems;

    /**
     * True for the placeholder that stands for the data fields.
     */
    public abstract boolean isDataPlaceholder();

    /**
     * The area that holds the entry, or null.
     */
    public PivotArea getArea() {
        return area;
    }

    public void setOwner(PivotArea area) {
        this.area = area;
    }

    /**
     * False when the entry can no longer be shown, as when its source field is gone.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Draws the entry's button on the block of the sheet; an entry without a button draws
     * nothing.
     */
    public void applyRange(com.selnotia.spreadsheet.SheetDrawing drawing, int firstRow, int firstCol, int lastRow,
            int lastCol, boolean visible) {
    }

    /**
     * Removes the button the entry drew.
     */
    public void clearDrawing() {
    }

    /**
     * The caption of the entry.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(TextBuffer value) {
        this.value = value;
    }

    /**
     * The cell value shown for the entry on a line where it has no item.
     */
    public PivotDatum getBlankItem() {
        return null;
    }

    /**
     * True when items without data are shown too.
     */
    public boolean showsEmptyItems() {
        return showEmptyItems;
    }

    public void setShowEmptyItems(boolean showEmptyItems) {
        this.showEmptyItems = showEmptyItems;
    }

    /**
     * Brings the entry up to date with its source before a layout.
     */
    public void update() {
    }

    /**
     * Rebuilds what the entry shows after it has moved to another area.
     */
    public void refresh() {
        update();
    }
}
