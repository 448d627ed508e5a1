package com.selnotia.spreadsheet;

import com.selnotia.style.FlagRegistry;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.XlsException;

public interface Selection extends RangeBuilder.RangeHandle {
    /**
     * Each flag is one shared static instance. The first six start enabled and the last five start
     * disabled.
     */
    FlagValue sizeFlag = new FlagValue(true);
    FlagValue rangeFlag = new FlagValue(true);
    FlagValue moveFlag = new FlagValue(true);
    FlagValue dragFlag = new FlagValue(true);
    FlagValue resizeFlag = new FlagValue(true);
    FlagValue selectFlag = new FlagValue(true);
    FlagValue hiddenFlag = new FlagValue(false);
    FlagValue lockFlag = new FlagValue(false);
    FlagValue printFlag = new FlagValue(false);
    FlagValue frozenFlag = new FlagValue(false);
    FlagValue fixedFlag = new FlagValue(false);

    /**
     * Kinds of the sheet objects of a pivot table: the whole output, its data part and a page
     * field cell. RangeCheck in the pivot table tells them apart by getMode().
     */
    FlagValue TABLE_KIND = new FlagValue(false);
    FlagValue DATA_KIND = new FlagValue(false);
    FlagValue PAGE_KIND = new FlagValue(false);

    /**
     * Kinds of the other objects of a sheet's cell index: a plain object, an area of merged cells,
     * and an object that a protected sheet leaves alone when cells are cleared.
     */
    FlagValue DEFAULT_KIND = new FlagValue(false);
    FlagValue MERGED = new FlagValue(false);
    FlagValue SKIPPED_TYPE = new FlagValue(false);

    /**
     * Kinds of the sheet objects of an autofilter: the filter of one column and the rows that the
     * filters of a sheet share.
     */
    FlagValue FILTER_KIND = new FlagValue(false);
    FlagValue FILTER_ROWS_KIND = new FlagValue(false);

    /**
     * Kind of the sheet objects of a table: the slices that its range is kept in.
     */
    FlagValue showBandedColumns = new FlagValue(false);

    public FlagValue getMode();

    /**
     * The kind of the object, read for what the object holds on its sheet.
     */
    public default FlagValue getAttributes() {
        return getMode();
    }

    public boolean intersects(int r, int c, int r2, int c2);

    public boolean contains(int r, int c, int r2, int c2);

    public boolean applyFlags(boolean b, boolean b2, int r, int c);

    public void setFlags(boolean sizeFlag, boolean rangeFlag, int minwidth, int minheight);

    public Selection withBounds(CopyInfo range);

    public Selection withBoundsAt(CopyInfo range, int row, int col);

    public Format getFormat();

    public Selection withTarget(ShapeKind kind, boolean backward);

    public int getTop();

    public int getLeft();

    public int getBottom();

    public int getRight();

    public void setOrigin(int row, int col);

    public void setExtent(int width, int height);

    public void setRow(int r);

    public void setCol(int c);

    public void setTop(int r);

    public void setLeft(int c);

    public void setBounds(int r, int c, int r2, int c2);

    public void refresh();

    public boolean isVisible();

    public boolean setVisibleIfChanged(boolean v);

    public boolean setEnabled(boolean b);

    public boolean setSelected(boolean b);

    public boolean setMovable(boolean b);

    public boolean setResizable(boolean b);

    public boolean setKind(short v);

    public boolean isLocked();

    public boolean setStyle(short s);

    public boolean isPrintable();

    public boolean accepts(ShapeKind kind);

    public boolean isDirty();

    public void onPress(Target target) throws XlsException;

    public void onDrag(Target target) throws XlsException;

    public void onRelease(Target target) throws XlsException;

    public void onEnter(Target target) throws XlsException;

    public void onLeave(Target target) throws XlsException;

    public void onWheel(Target target) throws XlsException;

    public void onKey(Target target) throws XlsException;

    /**
     * The object lies beyond an insertion or deletion and moves with the cells.
     */
    public void onShift(Target target) throws XlsException;

    /**
     * The object starts on the line where cells are inserted and moves whole.
     */
    public void onMove(Target target) throws XlsException;

    /**
     * The object starts on the line where cells are inserted and grows with them.
     */
    public void onInsert(Target target) throws XlsException;

    /**
     * The cells under the object are deleted.
     */
    public void onDelete(Target target) throws XlsException;

    /**
     * The copy of the object in a copy of its cells is linked to it.
     */
    public void onLink(Target target) throws XlsException;

    public void release();

    /**
     * The comment that the object is, or null when it is none.
     */
    public com.selnotia.drawing.ThreadedCommentThread getComment();

    public Selection duplicate();

    public void attach(Selection child);

    public void attachSheet(SheetImpl sheet, boolean setColor);

    public void detachSheet(SheetImpl sheet, boolean clearColor);

    public static final class Target {
        private short kind, style;
        private boolean hidden, vertical;
        private SheetImpl sheet, sourceSheet;
        private int row, col, width, height, sourceRow, sourceCol;

        public short getKind() {
            return kind;
        }

        public short getStyle() {
            return style;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Always kind 2, with mode kept as the style. The source sheet stays null and the source
         * row, column and flags stay at their defaults.
         */
        public static Target create(short mode, SheetImpl sheet, int row, int col, int width, int height) {
            Target instance = new Target((short) 2, sheet, row, col, width, height);
            instance.style = mode;

            return instance;
        }

        /**
         * Kind is 1 when isMove is set and 0 otherwise. The changed sheet and position are
         * recorded as the source.
         */
        public static Target create(short mode, SheetImpl sheet, int row, int col, int width, int height, SheetImpl sheetChanged, int rowChanged, int colChanged, boolean isMove) {
            Target instance = new Target(isMove ? (short) 1 : (short) 0, sheet, row, col, width, height);
            instance.style = mode;
            instance.sourceSheet = sheetChanged;
            instance.sourceRow = rowChanged;
            instance.sourceCol = colChanged;
            instance.hidden = false;
            instance.vertical = false;

            return instance;
        }

        /**
         * Always kind 1, with style left at 0. Vertical and hidden come from the caller instead of
         * being forced false.
         */
        public static Target create(SheetImpl sheet, int row, int col, int width, int height, SheetImpl sheetChanged, int rowChanged, int colChanged, boolean vertical, boolean hidden) {
            Target instance = new Target((short) 1, sheet, row, col, width, height);
            instance.sourceSheet = sheetChanged;
            instance.sourceRow = rowChanged;
            instance.sourceCol = colChanged;
            instance.vertical = vertical;
            instance.hidden = hidden;

            return instance;
        }

        /**
         * Kind 6 with no style, source or flags.
         */
        public static Target create(SheetImpl sheet, int row, int col, int width, int height) {
            return new Target((short) 6, sheet, row, col, width, height);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        private Target(short kind, SheetImpl sheet, int row, int col, int width, int height) {
            this.kind = kind;
            this.sheet = sheet;
            this.row = row;
            this.col = col;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The enabled state is fixed at construction and never changes.
     */
    public static class FlagValue extends FlagRegistry.Group.Key {
        private final boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Whether objects of this kind hold cells of the sheet's content, so that their whole area
         * counts as used: merged areas, tables and pivot tables; filters and plain objects do not.
         */
        public boolean hasContent() {
            return this == MERGED || this == showBandedColumns || this == TABLE_KIND || this == DATA_KIND
                    || this == PAGE_KIND;
        }

        public FlagValue(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * items collects selections added since the last refresh call. pending keeps those that were
     * given new bounds, for refreshAll.
     */
    static class SelectionGroup {
        private final Bounds.ObjectList items = new Bounds.ObjectList();
        private final Bounds.ObjectList pending = new Bounds.ObjectList();

        protected void add(Selection item) {
            items.append(item);
        }

        /**
         * Every item that overlaps the range is resized to exactly that range and queued in
         * pending. Returns whether any items were present, not whether any overlapped.
         */
        protected boolean refreshRange(int row1, int col1, int row2, int col2) {
            Selection item;
            int length = items.count();
            for (int i = 0; i < length; i++) {
                item = (Selection) items.getAt(i);
                if (item.intersects(row1, col1, row2, col2)) {
                    item.setBounds(row1, col1, row2, col2);
                    pending.append(item);
                }
            }

            // Non-overlapping items are dropped too, so each add is consumed by a single refresh
            // call.
            items.clear();
            return length > 0;
        }

        /**
         * range1 is tried first, so an item overlapping both ranges takes range1's bounds. range2
         * is tried only when the item equals range1 or misses it.
         */
        protected boolean refreshBetween(Bounds range1, Bounds range2) {
            Selection item;
            int length = items.count();
            for (int i = 0; i < length; i++) {
                item = (Selection) items.getAt(i);
                if (!item.equals(range1) && item.intersects(range1.getTop(), range1.getLeft(), range1.getBottom(), range1.getRight())) {
                    item.setBounds(range1.getTop(), range1.getLeft(), range1.getBottom(), range1.getRight());
                    pending.append(item);
                } else if (!item.equals(range2) && item.intersects(range2.getTop(), range2.getLeft(), range2.getBottom(), range2.getRight())) {
                    item.setBounds(range2.getTop(), range2.getLeft(), range2.getBottom(), range2.getRight());
                    pending.append(item);
                }
            }

            items.clear();
            return length > 0;
        }

        protected int size() {
            return pending.count();
        }

        /**
         * pending is not cleared here, so a second call refreshes the same items again.
         */
        protected void refreshAll() {
            int length = size();
            for (int i = 0; i < length; i++)
                ((Selection) pending.getAt(i)).refresh();
        }

        protected SelectionGroup() {
        }
    }
}
