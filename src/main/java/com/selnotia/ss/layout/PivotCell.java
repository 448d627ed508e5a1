package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * A field entry of a pivot table that selections point at: it keeps the selection state of its
 * items while selection rules are applied (an index and a mode), and flags: bit 0 selected, bits
 * 0 to 4 the selection kinds, bit 31 primary.
 */
public abstract class PivotCell extends PivotItem implements FieldSource {
    private int flags;
    private int selectionIndex = -1;
    private short selectionMode;
    private boolean selecting;
    private boolean leading;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * True when any of the bits of the mask is set.
     */
    public boolean hasFlag(short mask) {
        return (flags & mask) != 0;
    }

    public boolean isSelected() {
        return (flags & 1) != 0;
    }

    public void setSelected(boolean selected) {
        flags = selected ? flags | 1 : flags & ~1;
    }

    /**
     * True while the entry still stands in an area.
     */
    public boolean isValid() {
        return getArea() != null && isAvailable();
    }

    /**
     * True for the first entry of its area.
     */
    public boolean isLeading() {
        return leading;
    }

    public void setLeading(boolean leading) {
        this.leading = leading;
    }

    /**
     * True when the entry's items are the items of a pivot cache field.
     */
    public boolean isCacheIndexed() {
        return false;
    }

    /**
     * The item of the entry at the index; null for an entry without items.
     */
    public PivotDatum itemAt(int index) {
        return null;
    }

    /**
     * Clears the selection state and the flags.
     */
    public void resetState() {
        flags = 0;
        selectionIndex = -1;
        selectionMode = 0;
        selecting = false;
    }

    /**
     * Starts a selection of items; the items are marked one by one until clearItemSelection.
     */
    public void beginItemSelection() {
        selecting = true;
    }

    public void clearItemSelection() {
        selecting = false;
    }

    public boolean isSelecting() {
        return selecting;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int index) {
        selectionIndex = index;
    }

    public short getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(short mode) {
        selectionMode = mode;
        flags |= mode & 0x1f;
    }

    /**
     * Entries are not copied apart from their table: a copy of a rule points at the same entry.
     */
    @Override
    public SharedConst copyShared(CopyInfo copyInfo) {
        return this;
    }

    /**
     * True while the entry is selected: a selection that points at it is then met.
     */
    @Override
    public boolean isInvalidated() {
        return isSelected();
    }
}
