package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableBase;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Base for pivot table nodes. It holds an optional range text, a flag word, the parent field area,
 * an optional linked check box and a lazily created PivotTable.
 */
public abstract class PivotNodeBase extends CopyableBase implements PivotObject {

    public final TextBuffer ownValue;
    private boolean invalidated;
    private int flags;
    private int rowIndex = -1;
    private boolean selectingItems;
    /**
     * One instance per node, returned by getInnerNode.
     */
    private final PlaceholderNode placeholder = new PlaceholderNode();
    private TextBuffer range;
    private boolean refreshPending;
    private final PivotTable2 container;
    private PivotFieldBase parent;
    private CheckBoxObject linkedObject;
    private transient PivotTable cacheHolder;
    /**
     * Reference of this node's copy registered in the last copy operation; 0 when there is none.
     */
    private transient long copyRef;

    /**
     * A child with no range and position -1, never a row or column field and never enabled. It
     * tracks a single flag: refreshLayout and invalidate toggle it, setAscending ignores its
     * argument, and createCopy returns null.
     */
    private class PlaceholderNode extends CopyableBase implements PivotField4 {

        private boolean flagged;

        @Override
        public Mutable createCopy(CopyInfo copyInfo) {
            return null;
        }

        /**
         * The one placeholder of this node's copy, as the copy's lines reach it.
         */
        @Override
        public SharedConst copyShared(CopyInfo copyInfo) {
            return copyInfo == null ? this : (SharedConst) ((PivotNodeBase) PivotNodeBase.this.copyShared(copyInfo)).getInnerNode();
        }

        @Override
        public TextBuffer getRange() {
            return null;
        }

        @Override
        public boolean isVisible() {
            return flagged;
        }

        @Override
        public boolean isRowField() {
            return true;
        }

        @Override
        public boolean isColumnField() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public int getPosition() {
            return -1;
        }

        @Override
        public void refreshLayout() {
            flagged = true;
        }

        @Override
        public void invalidate() {
            flagged = false;
        }

        @Override
        public void setAscending(boolean value) {
        }

        /**
         * A placeholder has no details; like setAscending, it ignores the argument.
         */
        @Override
        public void setShowDetail(boolean showDetail) {
        }
    }

    public static class PivotNodeList extends IndexArray {

        private PivotNodeBase[] nodes;

        @Override
        protected Mutable createCopy(CopyInfo copyInfo) {
            return new PivotNodeList();
        }

        @Override
        protected void setArray(Object[] items) {
            super.setArray(items);
            // nodes aliases the array given to setItems, so getNodeAt reads it without a cast. The
            // cast succeeds only for a PivotNodeBase[] (or a subclass array).
            this.nodes = (PivotNodeBase[]) items;
        }

        protected PivotNodeBase getNodeAt(int i) {
            return this.nodes[i];
        }

        /**
         * Empties the list, as a scratch list of the table's fields is emptied; the fields keep
         * the numbers that the table gave them.
         */
        @Override
        public void reset() {
            clear();
        }

        /**
         * Searches from the last node down, so when ranges repeat the highest index wins; returns
         * -1 if none match. Every node searched must have a non-null range.
         */
        protected int findIndex(TextBuffer range) {
            int i = size();
            while (true) {
                i--;
                if (i < 0) {
                    return -1;
                }
                PivotNodeBase n = getNodeAt(i);
                // Each node is compared using its own owner context.
                if (n.getRange().compareTo(n.getOwnerContext(), range, true) == 0) {
                    return i;
                }
            }
        }

        public PivotNodeList() {
            super(PivotNodeBase.class);
        }

        public void set(int index, PivotNodeBase node) {
            setElement(index, node);
        }

        public void addItem(Object node) {
            add(node);
        }

        /**
         * The index of the node whose name equals name ignoring case, searched from the last
         * node down; -1 when there is none.
         */
        protected int indexOfName(TextBuffer name) {
            for (int i = size(); --i >= 0; ) {
                PivotNodeBase node = getNodeAt(i);
                if (node != null && node.getName() != null && node.getName().equalsIgnoreCase(name))
                    return i;
            }
            return -1;
        }

        /**
         * Clears the used mark of every field, so that a refresh can tell which ones it keeps.
         */
        protected void markUnused() {
            for (int i = size(); --i >= 0; ) {
                PivotNodeBase node = getNodeAt(i);
                if (node instanceof ArRecord)
                    ((ArRecord) node).setUnusedIndexFlag();
            }
        }

        /**
         * Drops the empty slots that removals left and numbers each field by its place among the
         * fields: slot 0 holds the data node, so the field in slot i gets index i - 1.
         */
        public void compact() {
            for (int i = size(); --i >= 0; ) {
                if (getNodeAt(i) == null)
                    removeRange(i, 1);
            }
            for (int i = size(); --i >= 1; ) {
                if (getNodeAt(i) instanceof ArRecord)
                    getNodeAt(i).setLegacyNewIndex(i - 1);
            }
        }
    }

    /**
     * A new node starts clean, with no parent, no range and no linked object.
     */
    PivotNodeBase(PivotTable2 container) {
        this.invalidated = false;
        this.refreshPending = false;
        this.container = container;
        this.parent = null;
        this.range = null;
        this.linkedObject = null;
        this.ownValue = new TextBuffer();
    }

    PivotNodeBase(PivotTable2 container, TextBuffer range) {
        this(container);
        this.range = range;
    }

    @Override
    public void copyFrom(Const source, CopyInfo copyInfo) {
        PivotNodeBase from = (PivotNodeBase) source;
        CopyContext context = (CopyContext) copyInfo;
        // The range is copied, not shared, so a later setRange on one node does not change the
        // other.
        this.range = from.range != null ? new TextBuffer(from.range) : null;
        this.refreshPending = from.refreshPending;
        super.copyFrom(source, copyInfo);
        PivotFieldBase startPoint = from.getParent();
        // The parent is looked up by area type in this node's own container rather than copied, so
        // the copy points at the matching area of its own table.
        this.parent = startPoint != null ? getContainer().getFieldArea(startPoint.getFieldType()) : null;
        // The check box is copied only on a deep copy. Otherwise this node's current linkedObject
        // is left as it was.
        if (context.isDeepCopy()) {
            this.linkedObject = (CheckBoxObject) DeepCopy.copy((SharedConst) from.linkedObject, copyInfo);
        }
    }

    public boolean isCopied(CopyInfo copyInfo) {
        return copyInfo != null && this.copyRef != 0 && copyInfo.contains(this.copyRef);
    }

    /**
     * The one copy of this node in the copy operation, made and registered on first request, so
     * that the table's field list, its areas and its data fields all reach the same copy.
     */
    public SharedConst copyShared(CopyInfo copyInfo) {
        if (copyInfo == null)
            return (SharedConst) this;
        if (isCopied(copyInfo))
            return copyInfo.getConst(this.copyRef, (SharedConst) this);
        Mutable result = newInstance(copyInfo);
        this.copyRef = copyInfo.register((SharedConst) this, (SharedConst) result);
        result.copy(this, copyInfo);
        return (SharedConst) result;
    }

    @Override
    public boolean isInvalidated() {
        return this.invalidated;
    }

    public void markDirty() {
        this.invalidated = true;
        // Marking a node dirty also marks its container as changed.
        this.container.markChanged();
    }

    protected abstract void computeLayout();

    protected final PivotTable2 getContainer() {
        return this.container;
    }

    protected final Workbook getSheetModel() {
        return this.container.getWorkbook();
    }

    public final EngineContext getOwnerContext() {
        return getContainer().getContext();
    }

    protected NumberFormatCode getLayoutHint() {
        return null;
    }

    protected NumberFormatCode getLayoutHintFor(boolean child) {
        return null;
    }

    protected PivotField4 getInnerNode() {
        return this.placeholder;
    }

    abstract void prepareLayout();

    abstract void finishLayout();

    abstract boolean isLayoutReady();

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * index should be 0-31. Java masks the shift count to 5 bits, so index 32 sets bit 0 and -1
     * sets bit 31.
     */
    public final void setFlag(short index) {
        this.flags |= 1 << index;
    }

    public final void refreshLayout() {
        // 65535 sets only bits 0-15, so hasFlag(16) and above stay false after this.
        this.flags = 65535;
    }

    public final void invalidate() {
        this.flags = 0;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final boolean isVisible() {
        return this.flags != 0;
    }

    public final boolean hasFlag(short index) {
        return (this.flags & (1 << index)) != 0;
    }

    /**
     * Records the row of the selection rule that marks this node.
     */
    public final void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Starts a selection of this node's items: the rule marks the items it lists one by one.
     */
    public final void open() {
        this.selectingItems = true;
    }

    /**
     * Ends the selection of single items: the rule lists none.
     */
    public final void close() {
        this.selectingItems = false;
    }

    /**
     * The index of the node among the fields of its table; the data node answers -2.
     */


    public int getFieldIndex() {
        return getLegacyNewIndex();
    }

    /**
     * The name the node shows: its range text, which a subclass may derive (a field falls back to
     * the name of its cache field); null when the node has none.
     */
    public TextBuffer getName() {
        return getRange();
    }

    public void setName(TextBuffer name) {
        setRange(name);
    }

    /**
     * The region that holds the node, or null.
     */
    public PivotFieldBase getRegion() {
        return getParent();
    }

    public boolean supportsIndex(int index) {
        return false;
    }

    protected boolean isSupported() {
        return true;
    }

    protected boolean isRefreshPending() {
        return this.refreshPending;
    }

    protected void setRefreshPending(boolean value) {
        this.refreshPending = value;
    }

    protected PivotFieldBase getParent() {
        return this.parent;
    }

    protected void setParent(PivotFieldBase parent) {
        this.parent = parent;
    }

    protected final void attachTo(PivotFieldBase newParent) throws XlsException {
        attachAt(newParent, -1);
    }

    /**
     * A null newParent removes the node from its current parent, or does nothing if it has none.
     * Otherwise the old parent is handed to newParent.insertChild and nothing is removed here.
     * attachTo passes position -1.
     */
    protected void attachAt(PivotFieldBase newParent, int position) throws XlsException {
        PivotFieldBase oldParent = getParent();
        if (newParent == null) {
            if (oldParent != null) {
                oldParent.removeField(this);
                return;
            }
            return;
        }
        newParent.moveField(oldParent, this, position);
    }

    /**
     * An external node with a refresh pending reports its index among the container's pivot
     * fields, which requires it to be a PivotDataField. Every other node reports its index in its
     * parent, or 0 with no parent.
     */
    public int getPosition() {
        if (!isExternal() || !isRefreshPending()) {
            return this.parent != null ? this.parent.indexOfField(this) : 0;
        }
        return getContainer().getDataCells().positionOf((PivotDataField) this);
    }

    /**
     * Adds a new check box at the given bounds to the sheet's drawing container and links it. A
     * previously linked object is replaced without being detached.
     */
    protected void createLinkedObject(SheetImpl model, int l, int t, int r, int b, boolean initialChecked) throws com.selnotia.util.NoValueException {
        ControlAnchor anchor = new ControlAnchor();
        anchor.setBounds(l, t, r, b);
        anchor.moveWithCells = true;
        CheckBoxObject cb = new CheckBoxObject(model, model.getDrawingContainer(), anchor, (short) 20, initialChecked);
        cb.enabled = true;
        CheckBoxObject.ControlSettings controlSettings = (CheckBoxObject.ControlSettings) cb.getSettings();
        controlSettings.setStyle(2);
        controlSettings.setFlag(1, true);
        model.getDrawingContainer().add(cb);
        setLinkedObject(cb);
    }

    protected void detachLinkedObject() throws com.selnotia.util.NoValueException {
        if (this.linkedObject != null) {
            if (!this.linkedObject.isDeleted()) {
                try {
                    this.linkedObject.parentList.remove(this.linkedObject);
                } catch (XlsException e) {
                    throw new com.selnotia.util.NoValueException(e);
                }
            }
            // linkedObject is null afterwards whether or not detach ran.
            this.linkedObject = null;
        }
    }

    protected void setLinkedObject(CheckBoxObject cb) throws com.selnotia.util.NoValueException {
        // Passing null detaches the current object. A non-null value replaces it without detaching
        // the old one.
        if (cb == null) {
            detachLinkedObject();
        } else {
            this.linkedObject = cb;
        }
    }

    protected CheckBoxObject getLinkedObject() {
        return this.linkedObject;
    }

    protected boolean isExternal() {
        return false;
    }

    protected boolean isCompact() {
        return false;
    }

    /**
     * True for the node that stands for the data fields on an axis.
     */
    protected boolean isVirtual() {
        return false;
    }

    protected boolean isEditable() {
        return false;
    }

    public TextBuffer getRange() {
        return this.range;
    }

    public void setRange(TextBuffer range) {
        // The first call copies the given buffer. Later calls assign into the existing buffer, so
        // a buffer obtained earlier from getRange sees the change.
        if (this.range == null) {
            this.range = new TextBuffer(range);
        } else {
            this.range.assign(range);
        }
    }

    protected void notifyChanged() throws com.selnotia.util.NoValueException {
    }

    protected void onUnload() {
    }

    /**
     * Called when the data area takes the node in (true) or lets it go (false); a field records
     * that it is used as a data field.
     */
    protected void setAttached(boolean attached) {
    }

    protected abstract void bindContainer(PivotTable2 pivotTable2);

    protected boolean isGroupable() {
        return false;
    }

    protected abstract boolean allowsRowMove();

    protected abstract boolean allowsColMove();

    protected abstract boolean allowsPageMove();

    protected abstract boolean allowsDefaultMove();

    /**
     * Area type 1 is row, 2 column and 3 page. A null target uses the default rule, and any other
     * type is always allowed.
     */
    protected boolean canMoveNode(PivotFieldBase targetArea) {
        if (targetArea == null) {
            return allowsDefaultMove();
        }
        switch (targetArea.getFieldType()) {
            case 1:
                return allowsRowMove();
            case 2:
                return allowsColMove();
            case 3:
                return allowsPageMove();
            default:
                return true;
        }
    }

    /**
     * The accessors from here down throw unless a subclass overrides them.
     */
    protected PivotItemList getItemList() {
        throw new UnsupportedOperationException();
    }

    protected void setItemList(PivotItemList data) throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected PivotDataField getItemAt(int index) {
        throw new UnsupportedOperationException();
    }

    protected int getItemCount() {
        throw new UnsupportedOperationException();
    }

    protected PivotFieldSettings getFieldsSpec() {
        throw new UnsupportedOperationException();
    }

    protected void setFieldsSpec(PivotFieldSettings pfc) throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected void updateFieldsSpec(PivotFieldSettings spec) throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected FilterItem resolveReference(String workbookName, String sheetName, FormatOptions options) throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected int getCellCount() throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected boolean applyFilterCondition(com.selnotia.ss.filter.RowGroup condition) {
        throw new UnsupportedOperationException();
    }

    protected PivotFieldModelImpl getFilterSpec() {
        throw new UnsupportedOperationException();
    }

    protected void setFilterSpec(PivotFieldModelImpl filterSpec) throws XlsException {
        throw new UnsupportedOperationException();
    }

    public PivotField4 getChildAt(int index) {
        throw new UnsupportedOperationException();
    }

    protected abstract int indexOfChild(PivotField4 pivotChild);

    public int getRowCount() throws XlsException {
        throw new UnsupportedOperationException();
    }

    protected boolean isHidden() {
        return isVirtual();
    }

    /**
     * Created on first use and then cached. The field is transient, so after deserialization it is
     * rebuilt on the next call.
     */
    public PivotTable getCacheHolder() {
        if (this.cacheHolder == null) {
            this.cacheHolder = new PivotTable(this);
        }
        return this.cacheHolder;
    }

    /**
     * Drops the handle that getCacheHolder made; the next call makes a new one.
     */
    protected void clearCache() {
        this.cacheHolder = null;
    }

    public int getNewIndex() {
        return getLegacyNewIndex();
    }

    public String getDisplayName() {
        TextBuffer displayText = getRangeInternal();
        // Returns null when no range has been set.
        return displayText != null ? displayText.toString() : null;
    }

    private TextBuffer getRangeInternal() {
        return this.range;
    }

    /**
     * Takes one code at a time: 1, 2 and 4 set this node's range from the container's row, column
     * or page range, 8 only marks a refresh as pending, and 0 does nothing. Any other value,
     * including a combination such as 3, throws AssertionError.
     */
    public void applyModeFlags(int modeFlags) {
        switch (modeFlags) {
            case 1:
                setRange(getContainer().getRowTitle());
                return;
            case 2:
                setRange(getContainer().getColTitle());
                return;
            case 4:
                setRange(getContainer().getPageTitle());
                return;
            case 8:
                setRefreshPending(true);
                return;
            default:
                if (modeFlags != 0) {
                    throw new AssertionError();
                }
                return;
        }
    }
}
