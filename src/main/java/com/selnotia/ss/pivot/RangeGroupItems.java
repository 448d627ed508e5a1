package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The group items of a field grouped by ranges of its values: between a start and an end, in
 * steps of an interval, with an item below the start and one above the end. The start and the end
 * are found from the values while they are automatic. The items of the records of the base field
 * are mapped to the group items they fall into.
 */
public abstract class RangeGroupItems extends AbstractPivotNode {
    private final ArrayList<CellValue> items = new ArrayList<CellValue>();
    private double interval = 1.0;
    private boolean autoStart = true;
    private boolean autoEnd = true;
    private boolean invalid;

    /**
     * owner is the group field, source the field it groups (null when it groups itself);
     * itemCount and recordCount size the items and the record map.
     */
    protected RangeGroupItems(FieldValue owner, FieldValue source, int itemCount, int recordCount) {
        super(owner, source);
        items.ensureCapacity(Math.max(itemCount, 0));
        if (recordCount > 0)
            owner.setPending(recordCount);
        owner.setGroupItems(this);
    }

    @Override
    public void copyFrom(Const source, CopyInfo info) {
        RangeGroupItems from = (RangeGroupItems) source;
        interval = from.interval;
        autoStart = from.autoStart;
        autoEnd = from.autoEnd;
        items.clear();
        items.addAll(from.items);
        super.copyFrom(source, info);
    }

    public abstract double getStart();

    public abstract void setStart(double start);

    public abstract double getEnd();

    public abstract void setEnd(double end);

    public double getInterval() {
        return interval;
    }

    public void setInterval(double interval) {
        this.interval = interval > 0 ? interval : 1.0;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoEnd() {
        return autoEnd;
    }

    public void setAutoEnd(boolean autoEnd) {
        this.autoEnd = autoEnd;
    }

    /**
     * The date key of the start, as ColumnFormula packs it.
     */
    public long getStartKey() {
        return ColumnFormula.toDateBits(null, getStart());
    }

    public long getEndKey() {
        return ColumnFormula.toDateBits(null, getEnd());
    }

    /**
     * Moves an automatic start down and an automatic end up to whole steps of the interval.
     */
    protected void adjustRange() {
        double step = getInterval();
        if (isAutoStart())
            setStart(Math.floor(getStart() / step) * step);
        if (isAutoEnd())
            setEnd(Math.ceil(getEnd() / step) * step);
    }

    /**
     * Forgets the items, before they are built anew.
     */
    protected void resetRange() {
        items.clear();
        invalid = false;
    }

    /**
     * Keeps the items, so that a rebuild only adds the ones the range gained.
     */
    protected void updateRange() {
        invalid = false;
    }

    /**
     * Marks the items as stale; the records are mapped again on the next update.
     */
    protected void invalidate() {
        invalid = true;
    }

    protected boolean isInvalid() {
        return invalid;
    }

    protected void ensureCapacity(int count) {
        items.ensureCapacity(count);
    }

    /**
     * Maps the records again after the items changed.
     */
    protected void remapItems() {
        updateItems();
    }

    protected void resizeRecordMap(int count) {
        setRecordCount(count);
    }

    /**
     * Makes the group field hold count records.
     */
    protected void setRecordCount(int count) {
        FieldValue owner = getOwner();
        owner.resetPending();
        owner.setPending(count);
    }

    /**
     * Sets the item of record index of the group field.
     */
    protected void setRecordItem(int index, CellValue item) {
        FieldValue owner = getOwner();
        while (owner.getPendingCount() < index)
            owner.pushItem(new BlankValue());
        if (owner.getPendingCount() == index)
            owner.pushItem(item);
        else
            owner.setRecord(index, item);
    }

    /* ---- items ---- */

    /**
     * Appends a group item.
     */
    protected void addGroupItem(CellValue item) {
        items.add(item);
    }

    @Override
    protected CellValue getItemByIndex(int index) {
        return index >= 0 && index < getOwner().getItemCount() ? getOwner().getIndexedItem(index) : null;
    }

    /**
     * The item that record offset has in the base field.
     */
    @Override
    protected CellValue getItemByOffset(int offset) {
        FieldValue base = isRoot() ? getOwner() : getSourceNode();
        return base.getItemAt(offset);
    }

    @Override
    protected int getMinIndex() {
        return 0;
    }

    /**
     * The group item at level: 0 the item below the start, the last one above the end.
     */
    @Override
    protected CellValue getItemByLevel(int level) {
        if (!items.isEmpty())
            return level >= 0 && level < items.size() ? items.get(level) : null;
        return getItemByIndex(level);
    }

    @Override
    protected CellValue getItemByKey(int key) {
        return getItemByLevel(key);
    }

    /**
     * The number of group items.
     */
    @Override
    protected int getMaxIndex() {
        return !items.isEmpty() ? items.size() : getOwner().getItemCount();
    }
}
