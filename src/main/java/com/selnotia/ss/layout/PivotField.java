package com.selnotia.ss.layout;

import com.selnotia.ss.layout.PivotValue.PivotValueList;
import com.selnotia.util.TextBuffer;

import java.util.HashMap;

/**
 * A field on a row or column area of a pivot table. It holds the values of the field, one per
 * item of its field cache, in display order, and the subtotal, sort and selection settings that
 * the area reads while it builds its lines.
 */
public class PivotField extends PivotCell {
    private final PivotFieldCache fieldCache;
    private final PivotValueList values = new PivotValueList();
    /**
     * Values by the index of their cache item, built by rebuildIndex.
     */
    private final HashMap<Integer, PivotValue> valuesByCacheIndex = new HashMap<Integer, PivotValue>();
    private int legacyNewIndex;
    private SubtotalOptions.Mode subtotalMode = SubtotalOptions.Mode.AUTOMATIC;
    /**
     * Bit f is set when custom subtotal function f (0 to 10) is on.
     */
    private int functions;
    private boolean itemTotals;
    private boolean blankLine;
    private boolean expanded = true;
    private boolean sorted;
    private boolean pending;
    private boolean reload;
    private boolean marked;
    private int markKind = 1;
    private boolean ranked;
    private int maxDepth = Integer.MAX_VALUE;
    private PivotDataItem dataItem;
    private int dataIndex;
    private PivotValue defaultValue;
    private PivotValue blankValue;

    public PivotField(PivotFieldCache fieldCache) {
        this.fieldCache = fieldCache;
    }

    @Override
    public boolean isDataPlaceholder() {
        return false;
    }

    public PivotFieldCache getFieldCache() {
        return fieldCache;
    }

    public int getLegacyNewIndex() {
        return legacyNewIndex;
    }

    public void setLegacyNewIndex(int index) {
        this.legacyNewIndex = index;
    }

    public void setName(TextBuffer name) {
        setValue(name);
    }

    public void setCaption(String caption) {
        setValue(new TextBuffer(caption));
    }

    private CacheField cacheField;

    /**
     * The field of the pivot cache that the field shows.
     */
    public CacheField getCacheField() {
        return cacheField;
    }

    public void setCacheField(CacheField cacheField) {
        this.cacheField = cacheField;
    }

    /**
     * The value of the cache item with the index.
     */
    public PivotValue getValue(int cacheIndex) {
        return getValueForCacheIndex(cacheIndex);
    }

    /**
     * The position of the value among the field's values; -1 when it is not one of them.
     */
    public int indexOfValue(PivotDatum value) {
        for (int i = 0; i < values.size(); i++) {
            if (values.getItemAt(i) == value)
                return i;
        }
        return -1;
    }

    /* ---- values ---- */

    public PivotValueList getValueList() {
        return values;
    }

    public int getValueCount() {
        return values.size();
    }

    public PivotValue getValueAt(int index) {
        return values.getItemAt(index);
    }

    /**
     * Index of the value whose label equals name, or -1.
     */
    public int indexOf(TextBuffer name) {
        return values.findMatchingIndex(new com.selnotia.util.MutableCharBuffer(name.toString()));
    }

    /**
     * The index of the next shown value after index, or -1 when there is none.
     */
    public int nextIndex(int index) {
        for (int i = index + 1; i < values.size(); i++) {
            if (values.getItemAt(i).isShown())
                return i;
        }
        return -1;
    }

    /**
     * Indexes the values by the index of their cache item.
     */
    public void rebuildIndex() {
        valuesByCacheIndex.clear();
        for (int i = 0; i < values.size(); i++) {
            PivotValue value = values.getItemAt(i);
            valuesByCacheIndex.put(Integer.valueOf(value.getOwner().getLegacyNewIndex()), value);
        }
    }

    public PivotValue getValueForCacheIndex(int cacheIndex) {
        return valuesByCacheIndex.get(Integer.valueOf(cacheIndex));
    }

    public PivotValue findValue(int cacheIndex) {
        return getValueForCacheIndex(cacheIndex);
    }

    /**
     * The value used for the field on lines that have none of its items.
     */
    public PivotValue getDefaultValue() {
        return defaultValue != null ? defaultValue : blankValue;
    }

    public PivotValue getBlankValue() {
        return blankValue;
    }

    @Override
    public PivotDatum getBlankItem() {
        return blankValue;
    }

    /**
     * Makes the first value the default value of a field that has just been placed.
     */
    public void addDefaultItem() {
        if (values.size() > 0)
            defaultValue = values.getItemAt(0);
    }

    /**
     * Forgets the state of the previous layout.
     */
    public void clearState() {
        valuesByCacheIndex.clear();
        ranked = false;
    }

    /**
     * True when the values must be loaded again from the field cache.
     */
    public boolean needsReload() {
        return reload || values.size() == 0;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    /* ---- subtotals ---- */

    public SubtotalOptions.Mode getSubtotalMode() {
        return subtotalMode;
    }

    public void setSubtotalMode(SubtotalOptions.Mode subtotalMode) {
        this.subtotalMode = subtotalMode;
    }

    public boolean hasFunction(int function) {
        return (functions & (1 << function)) != 0;
    }

    public void setFunction(int function, boolean on) {
        if (on)
            functions |= 1 << function;
        else
            functions &= ~(1 << function);
    }

    public boolean hasSubtotals() {
        return subtotalMode == SubtotalOptions.Mode.AUTOMATIC || (subtotalMode == SubtotalOptions.Mode.CUSTOM && functions != 0);
    }

    public boolean hasItemTotals() {
        return itemTotals;
    }

    public boolean insertsBlankLine() {
        return blankLine;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /* ---- data field ---- */

    /**
     * True when the field stands for a data field of the table.
     */
    public boolean isDataField() {
        return dataItem != null;
    }

    public PivotDataItem getDataItem() {
        return dataItem;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataItem(PivotDataItem dataItem, int dataIndex) {
        this.dataItem = dataItem;
        this.dataIndex = dataIndex;
    }

    /* ---- layout state ---- */

    public boolean isSorted() {
        return sorted;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * 1 when the marked field shows its items in outline form.
     */
    public int getMarkKind() {
        return markKind;
    }

    public void setRanked(boolean ranked) {
        this.ranked = ranked;
    }

    /**
     * Deepest level at which the field's ranking applies.
     */
    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Clears the selection marks of the values.
     */
    public void resetFlags() {
        for (int i = 0; i < values.size(); i++)
            values.getItemAt(i).clearSelected();
    }

    /**
     * Ends a selection on the field's values: an unselected value is left out.
     */
    public void finishSelection() {
        for (int i = 0; i < values.size(); i++) {
            PivotValue value = values.getItemAt(i);
            value.setShown(value.isSelected());
        }
    }
}
