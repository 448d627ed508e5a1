/*
 * Links a primary FieldValue set to a secondary one through an order array that maps each
 * secondary item's legacy index to a primary item position. update builds the array by matching
 * every visible primary item, or each member of a MultiValue, to a secondary item, then refills
 * the primary set's pending list. rebuild reuses an existing array to add secondary items to
 * MultiValue primaries and to push the pending items again. Point accessors read from the
 * secondary set and the ahead/at accessors from the primary set. detach takes the mapping out of
 * the chain of sets and removes the primary set from its context.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;

public class PivotOrderMapping extends SeriesBase {
    /**
     * Indexed by secondary legacy index; each value is a primary item position. It is transient,
     * so default Java serialization leaves it out.
     */
    private transient int[] order;

    PivotOrderMapping(FieldValue primarySet, FieldValue secondarySet)
    {
        super(primarySet, secondarySet);
    }

    @Override
    public Mutable createInstance(CopyInfo r)
    {
        return new PivotOrderMapping((FieldValue)getPrimary().getCopy(r), (FieldValue)getSecondary().getCopy(r));
    }

    @Override
    public void copyFrom(Const pivotType, CopyInfo r)
    {
        order = CopyUtil.cloneArray(((PivotOrderMapping)pivotType).order);
        super.copyFrom(pivotType, r);
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue getPoint(int index)
    {
        return getSecondary().peekItem(index);
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue getPointBack(int index)
    {
        return getSecondary().getPendingItem(index);
    }

    @Override
    protected int getPointCount()
    {
        return getSecondary().getSizeCount();
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue getPointAhead(int index)
    {
        return getPrimary().peekItem(index);
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue getPointAt(int index)
    {
        return getPrimary().getPendingItem(index);
    }

    @Override
    protected int getSize()
    {
        return getPrimary().getSizeCount();
    }

    /**
     * Stores the given array as is, with no copy.
     */
    protected void setOrder(int original[])
    {
        order = original;
    }

    protected int[] getOrder()
    {
        return order;
    }

    @Override
    protected com.selnotia.ss.pivot.CellValue createPoint(CellValue value, FormatEnv env)
    {
        return null;
    }

    /**
     * Needs an order array at least as long as the secondary item count, which update provides. A
     * positive state selects a cell that becomes this mapping's overlay and next set, and that
     * cell's group links back to the primary set.
     */
    @Override
    protected void rebuild() {
        FieldValue primarySet = getPrimary();
        int index = getState();
        int i1;
        FieldValue candidate;
        if (index > 0) {
            candidate = primarySet.getContext().cellAt(index);
            setOverlay(candidate);
            setNext(candidate);
            candidate.getGroup().setPrev(primarySet);
        }
        FieldValue secondarySet = getSecondary();
        int size = secondarySet.getItemCount();
        for (i1 = 0; i1 < size; i1++) {
            // For example, with order {2, 0}, primary item 2 gets secondary item 0 and primary
            // item 0 gets secondary item 1, each only if it is a MultiValue.
            com.selnotia.ss.pivot.CellValue src = primarySet.peekItem(order[i1]);
            if (src instanceof MultiValue) {
                com.selnotia.ss.pivot.CellValue dest = secondarySet.peekItem(i1);
                ((MultiValue) src).addItem(dest);
            }
        }
        int count = primarySet.getContext().getCalcCount();
        for (i1 = 0; i1 < count; i1++) {
            // One push per calculated count: the pending secondary item's legacy index chooses,
            // through the order array, which primary item is pushed.
            primarySet.pushItem(primarySet.peekItem(order[secondarySet.getPendingItem(i1).getLegacyNewIndex()]));
        }
    }

    /**
     * Clones into the primary set each secondary cell whose unused-index flag is set.
     */
    @Override
    protected void applyValue(boolean update) {
        FieldValue primarySet = getPrimary();
        FieldValue secondarySet = getSecondary();
        int i1 = 0;
        for (int size = getPointCount(); i1 < size; i1++) {
            com.selnotia.ss.pivot.CellValue src = secondarySet.getCellAt(i1);
            if (src.isUnusedIndexFlag())
                primarySet.cloneItem(src);
        }
    }

    /**
     * Entries for secondary items that no primary item matched stay 0. For example, if visible
     * primary item 1 is a MultiValue whose members match secondary legacy indexes 0 and 3, then
     * order[0] and order[3] become 1.
     */
    @Override
    protected void update(boolean married) {
        order = new int[getSecondary().getItemCount()];
        FieldValue primarySet = getPrimary();
        FieldValue secondarySet = getSecondary();
        int primaryCount = primarySet.getVisibleCount();
        for (short s = 0; s < primaryCount; s++) {
            com.selnotia.ss.pivot.CellValue clone = primarySet.getIndexedItem(s);
            if (clone instanceof MultiValue) {
                MultiValue marriedSrc = (MultiValue) clone;
                int count = marriedSrc.getItemCount();
                for (int i1 = 0; i1 < count; i1++) {
                    com.selnotia.ss.pivot.CellValue dest = marriedSrc.getItem(i1);
                    order[secondarySet.findMatching(dest).getLegacyNewIndex()] = s;
                }
            } else {
                order[secondarySet.findMatching(clone).getLegacyNewIndex()] = s;
            }
        }
        // The pending list is reset before refilling, so items from an earlier update are not
        // kept.
        primarySet.resetPending();
        int pendingCount = primarySet.getContext().getCalcCount();
        for (int i1 = 0; i1 < pendingCount; i1++) {
            primarySet.pushItem(primarySet.peekItem(order[secondarySet.getPendingItem(i1).getLegacyNewIndex()]));
        }
    }

    /**
     * Points the previous set's group at the next set, which skips this mapping. With no next set,
     * the secondary set loses its group only when it is the previous set.
     */
    @Override
    protected void detach()
    {
        FieldValue primarySet = getPrimary();
        FieldValue secondarySet = getPrev();
        SeriesBase seriesBase = secondarySet.getGroup();
        FieldValue nextSet = getNext();
        seriesBase.setNext(nextSet);
        seriesBase.setOverlay(nextSet);
        if (nextSet != null)
            nextSet.getGroup().setPrev(secondarySet);
        else
        if (secondarySet == getSecondary())
            secondarySet.setGroup(null);
        primarySet.getContext().removeValue(primarySet);
    }
}
