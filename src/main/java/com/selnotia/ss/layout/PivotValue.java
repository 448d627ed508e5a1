/*
 * Represents one item of a pivot field: it ties an optional cache item (parent, absent for a
 * literal) to its FontInfo container and carries a label, a byte of state bits, several boolean
 * settings and a lazily built state. Labels resolve in layers: explicit label, else a formatted
 * value or label of the cache item, else the table's blank labels. Setting the filtered or manual
 * bit rescans the container's values to update its aggregate flag, and moves go through the
 * container's moveItem. The nested PivotValueList stores values and orders them with compareItems.
 */
package com.selnotia.ss.layout;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.ConstList;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.PropertyWriter;

public class PivotValue extends com.selnotia.util.SharedObject
    implements PivotDatum
{
    /**
     * getPresetIndex reads this table by position, so valid positions are 0 through 10.
     */
    private static final int[] PRESET_ORDER = {
        2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    };
    /**
     * Each mask is a distinct bit of flags, so setFlag can set or clear one state without touching
     * the others.
     */
    private static final byte IS_FILTERED = 1;
    private static final byte IS_MANUAL = 2;
    private static final byte IS_HIDDEN = 4;
    private static final byte IS_DIRTY = 8;
    private static final byte IS_SELECTED = 16;
    private boolean flagged;
    /**
     * Zero marks the first item (isFirstItem); fixed at construction and kept in copies.
     */
    private final int order;
    private MutableCharBuffer label;
    private byte flags = 0;
    private final FontInfo container;
    private final CacheItem parent;
    private PivotValue next;
    /**
     * Transient, so it is not serialized; getState builds it on first use.
     */
    private transient ItemState state;
    private boolean enabled = true;


    protected PivotValue(FontInfo container, int order, CacheItem parent,
        MutableCharBuffer label)
    {
        this.container = container;
        this.order = order;
        this.parent = parent;
        this.label = label;
    }


    protected PivotValue(FontInfo container, CacheItem parent)
    {
        this(container, 0, parent, null);
    }


    @Override
    public Mutable createInstance(CopyInfo copyinfo)
    {
        // The container is shared, the parent copied only when present, and the label left null
        // for copyFrom to fill.
        FontInfo container_c = (FontInfo)this.container.copyShared(copyinfo);

        CacheItem parent_c = null;
        if(parent != null)
        {
            parent_c = (CacheItem)this.parent.getCopy(copyinfo);
        }

        return new PivotValue(container_c, order, parent_c, null);
    }


    @Override
    public void copyFrom(Const src, CopyInfo copyinfo)
    {
        PivotValue srcValue = (PivotValue)src;
        this.flags = srcValue.flags;
        this.enabled = srcValue.enabled;

        this.label = null;
        if(srcValue.label != null)
        {
            // A new buffer is needed because setLabel writes into an existing buffer in place;
            // sharing the source's buffer would let edits on one value change the other.
            this.label = new MutableCharBuffer(srcValue.label);
        }

        super.copyFrom(src, copyinfo);
        this.next = null;
        if(srcValue.next != null)
        {
            this.next =
                (PivotValue)srcValue.next.getCopy(copyinfo);
        }
    }


    /**
     * Compare whether this PivotValue is greater than, less than, or
     * equal to the specified value.
     * @return int ranking of object; &lt; 0 if this item's value
     * is less than the compared field's value, 0 if equal, and &gt; 0 if
     * greater (i.e., conforms to Comparator result).
     */
    @Override
    public int compare(Const other, CollateInfo oi)
    {
        // Delegates to the cache items, so both values need a parent; literals have none.
        PivotValue otherValue = (PivotValue)other;
        return (getOwner().compare(otherValue.getOwner(), oi));
    }


    /**
     * Maps an index to its preset order value.
     */
    protected static int getPresetIndex(int index)
    {
        return (PRESET_ORDER[index]);
    }


    public final void setFiltered(boolean value)
    {
        setFlag(IS_FILTERED, value);
        // The container has filtered items while any of its values is filtered.
        boolean any = isFiltered();
        // The scan starts from this value's own bit and stops at the first filtered value, so
        // after setFiltered(true) the loop body never runs.
        for(int i = 0; !any && i < container.getValueCount(); i++)
        {
            any = container.getValueAt(i).isFiltered();
        }
        container.setHasFilteredItems(any);
    }


    protected final void setManual(boolean value)
    {
        setFlag(IS_MANUAL, value);
        // Like setFiltered, the container has manual items while any of its values is manual.
        boolean any = isManual();
        for(int i = 0; !any && i < container.getValueCount(); i++)
        {
            any = container.getValueAt(i).isManual();
        }
        container.setHasManualItems(any);
    }


    protected final void setHidden(boolean value)
    {
        setFlag(IS_HIDDEN, value);
    }


    protected final void setDirty(boolean value)
    {
        setFlag(IS_DIRTY, value);
    }


    /**
     * OR sets the bit and AND with its complement clears it. Example: flags 3 with IS_MANUAL
     * cleared becomes 1.
     */
    private void setFlag(byte flag, boolean set)
    {
        if(set)
        {
            this.flags |= flag;
        }else
        {
            this.flags &= ~flag;
        }
    }


    /**
     * Changes only this value's bit; unlike setFiltered, no container flag is recomputed.
     */
    public void setSelected()
    {
        flags |= IS_SELECTED;
    }


    public void clearSelected()
    {
        flags &= ~IS_SELECTED;
    }


    protected final boolean isFiltered()
    {
        return ((flags & IS_FILTERED) != 0);
    }


    protected final boolean isManual()
    {
        return ((flags & IS_MANUAL) != 0);
    }


    protected final boolean isHidden()
    {
        return ((flags & IS_HIDDEN) != 0);
    }


    protected final boolean isDirty()
    {
        return ((flags & IS_DIRTY) != 0);
    }


    public final boolean isSelected()
    {
        return ((flags & IS_SELECTED) != 0);
    }


    protected boolean isFlagged()
    {
        return (flagged);
    }


    protected void setFlagged(boolean value)
    {
        flagged = value;
    }


    protected boolean isFirstItem()
    {
        return (order == 0);
    }


    protected int getOrder()
    {
        return (order);
    }


    protected CacheItem getOwner()
    {
        return (parent);
    }


    protected void setNext(PivotValue value)
    {
        next = value;
    }


    protected PivotValue getNext()
    {
        return (next);
    }


    protected final FontInfo getContainer()
    {
        return (container);
    }


    public boolean isGroup()
    {
        return (false);
    }


    public boolean isAutomatic()
    {
        return (false);
    }


    /**
     * The first call copies the given buffer; later calls overwrite the held buffer's contents, so
     * anyone holding the buffer from getLabel sees the new text.
     */
    public void setLabel(MutableCharBuffer label)
    {
        if(this.label == null)
        {
            this.label = new MutableCharBuffer(label);
        }else
        {
            this.label.assignBuffer(label);
        }
    }


    protected boolean hasLabel()
    {
        return (this.label != null);
    }


    protected MutableCharBuffer getLabel()
    {
        return (this.label);
    }


    protected final PivotTable getContext()
    {
        return (getContainer().getTable());
    }


    protected final CacheOwner getCollator()
    {
        return (getContainer().getCacheOwner());
    }


    /**
     * Given this layout information and this owner, try to find
     * the most appropriate label given context needs.
     */
    public MutableCharBuffer getEffectiveLabel()
    {
        // An explicit label always wins; otherwise the default is recomputed on every call.
        MutableCharBuffer value = this.label;
        if(value == null)
        {
            value = computeDefaultLabel();
        }

        return value;
    }


    /**
     * Derive a label from the associated owner item.
     */
    public MutableCharBuffer computeDefaultLabel()
    {
        // ColumnFormula items are formatted with the flag true and other numbers with false;
        // remaining items use their own label under the collator, falling back to the table's
        // blank label and then to its default. Without a cache item the result is null.
        MutableCharBuffer label = null;
        CacheItem owner = getOwner();
        if(owner != null)
        {
            FontInfo container = getContainer();
            PivotTable context = getContext();
            CacheOwner collator = getCollator();

            if(owner instanceof ColumnFormula)
            {
                label =
                    container.formatLabel(owner.getValue(), true);
            }else if(owner.isNumber())
            {
                label =
                    container.formatLabel(owner.getValue(), false);
            }else
            {
                // Blanks will default to blank label
                label = owner.getLabel(collator);
                if((label == null) || label.isEmpty())
                {
                    label = context.getBlankLabel();
                    if(label == null)
                    {
                        // INTRINSIC blank label.
                        label = context.getDefaultBlankLabel();
                    }
                }
            }
        }

        return label;
    }


    public int getIndexInContainer()
    {
        return (getContainer().indexOf((PivotDatum)this));
    }


    public void moveTo(int pos) throws com.selnotia.util.OperationException
    {
        // Already at pos means nothing to do; otherwise a sorting container refuses the move, and
        // a position out of range goes to the last index, e.g. pos 9 with 5 items becomes 4. The
        // table is refreshed afterward.
        if(getIndexInContainer() == pos)
        {
            return;
        }

        FontInfo container = getContainer();
        if(container.isSorting())
        {
            throw new com.selnotia.util.OperationException("CantMoveItemsWhenSorting");
        }

        int itemCount = container.getItemCount();
        if((pos < 0) || (pos >= itemCount))
        {
            pos = itemCount - 1;
        }

        container.moveItem(pos, getIndexInContainer());
        getContext().refresh();
    }


    /**
     * Moves the value to the position among its field's values, out-of-range positions going to
     * the end.
     */
    public void setPosition(int pos)
    {
        // Unlike moveTo, there is no sorting check and no refresh of the table.
        FontInfo container = getContainer();
        int itemCount = container.getItemCount();
        if((pos < 0) || (pos >= itemCount))
        {
            pos = itemCount - 1;
        }

        container.moveItem(pos, getIndexInContainer());
    }


    public boolean isInvisible()
    {
        return (isHidden());
    }


    public boolean isShown()
    {
        return (!isFiltered());
    }


    public boolean isAutomaticFlag()
    {
        return (!isManual());
    }


    public void setShown(boolean value)
    {
        setManual(!value);
        getContext().refresh();
    }


    protected void writeTo(PropertyWriter targetBinProps)
    {
        // With a cache item, an explicit label is written instead of the item; a value without a
        // cache item writes a blank.
        if(parent != null)
        {
            if(label != null)
            {
                targetBinProps.writeLabel(label);
            }else
            {
                parent.writeTo(targetBinProps);
            }
        }else
        {
            targetBinProps.writeBlank();
        }
    }


    public DatumState getState()
    {
        if(state == null)
        {
            state = new ItemState();
        }

        return (state);
    }


    public void setLabelText(String text)
    {
        setLabel(new MutableCharBuffer(text));
    }


    public void setOptional(boolean value)
    {
    }


    public void setAutoSorted(boolean value)
    {
        setManual(!value);
    }


    public void setLocked(boolean select)
    {
        setHidden(select);
    }


    public void setPlaceholder(boolean value)
    {
    }


    public void setMarker(boolean highlighted)
    {
    }


    public void setEnabled(boolean value)
    {
        enabled = value;
    }


    public String getText()
    {
        MutableCharBuffer buf = getLabel();
        return (buf != null ? buf.toString() : null);
    }


    public boolean isEditable()
    {
        return (false);
    }


    public boolean isComment()
    {
        return (false);
    }


    public int getPosition()
    {
        // Only a first item reports its cache item's legacy index; others return -1. A first item
        // needs a parent here.
        return (isFirstItem() ? getOwner().getLegacyNewIndex() : -1);
    }


    public boolean isPrivate()
    {
        return (false);
    }


    public boolean isEnabledFlag()
    {
        return (enabled);
    }


    protected class ItemState extends PivotDatum.DefaultState
    {
    }

    private boolean sorted;
    private boolean excluded;
    private boolean noData;
    private boolean forced;
    private boolean totalsShown = true;
    private transient CacheValue cacheValue;


    /**
     * The index of the value's cache item; -1 for a value without one.
     */
    public int getLegacyNewIndex()
    {
        return (parent != null ? parent.getLegacyNewIndex() : -1);
    }


    /**
     * A literal value shows its label only, with no cache item behind it.
     */
    public boolean isLiteral()
    {
        return (parent == null);
    }


    /**
     * The value shown: the label of a literal, else the value of the cache item.
     */
    public Object getValue()
    {
        // A literal yields its label buffer, which may be null; otherwise the cache item's value,
        // or the effective label when that value is null.
        if(parent == null)
        {
            return (label);
        }

        Object value = parent.getValue();
        return (value != null ? value : getEffectiveLabel());
    }


    /**
     * The cache item as a typed value; null for a literal.
     */
    public ItemValue getItemValue()
    {
        return (parent instanceof ItemValue ? (ItemValue)parent : null);
    }


    /**
     * The record value that stands for this value's cache item; null for a literal.
     */
    public CacheValue getCacheValue()
    {
        // Built once from the parent's legacy index and kept in a transient field; stays null for
        // a literal.
        if((cacheValue == null) && (parent != null))
        {
            cacheValue = new CacheValue(parent.getLegacyNewIndex());
        }

        return (cacheValue);
    }


    /**
     * The data field of the value's field; null when the field is not a data field.
     */
    public PivotDataItem getDataField()
    {
        return (getContainer().getDataItem());
    }


    public boolean isCollapsed()
    {
        return (!getState().isExpanded());
    }


    public void setCollapsed(boolean value)
    {
        getState().setExpanded(!value);
    }


    public void setName(com.selnotia.util.TextBuffer name)
    {
        // A null name drops the label, so getEffectiveLabel falls back to the computed default.
        if(name == null)
        {
            this.label = null;
        }else
        {
            setLabel(new MutableCharBuffer(name.toString()));
        }
    }


    public boolean isSorted()
    {
        return (sorted);
    }


    public void setSorted(boolean value)
    {
        sorted = value;
    }


    /**
     * True for a value left out of the table by a selection.
     */
    public boolean isExcluded()
    {
        return (excluded);
    }


    public void setExcluded(boolean value)
    {
        excluded = value;
    }


    /**
     * True for a value that no record of the source has.
     */
    public boolean hasNoData()
    {
        return (noData);
    }


    public void setNoData(boolean value)
    {
        noData = value;
    }


    /**
     * True for a hidden value that is shown anyway, with its lines.
     */
    public boolean isForced()
    {
        return (forced);
    }


    public void setForced(boolean value)
    {
        forced = value;
    }


    /**
     * True when the lines of the value get their totals.
     */
    public boolean showsTotals()
    {
        return (totalsShown);
    }


    public void setTotalsShown(boolean value)
    {
        totalsShown = value;
    }

    /**
     * Keeps a typed alias of the backing array, refreshed in setArray, so reads need no cast.
     */
    public static class PivotValueList extends ConstList
    {
        private PivotValue[] values;


        public PivotValueList()
        {
            super(PivotValue.class);
        }


        @Override
        protected Mutable createEmpty(CopyInfo copyinfo)
        {
            return (new PivotValueList());
        }


        @Override
        protected void setArray(Object[] values)
        {
            super.setArray(values);
            this.values = (PivotValue[])values;
        }


        protected PivotValue getItemAt(int pos)
        {
            return values[pos];
        }


        /**
         * The value at the position; null past the end.
         */
        protected PivotValue valueAt(int pos)
        {
            // Checks against size(), so slots beyond the live count read as null; getItemAt has no
            // such check.
            return (pos < size() ? values[pos] : null);
        }


        protected int findMatchingIndex(MutableCharBuffer l)
        {
            CacheOwner collator = null;

            // Scans from the last value down, so the highest matching position wins; the collator
            // comes from the first value visited, and -1 means no match.
            int count = count();
            for(int bi = count;
                --bi >= 0;)
            {
                PivotValue value = getItemAt(bi);
                if(collator == null)
                {
                    collator = value.getCollator();
                }

                MutableCharBuffer lb = value.getEffectiveLabel();
                if((lb != null) &&
                    (lb.compareCollated(collator, l, true) == 0))
                {
                    return (bi);
                }
            }

            return (-1);
        }


        @Override
        protected int compareItems(Const eo1, Const eo2, CollateInfo oi)
        {
            PivotValue first = (PivotValue)eo1;
            PivotValue second = (PivotValue)eo2;

            // Orders in steps: dirty values, then values that are not first items, then source
            // order or type order, then either owner comparison or the sort field's numbers. Only
            // two dirty values or two non-first items compare as 0; every later step breaks ties
            // as -1.
            FontInfo container = first.getContainer();
            CacheOwner collator = container.getCacheOwner();
            // Dirty values go first when ascending and last when descending, but only when sorting
            // by label under auto-sort or when auto-sort is off. Example: first dirty, second
            // clean, ascending gives -1.
            if(first.isDirty() && ((container.isAutoSort() && container.isSortingByLabel()) ||
                !container.isAutoSort()))
            {
                return (second.isDirty() ? 0 : container.isDescending() ? 1 : -1);
            }else if(second.isDirty() && ((container.isAutoSort() && container.isSortingByLabel()) ||
                !container.isAutoSort()))
            {
                return (container.isDescending() ? -1 : 1);
            }else if(!first.isFirstItem())
            {
                return (second.isFirstItem() ? container.isDescending() ? 1 : -1 : 0);
            }else if(!second.isFirstItem())
            {
                return (container.isDescending() ? -1 : 1);
            }else if(container.isSourceOrder() && !container.isSortingByLabel())
            {
                return (first.getOwner().getLegacyNewIndex() <=
                    second.getOwner().getLegacyNewIndex() ? -1 : 1);
            }else if(!container.isSortingByLabel() &&
                (first.getOwner().getTypeOrder() != second.getOwner().getTypeOrder()))
            {
                return (first.getOwner().getTypeOrder() <=
                    second.getOwner().getTypeOrder() ? -1 : 1);
            }

            if(container.getSortField() == null)
            {
                return (first.getOwner().compareValue(collator, second.getOwner(), true,
                    true) <= 0 ? -1 : 1);
            }

            // Both values are looked up in the sort values by legacy index. Example: 3.5 against
            // 2.0 gives 1; equal numbers fall to type order, then source order or owner
            // comparison.
            double inum = container.getSortValues().
                valueAt(first.getOwner().getLegacyNewIndex());
            double jnum = container.getSortValues().
                valueAt(second.getOwner().getLegacyNewIndex());
            if(inum > jnum)
            {
                return (1);
            }else if(inum < jnum)
            {
                return (-1);
            }else if(first.getOwner().getTypeOrder() !=
                    second.getOwner().getTypeOrder())
            {
                return (first.getOwner().getTypeOrder() <=
                    second.getOwner().getTypeOrder() ? -1 : 1);
            }

            return ((container.isSourceOrder() ?
                // Revert to original order.
                (first.getOwner().getLegacyNewIndex() <=
                    second.getOwner().getLegacyNewIndex() ? -1 : 1) :
                // Or finally, compare the owner items.
                (first.getOwner().compareValue(collator,
                           second.getOwner(), true, true) <= 0 ? -1 : 1)));
        }
    }
}
