/*
 * Represents one data field of a pivot: it wraps a source ArRecord and holds its summary settings,
 * which are a function type, a summary index position, a group index, a parent field and item, and
 * a number format with its style index. The display name comes from the node's own name, from a
 * name built by the data cells, or from the container's total pattern filled with the source name.
 * PivotFieldEditor reads these settings with copyFrom and writes them back with copyTo. The int
 * accessors near the end give the same state as plain numbers, with the parent field and item
 * turned into legacy indexes. Copies are made by createCopy and then copyFrom. Change listeners
 * sit in a BiData and receive one reused event object.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexArray;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.BiData;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SharedConstSource;
import com.selnotia.util.StringUtils;

import java.util.EventListener;
import java.util.EventObject;

public class PivotDataField extends PivotNodeBase implements PivotField4, SharedConstSource, FieldSource {
    /**
     * Style index of the current number format in the sheet model; setNumberFormat sets it and
     * reloadOrder uses it to fetch the format again.
     */
    private int itemIndex;

    private final FieldChangeDispatcher listeners;
    /**
     * Summary function code. PivotFieldEditor maps it through PivotFieldSettings.FUNCTIONS, and
     * setType refuses some codes while the pivot cache has calculated items.
     */
    private short type;
    /**
     * Summary index code, read by PivotFieldEditor as a SubtotalType (0 to 8); values 1, 2 and 3
     * make isGroupField true, and bindContainer marks the workbook format at this index as used
     * when it is non-zero.
     */
    private int indexPosition;
    /**
     * PivotFieldEditor writes -1 for all items and -2 for no items; 0 goes with a parent item, and
     * any negative value clears parentItem.
     */
    private int groupIndex;
    private final ArRecord source;
    private final ItemRangeCalc factory;
    private ArRecord parentField;
    private FilterItem parentItem;
    /**
     * The field's number format; getLayoutHint and getNumberFormat both return this same
     * reference.
     */
    private com.selnotia.util.NumberFormatCode orderMap;
    private boolean showDetail = true;

    /**
     * A single event object, created once and passed to every listener on each fireChanged.
     */
    private final FieldChangeEvent changeEvent;

    /**
     * Arrays copy data fields as the SharedIndexed their PivotField4 side makes them; looked up
     * through the supertypes, Indexed (from PivotNodeBase) and SharedConst would be ambiguous.
     */
    public static final SharedIndexedStrategy s_arrayStrategy = new SharedIndexedStrategy();

    /**
     * IndexArray typed to PivotDataField that keeps a typed view of its backing array for getItem.
     */
    public static class PivotDataFieldArray extends IndexArray {
        private PivotDataField[] items;

        @Override
        protected Mutable createCopy(CopyInfo r) {
            return new PivotDataFieldArray();
        }

        @Override
        protected void setArray(Object[] objects) {
            super.setArray(objects);

            // The cast needs the array passed in to have PivotDataField[] as its runtime type,
            // otherwise it throws ClassCastException.
            items = (PivotDataField[])objects;
        }

        protected PivotDataField getItem(int i1) {
            return items[i1];
        }

        /**
         * Scans from the last element to the first, so when two fields share a name the higher
         * index is returned; returns -1 for an empty array or when nothing matches. The FormatEnv
         * comes from the first field visited and is reused for every comparison.
         */
        protected int indexOf(TextBuffer name) {
            FormatEnv env = null;
            int i1 = size();
            while (--i1 >= 0) {
                PivotDataField field = getItem(i1);
                if (env == null)
                    env = field.getSource2().getFormatEnv();

                if (field.getDisplayName(true).compare(env, name, true) == 0)
                    return i1;
            }

            return -1;
        }

        public PivotDataFieldArray() {
            super(PivotDataField.class);
        }
    }


    /**
     * Starts with type 1 when the source is in an axis and 0 otherwise, index position 0 and no
     * own name, then marks a refresh as pending.
     */
    protected PivotDataField(ArRecord field) {
        this(field, field.isInAxis() ? (short)1 : (short)0, 0, null);
        setRefreshPending(true);
    }

    /**
     * Registers no listeners yet, takes the data-cell calculator from the container, and uses the
     * container's format for a locked source or the workbook's general format otherwise;
     * setNumberFormat also records the matching style index.
     */
    protected PivotDataField(ArRecord field, short _type, int _parentIndex, TextBuffer name) {
        super(field.getContainer(), name);

        listeners = new FieldChangeDispatcher();
        // The event's dispatch calls onChange with the field that owns the event.
        changeEvent = new FieldChangeEvent(this) {

            @Override
            protected void dispatch(FieldChangeListener listener) {
                listener.onChange(this.getOwner());
            }
        };
        source = field;
        factory = field.getContainer().getDataCells();

        type = _type;
        indexPosition = _parentIndex;
        setNumberFormat(field.isLocked() ? getContainer().getNumberFormat(field) : getContainer().getWorkbook().getGeneralFormat());
    }

    /**
     * The one-argument constructor resets type, position and format, and copyFrom then overwrites
     * them with the source's values.
     */
    @Override
    public Mutable createCopy(CopyInfo r) {
        return new PivotDataField((ArRecord)source.copyShared(r));
    }

    @Override
    public void copyFrom(Const sourceObj, CopyInfo r) {
        PivotDataField other = (PivotDataField)sourceObj;
        listeners.copy(other.listeners, r);
        type = other.type;
        indexPosition = other.indexPosition;
        groupIndex = other.groupIndex;
        showDetail = other.showDetail;
        itemIndex = other.itemIndex;
        super.copyFrom(sourceObj, r);
        // A null parent field, parent item or format on the source stays null on the copy; the
        // others go through copyShared, getCopy and clone with the same CopyInfo.
        parentField = other.parentField != null ? (ArRecord)other.parentField.copyShared(r) : null;
        parentItem = other.parentItem != null ? (FilterItem)other.parentItem.getCopy(r) : null;
        orderMap = other.orderMap != null ? (com.selnotia.util.NumberFormatCode)other.orderMap.clone(r) : null;
    }

    /**
     * With flag true or custom names enabled, the result is the node's own name, or a name built
     * from the source and type when there is none. Otherwise the result is the source's range when
     * the node has no name, and when it does, the container's total pattern 0 filled with the
     * source name.
     */
    protected TextBuffer getDisplayName(boolean flag) {
        TextBuffer name = super.getRange();
        if (flag || getContainer().getSettings().isCustomNames()) {
            if (name == null)
                name = getContainer().getDataCells().buildName(getSource2(), getType(), name);

        } else {
            TextBuffer sourceName = source.getRange();
            if (name == null)
                name = sourceName;
            else
                name = new TextBuffer(StringUtils.format(getContainer().getTotalPattern((short)0), sourceName.toString()));
        }
        return name;
    }

    @Override
    public TextBuffer getRange() {
        // Passes false, so the container's custom-names setting decides which branch of
        // getDisplayName is used.
        return getDisplayName(false);
    }

    protected short getType() {
        return type;
    }

    /**
     * While the pivot cache reports calculated items, codes 2 and 7 or higher are refused. For
     * example, with 3 calculated items type 2 throws and type 5 is stored; with none, any value is
     * stored.
     */
    protected void setType(short _type) throws NoValueException {
        if (source.getContainer().getPivotCache().getCalculatedItemCount() > 0)
            if (_type == 2 || _type >= 7)
                throw new NoValueException("NoComplexSummariesAndCalcItems");
        type = _type;
    }

    protected int getIndexPosition() {
        return indexPosition;
    }

    public void setIndexPosition(int i1) {
        indexPosition = i1;
    }

    protected ArRecord getParentField() {
        return parentField;
    }

    protected void setParentField(ArRecord field) {
        parentField = field;
    }

    protected int getGroupIndex() {
        return groupIndex;
    }

    /**
     * A negative value also drops the parent item, so -1 or -2 leaves no item behind.
     */
    protected void setGroupIndex(int i1) {
        groupIndex = i1;
        if (i1 < 0)
            parentItem = null;
    }

    protected FilterItem getParentItem() {
        return parentItem;
    }

    /**
     * A non-null item resets groupIndex to 0; null leaves groupIndex as it was.
     */
    protected void setParentItem(FilterItem item) {
        parentItem = item;
        if (parentItem != null)
            groupIndex = 0;
    }

    @Override
    protected void computeLayout() {
        reloadOrder();
    }

    protected final void setItemIndex(int i1) {
        itemIndex = i1;
    }

    /**
     * Uses the index set by setItemIndex, which setNumberFormat keeps. It is called on every refresh.
     */
    private void reloadOrder() {
        orderMap = getSheetModel().getFormat(itemIndex);
    }

    @Override
    protected final com.selnotia.util.NumberFormatCode getLayoutHint() {
        return orderMap;
    }

    /**
     * Stores the format first and then its style index, so a later reloadOrder fetches the same
     * format by index.
     */
    protected final void setNumberFormat(com.selnotia.util.NumberFormatCode options) {
        orderMap = options;
        setItemIndex(getSheetModel().getStyleIndexOf(options));
    }

    protected final com.selnotia.util.NumberFormatCode getNumberFormat() {
        return orderMap;
    }

    protected ArRecord  getSource2() {
        return source;
    }

    /**
     * Marks as used the workbook format at the summary index (when non-zero) and the field's own
     * format.
     */
    @Override
    protected void bindContainer(PivotTable2 context)
    {
        if (indexPosition != 0)
            context.getWorkbook().getFormat(indexPosition).setUsed();
        if (orderMap != null)
            orderMap.setUsed();
    }

    // Drops the parent field and item when the parent field is no longer part of the pivot.
    protected void clearStaleParent() {
        if (parentField != null) {
            // The match is by reference; any container field that is the parent keeps the parent
            // and item unchanged.
            for (int i1 = 0; i1 < getContainer().getFieldCount(); i1++) {
                if (parentField == getContainer().getField(i1))
                    return;
            }

            parentField = null;
            parentItem = null;
            // Position 0 reads as NONE in PivotFieldEditor and makes isGroupField false.
            indexPosition = 0;
        }
    }


    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean isExternal() {
        return true;
    }

    @Override
    protected boolean isRefreshPending() {
        return true;
    }

    public boolean isRowField() {
        return false;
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

    /**
     * isEditable, isColumnField and setAscending throw UnsupportedOperationException on every
     * call.
     */
    @Override
    public boolean isEditable() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int indexOfChild(PivotField4 field) {
        return -1;
    }

    public boolean isColumnField() {
        throw new UnsupportedOperationException();
    }

    public void setAscending(boolean _ascending) {
        throw new UnsupportedOperationException();
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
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


    /**
     * Builds a new settings object loaded from this field on each call; edits to it reach the
     * field only through updateFieldsSpec.
     */
    @Override
    protected PivotFieldSettings getFieldsSpec() {
        PivotFieldSettings editor = new PivotFieldSettings(getOwnerContext());
        editor.loadFrom(this);
        return editor;
    }

    @Override
    protected void updateFieldsSpec(PivotFieldSettings subtotal) throws com.selnotia.util.XlsException {
        subtotal.applyTo(this);
        // Settings written by applyTo before a failure stay on the field. The context is updated
        // only after applyTo succeeds.
        getContainer().rebuild();
    }

    /**
     * Only validates: no value from the settings is stored on the field.
     */
    @Override
    protected void setFieldsSpec(PivotFieldSettings subtotal) throws NoValueException {
        // A non-default subtotal is rejected when the source field reports tabular saving.
        if (source.isEditable() && subtotal.getSubtotal() != SubtotalType.DEFAULT)
            throw new NoValueException("CannotSummarizeCalcField");
    }

    /**
     * Returns the listener registry, where FieldChangeListeners are added.
     */
    public BiData getBiData()  {
        return listeners;
    }

    protected void fireChanged() throws NoValueException {
        // The dispatcher hands the shared event to each listener, which calls onChange with this
        // field.
        listeners.fire(changeEvent);
    }



    /**
     * When setType refuses the value, the exception is caught and the previous type stays in
     * place.
     */
    public void setSummaryTypeValue(int value)
    {
        try
        {
            setType((short)value);
        }
        catch (NoValueException ex)
        {

        }
    }

    public void setSummaryIndexValue(int value)
    {
        setIndexPosition(value);
    }

    /**
     * Looks up the container's field by its position in the container.
     */
    public void setParentFieldByIndex(int value)
    {
        setParentField(getContainer().getField(value));
    }

    /**
     * Negative ranks are stored as the group index and also clear the parent item. A non-negative
     * rank is used only for a group field with a parent, where it selects the parent's item. For
     * example, rank 4 with position 2 and a parent set gives group index 0 and the parent's item
     * 4; in every other case nothing changes.
     */
    public void setSortRankValue(int i1)
    {
        if (i1 < 0)
            setGroupIndex(i1);
        else if (isGroupField() && getParentField() != null)
        {
            setGroupIndex(0);
            setParentItem(getParentField().getItem(i1));
        }
    }

    /**
     * True only for summary positions 1, 2 and 3.
     */
    boolean isGroupField()
    {
        int i1 = getIndexPosition();
        return i1 == 1 || i1 == 2 || i1 == 3;
    }

    public int getSummaryTypeValue()
    {
        return getType();
    }

    public int getSummaryIndexValue()
    {
        return getIndexPosition();
    }

    /**
     * Returns 0 when there is no parent field.
     */
    public int getParentIndex()
    {
        ArRecord pivotField1 = getParentField();
        return pivotField1 == null ? 0 : pivotField1.getLegacyNewIndex();
    }

    /**
     * Negative group indexes are returned as they are, and a non-group field returns its group
     * index. A group field returns its parent item's legacy index and raises AssertionError when
     * that item is missing. For example, group index 0, position 3 and a parent item with legacy
     * index 5 give 5.
     */
    public int getSortIndex()
    {
        int i1 = getGroupIndex();
        if (i1 >= 0)
        {
            boolean flag1 = isGroupField();
            if (flag1)
                if (getParentItem() == null)
                    throw new AssertionError();
        }

        return i1 < 0 || !isGroupField() ? i1 : getParentItem().getLegacyNewIndex();
    }

    @Override
    public int getFieldIndex()
    {
        return getSource2().getLegacyNewIndex();
    }

    @Override
    public String getDisplayName()
    {
        return getRange().toString();
    }

    /**
     * BiData restricted to FieldChangeListener; deliver casts the event and the listener and lets
     * the event pick the call.
     */
    private static class FieldChangeDispatcher extends BiData {

        @Override
        protected void deliver(EventListener listener, EventObject eventObject) {
            ((FieldChangeEvent)eventObject).dispatch((FieldChangeListener)listener);
        }

        FieldChangeDispatcher() {
            super(FieldChangeListener.class);
        }
    }

    /**
     * The event source is the owning field, which getOwner casts back.
     */
    private abstract static class FieldChangeEvent extends EventObject {
        public PivotDataField getOwner() {
            return(PivotDataField)getSource();
        }

        abstract protected void dispatch(FieldChangeListener fieldchangelistener);

        FieldChangeEvent(PivotDataField _owner) {
            super(_owner);
        }
    }

    public interface FieldChangeListener extends EventListener {
        void onChange(PivotDataField field);
    }
}
