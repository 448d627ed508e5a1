/*
 * Holds two parallel arrays indexed by CellIndex.getIndex(): a SlotKind and a Formula value for
 * each slot, seven for a newly built table. Setters store into the array and call setModified and
 * setSpecified with true. The code variants map a numeric code from 0 to 13 to a SlotKind through
 * kindForCode. compare reports a difference when the base state, any kind or a present slot's
 * value differs.
 */
package com.selnotia.ss;

import com.selnotia.format.Formula;
import com.selnotia.format.SlotTableBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatException;
import com.selnotia.util.Modifiable;
import com.selnotia.util.Mutable;
import com.selnotia.util.RefUtil;
import com.selnotia.util.SharedConstHolder;

import java.util.Arrays;

/**
 * Table of style slots, each holding a slot kind and a value.
 */
public class StyleSlotTable extends SlotTableBase implements StyleSlots {
    /**
     * Entries start null in the public constructor; clear fills them with NOTPRESENT.
     */
    private final SlotKind[] slotKinds;
    private final Formula[] slotValues;

    /**
     * Copy constructor behind newInstance. Slot kinds are copied through the CopyInfo and values
     * through RefFormat.cloneAll, so both arrays keep the source's length.
     */
    protected StyleSlotTable(StyleSlotTable source, CopyInfo copyinfo) {
        super(source, copyinfo);
        slotKinds = (SlotKind[]) RefUtil.copyOf(source.slotKinds, copyinfo);
        slotValues = RefFormat.cloneAll(source.slotValues);
    }

    /**
     * Seven slots: each value starts as its own Formula(0), while kinds stay null until clear or a
     * setter runs.
     */
    public StyleSlotTable(SharedConstHolder config) {
        super(config);
        slotKinds = new SlotKind[7];
        slotValues = new Formula[slotKinds.length];
        for (int idx = 0; idx < slotValues.length; idx++)
            slotValues[idx] = new Formula(0);
    }

    @Override
    public void clear() {
        super.clear();
        // Resets kinds only; the values keep their current Formula objects.
        Arrays.fill(slotKinds, NOTPRESENT);
    }

    public Mutable newInstance(CopyInfo copyinfo) {
        return new StyleSlotTable(this, copyinfo);
    }

    /**
     * Stores a fresh Formula(0) rather than reusing the old object, and the slot ends up marked
     * modified and specified even though its kind is NOTPRESENT.
     */
    public void resetSlot(CellIndex slotIndex) {
        setSlot(slotIndex, NOTPRESENT, new Formula(0));
    }

    /**
     * Calls touch on the slot's value before returning it; loadValue does the same.
     */
    public Formula fetchValue(CellIndex slot) {
        touch(slotValues[slot.getIndex()]);
        return slotValues[slot.getIndex()];
    }

    public Formula loadValue(CellIndex slot) {
        touch(slotValues[slot.getIndex()]);
        return slotValues[slot.getIndex()];
    }

    public SlotKind getKind(CellIndex slot) {
        return slotKinds[slot.getIndex()];
    }

    /**
     * The kind is set before the value, and each step marks the slot.
     */
    public void setSlot(CellIndex slot, SlotKind kind, Formula value) {
        setKind(slot, kind);
        assignValue(slot, value);
    }

    /**
     * A code outside 0 to 13 makes kindForCode throw, which is reported as no match rather than as
     * an error.
     */
    public boolean matchesKind(CellIndex slot, short primitiveKind) {
        try {
            return getKind(slot) == kindForCode(primitiveKind);
        } catch (FormatException ae) {
            return false;
        }
    }

    /**
     * Stores the value with its alpha channel forced to opaque
     */
    public void setValue(CellIndex slot, Formula value) {
        // Changes the caller's Formula in place and stores that same object; for example,
        // 0x00336699 becomes 0xff336699.
        value.setValue(value.getValue() | 0xff000000);
        slotValues[slot.getIndex()] = value;
        setModified(slot, true);
        setSpecified(slot, true);
    }

    /**
     * Changes the slot value but not the slot type
     */
    public void assignValue(CellIndex slot, Formula value) {
        // Stores the caller's object itself, so later changes through that reference show up in
        // the table.
        slotValues[slot.getIndex()] = value;
        setModified(slot, true);
        setSpecified(slot, true);
    }

    /**
     * Changes the slot type but not the slot value
     */
    public void setKindByCode(CellIndex slot, short primitiveKind) throws FormatException {
        setKind(slot, kindForCode(primitiveKind));
    }

    public void setKind(CellIndex slot, SlotKind kind) {
        slotKinds[slot.getIndex()] = kind;
        setModified(slot, true);
        setSpecified(slot, true);
    }

    public void setSlotByCode(CellIndex slot, short primitiveKind, Formula value) throws FormatException {
        setSlot(slot, kindForCode(primitiveKind), value);
    }

    public String toString() {
        return super.toString();
    }

    @Override
    public void validateKey(Modifiable.Key modInfo) throws FormatException {
        // Only StyleSlots.CellIndex keys pass; anything else, including null, throws.
        if (!(modInfo instanceof StyleSlots.CellIndex)) throw new FormatException("InvalidArgument");
    }

    public void refreshAll() {
        for (int idx = 0; idx < slotValues.length; idx++)
            touch(slotValues[idx]);
    }

    protected SlotKind kindForCode(short primitiveKind) throws FormatException {
        // Codes 0 to 13 map in the order below; any other code, such as 14 or -1, throws
        // FormatException.
        switch (primitiveKind) {
        case 0:
            return NOTPRESENT;
        case 1:
            return ARGB32;
        case 2:
            return ARGBPAIR;
        case 3:
            return UNSIGNED8;
        case 4:
            return UNSIGNED16;
        case 5:
            return SIGNED16;
        case 6:
            return UNSIGNED32;
        case 7:
            return RGB24;
        case 8:
            return IDENTIFIER;
        case 9:
            return FORMULAID;
        case 10:
            return PERCENT;
        case 11:
            return ARGBVALUE;
        case 12:
            return DATETIME;
        case 13:
            return BOOLVALUE;
        default:
            throw new FormatException("InvalidArgument");
        }
    }

    public void copy(Const c, CopyInfo copyinfo) {
        super.copy(c, copyinfo);
    }

    public int compare(Const other, CopyInfo copyinfo) {
        // Returns the base result when it is nonzero. Otherwise it returns 1 at the first
        // differing kind, or at a differing value in a slot whose kind is not NOTPRESENT, and 0
        // when nothing differs. Values of absent slots are ignored, so tables that differ only
        // there compare as 0. other must be a StyleSlotTable, or the cast throws.
        int difference = super.compare(other, copyinfo);
        if (difference != 0) return difference;
        StyleSlotTable that = (StyleSlotTable) other;
        for (int idx = 0; idx < slotKinds.length; idx++) {
            if (this.slotKinds[idx] != that.slotKinds[idx]) return 1;
        }
        for (int idx = 0; idx < slotValues.length; idx++) {
            if (this.slotKinds[idx] != StyleSlotTable.NOTPRESENT &&
                !this.slotValues[idx].sameAs(that.slotValues[idx])) return 1;
        }
        return 0;
    }
}
