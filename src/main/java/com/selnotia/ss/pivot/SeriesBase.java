/*
 * Abstract base for grouping state attached to a pivot field. It holds the grouped field (primary)
 * and an optional parent field (secondary), links to neighbouring fields in a chain (prev, next),
 * an overlay field and an integer state. Subclasses supply point lookup, counting, value
 * application, rebuild and detach; the point hooks and onPrepare, onReset and flush do nothing
 * unless overridden.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ContextBase;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.NoValueException;

public abstract class SeriesBase extends ContextBase {
    private int state;
    private final FieldValue primaryAxis;
    private final FieldValue secondaryAxis;
    private FieldValue prev;
    private FieldValue next;
    private FieldValue overlay;

    /**
     * Primary and secondary are fixed here; copyFrom copies only the chain links and the overlay.
     */
    public SeriesBase(FieldValue lower, FieldValue upper) {
        this.primaryAxis = lower;
        this.secondaryAxis = upper;
        this.prev = null;
        this.next = null;
    }

    @Override 
    public void copyFrom(Const src, CopyInfo context) {
        SeriesBase info = (SeriesBase) src;
        super.copyFrom(src, context);
        // Each link is copied through the copy context when present and stays null otherwise.
        this.prev = info.prev != null ? (FieldValue) info.prev.copy(context) : null;
        this.next = info.next != null ? (FieldValue) info.next.copy(context) : null;
        this.overlay = info.overlay != null ? (FieldValue) info.overlay.copy(context) : null;
    }

    protected abstract com.selnotia.ss.pivot.CellValue getPoint(int i);

    protected abstract com.selnotia.ss.pivot.CellValue getPointBack(int i);

    protected abstract int getPointCount();

    protected abstract com.selnotia.ss.pivot.CellValue getPointAhead(int i);

    protected abstract com.selnotia.ss.pivot.CellValue getPointAt(int i);

    protected abstract int getSize();

    protected abstract com.selnotia.ss.pivot.CellValue createPoint(CellValue cellValue, FormatEnv formatEnv);

    protected void onPointAdded(com.selnotia.ss.pivot.CellValue item) {
    }

    protected void onPointInserted(com.selnotia.ss.pivot.CellValue item, int index) {
    }

    protected void onPointRemoved(com.selnotia.ss.pivot.CellValue item, int index) {
    }

    protected FieldValue getPrimary() {
        return this.primaryAxis;
    }

    protected FieldValue getSecondary() {
        return this.secondaryAxis;
    }

    protected FieldValue getOverlay() {
        return this.overlay;
    }

    /**
     * Setting an overlay underlines the primary field; clearing it removes the underline.
     */
    protected void setOverlay(FieldValue item) {
        this.overlay = item;
        this.primaryAxis.setUnderline(item != null);
    }

    protected int getState() {
        return this.state;
    }

    protected void setState(int value) {
        this.state = value;
    }

    /**
     * A series with no secondary field is the top of its grouping chain.
     */
    protected boolean isRoot() {
        return getSecondary() == null;
    }

    protected FieldValue getPrev() {
        return this.prev;
    }

    protected FieldValue getNext() {
        return this.next;
    }

    protected void setPrev(FieldValue value) {
        this.prev = value;
    }

    protected void setNext(FieldValue value) {
        this.next = value;
    }

    protected abstract void applyValue(boolean z) throws NoValueException;

    protected abstract void update(boolean z) throws NoValueException;

    protected void onPrepare() {
    }

    protected void onReset() {
    }

    protected void flush() {
    }

    protected abstract void rebuild();

    protected abstract void detach();

    /**
     * Uses the workbook's default fill format unless a subclass overrides it.
     */
    protected NumberFormatCode getDataRange(Workbook te) {
        return te.getDefaultFill();
    }
}
