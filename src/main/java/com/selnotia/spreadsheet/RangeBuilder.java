package com.selnotia.spreadsheet;

import com.selnotia.style.DoubleRect;
import com.selnotia.style.GridIndex;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

// Grid index of sheet ranges: rows and columns are mapped to index coordinates,
// with the right and bottom edges exclusive.
public class RangeBuilder extends GridIndex {

    DoubleRect factory = new DoubleRect();

    public interface RangeHandle extends Entry {
        Bounds getRange();
    }

    public RangeBuilder() { }

    protected RangeBuilder(RangeBuilder gridindex, CopyInfo copyinfo) {
        super(gridindex, copyinfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new RangeBuilder(this, copyinfo);
    }

    @Override
    public void copy(Const gridindex2, CopyInfo copyinfo) {
        super.copy(gridindex2, copyinfo);
    }

    @Override
    protected Entry copyEntry(Entry hop1, CopyInfo copyinfo) {
        // Every entry in this index must be a Selection; copying clones each one through
        // withBounds.
        Selection hm1 = (Selection) hop1;
        return hm1.withBounds(copyinfo);
    }

    /**
     * Left and top are the inclusive first column and row; right and bottom add one so those edges
     * are exclusive. The cell at row 3, column 5 becomes left 5, top 3, right 6, bottom 4. Long
     * arithmetic keeps Integer.MAX_VALUE + 1 from wrapping.
     */
    public static long left(int c) {
        return c;
    }

    public static long top(int r) {
        return r;
    }

    public static long right(int c) {
        return c + 1L;
    }

    public static long bottom(int r) {
        return r + 1L;
    }

    public Entry create(int r, int c, Entry.Type hopEntryType) {
        // Coordinates are passed column first, then row.
        return createEntry(left(c), top(r), right(c), bottom(r), hopEntryType);
    }

    public Entry create(Bounds hm, Entry.Type hopEntryType) {
        return createEntry(left(hm.getFirstCol()), top(hm.getFirstRow()), right(hm.getLastCol()), bottom(hm.getLastRow()), hopEntryType);
    }

    /**
     * r1 and c1 are the inclusive last row and column.
     */
    public Entry create(int r0, int c0, int r1, int c1, Entry.Type hopEntryType) {
        return createEntry(left(c0), top(r0), right(c1), bottom(r1), hopEntryType);
    }

    public Region createRange(Entry.Type hopEntryType, Bounds hm) {
        return createRegion(hopEntryType, left(hm.getFirstCol()), top(hm.getFirstRow()), right(hm.getLastCol()), bottom(hm.getLastRow()));
    }

    public Region createRange(Entry.Type hopEntryType, Bounds hm0, Bounds hm1) {
        return createRegion(hopEntryType, left(hm0.getFirstCol()), top(hm0.getFirstRow()), right(hm0.getLastCol()), bottom(hm0.getLastRow()),
                left(hm1.getFirstCol()), top(hm1.getFirstRow()), right(hm1.getLastCol()), bottom(hm1.getLastRow()));
    }

    public Region createRange(Entry.Type hopEntryType, int r0, int c0, int r1, int c1) {
        return createRegion(hopEntryType, left(c0), top(r0), right(c1), bottom(r1));
    }

    /**
     * The first entry of the type that covers the cell, or null.
     */
    public Entry find(int r, int c, Entry.Type hopEntryType) {
        return createRange(hopEntryType, r, c, r, c).first();
    }

    /**
     * The first entry of the type that meets the range, or null.
     */
    public Entry findAt(Bounds range, Entry.Type hopEntryType) {
        return createRange(hopEntryType, range).first();
    }

    /**
     * The first entry of the type that meets the block of cells, or null.
     */
    public Entry findIntersecting(int r0, int c0, int r1, int c1, Entry.Type hopEntryType) {
        return createRange(hopEntryType, r0, c0, r1, c1).first();
    }

    /**
     * The bounds of every entry of the type.
     */
    public RangeList listAll(Entry.Type hopEntryType) {
        return list(createRange(hopEntryType, 0, 0, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1));
    }

    /**
     * The bounds of the entries of the type that meet the block of cells.
     */
    public RangeList listIn(Entry.Type hopEntryType, int r0, int c0, int r1, int c1) {
        return list(createRange(hopEntryType, r0, c0, r1, c1));
    }

    private static RangeList list(Region region) {
        RangeList list = new RangeList();
        while (region.hasNext()) {
            Entry e = region.next();
            list.add(new CellRange3(e.getTop(), e.getLeft(), e.getBottom(), e.getRight()));
        }
        return list;
    }

    /**
     * Replaces the entries by copies of the other index's entries.
     */
    public void copyEntries(RangeBuilder source, CopyInfo copyinfo) {
        copy(source, copyinfo);
    }

    /**
     * A null handle is accepted and ignored.
     */
    public static void release(Selection handle) {
        if (handle != null)
            handle.release();
    }
}
