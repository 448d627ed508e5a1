package com.selnotia.ss.pivot;

/**
 * A data item of a pivot field whose value can be edited; isModified tells whether it was.
 */
public class ItemValue extends PivotItem {
    private boolean modified;

    protected ItemValue(PivotField field, int index) {
        super(field, 0, index);
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
