/*
 * Walks the container's sheets by index, skipping deleted sheets and sheets on which
 * CursorState.begin fails, and steps within each sheet through CursorState.next. Block, slot,
 * column and hits come from that state. A fixed sheet or fixed node overrides what currentSheet
 * and getNode report without changing the walk.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Cursor class for iterating over the non-deleted Worksheet objects in a {@link SheetContainer}.
 */
public class SheetIterator extends CellRange3 {
    private SheetContainer owner;
    private boolean reverse;
    /**
     * count is -1 until reset takes a snapshot of sheetCount, so sheets added after reset are not
     * visited; pos is the index of the current sheet.
     */
    private int count = -1, pos;
    private Worksheet sheet;
    private SheetContext fixedNode;
    private Worksheet fixedSheet;
    private CursorState state = new CursorState();

    public SheetIterator(SheetContainer owner) {
        this.owner = owner;
    }

    /**
     * Iterators cannot be copied; both copy paths throw.
     */
    public final Mutable newInstance(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    public final void copy(Const c, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    public Worksheet currentSheet() {
        return fixedSheet != null ? fixedSheet : sheet;
    }

    public void setFixedSheet(Worksheet sheet) {
        fixedSheet = sheet;
    }

    public void clearFixedSheet() {
        fixedSheet = null;
    }

    public SheetContext getNode() {
        return fixedNode != null ? fixedNode : state.currentNode();
    }

    public int getSheetIndex() {
        SheetContext node = getNode();
        // Yields -1 when neither a fixed node nor a current node is available.
        return node != null ? node.getSheetNumber() : -1;
    }

    public void setFixedNode(SheetContext node) {
        fixedNode = node;
    }

    public void clearFixedNode() {
        fixedNode = null;
    }

    public CellBlock getBlock() {
        return state.currentBlock();
    }

    public int getSlot() {
        return state.currentSlot();
    }

    public int getColumn() {
        return state.currentColumn();
    }

    public HitChain getHitIterator() {
        return state.currentHits();
    }

    /**
     * Passes true, which reset stores as reverse and hands to state.begin for each sheet.
     */
    public boolean moveFirst() {
        return reset(true);
    }

    /**
     * pos -1 makes advance start its sheet search at index 0.
     */
    public boolean reset(boolean first) {
        reverse = first;
        count = owner.sheetCount();
        pos = -1;
        return advance();
    }

    /**
     * Once pos reaches count it keeps returning false. Otherwise it first tries state.next within
     * the current sheet, then moves forward to the next non-deleted sheet whose begin succeeds.
     * For example, with [A deleted, B], reset lands on B at pos 1.
     */
    public boolean advance() {
        if (pos >= count) return false;
        if (pos >= 0 && state.next()) return true;
        do {
            if (++pos >= count) return false;
            sheet = owner.sheetAt(pos);
        } while (sheet.deleted || !state.begin(sheet, reverse));
        return true;
    }
}
