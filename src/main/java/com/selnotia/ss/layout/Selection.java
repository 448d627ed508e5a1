/*
 * Holds one pivot-layout selection: a fixed type code chosen by the factory that built it, an
 * owner, cell bounds, an optional field reference and a packed array of sub-selections, of which
 * only the first count slots are live. The static factories fix the type code and set locked or
 * dirty, and create(SelectionCursor, ...) maps a cursor type onto one of them; the many
 * short-named overloads near the end only forward to those factories. matches, matchesTable and
 * matchesCells test the selection against a PivotTable through its sub-selections, while copyFrom
 * works with CopyInfo to clone, record or restore the sub-selections.
 */
package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.MutableObject;

/**
 * One pivot-layout selection: an owner, a fixed type code, bounds, and a growable list of
 * sub-selections. Only the first count entries of that list are in use.
 */
public class Selection extends MutableObject {
    /**
     * Plain flags read and written through their accessors; isEquivalent compares all three and
     * copyFrom copies them.
     */
    private boolean selected;
    private boolean visible;
    private boolean hidden;

    /**
     * Set if this is a multi-area selection.
     */
    private boolean multiArea;

    /**
     * Set by create for a field-set owner and read by refresh, which looks up the owner's
     * reference at this position; copyFrom does not copy it, and transient keeps it out of Java
     * serialization.
     */
    transient int index;
    /**
     * Holds 0 or 1 when set through setFlag(boolean), or any value through the package-private
     * setFlag(int); isEquivalent compares it.
     */
    private int flag;
    /**
     * Set by the createDirty factories and by setDirty; copied by copyFrom and compared by
     * isEquivalent.
     */
    private boolean dirty;
    /**
     * Set when this selection has been locked.
     */
    private boolean locked;
    /**
     * Copied by copyFrom and read through isExtended; isEquivalent does not look at it.
     */
    private boolean extended;

    /**
     * Final, so a copy gets its owner only through newCopy, which asks the original owner for its
     * copy within the same CopyInfo.
     */
    private final SelectionOwner owner;
    /**
     * One of 1, 2, 3, 4, 5, 6, 16 or 17, fixed by the factory; matchesTable, getPivotRef and
     * hasSelectedItem branch on it.
     */
    private final short type;
    /**
     * Set by createFromPivotCell, by refresh for multi-area selections and by setPivotRef;
     * isEquivalent and matchesTable compare it by identity, not by equals.
     */
    private FieldSource pivotRef;
    /**
     * Final; its four values are reached only through getRow, getCol, getTop and getBottom and
     * their setters, and copyFrom copies values into it rather than sharing the source object.
     */
    private final CellRange3 bounds;

    /**
     * Filled only by createOffset and createOrdered; other factories leave both at 0.
     */
    private short order;
    private int offset;

    /**
     * Number of live slots in subSelections; slots at count and above are either null or outside
     * the used range, and every loop here stops at count, not at the array length.
     */
    private int count;
    private SubSelection[] subSelections;
    /**
     * Filled during a recording copy with the source's own sub-selection objects, and read during
     * a restoring copy so those same objects get their contents back.
     */
    private SubSelection[] backup;
    /**
     * Optional extra state; copyFrom clones it through its Mutable clone, and null stays null.
     */
    private SelectionState state;

    private boolean whole;

    private boolean fixed;

    /**
     * Adds nothing to Mutable; it only types the state slot so copyFrom can clone it with a cast.
     */
    public interface SelectionState extends Mutable {
    }

    /**
     * Leaves fixed false; used by the shorter constructor and by factories that do not take a
     * fixed flag.
     */
    private Selection(SelectionOwner owner, boolean whole, boolean multiArea, short type) {
        this(owner, whole, false, multiArea, type);
    }

    /**
     * The sub-selection array starts at two slots and doubles when full. Every bound starts at -1.
     */
    private Selection(SelectionOwner owner, boolean whole, boolean fixed, boolean multiArea, short type) {
        // Count stays 0 here, so both null slots are outside the live range until addSub or setSub
        // fills them.
        subSelections = new SubSelection[2];
        this.owner = owner;
        this.whole = whole;
        this.fixed = fixed;

        this.multiArea = multiArea;
        this.type = type;

        bounds = new CellRange3(-1, -1, -1, -1);
    }

    /**
     * Both whole and fixed start false; only createPlain uses it.
     */
    private Selection(SelectionOwner owner, boolean multiArea, short type) {
        this(owner, false, multiArea, type);
    }

    /**
     * Type 6, single-area and locked; create reaches it for cursor type 0 or 6.
     */
    public static Selection createLockedWhole(SelectionOwner owner, boolean whole) {
        Selection dn =
                new Selection(owner, whole, false, (short) 6);
        dn.setLocked(true);

        return dn;
    }

    /**
     * Type 1, multi-area, dirty and not locked. The owner is usually a field set whose index is
     * set afterwards.
     */
    public static Selection createDirtyMulti(SelectionOwner owner) {
        Selection dn =
                new Selection(owner, false, true, (short) 1);
        dn.setDirty(true);

        return dn;
    }

    /**
     * Type 1 like createDirtyMulti, but the caller picks whole and multi-area, and no index is
     * set.
     */
    public static Selection createDirty(SelectionOwner owner, boolean whole, boolean multiArea) {
        Selection dn =
                new Selection(owner, whole, multiArea, (short) 1);
        dn.setDirty(true);

        return dn;
    }

    /**
     * The only factory that takes fixed from its caller; type 1 and locked, so matchesTable always
     * gives false for it.
     */
    public static Selection createLockedFixed(SelectionOwner owner,
                                              boolean whole, boolean fixed, boolean multiArea) {
        Selection dn =
                new Selection(owner, whole, fixed, multiArea, (short) 1);
        dn.setLocked(true);

        return dn;
    }

    /**
     * Type 2 and locked; since matchesTable rejects locked selections first, a selection from here
     * never matches a table.
     */
    public static Selection createBasic(SelectionOwner owner, boolean whole) {
        Selection dn =
                new Selection(owner, whole, false, false, (short) 2);
        dn.setLocked(true);

        return dn;
    }

    /**
     * The cell becomes the reference that getPivotRef starts from for type 5; it can be null when
     * create passes the data field cell.
     */
    public static Selection createFromPivotCell(SelectionOwner owner, PivotCell pivotCell) {
        Selection dn =
                new Selection(owner, false, false, (short) 5);
        dn.pivotRef = pivotCell;
        dn.setLocked(true);

        return dn;
    }

    /**
     * The type argument is stored as order. The selection's own type is always 16.
     */
    public static Selection createOffset(SelectionOwner owner, short type, int offset) {
        Selection dn =
                new Selection(owner, false, false, (short) 16);
        dn.order = type;
        dn.offset = offset;
        dn.setLocked(true);

        return dn;
    }

    /**
     * Type 17; the argument is stored as order, offset stays 0.
     */
    public static Selection createOrdered(SelectionOwner owner, short order) {
        Selection dn =
                new Selection(owner, false, false, (short) 17);
        dn.order = order;
        dn.setLocked(true);

        return dn;
    }

    /**
     * Type 4 and locked; many of the forwarding factories below end here.
     */
    public static Selection createWhole(SelectionOwner owner, boolean whole) {
        Selection dn =
                new Selection(owner, whole, false, (short) 4);
        dn.setLocked(true);

        return dn;
    }

    /**
     * The only factory that leaves the selection neither locked nor dirty.
     */
    public static Selection createPlain(SelectionOwner owner) {
        return new Selection(owner, false, (short) 3);
    }

    /**
     * Cursor types are shifted up by one, so cursor 0 (and 6, mapped to 0) gives case 1. Unknown
     * cursor types return null.
     */
    public static Selection create(SelectionCursor dc, PivotTable pt, int pivotIndex, boolean isDimension, PivotFieldSet pivotSet
    ) {
        // Stays null for any cursor type that no case below handles.
        Selection dn = null;
        int type = dc.getType();

        // cursor type 6 is handled like type 0
        if (type == 6) {
            type = 0;
        }

        // The type is raised by one before the switch: for example cursor type 1 becomes 2 and
        // picks a dirty selection, cursor type 3 becomes 4 and picks createPlain, and cursor type
        // 7 becomes 8, falls into default and returns null.
        switch (++type) {
            default:
                break;
            case 1:
                dn = Selection.createLockedWhole(pt, isDimension);
                break;
            case 2:
                // A field-set owner cannot be combined with a dimension. The pivot index is kept
                // as the selection index.
                if (pivotSet != null) {
                    if (isDimension) {
                        // A field-set owner together with a dimension is rejected by throwing
                        // AssertionError rather than by returning null.
                        throw new AssertionError();
                    } else {
                        dn = Selection.createDirtyMulti(pivotSet);
                        // The index must be set here because refresh reads it to fetch the
                        // reference from the field set.
                        dn.setIndex(pivotIndex);
                    }
                } else {
                    dn = Selection.createDirty(pt, isDimension, false);
                }

                break;
            case 3:
                dn = Selection.createBasic(pt, isDimension);
                break;
            case 4:
                dn = Selection.createPlain(pt);
                break;
            case 5:
                dn = Selection.createWhole(pt, isDimension);
                break;
            case 6:
                // Index 254 selects the data field cell. Any other value except 255 is used as a
                // field cell index.
                if (pivotIndex == 255) {
                    throw new AssertionError();
                }
                // In PivotTable as shown, getDataFieldCell returns null, so index 254 leaves the
                // reference null; any other index goes to the field list, which throws
                // IndexOutOfBoundsException for an index outside it.
                dn = Selection.createFromPivotCell(pt, pivotIndex == 254 ? pt.getDataFieldCell() : pt.getFieldCell(pivotIndex));
                break;
        }

        return dn;
    }


    /**
     * True if the pivot reference is matched or any sub-selection matches. Scans from the last
     * entry and stops at the first hit.
     */
    boolean matches() {
        // A reference counts only when it reports itself invalidated; a null reference gives false
        // and the sub-selections decide.
        boolean rv = (null != pivotRef) && pivotRef.isInvalidated();

        // With count 3 this tests slots 2, 1 and 0 in that order and leaves the loop as soon as
        // one reports orphaned.
        for (int i = count; !rv && (i-- > 0); ) {
            rv = subSelections[i].isOrphaned();
        }

        return rv;
    }

    /**
     * The new selection starts with an empty two-slot array; copyFrom then replaces that array
     * with one sized like the source's.
     */
    @Override
    public Mutable newCopy(CopyInfo copyinfo) {
        // Owner, whole, fixed and type are set here and not copied in copyFrom.
        return new Selection((SelectionOwner) owner.getCopy(copyinfo), whole, fixed, multiArea, type);
    }

    @Override
    public void copyFrom(Const cp, CopyInfo copyinfo) {
        // Assumes the source is a Selection; any other Const fails this cast with
        // ClassCastException.
        Selection source = (Selection) cp;

        // Copies the four values into this selection's own final bounds object.
        bounds.set(source.bounds);
        offset = source.offset;
        order = source.order;

        dirty = source.dirty;
        locked = source.locked;
        extended = source.extended;
        hidden = source.hidden;
        visible = source.visible;
        multiArea = source.multiArea;
        selected = source.selected;
        count = source.count;
        flag = source.flag;

        // Sized to the source's capacity, not to its count, so the copy can take as many new
        // entries as the source before grow is needed.
        subSelections = new SubSelection[source.subSelections.length];

        for (int i = 0; i < count; i++) {
            // A restoring copy reuses the sub-selection objects recorded in source.backup and
            // overwrites their contents, so outside references to them stay valid. It requires an
            // earlier recording copy that filled backup with at least count entries.
            if (copyinfo.isRestoring()) {
                // must keep same subSelections !
                subSelections[i] = source.backup[i];
                // The recorded object gets the current contents of the source entry, so anything
                // that still holds it sees the restored values.
                subSelections[i].copy(source.subSelections[i], copyinfo);
            } else {
                // Outside a restore each live entry is cloned through the same CopyInfo.
                subSelections[i] = (SubSelection) source.subSelections[i].clone(copyinfo);

                // Recording keeps the source's own sub-selection objects, not the clones, for a
                // later restore.
                if (copyinfo.isRecording()) {
                    // Records the first count entries of the source array; the clones just made
                    // are not what is recorded.
                    backup = new SubSelection[count];

                    System.arraycopy(source.subSelections, 0, backup, 0, count);
                }
            }
        }

        // Cloned through the same CopyInfo so shared parts of the state are copied once per copy
        // operation.
        state = (source.state != null) ? (SelectionState) source.state.clone(copyinfo) : null;
        // Style and font are shared by reference; the condition list is refilled, so the two lists
        // are separate objects holding the same ConditionRange objects.
        style = source.style;
        font = source.font;
        conditions.clear();
        conditions.addAll(source.conditions);
        cache = source.cache;
        firstItem = source.firstItem;
        lastItem = source.lastItem;
        firstField = source.firstField;
        lastField = source.lastField;
        fieldIndex = source.fieldIndex;
        fieldPosition = source.fieldPosition;
        level = source.level;
        dataOnly = source.dataOnly;
        labelOnly = source.labelOnly;
        outline = source.outline;
        grandRow = source.grandRow;
        grandColumn = source.grandColumn;
        start = source.start;
        end = source.end;
        compact = source.compact;
        exclusive = source.exclusive;
        fieldHeader = source.fieldHeader;
        primary = source.primary;
        secondary = source.secondary;
        protectedFlag = source.protectedFlag;
        repeated = source.repeated;
        subtotals = source.subtotals;
        wrapText = source.wrapText;
        wrapped = source.wrapped;
        // The superclass copy runs only after all fields of this class are set.
        super.copyFrom(cp, copyinfo);
        // The pivot reference is copied after super.copyFrom.
        pivotRef = (source.pivotRef != null) ? (FieldSource) source.pivotRef.copyShared(copyinfo) : null;
    }

    /**
     * Public and false by default; setEnabled writes it, and copyFrom does not copy it.
     */
    public boolean enabled = false;

    /**
     * Returns false for any argument, including this very selection; isEquivalent is the method
     * that compares fields.
     */
    public boolean sameAs(Selection dn) {
        return false;
    }

    /**
     * Locked selections never match. Types 1 and 2 need every sub-selection to fit the table. Type
     * 3 always matches. Any other type does not match.
     */
    boolean matchesTable(PivotTable pivot, int position, int axis)
        // verify if this selection could be used with the current pivot selection

    {
        // Stays false for a locked selection and for every type other than 1, 2 and 3.
        boolean rv = false;

        if (!isLocked()) {
            switch (getType()) {
                case 1:
                case 2:
                    rv = true;

                    // Stops at the first sub-selection that does not fit; with no sub-selections
                    // the result stays true.
                    for (int n = 0; rv && (n < size()); n++) {
                        rv = getSub(n).matches(pivot, position, axis);
                    }

                    // For multi-area selections, the reference must equal the field at the
                    // subtotal cell of the active row area at position. If that is unavailable,
                    // the column area at axis is used. If neither is active, the single data field
                    // is used; with several data fields the result stays true.
                    if (rv && isMultiArea() && (null != pivotRef)) {
                        // The position is tried first as the run index in the row area; it is
                        // replaced by the axis if the column area is used instead.
                        int pivotIndex = position;

                        PivotFieldArea arena = null;
                        // The row area is assigned only when position is not -1, because the or
                        // short-circuits; for example position -1 with axis 2 skips the row area
                        // and looks at run 2 of the column area.
                        if ((position == -1)
                                || !(arena = pivot.getRowArea()).isActive()) {
                            pivotIndex = axis;
                            if ((axis == -1)
                                    || !(arena = pivot.getColumnArea()).isActive()) {
                                // With zero or several data fields nothing is compared and the
                                // result from the sub-selections stands.
                                if (pivot.getDataFields().getFieldCount() == 1) {
                                    rv = (pivotRef == pivot.getDataFields().getFieldAt(
                                            0).getFieldInfo().getFieldRef());
                                }
                            } else {
                                // The cell at the subtotal index of the run must be a
                                // PivotDataItem, or the cast throws ClassCastException; the result
                                // is an identity test of its field reference.
                                CellRun run = arena.getItem(pivotIndex);
                                rv = (pivotRef == ((PivotDataItem) run
                                        .cellAt(arena.getSubtotalIndex()))
                                        .getFieldInfo().getFieldRef());
                            }
                        } else {
                            // Same test as above, on the row area's run at position.
                            CellRun run = arena.getItem(pivotIndex);
                            rv = (pivotRef == ((PivotDataItem) run
                                    .cellAt(arena.getSubtotalIndex()))
                                    .getFieldInfo().getFieldRef());
                        }
                    }
                    break;

                // Type 3 is accepted without looking at sub-selections or the reference.
                case 3:
                    rv = true;
                    break;
            }
        }

        return rv;
    }

    public void setState(SelectionState state) {
        this.state = state;
    }

    public SelectionState getState() {
        return state;
    }

    /**
     * Package-private, unlike the public boolean setter further down that can only store 0 or 1.
     */
    int getFlag() {
        return flag;
    }

    void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Only multi-area selections change here; for others this does nothing.
     */
    protected void refresh()
    {
        if (isMultiArea()) {
            // An index of 0 or less clears the reference. Otherwise the owner must be a
            // PivotFieldSet.
            pivotRef = ((index <= 0) ? null : ((PivotFieldSet)owner).refAt(index));

            // Each live sub-selection resolves itself, from the last slot to the first.
            for (int n = count; n-- > 0; ) {
                subSelections[n].resolve();
            }
        }
    }

    /**
     * Type 5 starts from its own reference. It then takes the targets of sub-selections that are
     * not items, or are included items. Differing targets are allowed only for type 1, which
     * returns the first one; other types throw.
     */
    public FieldSource getPivotRef() {
        // Every type except 5 starts with no reference, so only sub-selections can supply one.
        FieldSource result = null;
        switch (type) {
            default:
                break;
            case 5:
                result = pivotRef;
                break;
        }

        for (int n = 0; n < size(); n++) {
            SubSelection ss = getSub(n);

            // The cast to ItemGroup runs only when the entry supports merging, because the or
            // short-circuits, so merging entries must be ItemGroup instances.
            if (!ss.supportsMerge() || ((ItemGroup) ss).isFlagged()) {
                // For example type 1 with targets A then B returns A, while type 2 with the same
                // targets throws AssertionError on B; entries whose target equals the one found
                // pass silently.
                if (result == null) {
                    result = ss.getTarget();
                } else if ((result != ss.getTarget())
                        && (type != 1)) {
                    throw new AssertionError("not multiple selections");
                }
            }
        }

        return result;
    }

    /**
     * All fields must be equal, and each sub-selection here needs an isSameAs partner in dn. Order
     * is ignored, and one of dn's entries may serve as partner for several.
     */
    protected boolean isEquivalent(Selection dn)
    {
        // Owners and references are compared by identity, bounds through compare with no CopyInfo.
        boolean result = false;

        if ((owner == dn.owner)
                && (whole == dn.whole)
                && (type == dn.type)
                && (bounds.compare(dn.bounds, (CopyInfo) null) == 0)
                && (pivotRef == dn.pivotRef) && (dirty == dn.dirty)
                && (locked == dn.locked) && (hidden == dn.hidden)
                && (visible == dn.visible) && (multiArea == dn.multiArea)
                && (selected == dn.selected) && (flag == dn.flag)
                && (count == dn.count)) {
            int n = 0;

            for (; n < count; n++) {
                int i = 0;

                // Scans every entry of dn for a partner; when none is found i ends at count.
                for (; (i < count) && !subSelections[n].isSameAs(dn.subSelections[i]); i++) {
                }

                // One sub-selection without a partner ends the outer loop early, so n stays below
                // count and the result is false.
                if (i == count) {
                    break;
                }
            }

            // With count 0 both loops are skipped and n equals count, so two empty selections with
            // equal fields are equivalent.
            result = n == count;
        }

        return result;
    }

    public SelectionOwner getOwner() {
        return owner;
    }

    /**
     * Returns the stored reference as is, unlike getPivotRef, which also looks at the
     * sub-selections.
     */
    public FieldSource getRef() {
        return pivotRef;
    }

    public int getIndex() {
        return index;
    }

    public short getOrder() {
        return order;
    }

    public int getOffset() {
        return offset;
    }

    public short getType() {
        return type;
    }

    /**
     * Stores its argument as the offset, not as the order.
     */
    public void setOffset(int order) {
        offset = order;
    }

    public boolean isMultiArea() {
        return multiArea;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public void setPivotRef(FieldSource value) {
        pivotRef = value;
    }

    /**
     * True only when every sub-selection fits; an empty selection fits.
     */
    protected boolean matchesCells(PivotFieldArea arena, CellRun.CellArray cells, int index) {
        // For example with three entries where the second does not overlap, i stops at 1 and the
        // result is false.
        int i = 0;

        for (; (i < count) && subSelections[i].overlaps(arena, cells, index); i++) {
        }

        return i == count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Scans from the last live entry and stops at the first selected one.
     */
    public boolean hasSelectedItem() {
        // Type 16 always reports a selected item.
        boolean rv = (type == 16);

        for (int n = size(); !rv && (n-- > 0); ) {
            rv = getSub(n).isSelected();
        }

        return rv;
    }

    boolean isFixed() {
        return fixed;
    }

    public boolean isWhole() {
        return whole;
    }

    /**
     * These four read the bounds object that starts at -1 in every position until set.
     */
    public int getRow() {
        return bounds.getRow();
    }

    public int getCol() {
        return bounds.getCol();
    }

    public int getTop() {
        return bounds.getTop();
    }

    public int getBottom() {
        return bounds.getBottom();
    }

    public void setRow(int row) {
        bounds.setRow(row);
    }

    public void setCol(int col) {
        bounds.setCol(col);
    }

    public void setTop(int top) {
        bounds.setTop(top);
    }

    public void setBottom(int bottom) {
        bounds.setBottom(bottom);
    }

    public SubSelection getSub(int i) {
        return subSelections[i];
    }

    public int size() {
        return count;
    }

    /**
     * Appending must use n == count, as addSub does; a smaller n replaces an entry in place. A
     * larger n raises count by only one, so positions would no longer match count.
     */
    public void setSub(int n, SubSelection ss) {
        // Example: count 2 with capacity 2 and n 2 gives count 3, the array grows to 4 and slot 2
        // is filled; n 5 with the same start also gives count 3 and capacity 4, and writing slot 5
        // throws ArrayIndexOutOfBoundsException.
        if (n >= count) {
            if (++count > subSelections.length) {
                grow();
            }
        }

        subSelections[n] = ss;
    }

    public void addSub(SubSelection dd) {
        setSub(count, dd);
    }

    protected void grow() {
        // Doubles the capacity, for example 2 to 4 to 8.
        SubSelection[] copy = new SubSelection[subSelections.length * 2];
        // All old slots are copied, including any past count.
        System.arraycopy(subSelections, 0, copy, 0, subSelections.length);
        subSelections = copy;
    }

    /**
     * A MutableArray of selections that also keeps a typed view of its backing array for get.
     */
    static class SelectionArray extends MutableArray {
        private Selection[] selections;

        @Override
        public Mutable newInstance(CopyInfo copyinfo) {
            return new SelectionArray();
        }

        @Override
        protected void setArray(Object[] data) {
            // The superclass takes the array first, then the typed view is pointed at the same
            // array object.
            super.setArray(data);
            // The data array must really be a Selection[], or this cast throws.
            selections = (Selection[]) data;
        }

        public Selection get(int index) {
            return selections[index];
        }

        /**
         * Writes through the superclass's setElement rather than into the typed view directly.
         */
        public void set(int index, Selection selection) {
            setElement(index, selection);
        }

        public SelectionArray() {
            // Passes the element class to the superclass, which the setArray cast relies on being
            // Selection.
            super(Selection.class);
        }
    }

    // ─── selections of the predefined pivot styles ───

    /**
     * The style that the cells of the selection take, in a predefined pivot style.
     */
    private CellStyle style;
    /**
     * Shared by reference on copy; set by forFont and read through getFont.
     */
    private FontInfo font;
    /**
     * Raw list whose elements getCondition casts to ConditionRange, so anything else added would
     * fail there.
     */
    private final java.util.ArrayList conditions = new java.util.ArrayList();
    /**
     * Plain ints that start at 0, are copied by copyFrom and are not compared by isEquivalent.
     */
    private int firstItem;
    private int lastItem;
    private int firstField;
    private int lastField;
    private int fieldIndex;
    private int fieldPosition;
    private int level;
    /**
     * Plain flags that start false, are copied by copyFrom and are not compared by isEquivalent.
     */
    private boolean dataOnly;
    private boolean labelOnly;
    private boolean outline;
    private boolean grandRow;
    private boolean grandColumn;
    private boolean start;
    private boolean end;
    private boolean compact;
    private boolean exclusive;
    private boolean fieldHeader;
    private boolean primary;
    private boolean secondary;
    private boolean protectedFlag;
    private boolean repeated;
    private boolean subtotals;
    private boolean wrapText;
    private boolean wrapped;

    /**
     * These overloads only forward: no extra argument gives type 3, a boolean gives locked type 4,
     * a short gives type 17, a short and an int give type 16, and three booleans give locked type
     * 1; an int literal needs a cast to short to reach the short overloads.
     */
    public static Selection create(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection create(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection create(SelectionOwner owner, short order) {
        return createOrdered(owner, order);
    }

    public static Selection create(SelectionOwner owner, short type, int offset) {
        return createOffset(owner, type, offset);
    }

    public static Selection create(SelectionOwner owner, boolean whole, boolean fixed, boolean multiArea) {
        return createLockedFixed(owner, whole, fixed, multiArea);
    }

    /**
     * Both forward to the three-boolean create, which is createLockedFixed.
     */
    public static Selection area(SelectionOwner owner, boolean whole, boolean fixed, boolean multiArea) {
        return create(owner, whole, fixed, multiArea);
    }

    public static Selection forArea(SelectionOwner owner, boolean whole, boolean fixed, boolean multiArea) {
        return create(owner, whole, fixed, multiArea);
    }

    /**
     * The axis is stored as the order of a type 17 selection; the three names give identical
     * results.
     */
    public static Selection axisArea(SelectionOwner owner, short axis) {
        return createOrdered(owner, axis);
    }

    public static Selection forAxis(SelectionOwner owner, short axis) {
        return createOrdered(owner, axis);
    }

    public static Selection forAxisHeader(SelectionOwner owner, short axis) {
        return createOrdered(owner, axis);
    }

    public static Selection createForType(SelectionOwner owner, short type) {
        return createOrdered(owner, type);
    }

    /**
     * The axis becomes the order and the size becomes the offset of a type 16 selection.
     */
    public static Selection createStripe(SelectionOwner owner, short axis, int size) {
        return createOffset(owner, axis, size);
    }

    public static Selection forStripe(SelectionOwner owner, short axis, int size) {
        return createOffset(owner, axis, size);
    }

    public static Selection stripeArea(SelectionOwner owner, short axis, int size) {
        return createOffset(owner, axis, size);
    }

    public static Selection forAxisRange(SelectionOwner owner, short axis, int size) {
        return createOffset(owner, axis, size);
    }

    public static Selection forField(SelectionOwner owner, short axis, int size) {
        return createOffset(owner, axis, size);
    }

    /**
     * With one argument this is type 3 and not locked; the two-argument form below is type 2 and
     * locked.
     */
    public static Selection createDefault(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection createDefault(SelectionOwner owner, boolean whole) {
        return createBasic(owner, whole);
    }

    /**
     * All of these give a type 3 selection that is neither locked nor dirty.
     */
    public static Selection createBase(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection createEmpty(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection forPageFields(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection wholeArea(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection forWholeTable(SelectionOwner owner) {
        return createPlain(owner);
    }

    public static Selection forWholeTable(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    /**
     * Both give the locked type 6 selection.
     */
    public static Selection createAll(SelectionOwner owner, boolean whole) {
        return createLockedWhole(owner, whole);
    }

    public static Selection forAllData(SelectionOwner owner, boolean whole) {
        return createLockedWhole(owner, whole);
    }

    /**
     * Unlike the one-argument createPlain, this gives a locked type 4 selection.
     */
    public static Selection createPlain(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection buttonArea(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection createCorner(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    /**
     * Sets flag to 1, which makes isEquivalent tell it apart from an otherwise equal unflagged
     * selection.
     */
    public static Selection createFlagged(SelectionOwner owner, boolean whole) {
        Selection dn = createWhole(owner, whole);
        dn.setFlag(true);
        return dn;
    }

    public static Selection createSingle(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection forHeader(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection forLabels(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    public static Selection labelArea(SelectionOwner owner, boolean whole) {
        return createWhole(owner, whole);
    }

    /**
     * A selection of the cells shown in the font.
     */
    public static Selection forFont(SelectionOwner owner, FontInfo font) {
        // Type 3 and unlocked, with only the font set.
        Selection dn = createPlain(owner);
        dn.font = font;
        return dn;
    }

    public static Selection createForFont(SelectionOwner owner, FontInfo font) {
        return forFont(owner, font);
    }

    public CellStyle getStyle() {
        return style;
    }

    public void setStyle(CellStyle style) {
        this.style = style;
    }

    public FontInfo getFont() {
        return font;
    }

    /**
     * The axis references that limit the selection.
     */
    public int getConditionCount() {
        return conditions.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list, and ClassCastException if
     * the element is not a ConditionRange.
     */
    public ConditionRange getCondition(int index) {
        return (ConditionRange) conditions.get(index);
    }

    public void addCondition(ConditionRange range) {
        conditions.add(range);
    }

    public void addRange(ConditionRange range) {
        addCondition(range);
    }

    /**
     * Makes the range the only reference of the selection.
     */
    public void setCondition(ConditionRange range) {
        // Drops any earlier references, so the list holds exactly one afterwards.
        conditions.clear();
        conditions.add(range);
    }

    public void setRange(ConditionRange range) {
        setCondition(range);
    }

    /**
     * Changes a value normally fixed at construction; newCopy passes it on to the copy.
     */
    public void setWhole(boolean whole) {
        this.whole = whole;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Stores 1 for true and 0 for false, whereas setFlag(int) can store any value.
     */
    public void setFlag(boolean on) {
        flag = on ? 1 : 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    /**
     * All three row-start setters write the row value of the bounds.
     */
    public void setStartRow(int row) {
        setRow(row);
    }

    public void setRowStart(int row) {
        setRow(row);
    }

    public void setFirstRow(int row) {
        setRow(row);
    }

    /**
     * Column starts go to the top value of the bounds; for example setFirstColumn(4) makes getTop
     * return 4.
     */
    public void setStartColumn(int column) {
        setTop(column);
    }

    public void setColumnStart(int column) {
        setTop(column);
    }

    public void setFirstColumn(int column) {
        setTop(column);
    }

    /**
     * Row ends go to the col value of the bounds, so getCol reads what these store.
     */
    public void setEndRow(int row) {
        setCol(row);
    }

    public void setRowEnd(int row) {
        setCol(row);
    }

    public void setLastRow(int row) {
        setCol(row);
    }

    /**
     * Column ends go to the bottom value of the bounds.
     */
    public void setEndColumn(int column) {
        setBottom(column);
    }

    public void setColumnEnd(int column) {
        setBottom(column);
    }

    public void setLastColumn(int column) {
        setBottom(column);
    }

    public int getFirstItem() {
        return firstItem;
    }

    public void setFirstItem(int index) {
        firstItem = index;
    }

    /**
     * Same as setFirstItem.
     */
    public void setStartIndex(int index) {
        firstItem = index;
    }

    public int getLastItem() {
        return lastItem;
    }

    public void setLastItem(int index) {
        lastItem = index;
    }

    /**
     * Same as setLastItem.
     */
    public void setEndIndex(int index) {
        lastItem = index;
    }

    public int getFirstField() {
        return firstField;
    }

    public void setFirstField(int index) {
        firstField = index;
    }

    public int getLastField() {
        return lastField;
    }

    public void setLastField(int index) {
        lastField = index;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int index) {
        fieldIndex = index;
    }

    public int getFieldPosition() {
        return fieldPosition;
    }

    public void setFieldPosition(int position) {
        fieldPosition = position;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isDataOnly() {
        return dataOnly;
    }

    public void setDataOnly(boolean value) {
        dataOnly = value;
    }

    public boolean isLabelOnly() {
        return labelOnly;
    }

    public void setLabelOnly(boolean value) {
        labelOnly = value;
    }

    public boolean isOutline() {
        return outline;
    }

    public void setOutline(boolean value) {
        outline = value;
    }

    public boolean isGrandRow() {
        return grandRow;
    }

    public void setGrandRow(boolean value) {
        grandRow = value;
    }

    public boolean isGrandColumn() {
        return grandColumn;
    }

    public void setGrandColumn(boolean value) {
        grandColumn = value;
    }

    /**
     * Sets both the grand row and the grand column.
     */
    public void setGrandTotal(boolean value) {
        grandRow = value;
        grandColumn = value;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean value) {
        start = value;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean value) {
        end = value;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean value) {
        compact = value;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean value) {
        exclusive = value;
    }

    public boolean isFieldHeader() {
        return fieldHeader;
    }

    public void setFieldHeader(boolean value) {
        fieldHeader = value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean value) {
        primary = value;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public void setSecondary(boolean value) {
        secondary = value;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public void setProtected(boolean value) {
        protectedFlag = value;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public void setRepeated(boolean value) {
        repeated = value;
    }

    public boolean hasSubtotals() {
        return subtotals;
    }

    public void setSubtotals(boolean value) {
        subtotals = value;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setWrapText(boolean value) {
        wrapText = value;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(boolean value) {
        wrapped = value;
    }

    /**
     * The pivot cache whose fields the selection was read against; null when it refers to the
     * fields of its table.
     */
    private PivotCache cache;

    /**
     * True as soon as a cache is set, even if it is the table's own cache.
     */
    public boolean isCacheBased() {
        return cache != null;
    }

    public PivotCache getCache() {
        return cache;
    }

    public void setCache(PivotCache cache) {
        this.cache = cache;
    }

    /**
     * The copy of the selection within the copy operation.
     */
    public Object getCopy(CopyInfo copyinfo) {
        // With no CopyInfo the selection itself is returned, so callers share it; otherwise it is
        // cloned within the copy operation.
        return copyinfo == null ? this : clone(copyinfo);
    }

    /**
     * The table the selection belongs to; null when its owner is not a table.
     */
    public PivotTable getSheet() {
        return owner instanceof PivotTable ? (PivotTable) owner : null;
    }

    /**
     * The field cell the selection refers to.
     */
    public FieldSource getCell() {
        // Returns the stored reference directly, without the sub-selection rules of getPivotRef.
        return pivotRef;
    }

    /**
     * Same as getSub; an index between count and the capacity returns whatever that slot holds,
     * null if it was never filled.
     */
    public SubSelection itemAt(int i) {
        return getSub(i);
    }
}
