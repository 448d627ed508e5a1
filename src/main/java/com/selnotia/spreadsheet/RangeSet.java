/*
 * Holds a list of rectangular cell ranges tied to a sheet, with adding, merging, trimming and
 * containment tests. Most additions go through addRange: the rectangle is first tried in a shared
 * scratch range by mergeRange, and a new range is stored only if nothing absorbed it. The
 * MergeMode passed in decides how far merging goes, and DEFAULT turns it off, so those adds always
 * append. getBounds reuses the same scratch range, so its result lasts only until the next add or
 * bounds call.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.Iterator;

/**
 * RangeSet is used to hold a set of cell ranges.
 */
public class RangeSet extends AbstractValue implements IndexedItems {

    /**
     * Three constants compared by identity: DEFAULT turns merging off, STRICT merges only when one
     * range contains the other, and FORCED also joins ranges that touch along a whole edge.
     */
    public static final class MergeMode {
        public static final MergeMode DEFAULT = new MergeMode();
        public static final MergeMode STRICT = new MergeMode();
        public static final MergeMode FORCED = new MergeMode();
    }

    /**
     * Ranges in insertion order; get, getRangeAt and sameRanges depend on this order, and each
     * removal shifts later indexes down.
     */
    private final CellRange2.ObjectList ranges;

    /**
     * Sheet the ranges belong to; clear nulls it, while clearRanges leaves it.
     */
    public SheetImpl sheet;

    /**
     * Work range for addRange and getBounds; it is never stored in ranges, and each use overwrites
     * it.
     */
    private final transient CellRange2 scratch = new CellRange2();

    public RangeSet() {
        ranges = new CellRange2.ObjectList();
    }
    
    public RangeSet(SheetImpl sheet) {
        this();
        this.sheet = sheet;
    }


    /**
     * Takes the template's sheet and appends copies of its ranges without merging.
     */
    public RangeSet(RangeSet template) {
        this();
        sheet = template.sheet;
        addAll(template);
    }

    /**
     * Starts with one copy of template and no sheet.
     */
    public RangeSet(CellRange2 template) {
        this();
        addRangeCopy(template);
    }

    @Override
    public Mutable newInstance(CopyInfo cxt) {
        return new RangeSet();
    }

    @Override
    public void copy(Const mutable, CopyInfo cxt) {
        super.copy(mutable, cxt);
        CopyContext cc = CopyContext.of(cxt, null);
        RangeSet rs = (RangeSet) mutable;
        // clear also nulls the sheet, so when the source has no sheet this set ends with none.
        // Otherwise the sheet is shared, or swapped for the context's target sheet when the copy
        // is remapped.
        clear();
        if (rs.sheet != null) {
            sheet = (!cc.isRemapped()) ? rs.sheet : cc.getTargetSheet();
        }
        int sz = rs.size();
        for (int i = 0; i < sz; ++i) {
            CellRange2 r = rs.ranges.get(i);
            CellRange2 range = createRange();
            range.copy(r, cxt);
            ranges.add(range);
        }
    }

    /**
     * Every range this set allocates itself comes from here, so a subclass can supply its own
     * range type.
     */
    protected CellRange2 createRange() {
        return new CellRange2();
    }

    private CellRange2 appendNewRange() {
        CellRange2 range = createRange();
        ranges.add(range);
        return range;
    }

    public CellRange2.ObjectList getRanges() {
        return ranges;
    }

    /**
     * True when both span the same columns and other meets this range grown by one row above and
     * below, clamped to 0 and 1048575. Example: rows 0-4 and rows 5-9 over columns 2-3 qualify,
     * because rows 0-5 meet rows 5-9.
     */
    private static boolean isVerticalNeighbor(CellRange2 thisRange, CellRange2 otherRange) {
        return (thisRange.getLeft() == otherRange.getLeft()
            && thisRange.getRight() == otherRange.getRight()
            && otherRange.intersects(Math.max(0, thisRange.getTop() - 1), thisRange.getLeft(),
                                     Math.min(thisRange.getBottom() + 1, 1048575), thisRange.getRight()));
    }

    /**
     * Column counterpart of isVerticalNeighbor: same rows, and other meets this range grown by one
     * column on each side, clamped to 0 and 16383.
     */
    private static boolean isHorizontalNeighbor(CellRange2 thisRange, CellRange2 otherRange) {
        return (thisRange.getTop() == otherRange.getTop() && thisRange.getBottom() == otherRange
                .getBottom()
                && otherRange.intersects(thisRange.getTop(),
                                         Math.max(0, thisRange.getLeft() - 1),
                                         thisRange.getBottom(),
                                         Math.min(thisRange.getRight() + 1, 16383)));
    }

    /**
     * Folds range into the set and reports whether it was absorbed; under DEFAULT or with an empty
     * set it does nothing and returns false. Each pass looks for a stored range that contains
     * current, which drops current, or one that current contains or, unless STRICT, borders; that
     * range is grown over current, current is removed if listed, and the grown range is scanned
     * again, since it may now reach more ranges.
     */
    public boolean mergeRange(CellRange2 range, MergeMode mode) {
        boolean result = false;
        if (size() > 0 && mode != MergeMode.DEFAULT) {
            CellRange2 current = range;
            boolean merged = true;
            while (merged) {
                merged = false;
                Iterator iter = ranges.iterator();
                while (iter.hasNext()) {
                    CellRange2 r2 = (CellRange2) iter.next();
                    if (r2 != current) {
                        if (r2.contains(current)) {
                            // current is fully contained, so discard as redudant.
                            if (ranges.contains(current)) {
                                this.removeRange(current);
                            }
                            // A null current ends the outer loop too, since merged is still false,
                            // and makes the result true.
                            current = null;
                            break;
                        } else if (current.contains(r2)
                                   || (mode != MergeMode.STRICT
                                       && (isVerticalNeighbor(current, r2)
                                           || isHorizontalNeighbor(current, r2)))) {
                            // current contains the other range, or (unless strict) they are immediately adjacent:
                            // extend the other range and discard current
                            r2.mergeWith(current);
                            if (ranges.contains(current)) {
                                this.removeRange(current);
                            }
                            merged = true;
                            // The grown range becomes the candidate, and the restarted scan lets
                            // it absorb ranges it now reaches.
                            current = r2;
                            break;
                        }
                    }
                }
            }
            // False only when no pass replaced current, so range was neither absorbed nor grown
            // into another range.
            result = (current != range);
        }
        return result;
    }

    /**
     * Needs at least two ranges and a merging mode. size is reread each step because merges remove
     * ranges and shift later ones down.
     */
    public void mergeAll(MergeMode mode) {
        if (size() > 1 && mode != MergeMode.DEFAULT) {
            for (int i = 0; i < size(); ++i) {
                this.mergeRange(getRangeAt(i), mode);
            }
        }
    }

    public void normalize() {
        // merge contained and adjacent ranges.
        this.mergeAll(MergeMode.FORCED);
    }

    /**
     * Stores the object itself, with no copy and no merge, so later changes to it show in the set.
     */
    public void addRangeObject(CellRange2 range) {
        ranges.add(range);
    }

    /**
     * Trying the rectangle in scratch avoids allocating when it merges away; then null is
     * returned. Otherwise a newly stored range holding the rectangle is returned.
     */
    public CellRange2 addRange(int r1, int c1, int r2, int c2, MergeMode mode) {
        CellRange2 range = this.scratch;
        range.set(r1, c1, r2, c2);
        if (this.mergeRange(range, mode)) {
            range = null;
        } else {
            range = appendNewRange();
            range.set(r1, c1, r2, c2);
        }
        return range;
    }

    /**
     * DEFAULT mode, so this always appends, duplicates included.
     */
    public CellRange2 addRange(int r1, int c1, int r2, int c2) {
        return addRange(r1, c1, r2, c2, MergeMode.DEFAULT);
    }

    public CellRange2 addCell(int row, int col, MergeMode mode) {
        return addRange(row, col, row, col, mode);
    }

    public CellRange2 addCell(int row, int col) {
        return addCell(row, col, MergeMode.DEFAULT);
    }

    public CellRange2 addRangeMode(CellRange2 range, MergeMode mode) {
        return addRange(range.getTop(), range.getLeft(), range.getBottom(), range
                        .getRight(), mode);
    }

    /**
     * Stores a copy under DEFAULT, so it always appends a new range.
     */
    public CellRange2 addRangeCopy(CellRange2 range) {
        return addRange(range.getTop(), range.getLeft(), range.getBottom(), range
                        .getRight());
    }


    /**
     * The count is read once, before any range is added.
     */
    public void addAllWithMode(RangeSet rangeSet, MergeMode mode) {
        int rs = rangeSet.size();
        for (int i = 0; i < rs; i++) {
            addRangeMode(rangeSet.get(i), mode);
        }
    }

    public void addAll(RangeSet rangeSet) {
        addAllWithMode(rangeSet, MergeMode.DEFAULT);
    }

    /**
     * Makes room for range2. A stored range that range2 covers is removed and the scan stops
     * there. Unless wholly is set, each range overlapping range2 is removed with intxn holding the
     * overlap; if range2 does not contain it, the pieces left after cutting out the overlap are
     * appended again as copies.
     */
    protected void removeOverlaps(CellRange2 range2, boolean wholly) {
        CellRange2 intxn = new CellRange2();
        for (int i = 0; i < size(); i++) {
            CellRange2 range1 = getRangeAt(i);
            if (range2.covers(range1)) {
                // already in new
                removeRange(range1); // dispose as no longer required.
                break;
            } else if (!wholly && intxn.overlaps(range2, range1)) {
                removeRange(range1); // dispose and loop
                if (!range2.contains(range1)) {
                    // need to add back non-overlapped part that was removed
                    CellRange2.ObjectList diff = range1.subtract(intxn.getTop(), intxn.getLeft(), intxn
                                                      .getBottom(), intxn.getRight());
                    int diffSize = diff.size();
                    for (int j = 0; j < diffSize; j++) {
                        CellRange2 r = diff.get(j);
                        if (!r.covers(intxn)) { // do NOT include any part overlapping new, because it will be included already
                            addRangeCopy(r);
                        }
                    }
                }
                // Steps back because the removal shifted the next range into slot i.
                i--;
            }
        }
    }

    /**
     * Trims partial overlaps as well as covered ranges.
     */
    public void removeOverlapping(CellRange2 range) {
        removeOverlaps(range, false);
    }

    /**
     * Takes the block of cells out of every range: each range is replaced by its parts outside
     * the block.
     */
    public void subtract(CellRange2 range) {
        // Remainders are gathered before the list is rebuilt, so the loop never sees its own
        // output; they come back as unmerged copies, so one range may turn into several.
        CellRange2.ObjectList parts = new CellRange2.ObjectList();
        for (int i = 0; i < size(); i++) {
            CellRange2.ObjectList rest = getRangeAt(i).subtract(range.getFirstRow(), range.getFirstCol(),
                    range.getLastRow(), range.getLastCol());
            for (int j = 0; j < rest.size(); j++)
                parts.add(rest.get(j));
        }
        clearRanges();
        for (int i = 0; i < parts.size(); i++)
            add(parts.get(i));
    }

    public final void clearRanges() {
        ranges.clear();
    }

    /**
     * Makes the set hold the single cell at row, col.
     */
    public void select(int row, int col) {
        // Clearing first leaves the new cell as the only range.
        clearRanges();
        addCell(row, col);
    }

    @Override
    public void clear() {
        clearRanges();
        sheet = null;
    }

    /**
     * True only when a single stored range holds the whole rectangle; a rectangle split across two
     * unmerged ranges gives false.
     */
    public boolean containsRect(int r1, int c1, int r2, int c2) {
        int sz = size();
        for (int i = 0; i < sz; i++) {
            CellRange2 r = ranges.get(i);
            if (r.containsRect(r1, c1, r2, c2)) return true;
        }
        return false;
    }

    public boolean contains(CellRange2 range) {
        return containsRect(range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
    }

    public boolean containsCell(int rowIndex, int colIndex) {
        return containsRect(rowIndex, colIndex, rowIndex, colIndex);
    }


    /**
     * Ranges are copied without merging.
     */
    public void assignFrom(RangeSet rs) {
        clear();
        sheet = rs.sheet;
        addAll(rs);
    }

    /**
     * Compares ranges pairwise by index, so the same ranges stored in a different order can
     * compare unequal.
     */
    public boolean sameRanges(RangeSet rs2) {
        int sz = size();
        if (sz == rs2.size()) {
            for (int i = 0; i < sz; ++i) {
                CellRange2 r1 = ranges.get(i);
                CellRange2 r2 = rs2.ranges.get(i);
                if (!r1.covers(r2)) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    final public int size() {
        return ranges.size();
    }

    final public CellRange2 getRangeAt(int index) {
        return ranges.get(index);
    }

    public int getCount() {
        return size();
    }

    public CellRange2 getRange(int index) {
        return getRangeAt(index);
    }

    /**
     * Adds a copy of range.
     */
    public void add(CellRange2 range) {
        addRangeCopy(range);
    }

    @Override
    final public CellRange2 get(int index) {
        return ranges.get(index);
    }

    protected void removeRange(CellRange2 range) {
        ranges.remove(range);
    }

    protected boolean hasRange(CellRange2 range) {
        return ranges.indexOf(range) >= 0;
    }

    public boolean containsRange(CellRange2 range) {
        return ranges.indexOfRange(range) >= 0;
    }

    public boolean isNotEmpty() {
        return size() > 0;
    }

    /**
     * Returns the stored range itself, so edits to it change the set.
     */
    final public CellRange2 setSingleRange(SheetImpl sheet, int r1, int c1, int r2, int c2) {
        this.sheet = sheet;
        ranges.clear();
        CellRange2 range = appendNewRange();
        range.set(r1, c1, r2, c2);
        return range;
    }

    final public CellRange2 setRange(int r1, int c1, int r2, int c2) {
        return setSingleRange(sheet, r1, c1, r2, c2);
    }

    public boolean intersects(int r1, int c1, int r2, int c2) {
        final int sz = size();
        for (int i = 0; i < sz; i++) {
            CellRange2 r = ranges.get(i);
            if (r.intersects(r1, c1, r2, c2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the smallest range enclosing all stored ranges in scratch: the first is copied, the
     * rest merged in. An empty set returns scratch as setCorner(0, 0) left it. Copy the result to
     * keep it past the next addRange or getBounds.
     */
    public CellRange2 getBounds() {
        scratch.setCorner(0, 0);
        int sz = size();
        for (int i = 0; i < sz; i++) {
            CellRange2 r = get(i);
            if (i == 0) {
                scratch.setFrom(r);
            } else {
                scratch.mergeWith(r);
            }
        }
        return scratch;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int sz = size();
        for (int i = 0; i < sz; i++) {
            if (i > 0) sb.append(";");
            sb.append(getRangeAt(i));
        }
        // An empty set prints EMPTY REGION rather than an empty string.
        if (sb.length() == 0) sb.append("EMPTY REGION");
        return sb.toString();
    }

}
