/*
 * Holds a group of pivot items chosen for one field and applies or tests that choice against a
 * pivot table. apply() pushes the group's index, optional mode and item selection onto the
 * resolved cell; matches() and overlaps() ask whether a cell position or a run of cells involves
 * any grouped item. How the target turns into a cell depends on owner.isCacheBased(): cache-based
 * rules look the cell up in the table by CacheField, while the others hold the PivotCell itself.
 * Cache-based groups can first record plain item indices and a group index, and resolve() later
 * swaps them for the real cache field and its items.
 */
package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.Const;
import com.selnotia.util.ConstArrays;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

class ItemGroup extends SubSelection
{
    /**
     * A CacheField when the owner is cache-based (resolve() replaces it), otherwise a PivotCell;
     * it may be null.
     */
    private FieldSource target;
    private final Selection owner;
    /**
     * When true, apply() also sets selection mode 31 on the cell; it is part of the isSameAs
     * identity and carries into copies.
     */
    private final boolean sortFlag;
    private int index;
    /**
     * Number of live entries at the front of items; slots from count onward are null or unused,
     * and the array doubles from this starting size of two.
     */
    private int count = 0;
    private PivotDatum[] items = new PivotDatum[2];
    /**
     * Position of the target field in the owner's cache; only resolve() reads it.
     */
    private transient int groupIndex;
    /**
     * Pending item indices, recorded before resolve(); tempIndices stays null until
     * ensureIndexCapacity allocates it, so that call must come before addIndex or setIndexAt.
     */
    private transient int tempCount = 0;
    private transient int[] tempIndices = null;


    ItemGroup(Selection owner, FieldSource target, boolean find)
    {
        this.owner = owner;
        this.target = target;
        sortFlag = find;
    }


    /**
     * Builds the shell of a copy with the owner copied and the target shared; copy() then fills
     * index, count and items.
     */
    @Override
    public Mutable newInstance(CopyInfo copyinfo)
    {
        Selection owner_c = (Selection)this.owner.getCopy(copyinfo);
        FieldSource target_c = (FieldSource)this.target.copyShared(copyinfo);
        return new ItemGroup(owner_c, target_c, sortFlag);
    }


    @Override
    public void copy(Const src, CopyInfo copyinfo)
    {
        // Transient fields (groupIndex and the pending indices) are not carried into the copy.
        ItemGroup srcItemGroup = (ItemGroup)src;
        this.index = srcItemGroup.index;
        super.copy(src, copyinfo);

        this.count = srcItemGroup.count;
        // A fresh array of the source's length keeps the same spare room and never shares the
        // source's array, and each entry is copied through copyinfo.
        this.items = new PivotDatum[srcItemGroup.items.length];
        ConstArrays.copyInto((SharedConst[])srcItemGroup.items,
            (SharedConst[])this.items, copyinfo);
    }

    @Override
    boolean isOrphaned()
    {
        // A null target is never orphaned. Otherwise it is orphaned if the target is invalidated, or if
        // the rule is not cache-based and the cell has lost its area.
        return (target != null) && (target.isInvalidated() ||
            (!owner.isCacheBased() && ((PivotCell)target).getArea() == null));
    }


    @Override
    boolean apply(PivotTable drawInfo)
    {
        // As in matches and overlaps, an unresolved cell means the rule does not apply.
        PivotCell ph = resolveRef(drawInfo);
        if(ph == null)
        {
            return false;
        }
        PivotArea ft = ph.getArea();
        if(ft == null)
        {
            return false;
        }

        // Area types 1 and 2 share one path: set the index and optional mode, then either mark
        // every item selected, walking from count-1 down to 0, or clear the selection when the
        // group is empty.
        switch(ft.getAreaType())
        {
            case 1 :
            case 2 :
                ph.setSelectionIndex(index);
                if(sortFlag)
                {
                    ph.setSelectionMode((short)31);
                }

                if(getCount() > 0)
                {
                    ph.beginItemSelection();
                    int i = getCount();
                    while(--i >= 0)
                    {
                        PivotDatum item = getItem(i);
                        item.setSelected();
                    }
                }else
                {
                    ph.clearItemSelection();
                }

                return true;

            // Area type 3 marks only the cell's currently selected value, and only if it is one of
            // the items (compared by identity); with items present but no match it returns false
            // after beginItemSelection has already run.
            case 3 :
                ph.setSelectionIndex(index);
                if(sortFlag)
                {
                    ph.setSelectionMode((short)31);
                }

                if(getCount() > 0)
                {
                    ph.beginItemSelection();
                    PivotValue selected = ((FontInfo)ph).getSelectedValue();
                    for(int j = 0; j < getCount(); j++)
                    {
                        PivotDatum item = getItem(j);
                        if(selected == item)
                        {
                            selected.setSelected();
                            return true;
                        }
                    }

                    return false;
                }else
                {
                    ph.clearItemSelection();
                }

                return true;
        }

        // Any other area type leaves the cell untouched.
        return false;
    }


    /**
     * Returns false when the cell does not resolve or has no area; otherwise it picks a value from
     * the cell and looks for it among the items.
     */
    @Override
    boolean matches(PivotTable drawInfo, int r, int c)
    {
        Object value = null;

        PivotCell ph = resolveRef(drawInfo);
        if(ph != null)
        {
            PivotArea ft = ph.getArea();
            if(ft == null)
            {
                return false;
            }

            switch(ft.getAreaType())
            {
                case 2 :
                    // A column of -1 matches for area type 2 whatever the items are; area type 1
                    // does the same with a row of -1.
                    if(c == -1)
                    {
                        return true;
                    }

                    value = ((PivotFieldArea)ft).getFieldValue(ph, c);
                    break;

                case 1 :
                    if(r == -1)
                    {
                        return true;
                    }

                    value = ((PivotFieldArea)ft).getFieldValue(ph, r);
                    break;

                // Area type 3 ignores r and c and uses the cell's selected value.
                case 3 :
                    value = ((FontInfo)ph).getSelectedValue();

                    break;

                default:
                    return false;
            }

            for(int i = 0; i < getCount(); i++)
            {
                // Cache-based groups hold cache items, so the value's owning item is compared; for
                // example, a PivotValue whose getOwner() is item 0 matches at i = 0. Other groups
                // compare the value itself by identity.
                if(owner.isCacheBased())
                {
                    if((value instanceof PivotValue) &&
                        (((PivotValue)value).getOwner() ==
                            getItem(i)))
                    {
                        return true;
                    }
                }else if(value == getItem(i))
                {
                    return true;
                }
            }
        }

        return false;
    }


    protected void setIndex(int index)
    {
        this.index = index;
    }


    /**
     * Stored only for resolve(), which reads the cache field at this position.
     */
    protected void setGroupIndex(int span)
    {
        groupIndex = span;
    }


    protected int getIndex()
    {
        return index;
    }


    /**
     * Cache-based targets are looked up in the given table, so the cell depends on drawInfo;
     * otherwise drawInfo is ignored and the target is cast to PivotCell.
     */
    PivotCell resolveRef(PivotTable drawInfo)
    {
        PivotCell result;
        if(owner.isCacheBased())
        {
            result = drawInfo.getCell((CacheField)target);
        }else
        {
            result = (PivotCell)target;
        }

        return result;
    }


    protected boolean isFlagged()
    {
        return sortFlag;
    }


    /**
     * capacity is the number of extra slots wanted; when they don't fit, the array is resized to
     * exactly count + capacity and the first count entries kept. Example: count 3, length 4,
     * capacity 5 gives length 8.
     */
    public void ensureItemCapacity(int capacity)
    {
        if((items == null) || ((count + capacity) > items.length))
        {
            PivotDatum[] newItems = new PivotDatum[count + capacity];
            if(items != null)
            {
                System.arraycopy(items, 0, newItems, 0, count);
            }

            items = newItems;
        }
    }


    public void ensureIndexCapacity(int capacity)
    {
        if((tempIndices == null) ||
            ((tempCount + capacity) > tempIndices.length))
        {
            int[] newItems = new int[tempCount + capacity];
            if(tempIndices != null)
            {
                System.arraycopy(tempIndices, 0, newItems, 0, tempCount);
            }

            tempIndices = newItems;
        }
    }


    public PivotDatum getItem(int index)
    {
        return items[index];
    }


    public int getCount()
    {
        return count;
    }


    /**
     * An index below count overwrites in place; at or past count, count rises by one and the array
     * doubles once count passes its length. Example: length 2, count 2, setItem(2, x) makes count
     * 3, grows to 4, then stores x at 2.
     */
    public void setItem(int index, PivotDatum o)
    {
        if(index >= count && ++count > items.length)
        {
            growItems();
        }

        items[index] = o;
    }


    public void setIndexAt(int index, int i)
    {
        if(index >= tempCount && ++tempCount > tempIndices.length)
        {
            growIndices();
        }

        tempIndices[index] = i;
    }


    public void addItem(PivotDatum item)
    {
        setItem(count, item);
    }


    public void addIndex(int i)
    {
        setIndexAt(tempCount, i);
    }


    /**
     * Shifts later entries left by one and nulls the freed last slot. Example: count 4,
     * removeItem(1) moves entries 2 and 3 to 1 and 2, nulls slot 3, and leaves count 3.
     */
    public void removeItem(int index)
    {
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }


    protected void growItems()
    {
        PivotDatum[] newItems = new PivotDatum[items.length * 2];
        System.arraycopy(items, 0, newItems, 0, items.length);
        items = newItems;
    }


    protected void growIndices()
    {
        int[] newItems = new int[tempIndices.length * 2];
        System.arraycopy(tempIndices, 0, newItems, 0, tempIndices.length);
        tempIndices = newItems;
    }


    @Override
    FieldSource getTarget()
    {
        return target;
    }


    @Override
    protected boolean supportsMerge()
    {
        return true;
    }


    /**
     * Equal when target (by identity), flag, index and count agree and each item here appears by
     * identity somewhere in the other group, so order doesn't matter: [a, b] and [b, a] are the
     * same.
     */
    @Override
    boolean isSameAs(SubSelection obj)
    {
        if(!(obj instanceof ItemGroup))
        {
            return false;
        }

        ItemGroup group = (ItemGroup)obj;
        if((target != group.target) || (sortFlag != group.sortFlag) ||
            (index != group.index) || (count != group.count))
        {
            return false;
        }

        int i;
        for(i = 0; i < count; i++)
        {
            int j;
            for(j = 0; j < count; j++)
            {
                if(items[i] == group.items[j])
                {
                    break;
                }
            }

            // The inner loop reaching count means item i was not found, which stops the outer loop
            // early so i stays below count.
            if(j == count)
            {
                break;
            }
        }

        return (i == count);
    }


    /**
     * An unresolved cell counts as overlapping here, unlike in apply and matches.
     */
    @Override
    boolean overlaps(PivotFieldArea area, CellRun.CellArray r, int cellCount)
    {
        PivotCell ph = resolveRef(area.getTable());
        if(ph != null)
        {
            PivotArea ft = ph.getArea();
            if(ft != area)
            {
                // The cell sits in a different field area: overlap if any item's value there,
                // looked up by legacy index, is neither filtered nor dirty and has a cache item.
                if(ft instanceof PivotFieldArea)
                {
                    for(int i = 0; i < getCount(); i++)
                    {
                        PivotValue value =
                            ((FontInfo)ph).getValueAt(getItem(i).getLegacyNewIndex());
                        if(!value.isFiltered() && !value.isDirty() &&
                            (value.getOwner() != null))
                        {
                            return true;
                        }
                    }

                    return false;
                }else if(ft instanceof DataArea)
                {
                    // With no selected value, any unfiltered item value, or any item at all when
                    // the table shows all items, overlaps; with a selected value, only that value
                    // does.
                    PivotValue selected = ((FontInfo)ph).getSelectedValue();
                    for(int i = 0; i < getCount(); i++)
                    {
                        PivotValue candidate =
                            ((FontInfo)ph).getValueAt(getItem(i).getLegacyNewIndex());
                        if((selected == null) &&
                            (!candidate.isFiltered() || area.getTable().showsAllItems()))
                        {
                            return true;
                        }else if((selected != null) && (selected == candidate))
                        {
                            return true;
                        }
                    }

                    return false;
                }

                return false;
            }

            // The cell is in this area: its position picks a cell of the run, which overlaps when
            // it is a PivotValue owned by one of the items. A position past cellCount skips this
            // block and reaches the final return true.
            int index = area.indexOf(ph);
            if(index <= cellCount)
            {
                PivotDatum val = r.cellAt(index);
                if(val instanceof PivotValue)
                {
                    PivotValue vt = (PivotValue)val;
                    for(int i = 0; i < getCount(); i++)
                    {
                        if(vt.getOwner() == getItem(i))
                        {
                            return true;
                        }
                    }
                }

                return false;
            }
        }

        return true;
    }


    @Override
    void resolve()
    {
        // Only cache-based groups hold pending indices; for the others the target is already a
        // cell.
        if(!owner.isCacheBased())
        {
            return;
        }

        PivotCache pivotCache =
            owner.getCache();
        CacheField field = pivotCache.getField(groupIndex);
        target = field;

        // Reserves room for all pending indices first, then appends the field's item for each one
        // after any items already held.
        if(tempCount > 0)
        {
            ensureItemCapacity(tempCount);

            for(int i = 0; i < tempCount; i++)
            {
                PivotDatum val = field.getItem(tempIndices[i]);
                addItem(val);
            }
        }
    }

}
