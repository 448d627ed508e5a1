/*
 * Wraps a base pivot field as a data field and keeps the settings that shape how its values are
 * summarized: the summary type, a summary index, an optional parent field with a group item or
 * sort rank, and a cached number format. getCaption builds a display caption from the field's own
 * caption, or from a summary prefix and the base field's caption. Settings are edited by round
 * trip: getFieldsSpec loads a PivotFieldSettings snapshot, and updateFieldsSpec applies it and
 * rebuilds the container. fireChanged sends one reused event to every registered
 * PivotFieldListener. PivotFieldList holds the data fields and finds one by its plain caption.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.IndexArray;
import com.selnotia.util.ListenerSet;
import com.selnotia.util.ListenerSource;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.XlsException;

import java.util.EventListener;
import java.util.EventObject;

public class PivotDataField extends PivotNodeBase implements PivotChild, ListenerSource {
    private int index;
    private final PivotFieldListenerSupport listeners = new PivotFieldListenerSupport();
    /**
     * Summary type code: 1 for a non-numeric base field and 0 otherwise when built from a base
     * field alone; setSummaryType refuses 2 and anything from 7 up while the table has calculated
     * items.
     */
    private short summaryType;
    /**
     * Values 1, 2 and 3 make the field a grouping summary, whose non-negative sort rank is an item
     * of the parent field; markUsed also reads a non-zero value as a workbook format index.
     */
    private int summaryIndex;
    /**
     * Negative ranks are stored as given and clear the group; setting a non-null group forces this
     * back to 0.
     */
    private int sortRank;
    private final PivotField baseItem;
    private final PivotCell dataSource;
    private PivotField parentItem;
    private PivotItem group;
    /**
     * Number format: chosen in the constructor, replaced by the sheet model's format for index on
     * each onUpdate, and returned by getLayoutHint.
     */
    private NumberFormatCode cacheValue;
    /**
     * A single event object, created once per field and passed on every fireChanged, whose
     * dispatch calls onChanged with this field.
     */
    private final PivotFieldEvent listenerEvent;

    protected PivotDataField(PivotField baseItem) {
        // Starts with summary index 0 and no own caption, so buildCaption derives the caption
        // until one is set.
        this(baseItem, baseItem.isNonNumeric()?(short)1:(short)0, 0, null);
        this.setRefreshPending(true);
    }

    protected PivotDataField(PivotField baseItem, short summaryType, int summaryIndex, com.selnotia.util.TextBuffer caption) {
        super(baseItem.getContainer(), caption);
        this.listenerEvent = new PivotFieldEvent(this) {
            @Override
            protected void dispatch(PivotDataField.PivotFieldListener listener) {
                listener.onChanged(this.getField());
            }
        };
        this.baseItem = baseItem;
        this.dataSource = baseItem.getContainer().getPivotCell();
        this.summaryType = summaryType;
        this.summaryIndex = summaryIndex;
        // Uses the container's format for the base field when it has one, otherwise the workbook
        // default.
        this.cacheValue = baseItem.hasNumberFormat()?this.getContainer().getNumberFormat(baseItem):this.getContainer().getWorkbook().getDefaultNumberFormat();
    }

    @Override
    public Mutable copy(CopyInfo copyInfo) {
        // Only the base field is resolved here; everything else reaches the copy through
        // assignFrom.
        return new PivotDataField((PivotField)this.baseItem.resolve(copyInfo));
    }

    @Override
    public void assignFrom(Const source, CopyInfo copyInfo) {
        PivotDataField other = (PivotDataField)source;
        this.listeners.copy(other.listeners, copyInfo);
        this.summaryType = other.summaryType;
        this.summaryIndex = other.summaryIndex;
        this.sortRank = other.sortRank;
        super.assignFrom(source, copyInfo);
        // Parent, group and format are references resolved through copyInfo into the target graph,
        // with null kept as null.
        this.parentItem = other.parentItem != null?(PivotField)other.parentItem.resolve(copyInfo):null;
        this.group = other.group != null?(PivotItem)other.group.resolve(copyInfo):null;
        this.cacheValue = other.cacheValue != null?(NumberFormatCode)other.cacheValue.resolve(copyInfo):null;
    }

    /**
     * In plain mode, or when the table uses plain captions, the own caption is returned, or the
     * pivot cell's default caption when there is none. Otherwise, with no own caption the result
     * is the summary prefix for the current summary type followed by the base caption; with one,
     * the own caption is returned.
     */
    protected com.selnotia.util.TextBuffer buildCaption(boolean plain) {
        com.selnotia.util.TextBuffer caption = super.getCaption();
        if(!plain && !this.getContainer().getOptions().isPlainCaptions()) {
            com.selnotia.util.TextBuffer baseCaption = this.baseItem.getCaption();
            if(caption == null) {
                // If the prefix for the current type were "Sum of " and the base caption "Sales",
                // the result would be "Sum of Sales".
                caption = new com.selnotia.util.TextBuffer(this.getContainer().getSummaryPrefix(this.getRangeInternal()) + baseCaption.toString());
            }
        } else if(caption == null) {
            caption = this.getContainer().getPivotCell().defaultCaption(this.getBaseField(), this.getRangeInternal(), caption);
        }
        return caption;
    }

    @Override
    public com.selnotia.util.TextBuffer getCaption() {
        return this.buildCaption(false);
    }

    protected short getRangeInternal() {
        return this.summaryType;
    }

    protected void setSummaryType(short summaryType) throws XlsException {
        // Any other value, including a negative one, is stored unchanged, and no listener is
        // notified.
        if(this.baseItem.getContainer().getCalculatedItems().getCount() > 0 && (summaryType == 2 || summaryType >= 7)) {
            throw new XlsException("NoComplexSummariesAndCalcItems");
        } else {
            this.summaryType = summaryType;
        }
    }

    protected int getSummaryIndex() {
        return this.summaryIndex;
    }

    public void setSummaryIndex(int summaryIndex) {
        this.summaryIndex = summaryIndex;
    }

    protected PivotField getParentItem() {
        return this.parentItem;
    }

    protected void setParentItem(PivotField parentItem) {
        this.parentItem = parentItem;
    }

    protected int getSortRank() {
        return this.sortRank;
    }

    protected void setSortRank(int sortRank) {
        this.sortRank = sortRank;
        // With the group cleared, getSortIndex returns the negative rank itself.
        if(sortRank < 0) {
            this.group = null;
        }

    }

    protected PivotItem getGroup() {
        return this.group;
    }

    protected void setGroup(PivotItem group) {
        this.group = group;
        // A null group leaves the current rank in place.
        if(this.group != null) {
            this.sortRank = 0;
        }

    }

    @Override
    protected void onUpdate() {
        this.refreshCachedValue();
    }

    protected final void setIndex(int index) {
        this.index = index;
    }

    private void refreshCachedValue() {
        // index stays 0 until setIndex is called, so the format is read for index 0 before then.
        this.cacheValue = this.getSheetModel().getFormat(this.index);
    }

    @Override
    protected final NumberFormatCode getLayoutHint() {
        return this.cacheValue;
    }

    protected final void setLayoutHint(NumberFormatCode layoutHint) {
        this.cacheValue = layoutHint;
    }

    protected PivotField getBaseField() {
        return this.baseItem;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    protected boolean isRefreshPending() {
        return true;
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
    protected int attachTo(PivotChild child) {
        return -1;
    }

    @Override
    protected void markUsed(PivotTableDef table) {
        // A summary index of 0 marks no workbook format.
        if(this.summaryIndex != 0) {
            table.getWorkbook().getFormat(this.summaryIndex).setUsed();
        }

        if(this.cacheValue != null) {
            this.cacheValue.setUsed();
        }

    }

    // Clears the parent field and its dependent settings once the field is no longer in the table.
    protected void dropMissingParent() {
        // Compares by identity against each field in the container; finding the parent leaves
        // everything as it is.
        if(this.parentItem != null) {
            for(int i = 0; i < this.getContainer().getFieldCount(); ++i) {
                if(this.parentItem == this.getContainer().getField(i)) {
                    return;
                }
            }

            // Parent, group and summary index are cleared together, so isGroupingSummary becomes
            // false and getSortIndex no longer needs a group.
            this.parentItem = null;
            this.group = null;
            this.summaryIndex = 0;
        }

    }

    @Override
    public boolean isCalculated() {
        return false;
    }

    @Override
    public boolean isEditable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFiltered() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFlagValue(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    void prepareLayout() {
    }

    @Override
    void finishLayout() {
    }

    @Override
    boolean isLayoutReady() {
        return false;
    }

    @Override
    protected PivotFieldSettings getFieldsSpec() {
        // A fresh snapshot each call; editing it changes nothing on the field until
        // updateFieldsSpec applies it.
        PivotFieldSettings settings = new PivotFieldSettings(this.getOwnerContext());
        settings.loadFrom(this);
        return settings;
    }

    @Override
    protected void updateFieldsSpec(PivotFieldSettings settings) throws XlsException {
        settings.applyTo(this);
        // The whole container is rebuilt after applying, so the layout picks up the new settings.
        this.getContainer().rebuild();
    }

    @Override
    protected void setFieldsSpec(PivotFieldSettings settings) throws XlsException {
        // Only checks: a non-default subtotal is refused when the base field is editable, and
        // nothing is stored.
        if(this.baseItem.isEditable() && settings.getSubtotal() != SubtotalHolder.SubtotalType.DEFAULT) {
            throw new XlsException("CannotSummarizeCalcField");
        }
    }

    @Override
    public ListenerSet getListeners() {
        return this.listeners;
    }

    protected void fireChanged() throws XlsException {
        this.listeners.fireEvent(this.listenerEvent);
    }

    public void setSummaryTypeValue(int value) {
        try {
            // An XlsException from setSummaryType is swallowed, so a refused type leaves the old
            // value in place.
            this.setSummaryType((short)value);
        } catch (XlsException e) {
        }

    }

    public void setSummaryIndexValue(int value) {
        this.setSummaryIndex(value);
    }

    public void setGroupIndex(int value) {
        // value is a field index in the container.
        this.setParentItem(this.getContainer().getField(value));
    }

    public void setSortRankValue(int value) {
        // A negative value is stored as the rank and clears the group; a non-negative value is
        // used only for a grouping summary, otherwise it is ignored.
        if(value < 0) {
            this.setSortRank(value);
        } else if(this.isGroupingSummary()) {
            this.setSortRank(0);
            // For example, with summary index 2 and value 3 the rank becomes 0 and the group
            // becomes item 3 of the parent field, so a parent must already be set.
            this.setGroup(this.getParentItem().getItem(value));
        }

    }

    boolean isGroupingSummary() {
        int summaryIndex = this.getSummaryIndex();
        return summaryIndex == 1 || summaryIndex == 2 || summaryIndex == 3;
    }

    public int getSummaryTypeValue() {
        return this.getRangeInternal();
    }

    public int getSummaryIndexValue() {
        return this.getSummaryIndex();
    }

    public int getParentIndex() {
        PivotField parent = this.getParentItem();
        // 0 when no parent field is set.
        return parent != null?parent.getLegacyNewIndex():0;
    }

    public int getSortIndex() {
        int rank = this.getSortRank();
        // A grouping summary with a non-negative rank must have a group; a rank of -1 is returned
        // as -1 whatever the summary index.
        if(rank >= 0 && this.isGroupingSummary() && this.getGroup() == null) {
            throw new AssertionError();
        } else {
            return rank >= 0 && this.isGroupingSummary()?this.getGroup().getLegacyNewIndex():rank;
        }
    }

    @Override
    public int getNewIndex() {
        // The data field reports its base field's index.
        return this.getBaseField().getLegacyNewIndex();
    }

    @Override
    public String getDisplayName() {
        return this.getCaption().toString();
    }

    public interface PivotFieldListener extends EventListener {
        void onChanged(PivotDataField field);
    }

    private abstract static class PivotFieldEvent extends EventObject {
        public PivotDataField getField() {
            return (PivotDataField)this.getSource();
        }

        protected abstract void dispatch(PivotDataField.PivotFieldListener listener);

        PivotFieldEvent(PivotDataField field) {
            super(field);
        }
    }

    /**
     * Routes each event to its own dispatch, so only PivotFieldListener instances can be
     * registered.
     */
    private static class PivotFieldListenerSupport extends ListenerSet {
        @Override
        protected void dispatchEvent(EventListener listener, EventObject event) {
            ((PivotDataField.PivotFieldEvent)event).dispatch((PivotDataField.PivotFieldListener)listener);
        }

        PivotFieldListenerSupport() {
            super(PivotDataField.PivotFieldListener.class);
        }
    }

    public static class PivotFieldList extends IndexArray {
        /**
         * Typed view of the backing array, kept in step through setItems.
         */
        private PivotDataField[] items;

        @Override
        protected Mutable createCopy(CopyInfo copyInfo) {
            return new PivotDataField.PivotFieldList();
        }

        @Override
        protected void setItems(Object[] items) {
            super.setItems(items);
            this.items = (PivotDataField[])items;
        }

        protected PivotDataField getFieldAt(int index) {
            return this.items[index];
        }

        /**
         * Searches from the last field down, so among equal captions the highest index wins;
         * returns -1 for an empty list or no match.
         */
        protected int findIndex(com.selnotia.util.TextBuffer name) {
            EngineContext context = null;
            int index = this.size();

            while(--index >= 0) {
                PivotDataField field = this.getFieldAt(index);
                // The engine context is taken from the first field examined and reused for every
                // comparison.
                if(context == null) {
                    context = field.getBaseField().getContainer().getContext();
                }

                // Compares plain captions, so summary prefixes are not part of the match.
                if(field.buildCaption(true).compareWith(context, name, true) == 0) {
                    return index;
                }
            }

            return -1;
        }

        public PivotFieldList() {
            super(PivotDataField.class);
        }
    }
}
