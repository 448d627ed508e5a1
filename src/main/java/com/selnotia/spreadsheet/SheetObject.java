/*
 * Models a block of cells that is its own range and also an entry in the owning sheet's cell
 * index. Every bound change follows the same order: note whether the object is filed, detach it
 * with the callback suppressed, change the bounds, then attach it again, which runs onAttached.
 * This keeps the index from holding the object at stale bounds. The attached flag is kept by
 * addedTo and removedFrom, while detaching and busy stop repeated detaches. setBounds builds
 * dependent ranges that refresh later detaches and drops, so refresh needs a prior setBounds.
 */
package com.selnotia.spreadsheet;

import com.selnotia.style.GridIndex;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

// Base class of objects placed on a sheet range.
// While attached, the object is registered in the sheet's cell index; changing its bounds
// detaches it first and attaches it again afterwards.
public class SheetObject extends CellRange2 implements Selection {

    private final SheetImpl sheet; // owner

    /**
     * Serves both as the index entry type and as the mode that getMode returns.
     */
    private final FlagValue type;
    /**
     * Bit set in which each set bit from 1 to 0x80 turns the matching capability off, while 0x100
     * turns printing on.
     */
    private final int flags;

    private transient boolean updating;
    /**
     * Set while detachSheet runs, so a detach reached again from inside it returns at once.
     */
    private transient boolean busy;
    /**
     * Head of the chain of linked selections; each link reaches the next one through duplicate.
     */
    private transient Selection firstLinked;

    /**
     * Dependent ranges that setBounds builds and refresh consumes and then drops.
     */
    private transient ObjectList ranges;
    /**
     * Set by a detach without the suppress flag or by setBounds, and cleared by attachSheet; while
     * it is true, detachSheet does nothing.
     */
    private transient boolean detaching;
    /**
     * Reflects membership in the sheet's cell index only, as kept by addedTo and removedFrom.
     */
    private boolean attached;

    protected SheetObject(SheetObject h1, CopyInfo copyinfo){
        super (h1, copyinfo);
        sheet = (SheetImpl) CellRef.copyOf((SharedConst) h1.sheet, copyinfo);
        type = h1.type;
        flags = h1.flags;
    }

    public SheetObject(SheetImpl sheet, int r0, int c0, int r1, int c1, FlagValue type, int flags) {
        super(r0, c0, r1, c1);
        this.sheet = sheet;
        this.type = type;
        this.flags = flags;

        // A new object starts outside the index and becomes attached only when it is added to the
        // sheet's cell index.
        updating = true;
        attached = false;
        busy = false;
    }

    @Override
    public void copy(Const gridindex2, CopyInfo copyinfo) {
        super.copy(gridindex2, copyinfo);
    }

    // get the sheet this object belongs to
    protected SheetImpl getSheet() {
        return sheet;
    }

    // the object is its own range
    @Override
    public CellRange2 getRange() {
        return this;
    }

    @Override
    public GridIndex.Entry.Type getEntryType() {
        return type;
    }

    @Override
    public FlagValue getMode() {
        return type;
    }

    // replaces the bounds, re-attaching the object if it was attached
    public void replaceWith(Bounds r) {

        // The state is read before the detach, so re-attaching depends on the state the object had
        // before the change.
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        // Bounds change while the object is out of the index; passing true keeps onDetached from
        // running and leaves detaching unset.
        super.assign(r);

        if (realAttached)
            attachSheet(sheet, true);

        updating = true;
    }

    @Override
    public void assign(Bounds hm) {
        replaceWith(hm);
    }

    /**
     * Moves the object by rows and cols, keeping its size; an attached object is filed again at
     * its new place.
     */
    public void offset(int rows, int cols) {
        // For rows 2 to 4 and columns 1 to 3, offset(1, 2) gives rows 3 to 5 and columns 3 to 5.
        replaceWith(new Bounds(getFirstRow() + rows, getFirstCol() + cols, getLastRow() + rows, getLastCol() + cols));
    }

    // whether the object lies within the given rows and columns, as a clear, copy or shift of
    // that area asks it
    @Override
    public boolean contains(int r, int c, int r2, int c2) {
        // All bounds are inclusive: rows 2 to 4 lie within 0..4 but not within 0..3, because the
        // last row 4 exceeds 3.
        return getFirstRow() >= r && getLastRow() <= r2 && getFirstCol() >= c && getLastCol() <= c2;
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new SheetObject(this, copyinfo);
    }

    @Override
    public Selection withBounds(CopyInfo copyinfo) {
        // The copy keeps these bounds; withBoundsAt then moves its copy through setOrigin, which
        // refiles the copy if it is attached.
        return (Selection)clone(copyinfo);
    }

    @Override
    public Selection withBoundsAt(CopyInfo copyinfo, int r0, int c0) {
        Selection tm = (Selection) clone(copyinfo);
        tm.setOrigin(r0, c0);
        return tm;
    }

    @Override
    public Format getFormat() {
        return null;
    }

    @Override
    public Selection withTarget(ShapeKind targetType, boolean frozen) {
        return null;
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    protected ObjectList buildRanges(int row, int col, int row2, int col2) {
        return null;
    }

    protected Selection getOwner() {
        return null;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isDetaching() {
        return detaching;
    }

    @Override
    public void addedTo(GridIndex idx) {
        super.addedTo(idx);
        // Only the cell index changes the attached flag; membership in other indexes, such as the
        // column span index, leaves it as it is.
        if (idx == sheet.cellIndex)
            attached = true;
    }

    @Override
    public void removedFrom(GridIndex idx) {
        super.removedFrom(idx);
        if (idx == sheet.cellIndex)
            attached = false;
    }

    @Override
    public void setOrigin(int r0, int c0) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        super.moveTo(r0, c0);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setExtent(int rowCount, int colCount) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        // Counts are added to the last row and column while the first ones stay put: rows 2 to 4
        // with setExtent(1, 0) become rows 2 to 5, and negative counts shrink the block.
        setLastRow(getLastRow() + rowCount);
        setLastCol(getLastCol() + colCount);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setRow(int r) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        setFirstRow(r);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setCol(int c) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        setFirstCol(c);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setTop(int h) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        // The given value becomes the last row, and the first row stays as it is.
        setLastRow(h);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setLeft(int w) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        setLastCol(w);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void reshape(int r0, int c0, int r1, int c1) {
        updating = false;
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        super.reshape(r0, c0, r1, c1);
        if (realAttached)
            attachSheet(sheet, true);
        updating = true;
    }

    @Override
    public void setCell(int row, int col) {
        // A single-cell block: the first and last row both equal row, and the first and last
        // column both equal col.
        reshape(row, col, row, col);
    }

    @Override
    public void adjust(Bounds prev) {

        updating = false;

        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);

        super.adjust(prev);
        if (realAttached)
            attachSheet(sheet, true);

        updating = true;
    }

    // rebuilds the dependent ranges for the new bounds and attaches them if this object was attached
    @Override
    final public void setBounds(int row, int col, int right, int col2) {

        // The object's own bounds are not changed here. It is taken out of the index, marked as
        // detaching so that later detachSheet calls return at once, and its place in the index
        // goes to the ranges that buildRanges returns.
        boolean realAttached = attached;
        if (realAttached)
            detachSheet(sheet, true);
        detaching = true;

        ranges = buildRanges(row, col, right, col2);

        if (realAttached) {
            for (int i = ranges.size(); i-->0;)
                ((Selection)ranges.get(i)).attachSheet(sheet, true);
        }
    }

    // detaches the dependent ranges and re-attaches their owners
    @Override
    public void refresh() {

        // Becomes true if any dependent range was in the index, and this decides whether the
        // owners are attached again.
        boolean realAttached = false;

        int count = ranges.size();
        while(count-->0) {
            SheetObject link = (SheetObject)ranges.get(count);
            if (link.attached) {
                link.detachSheet(sheet, true);
                realAttached = true;
            }
        }

        ObjectList owners = new ObjectList();
        count = ranges.size();
        while(count-->0) {
            SheetObject link = (SheetObject)ranges.get(count);
            // Ranges already marked as detaching are skipped; the detach above suppresses the
            // callback and does not set the mark, so the mark reflects earlier state.
            if (!link.detaching) {
                Selection owner = link.getOwner();
                if (owner != null && owners.indexOf(owner) == -1)
                    owners.add((Object) owner);
            }
        }
        if (realAttached) {
            count = owners.size();
            while(count-->0) {
                SheetObject owner = (SheetObject)owners.get(count);
                if (!owner.attached)
                    owner.attachSheet(sheet, true);
            }
        }

        ranges = null;
    }

    @Override
    public boolean applyFlags(boolean hyperlinkable, boolean onlyManuallyTriggerable, int mux, int attributes) {
        return false;
    }

    @Override
    public void setFlags(boolean hyperlinkable, boolean onlyManuallyTriggerable, int mux, int attributes) {
    }

    // each set bit in flags disables the corresponding capability
    @Override
    public boolean isVisible() {
        // Example: flags 0x101 makes isVisible false and isPrintable true, while the capability
        // setters below still return true.
        return ((flags & 1) == 0);
    }

    @Override
    public boolean setVisibleIfChanged(boolean v) {
        // The setters ignore their arguments and only report whether the matching bit is clear.
        return ((flags & 2) == 0);
    }

    @Override
    public boolean setEnabled(boolean b) {
        return ((flags & 4) == 0);
    }

    @Override
    public boolean setSelected(boolean selected) {
        return ((flags & 8) == 0);
    }

    @Override
    public boolean setMovable(boolean b) {
        return ((flags & 16) == 0);
    }

    @Override
    public boolean setResizable(boolean b) {
        return ((flags & 32) == 0);
    }

    @Override
    public boolean setKind(short kind) {
        return ((flags & 64) == 0);
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean setStyle(short style) {
        return ((flags & 0x80) == 0);
    }

    @Override
    public boolean isPrintable() {
        // This bit works the other way round: printing is on only when 0x100 is set.
        return ((flags & 0x100) != 0);
    }

    @Override
    public boolean accepts(ShapeKind kind) {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void onPress(Target target) throws XlsException {
    }

    @Override
    public void onDrag(Target target) throws XlsException {
    }

    @Override
    public void onRelease(Target target) throws XlsException {
    }

    @Override
    public void onEnter(Target target) throws XlsException {
    }

    @Override
    public void onLeave(Target target) throws XlsException {
    }

    @Override
    public void onWheel(Target target) throws XlsException {
    }

    @Override
    public void onKey(Target target) throws XlsException {
    }

    @Override
    public com.selnotia.drawing.ThreadedCommentThread getComment() {
        return null;
    }

    @Override
    public void onShift(Target target) throws XlsException {
    }

    @Override
    public void onMove(Target target) throws XlsException {
    }

    @Override
    public void onInsert(Target target) throws XlsException {
    }

    @Override
    public void onDelete(Target target) throws XlsException {
    }

    @Override
    public void onLink(Target target) throws XlsException {
    }

    // unlinks the whole chain of linked objects
    @Override
    public final void release() {
        // Each link's successor is read before the link is cleared, since clearing it first would
        // lose the way to the rest of the chain.
        Selection frame = firstLinked;
        while (frame != null) {
            Selection next = frame.duplicate();
            frame.attach((Selection) null);
            frame = next;
        }
        firstLinked = null;
    }

    // never link an object to itself
    @Override
    public void attach(Selection frame) {
        if (frame != this) {
            firstLinked = frame;
        }
    }

    @Override
    public Selection duplicate() {
        return firstLinked;
    }

    @Override
    public void attachSheet(SheetImpl sheet2, boolean mafk) {
        detaching = false;
        attach(sheet2);
        if (mafk) {
            onAttached();
        }
    }

    @Override
    public void detachSheet(SheetImpl sheet2, boolean mafk) {

        // A detach is ignored while the object is marked as detaching or while a detach is already
        // running.
        if (isDetaching() || this.busy)
            return;

        busy = true;

        // Without the suppress flag, onDetached runs and the object is marked, so later detaches
        // do nothing until attachSheet clears the mark.
        if (!mafk) {
            onDetached();
            detaching = true;
        }

        detach(sheet2);

        busy = false;
    }

    public void attach(SheetImpl sheet2) {
        sheet2.cellIndex.add((GridIndex.Entry) this);
    }

    public void detach(SheetImpl sheet2) {
        sheet.cellIndex.remove(this);
    }
}
