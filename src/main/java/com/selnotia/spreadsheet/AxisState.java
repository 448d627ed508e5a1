package com.selnotia.spreadsheet;

/**
 * Lays out the rows (vertical) or the columns of a painter's pane as pixel entries. Along the
 * axis, from start, come the outline bar (outlineStart to outlineEnd - 1), the headings
 * (headerStart to headerEnd), the frozen indexes (to frozenEnd) and the scrolling indexes from the
 * first visible one (to contentEnd), until end is reached. entries[0..frozenCount) are the frozen
 * entries and entries[frozenCount..count) the scrolling ones; hidden indexes get no entry.
 */
public class AxisState {

    /**
     * Told when a layout moves the first visible scrolling index.
     */
    public static class Callback {

        /**
         * The first visible index last reported.
         */
        int firstVisible;

        void onFirstVisibleChanged(int index) {
            firstVisible = index;
        }
    }

    /** First and last pixel of the pane along the axis. */
    public int start;

    public int end;

    /**
     * Pixels available along the axis on a printed page; 0 on screen, where end gives them.
     */
    public int viewSize;

    /**
     * Pixels available along the axis for a range painted on its own (a worksheet's printRange);
     * used as viewSize when viewSize is 0.
     */
    public int size;

    /**
     * Whether the axis reports fixedExtent as its size instead of the sum of its extents.
     */
    public boolean fixedSize;

    public int fixedExtent;

    /**
     * The pixel sizes of the indexes of the axis.
     */
    public FlagTable extents;

    public AxisEntry[] entries = new AxisEntry[0];

    public int count;

    /**
     * The indexes of the entries, one per entry.
     */
    public int[] indices = new int[0];

    public int outlineStart;

    public int outlineEnd;

    /**
     * Outline level buttons in the outline bar along this axis: the levels of the other axis'
     * outline and one for the top level, 0 without a bar.
     */
    public int outlineLevels;

    public int headerStart;

    public int headerEnd;

    public int frozenEnd;

    public int frozenCount;

    public int contentEnd;

    /** Pixels of the range last found by computeExactRange. */
    public int exactStart;

    public int exactEnd;

    /** First scrolling index asked for, and the number of scrolling entries laid out. */
    public int scrollIndex;

    public int scrollCount;

    public boolean needsRebuild = true;

    /**
     * Set from outside the painter when the sizes along the axis changed; like needsRebuild it
     * makes the axis dirty until the next layout.
     */
    public boolean dirty;

    /**
     * While set, setStart leaves the first visible index as it is.
     */
    public boolean locked;

    public int maxIndex;

    /**
     * Anchor offsets along the axis are in 1/256 of the size of an index (rows); otherwise in
     * 1/1024 (columns).
     */
    public boolean usesCharUnits;

    /** First pixel of the cells and last pixel of the last entry, as the last layout left them. */
    public int startPos;

    public int endPos;

    /** First scrolling entry and last scrolling index of the last layout. */
    public AxisEntry firstOnPage;

    public int lastOnPage;

    /**
     * The last scrolling index of the last layout (lastOnPage).
     */
    public int lastVisible;

    /**
     * The last pixel of the last entry of the last layout (endPos).
     */
    public int length;

    /**
     * The pixels of the headings of the last layout (headerStart and headerEnd).
     */
    public int pixelStart;

    public int pixelEnd;

    /**
     * The first scrolling index: the first laid-out scrolling entry, or the index asked for.
     */
    public final Index firstIndex = new Index();

    /**
     * Reads the first scrolling index of its axis.
     */
    public class Index {

        public int getValue() {
            return firstOnPage != null ? firstOnPage.index : scrollIndex;
        }
    }

    private final Callback callback;

    private SheetPainter owner;

    private boolean vertical;

    private boolean stopAtBreaks;

    private boolean printing;

    private int frozenFirst;

    private int frozenLength;

    private int lastIndex = -1;

    private long rangeStart;

    private long rangeEnd;

    public AxisState(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets up the axis of the painter: rows when vertical, indexes up to maxIndex. A printing
     * axis ends its scrolling part at the first manual page break and leaves out an index that
     * does not fit whole.
     */
    public void init(SheetPainter owner, boolean vertical, boolean useZoom, int maxIndex, boolean printing) {
        this.owner = owner;
        this.vertical = vertical;
        this.maxIndex = maxIndex;
        this.printing = printing;
        this.stopAtBreaks = useZoom && printing;
        usesCharUnits = vertical;
        extents = getSizes();
        frozenFirst = 0;
        frozenLength = 0;
        scrollIndex = 0;
        lastIndex = -1;
        needsRebuild = true;
    }

    public boolean isPrinting() {
        return printing;
    }

    public FlagTable getSizes() {
        return owner == null ? null : vertical ? owner.rowFlags : owner.colFlags;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void invalidate() {
        needsRebuild = true;
    }

    public boolean isDirty() {
        return needsRebuild || dirty;
    }

    public boolean isChanged() {
        return isDirty();
    }

    /**
     * Marks the axis for a new layout.
     */
    public void reset() {
        needsRebuild = true;
    }

    /**
     * Scrolls back to the first scrolling index, the one after the frozen part.
     */
    public void rewind() {
        setFirstVisible(frozenLength > 0 ? frozenFirst + frozenLength : 0);
    }

    /**
     * Sets the first visible index unless the axis is locked.
     */
    public void setStart(int index) {
        if (!locked) {
            setFirstVisible(index);
        }
    }

    public void setEnd(int index) {
        setLast(index);
    }

    /**
     * Lays out the axis with the first and last indexes now set.
     */
    public void fit() {
        layout();
    }

    /**
     * The frozen part: count indexes from first, laid out before the scrolling ones (count 0 for
     * none).
     */
    public void setRange(int first, int count) {
        setSplit(first);
        setFrozen(count);
    }

    /**
     * Lays the axis out when it is dirty and finds the pixels of first to last, as computeRange;
     * getPosition gives the first pixel.
     */
    public void scrollTo(int first, int last, boolean scrolled) {
        if (isDirty()) {
            layout();
        }
        computeRange(first, last, scrolled);
    }

    public long getPosition() {
        return getStartPos();
    }

    /**
     * The pixels of the whole axis: fixedExtent when the size is fixed, else the sum of the sizes.
     */
    public int getExtent() {
        if (fixedSize) {
            return fixedExtent;
        }
        return extents == null ? 0 : extents.getTotal();
    }

    public void rebuild() {
        layout();
    }

    /**
     * The first index of the frozen part.
     */
    public void setSplit(int index) {
        frozenFirst = index;
        needsRebuild = true;
    }

    /**
     * The number of frozen indexes.
     */
    public void setFrozen(int length) {
        frozenLength = length;
        needsRebuild = true;
    }

    public void setFirstVisible(int index) {
        scrollIndex = index;
        needsRebuild = true;
    }

    /**
     * The indexes repeated at the start of each printed page.
     */
    public void setTitles(int first, int last) {
        setSplit(first);
        setFrozen(last - first + 1);
    }

    public void setFirst(int index) {
        setFirstVisible(index);
    }

    /**
     * The last index laid out; -1 lays out to maxIndex.
     */
    public void setLast(int index) {
        lastIndex = index;
        needsRebuild = true;
    }

    public boolean isVisible(int index) {
        FlagTable sizes = getSizes();
        return sizes != null && sizes.getSize(index) != 0;
    }

    public int getFirstIndex() {
        return count > 0 ? entries[0].index : scrollIndex;
    }

    public int getLastIndex() {
        return count > 0 ? entries[count - 1].index : -1;
    }

    private AxisEntry entryAt(int position) {
        if (position >= entries.length) {
            AxisEntry[] grown = new AxisEntry[Math.max(position + 1, entries.length + entries.length / 2 + 12)];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            for (int i = entries.length; i < grown.length; i++) {
                grown[i] = new AxisEntry();
            }
            entries = grown;
        }
        return entries[position];
    }

    private boolean isOutlineShown() {
        SheetViewInfo view = owner.layout;
        return !printing && view != null && (view.outlineBar == null || view.outlineBar.getOptions().isOutlineVisible());
    }

    private static int deepestLevel(Outline outline) {
        int levels = 0;
        for (int i = 0; i <= outline.lastGroup; i++) {
            levels = Math.max(levels, outline.getLevel(i));
        }
        return levels;
    }

    /**
     * 1 or 2 when the index holds the summary of a group (2 when the group is collapsed), else 0.
     */
    private int collapseStateOf(Outline outline, int index) {
        for (int i = 0; i <= outline.lastGroup; i++) {
            SpanEntry group = outline.getGroup(i);
            if ((outline.summaryAfter ? group.endIndex : group.startIndex) == index) {
                RowIndex runs = vertical ? owner.sheet.rowInfo : owner.sheet.colInfo;
                return runs.findRun(index).collapsed ? 2 : 1;
            }
        }
        return 0;
    }

    /**
     * Lays out the outline bar, the headings, the frozen entries and the scrolling entries from
     * the first visible index, until end or the last index is reached.
     */
    public void layout() {
        FlagTable sizes = getSizes();
        extents = sizes;
        if (viewSize > 0) {
            end = start + viewSize;
        } else if (size > 0) {
            end = start + size;
        }
        SheetImpl sheet = owner.sheet;
        Outline ownOutline = vertical ? sheet.rowOutline : sheet.columnOutline;
        Outline otherOutline = vertical ? sheet.columnOutline : sheet.rowOutline;
        ownOutline.update();
        otherOutline.update();
        outlineStart = start;
        outlineLevels = 0;
        if (isOutlineShown()) {
            int levels = deepestLevel(otherOutline);
            outlineLevels = levels > 0 ? levels + 1 : 0;
        }
        outlineEnd = outlineStart + (outlineLevels > 0 ? 4 + 13 * outlineLevels : 0);
        headerStart = outlineEnd;
        boolean headerShown = vertical ? owner.isColumnHeaderVisible() : owner.isRowHeaderVisible();
        headerEnd = headerStart + (headerShown ? sizes.getHeaderSize() : 0) - 1;
        startPos = headerEnd + 1;
        int last = lastIndex < 0 || lastIndex > maxIndex ? maxIndex : lastIndex;
        int coord = headerEnd + 1;
        count = 0;
        for (int index = frozenFirst; index < frozenFirst + frozenLength && index <= maxIndex && coord < end; index++) {
            int size = sizes.getSize(index);
            if (size != 0) {
                coord = addEntry(ownOutline, index, coord, size);
            }
        }
        frozenCount = count;
        frozenEnd = coord - 1;
        int first = Math.max(scrollIndex, frozenLength > 0 ? frozenFirst + frozenLength : 0);
        firstOnPage = null;
        lastOnPage = first - 1;
        for (int index = first; index <= last && coord < end; index++) {
            int size = sizes.getSize(index);
            if (size == 0) {
                SpanEntry span = sizes.getSpan(index);
                if (span.getSize() == 0 && span.getEnd() > index) {
                    index = Math.min(span.getEnd(), last);
                }
                continue;
            }
            if (printing && coord + size > end && count > frozenCount) {
                break;
            }
            coord = addEntry(ownOutline, index, coord, size);
            lastOnPage = index;
            if (firstOnPage == null) {
                firstOnPage = entries[count - 1];
            }
            if (stopAtBreaks && entries[count - 1].pageBreak) {
                break;
            }
        }
        scrollCount = count - frozenCount;
        contentEnd = coord - 1;
        endPos = contentEnd;
        length = endPos;
        lastVisible = lastOnPage;
        pixelStart = headerStart;
        pixelEnd = headerEnd;
        if (indices.length != count) {
            indices = new int[count];
        }
        for (int i = 0; i < count; i++) {
            indices[i] = entries[i].index;
        }
        needsRebuild = false;
        dirty = false;
        int firstShown = firstOnPage != null ? firstOnPage.index : first;
        if (!printing && callback != null && firstShown != scrollIndex) {
            scrollIndex = firstShown;
            callback.onFirstVisibleChanged(firstShown);
        }
    }

    private int addEntry(Outline outline, int index, int coord, int size) {
        AxisEntry entry = entryAt(count++);
        entry.index = index;
        entry.start = coord;
        entry.end = coord + size - 1;
        RowIndex runs = vertical ? owner.sheet.rowInfo : owner.sheet.colInfo;
        entry.level = runs.getOutlineLevel(index);
        entry.collapseState = collapseStateOf(outline, index);
        IntBreakList breaks = vertical ? owner.sheet.getPrintInfo().getRowBreaks() : owner.sheet.getPrintInfo().getColBreaks();
        entry.pageBreak = breaks.ceiling(index + 1) == index + 1;
        return coord + size;
    }

    /**
     * The pixels of the indexes from (inclusive) to before (exclusive); summing stops once they
     * pass 2^30.
     */
    private long sizeBetween(int from, int before) {
        FlagTable sizes = getSizes();
        long total = 0;
        for (int index = from; index < before && total < (1L << 30);) {
            SpanEntry span = sizes.getSpan(index);
            int runEnd = Math.min(Math.max(span.getEnd(), index), before - 1);
            total += (long) span.getSize() * (runEnd - index + 1);
            index = runEnd + 1;
        }
        return total;
    }

    /**
     * The first pixel of the index on the scrolling side (scrolled) or the frozen side, counted
     * from the entries of that side; a hidden index starts where the next shown one does.
     */
    private long startOf(int index, boolean scrolled) {
        int first = scrolled ? frozenCount : 0;
        int last = (scrolled ? count : frozenCount) - 1;
        if (first > last) {
            int origin = scrolled ? frozenEnd + 1 : headerEnd + 1;
            int originIndex = scrolled ? Math.max(scrollIndex, frozenLength > 0 ? frozenFirst + frozenLength : 0) : frozenFirst;
            return index >= originIndex ? origin + sizeBetween(originIndex, index) : origin - sizeBetween(index, originIndex);
        }
        if (index < entries[first].index) {
            return entries[first].start - sizeBetween(index, entries[first].index);
        }
        if (index > entries[last].index) {
            return entries[last].end + 1 + sizeBetween(entries[last].index + 1, index);
        }
        int position = first;
        while (entries[position].index < index) {
            position++;
        }
        return entries[position].start;
    }

    /**
     * Finds the pixels from the start of first to the end of last on the scrolling side
     * (scrolled) or the frozen side; getStartPos and getEndPos give them.
     */
    public void computeRange(int first, int last, boolean scrolled) {
        rangeStart = startOf(first, scrolled);
        FlagTable sizes = getSizes();
        rangeEnd = startOf(last, scrolled) + sizes.getSize(last) - 1;
    }

    public long getStartPos() {
        return rangeStart;
    }

    public long getEndPos() {
        return rangeEnd;
    }

    private int positionOf(int index, boolean scrolled) {
        for (int i = scrolled ? frozenCount : 0, n = scrolled ? count : frozenCount; i < n; i++) {
            if (entries[i].index == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets exactStart and exactEnd to the pixels of the entries of first and last on the side;
     * false, leaving them, when either index has no entry there.
     */
    public boolean computeExactRange(int first, int last, boolean scrolled) {
        int firstPosition = positionOf(first, scrolled);
        int lastPosition = positionOf(last, scrolled);
        if (firstPosition < 0 || lastPosition < 0) {
            return false;
        }
        exactStart = entries[firstPosition].start;
        exactEnd = entries[lastPosition].end;
        return true;
    }

    /**
     * Fills dest with the entries of the side whose indexes lie from min to max, and the pixels
     * of the side; false when there is none.
     */
    public boolean getVisibleRange(SpanBounds dest, int min, int max, boolean scrolled) {
        int first = scrolled ? frozenCount : 0;
        int last = (scrolled ? count : frozenCount) - 1;
        while (first <= last && entries[first].index < min) {
            first++;
        }
        while (last >= first && entries[last].index > max) {
            last--;
        }
        dest.firstSpan = first;
        dest.lastSpan = last;
        dest.firstIndex = first <= last ? entries[first].index : min;
        dest.lastIndex = first <= last ? entries[last].index : min - 1;
        dest.startCoord = scrolled ? frozenEnd + 1 : headerEnd + 1;
        dest.endCoord = scrolled ? contentEnd : frozenEnd;
        return first <= last;
    }
}
