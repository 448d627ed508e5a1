package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;

/**
 * A data field of a pivot table (the dataField element): the field whose values it summarises,
 * the summary function (sum, count, average ...), how the values are shown (normal, difference
 * from, percent of ...), the base field and base item that the shown values refer to, and the
 * number format of the values.
 */
public class PivotField3 extends PivotNodeBase implements PivotFieldInfoNode {
    /**
     * The field whose values the data field summarises.
     */
    private PivotField source;
    /**
     * Subtotal function: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count numbers, 7
     * stdDev, 8 stdDevp, 9 var, 10 varp.
     */
    private short summaryType;
    /**
     * Show data as: 0 normal, 1 difference, 2 percent, 3 percent difference, 4 running total, 5
     * percent of row, 6 percent of column, 7 percent of total, 8 index.
     */
    private short summaryIndex;
    /**
     * The base field, by index, or -1.
     */
    private int baseField = -1;
    /**
     * The base item, by index; -1 the previous item, -2 the next item.
     */
    private int baseItem;
    private PivotItem baseItemRef;
    private NumberFormatCode numberFormat;
    private boolean layoutReady;

    PivotField3(PivotTable2 table, PivotField source) {
        super(table);
        this.source = source;
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new PivotField3(getContainer(), null);
    }

    @Override
    public void copyFrom(Const source, CopyInfo copyInfo) {
        PivotField3 from = (PivotField3) source;
        this.source = from.source != null ? getContainer().getField(from.source.getLegacyNewIndex()) : null;
        this.summaryType = from.summaryType;
        this.summaryIndex = from.summaryIndex;
        this.baseField = from.baseField;
        this.baseItem = from.baseItem;
        this.numberFormat = from.numberFormat;
        super.copyFrom(source, copyInfo);
    }

    /**
     * The field whose values are summarised.
     */
    public PivotField getSource2() {
        return source;
    }

    public PivotField getParentField() {
        return source;
    }

    public void setParentField(PivotField field) {
        if (field != null)
            this.source = field;
    }

    @Override
    public int getLegacyNewIndex() {
        return source != null ? source.getLegacyNewIndex() : -1;
    }

    /**
     * The name given to the data field, or its caption such as "Sum of Sales" while it has none.
     */
    public TextBuffer getName(boolean build) {
        return build ? getDisplayName(true) : getName();
    }

    public void setCaption(TextBuffer caption) {
        setName(caption);
    }

    /**
     * The caption of the data field: its name, or the summary function followed by the name of
     * its field.
     */
    public TextBuffer getDisplayName(boolean useName) {
        TextBuffer name = getName();
        if (useName && name != null && !name.isEmpty())
            return name;
        TextBuffer caption = new TextBuffer(getContainer().getSummaryPrefix(summaryType));
        if (source != null)
            caption.append(source.getName());
        return caption;
    }

    public short getSummaryTypeValue() {
        return summaryType;
    }

    public void setSummaryTypeValue(short type) {
        this.summaryType = type;
    }

    public void setType(int type) {
        this.summaryType = (short) type;
    }

    public short getSummaryIndexValue() {
        return summaryIndex;
    }

    public short getIndexPosition() {
        return summaryIndex;
    }

    public void setSummaryIndexValue(short index) {
        this.summaryIndex = index;
    }

    public void setIndexPosition(short index) {
        this.summaryIndex = index;
    }

    /**
     * The base field, by index, or -1.
     */
    public int getParentIndex() {
        return baseField;
    }

    public void setParentFieldByIndex(int baseField) {
        this.baseField = baseField;
    }

    /**
     * The base item, by index; -1 the previous item, -2 the next item.
     */
    public int getSortIndex() {
        return baseItem;
    }

    public int getGroupIndex() {
        return baseItem;
    }

    public void setSortRankValue(int baseItem) {
        this.baseItem = baseItem;
    }

    public void setGroupIndex(int baseItem) {
        this.baseItem = baseItem;
    }

    /**
     * The base item as an item of the base field, or null.
     */
    public PivotItem getParentItem() {
        if (baseItemRef != null)
            return baseItemRef;
        if (baseField < 0 || baseItem < 0 || baseField >= getContainer().getFieldCount())
            return null;
        PivotField field = getContainer().getField(baseField);
        return baseItem < field.getItemCount() ? field.getItem(baseItem) : null;
    }

    public void setParentItem(PivotItem item) {
        if (item == null)
            return;
        this.baseItemRef = item;
        for (int i = 0; i < getContainer().getFieldCount(); i++) {
            PivotField field = getContainer().getField(i);
            for (int j = 0; j < field.getItemCount(); j++) {
                if (field.getItem(j) == item) {
                    this.baseField = i;
                    this.baseItem = j;
                    return;
                }
            }
        }
    }

    public NumberFormatCode getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatCode numberFormat) {
        this.numberFormat = numberFormat;
    }

    @Override
    protected NumberFormatCode getLayoutHint() {
        return numberFormat != null ? numberFormat : source != null ? getContainer().getNumberFormat(source) : null;
    }

    @Override
    protected void bindContainer(PivotTable2 table) {
        if (source != null)
            this.source = table.getField(source.getLegacyNewIndex());
    }

    @Override
    protected void computeLayout() {
    }

    @Override
    void prepareLayout() {
        layoutReady = false;
    }

    @Override
    void finishLayout() {
        layoutReady = true;
    }

    @Override
    boolean isLayoutReady() {
        return layoutReady;
    }

    @Override
    protected boolean allowsRowMove() {
        return false;
    }

    @Override
    protected boolean allowsColMove() {
        return false;
    }

    @Override
    protected boolean allowsPageMove() {
        return false;
    }

    @Override
    protected boolean allowsDefaultMove() {
        return true;
    }

    @Override
    protected int indexOfChild(PivotField4 child) {
        return -1;
    }
}
