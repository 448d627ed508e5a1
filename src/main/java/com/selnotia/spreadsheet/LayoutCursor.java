/*
 * Lays out the rows or columns of a sheet view along one axis, chosen by the vertical flag, as a
 * list of pixel spans. init binds the cursor to a view. setRange, setBound, setWindow and
 * setTargetPos only record inputs and mark a layout pending; refreshIfNeeded then runs layout.
 * layout places a leading range (firstIndex, count) after the header, then the scrolled indexes
 * from the target onward until the view bound is reached. locate, computeRange, updateBounds and
 * findSpanStart read these spans and fall back to the extent table for indexes outside them, while
 * the State holder keeps the first scrolled index.
 */
package com.selnotia.spreadsheet;

public class LayoutCursor {
    /**
     * Holds the first scrolled index; the constructor taking a State lets the caller supply this
     * holder.
     */
    final State state;
    /**
     * Reused span objects. Only the first spanCount are valid, and those before startSpan belong
     * to the leading range.
     */
    Span[] spans;
    int spanCount;
    /**
     * Highest index the cursor may reach; init sets it to totalSize.
     */
    int upperBound;
    int windowStart;
    /**
     * firstIndex and count describe the leading range laid out before the scrolled part; a count
     * of 0 means there is none.
     */
    int count;
    int firstIndex;
    /**
     * Index the scrolled part starts from; setTargetPos can ask layout to move it back.
     */
    int target;
    /**
     * Pixel end of the last span, or lastEnd when no span was laid out.
     */
    int endPos;
    int last;
    /**
     * Pixel limit of the view; layout stops adding spans once the next coordinate reaches it.
     */
    int bound;
    int origin;
    /**
     * Last pixel of the header plus the leading range; scrolled spans start at limit + 1.
     */
    int limit;
    int initialPos;
    /**
     * Last pixel of the header alone.
     */
    int lastEnd;
    int prevPos;
    int basePos;
    int extraPos;
    private SpanBounds scratch = new SpanBounds();
    /**
     * Result of fillRange: the start and end pixel of the last computed index range.
     */
    private long[] offsets = new long[2];
    /**
     * Index shown by each span, rebuilt at the end of layout.
     */
    int[] indexes = new int[0];
    int current;
    boolean vertical;
    /**
     * Number of leading range spans, which is also the index of the first scrolled span.
     */
    int startSpan;
    /**
     * Set when the target must become the last fully visible index instead of the first.
     */
    boolean needsRelayout;
    boolean layoutDirty;
    int rangeStart;
    int rangeEnd;
    private int[] tmpInts = new int[1];
    private short[] tmpShorts = new short[1];
    private int[] tmpInts2 = new int[1];
    private short[] tmpShorts2 = new short[1];
    private long[] tmpLongs = new long[2];
    int totalSize;
    LayoutCursor peer;
    SheetView owner;
    boolean unbounded;
    boolean wrapped;
    boolean initialized;
    boolean frozen;
    
    static class State {
        
        private int value;
        
        int getValue() {
            return value;
        }
        
        void setValue(int v) {
            value = v;
        }
    }
    
    void fillRange(int startPos, int endPos, boolean reversed) {
        computeRange(startPos, endPos, offsets, reversed);
    }
    
    /**
     * Copies layout inputs and results field by field. The scratch arrays, indexes, peer,
     * rangeStart, rangeEnd, unbounded and initialized are left untouched. The state value is
     * copied into this cursor's own holder rather than sharing the other holder.
     */
    void copyFrom(LayoutCursor other) {
        origin = other.origin;
        lastEnd = other.lastEnd;
        limit = other.limit;
        endPos = other.endPos;
        initialPos = other.initialPos;
        bound = other.bound;
        firstIndex = other.firstIndex;
        count = other.count;
        startSpan = other.startSpan;
        state.setValue(other.state.getValue());
        last = other.last;
        target = other.target;
        spanCount = other.spanCount;
        totalSize = other.totalSize;
        current = other.current;
        windowStart = other.windowStart;
        upperBound = other.upperBound;
        owner = other.owner;
        copySpans(other.spans, other.spanCount);
        vertical = other.vertical;
        layoutDirty = other.layoutDirty;
        needsRelayout = other.needsRelayout;
        frozen = other.frozen;
        wrapped = other.wrapped;
    }
    
    /**
     * Copies from the end down, so the first spanAt call asks for the highest index and grows this
     * array once for all the later calls.
     */
    void copySpans(Span[] src, int count) {
        while(count-- >  0)
            spanAt(count).copyFrom(src[count]);
    }
    
    int findNextSet(int from, int direction) {
        return findPosition(from, direction, true);
    }
    
    int findNext(int from, int direction) {
        return findPosition(from, direction, false);
    }
    
    /**
     * Starts at direction and moves with nextIndex, forward when direction >= from, with from
     * clamped to computeWindowStart() and upperBound. An unset index is skipped unless onlySet is
     * false and the index equals from or 0. If the walk drops below the minimum, it rescans
     * forward from the minimum toward from. Above upperBound, it scans back from upperBound for a
     * set index. Both rescans return from when nothing is found.
     */
    int findPosition(int from, int direction, boolean onlySet) {
        int min = computeWindowStart();
        int step, idx;
        step = direction >= from ? 1 : -1;
        
        if(from < min)
            from = min;
        else if(from > upperBound)
            from = upperBound;
        
        idx = direction;
        
        ExtentTable grid = getGrid();
        
        while(true) {
            if(idx < min) {
                for(idx = min; idx < from; idx = grid.nextIndex(idx, true)) {
                    if(isSet(idx) || !( onlySet))
                        return idx;
                }
                
                return from;
            }
            
            if(idx > upperBound) {
                for(idx = upperBound; idx > from; idx = grid.nextIndex(idx, false)) {
                    if(isSet(idx))
                        return idx;
                }
                
                return from;
            }
            
            if(!isSet(idx) && ((idx != from && idx != 0) || ( onlySet))) {
                idx = grid.nextIndex(idx, step > 0);
            } else
                break;
        }
        return idx;
    }
    
    /**
     * Index of the first scrolled span, or the state value when no scrolled span was laid out.
     */
    int getFirstPos() {
        return spanCount > startSpan ? spans[startSpan].index : state.getValue();
    }
    
    int getCurrentPos() {
        return state.getValue();
    }
    
    int getCurrent() {
        return current;
    }
    
    int getLast() {
        return last;
    }
    
    int getMax() {
        return upperBound;
    }
    
    /**
     * Lowest scrollable index. The window start is pushed past the leading range when the cursor
     * is not frozen, then capped at upperBound. For example, windowStart 0, firstIndex 0 and count
     * 3 give 3.
     */
    int computeWindowStart() {
        int start = windowStart;
        
        if (!isFrozen() && count != 0 && start < firstIndex + count)
            start = firstIndex + count;
        
        if (start > upperBound)
            start = upperBound;
        
        return start;
    }
    
    /**
     * Page breaks of the sheet for this axis: row breaks when vertical, column breaks otherwise.
     */
    BreakList getRenderer() {
        getSheet();
        PageSetup setup = getSheet().pageSetup;
        return vertical ? setup.rowBreaks : setup.colBreaks;
    }
    
    /**
     * Looks only at scrolled spans. With fallback, a coordinate that hits none maps as follows: at
     * or before limit it gives the index before the first scrolled one, clamped at 0; otherwise it
     * gives last + 1, clamped at upperBound. The index is written to the row or the column by
     * axis.
     */
    boolean locate(int coord, CellPosition dest, boolean fallback) {
        boolean found;
        int v = 0;
        int idx;
        
        for(found = false, idx = startSpan; idx != spanCount; idx++) {
            if(coord >= spans[idx].start && coord <= spans[idx].end) {
                v = spans[idx].index;
                found = true;
                break;
            }
        }
        
        if(!found && ( fallback)) {
            found = true;
            
            if(coord <= limit) {
                v = state.getValue() - 1;
                
                if(v < 0)
                    v = 0;
            } else {
                v = last + 1;
                
                if(v > upperBound)
                    v = upperBound;
            }
        }
        
        if(found) {
            if(vertical)
                dest.row = v;
            else
                dest.col = v;
        }
        
        return found;
    }
    
    /**
     * Computes the start and end coordinates of the index range; parts outside
     * the laid out spans are summed up from the extent table.
     */
    void computeRange(int startPos, int endPos, long[] dest, boolean everything) {
        ExtentTable grid = getGrid();
        int baseStart = limit + 1;
        int baseEnd = this.endPos;
        int firstSpan = startSpan;
        int lastSpan = spanCount - 1;
        int firstPos = state.getValue();
        int lastPos = last;
        long startCoord = 0L;
        long endCoord = 0L;
        
        // With everything false the leading range is used: pixels lastEnd + 1 to limit, spans 0 to
        // startSpan - 1, and first index firstIndex. Otherwise the scrolled part from limit + 1 to
        // this.endPos is used.
        if(!everything) {
            baseStart = lastEnd + 1;
            baseEnd = limit;
            firstSpan = 0;
            lastSpan = startSpan - 1;
            firstPos = firstIndex;
            lastPos = lastSpan < 0 ? firstPos : spans[lastSpan].index;
        }
        
        boolean endDone = false;
        int spanIdx = firstSpan;
        
        // Example: sizes of 20 in one run, firstPos 10, baseStart 100, range 7 to 8. The first
        // loop steps back over 9 to reach 80, so endCoord is 79. The second loop subtracts 20 * 2
        // for 8 and 7, giving startCoord 40.
        if(startPos < firstPos) {
            // walk backwards from the first laid out index
            startCoord = baseStart;
            int pos = firstPos - 1;
            
            if(pos >= endPos) {
                int runStart;
                
                // getRun lets a whole run of equal sizes be subtracted at once. Once the
                // coordinate passes -1073741823, the next position jumps below the target and the
                // walk ends.
                for(; pos > endPos; pos = (startCoord >= -1073741823L ? runStart : endPos) - 1) {
                    runStart = grid.getRun(pos).getStart();
                    
                    if(runStart < endPos + 1)
                        runStart = endPos + 1;
                    
                    startCoord -= (long) grid.getSize(pos) * (pos - runStart + 1);
                }
                
                endCoord = startCoord - 1L;
                endDone = true;
            }
            
            int runStart;
            
            for(; pos >= startPos; pos = (startCoord >= -1073741823L ? runStart : startPos) - 1) {
                runStart = grid.getRun(pos).getStart();
                
                if(runStart < startPos)
                    runStart = startPos;
                
                startCoord -= (long) grid.getSize(pos) * (pos - runStart + 1);
            }
        } else if(startPos <= lastPos) {
            for(; startPos > spans[spanIdx].index; spanIdx++)
                ;
            
            startCoord = spans[spanIdx].start;
        }
        
        if(!endDone) {
            // If endPos is hidden and falls before the span found, the range ends one pixel before
            // that span's start.
            if(endPos <= lastPos) {
                for(; spanIdx < lastSpan && endPos >= spans[spanIdx + 1].index; spanIdx++)
                    ;
                
                endCoord = endPos < spans[spanIdx].index ? (long) (spans[spanIdx].start - 1) : spans[spanIdx].end;
            } else {
                // walk forwards from the last laid out index
                endCoord = baseEnd;
                int pos = lastPos + 1;
                
                // When startPos also lies past the last laid out index, this walk first reaches
                // startPos - 1 and startCoord follows right after it. The positive cap ends the
                // walk early in the same way as the backward walk.
                if(pos <= startPos) {
                    int runEnd;
                    
                    for(; pos < startPos; pos = (endCoord <= 1073741823L ? runEnd : startPos) + 1) {
                        runEnd = grid.getRun(pos).getEnd();
                        
                        if(runEnd > startPos - 1)
                            runEnd = startPos - 1;
                        
                        endCoord += (long) grid.getSize(pos) * (runEnd - pos + 1);
                    }
                    
                    startCoord = endCoord + 1L;
                }
                
                int runEnd;
                
                for(; pos <= endPos; pos = (endCoord <= 1073741823L ? runEnd : endPos) + 1) {
                    runEnd = grid.getRun(pos).getEnd();
                    
                    if(runEnd > endPos)
                        runEnd = endPos;
                    
                    endCoord += (long) grid.getSize(pos) * (runEnd - pos + 1);
                }
            }
        }
        
        dest[0] = startCoord;
        dest[1] = endCoord;
    }
    
    final long getOffsetStart() {
        return offsets[0];
    }
    
    final long getOffsetEnd() {
        return offsets[1];
    }
    
    /**
     * Turns an index range into a pixel range in rangeStart and rangeEnd for the part chosen by
     * reversed. The full range 0 to totalSize maps to 0 to endPos - 1. A range just outside the
     * part's indexes collapses to one point: two pixels before its start if the range ends right
     * before the first index, otherwise two pixels past its end. Inside spans each end is narrowed
     * by one pixel. A start before the part uses startCoord - 2; an end past it uses endCoord + 2
     * when at or beyond bound, else endCoord - 1.
     */
    boolean updateBounds(int startPos, int endPos, boolean reversed) {
        boolean result;
        int lastMin;
        
        if(startPos == 0 && endPos == totalSize) {
            rangeStart = 0;
            rangeEnd = this.endPos - 1;
            result = true;
        } else if(prepare(scratch, startPos, endPos, reversed)) {
            result = true;
            
            if(startPos > scratch.lastIndex || endPos < scratch.firstIndex) {
                if(endPos == scratch.firstIndex - 1) {
                    rangeStart = rangeEnd = scratch.startCoord - 2;
                } else {
                    rangeStart = rangeEnd = scratch.endCoord + 2;
                }
                
                return result;
            }
            
            int idx = scratch.firstSpan;
            
            if(startPos >= scratch.firstIndex) {
                for(; startPos > spans[idx].index; idx++)
                    ;
                
                rangeStart = spans[idx].start + 1;
            } else {
                rangeStart = scratch.startCoord - 2;
            }
            
            if(endPos <= scratch.lastIndex) {
                for(; endPos > spans[idx].index; idx++)
                    ;
                
                if(endPos < spans[idx].index)
                    idx--;
                
                rangeEnd = spans[idx].end - 1;
            } else {
                lastMin = scratch.endCoord;
                rangeEnd = lastMin + (lastMin >= bound ? 2 : -1);
            }
        } else
            result = false;
        
        return result;
    }
    
    SheetDrawing getSheet() {
        return owner.sheet;
    }
    
    ExtentTable getGrid() {
        return vertical ? owner.rowExtents : owner.colExtents;
    }
    
    /**
     * Fills dest with the span and pixel range of the scrolled part (reversed) or the leading
     * range. Returns false when that part is empty or the index range lies more than one index
     * outside it. lastIndex and firstIndex are assigned inside the test, so both are set whenever
     * this returns true.
     */
    boolean prepare(SpanBounds dest, int startPos, int endPos, boolean reversed) {
        boolean result;
        
        if(reversed) {
            dest.firstSpan = startSpan;
            dest.lastSpan = spanCount - 1;
            
            if(dest.firstSpan > dest.lastSpan || startPos - 1 > (dest.lastIndex = spans[dest.lastSpan].index) || endPos + 1 < (dest.firstIndex = spans[startSpan].index)) {
                result = false;
                return result;
            }
            
            dest.startCoord = limit + 1;
            dest.endCoord = this.endPos;
        } else {
            dest.firstSpan = 0;
            dest.lastSpan = startSpan - 1;
            
            if(dest.firstSpan > dest.lastSpan || startPos - 1 > (dest.lastIndex = spans[dest.lastSpan].index) || endPos + 1 < (dest.firstIndex = spans[0].index)) {
                result = false;
                return result;
            }
            
            dest.startCoord = lastEnd + 1;
            dest.endCoord = limit;
        }
        
        result = true;
        return result;
    }
    
    /**
     * Schedules a layout that keeps the current first index, unless a layout with its own target
     * is already pending.
     */
    void refresh() {
        if(!needsLayout())
            setTarget(state.getValue());
    }
    
    boolean isFrozen() {
        return frozen;
    }
    
    /**
     * An index counts as set, meaning shown, when its extent is nonzero.
     */
    boolean isSet(int pos) {
        return ( (getGrid().getSize(pos)) != 0);
    }
    
    void refreshIfNeeded() {
        if(needsLayout())
            layout();
    }
    
    void layout() {
        OutlineInfo outline = null;
        extraPos = 0;
        prevPos = basePos = initialPos;
        ExtentTable grid = getGrid();
        
        // The gutter is sized from the other axis's outline levels plus one. For example, 2 levels
        // give extraPos 3. When this axis's bit in outlineFlags is set (1 vertical, 2 horizontal),
        // basePos then grows by 4 + 13 * 3 = 43.
        if(!isFrozen() && owner.outlineBar != null) {
            owner.outlineBar.update();
            boolean outlineShown;
            
            if(outlineShown = owner.outlineBar.getOptions().isOutlineVisible()) {
                SheetDrawing sheet = getSheet();
                OutlineInfo gutterOutline;
                
                if(vertical) {
                    gutterOutline = sheet.colOutline;
                    outline = sheet.rowOutline;
                } else {
                    gutterOutline = sheet.rowOutline;
                    outline = sheet.colOutline;
                }
                
                extraPos = gutterOutline.levels;
                
                if(extraPos > 0) {
                    extraPos++;
                    
                    // room for the outline gutter
                    if((owner.outlineFlags & (vertical ? 1 : 2)) != 0)
                        basePos += 4 + 13 * extraPos;
                }
                
                if(outline.levels == 0)
                    outline = null;
            }
        }
        
        // origin, lastEnd and limit all start at the header's end; limit grows as leading spans
        // are added.
        limit = lastEnd = (origin = basePos) + grid.getHeaderSize() - 1;
        spanCount = 0;
        int min = computeWindowStart();
        
        if(target < min)
            target = min;
        
        // spans of the frozen part
        if(( count) != 0) {
            int frozenEnd = firstIndex + count - 1;
            
            // Leading indexes at or after the target are not placed here, so the leading range
            // stops before the target.
            if(target <= frozenEnd)
                frozenEnd = target - 1;
            
            int coord = lastEnd + 1;
            
            for(int pos = firstIndex; pos <= frozenEnd; pos++) {
                int size = grid.getSize(pos);
                
                if(!(size == 0)) {
                    Span span = spanAt(spanCount);
                    span.start = coord;
                    span.end = coord + size - 1;
                    last = pos;
                    span.index = pos;
                    span.lastInRun = false;
                    limit += size;
                    spanCount++;
                    
                    if((coord += size) >= bound)
                        break;
                }
            }
            
            // The last leading span always ends a run.
            if(spanCount != 0)
                spanAt(spanCount - 1).lastInRun = true;
        }
        
        startSpan = spanCount;
        boolean relayout = needsRelayout;
        
        // move the target back so that the old target is the last index that fits
        while(relayout) {
            relayout = false;
            int coord = limit + 1;
            // Sums extents backward from the requested index until bound would be passed. fitPos
            // ends at the lowest index that still fits, so the requested index becomes the last
            // one shown. The body runs once because relayout is cleared first.
            int pos = findNext(getCurrent(), target);
            int fitPos = pos;
            int fitCount = 0;
            int prev;
            
            do {
                int size = grid.getSize(pos);
                
                if(size != 0) {
                    if((coord += size) > bound)
                        break;
                    
                    fitPos = pos;
                    fitCount++;
                }
                
                prev = pos;
                pos = prev - 1;
            } while(prev > min);
            
            needsRelayout = relayout;
            
            if(!relayout) {
                target = fitPos;
                layoutDirty = true;
                break;
            }
        }
        
        int spanIdx;
        int repeat;
        
        // repeat is never set, so this body runs once per layout.
        do {
            repeat = 0;
            BreakList breaks = getRenderer();
            int coord = limit + 1;
            int pos = findNext(state.getValue(), target);
            spanIdx = spanCount;
            current = pos;
            last = pos;
            state.setValue(pos);
            // Unbounded cursors ignore page breaks; the mask clears the sign bit of the returned
            // break position.
            int nextBreak = unbounded ? Integer.MAX_VALUE : breaks.nextBreak(pos + 1) & 0x7fffffff;
            boolean atBreak = false;
            
            while(true) {
                int size = grid.getSize(pos);
                
                // A break right after pos marks the next placed span as ending a run, unless the
                // cursor is frozen.
                if(nextBreak == pos + 1 && !frozen)
                    atBreak = true;
                
                if(!(size == 0)) {
                    Span span = spanAt(spanIdx);
                    span.start = coord;
                    span.end = coord + size - 1;
                    last = pos;
                    span.index = pos;
                    span.lastInRun = atBreak;
                    atBreak = false;
                    spanIdx++;
                    
                    // Reaching bound exactly means the last span fits. Passing it leaves a partly
                    // visible span, which wrapped cursors drop when at least one other scrolled
                    // span remains.
                    if((coord += size) >= bound) {
                        if(coord == bound) {
                            current = pos;
                            break;
                        }
                        
                        // drop the span that does not fit completely
                        if(wrapped && spanIdx > startSpan + 1) {
                            spanIdx--;
                            last = spanAt(spanIdx - 1).index;
                        }
                        
                        break;
                    }
                } else {
                    // A hidden index skips its whole run at once, clamped below upperBound, and
                    // still flags a break crossed by the skip.
                    int runEnd = grid.getRun(pos).getEnd();
                    
                    if(runEnd >= upperBound)
                        runEnd = upperBound - 1;
                    
                    if(runEnd > pos) {
                        pos = runEnd;
                        
                        if(pos >= nextBreak)
                            atBreak = true;
                    }
                }
                
                current = pos;
                pos++;
                
                // At upperBound the last span also ends a run, unless the cursor is frozen.
                if(pos - 1 >= upperBound) {
                    if(!frozen && spanIdx > startSpan)
                        spanAt(spanIdx - 1).lastInRun = true;
                    
                    break;
                }
                
                if(pos < nextBreak)
                    continue;
                
                // A frozen cursor stops at the first page break; others fetch the next break and
                // continue.
                if(frozen)
                    break;
                
                nextBreak = breaks.nextBreak(pos + 1) & 0x7fffffff;
            }
        } while(repeat != 0);
        
        layoutDirty = false;
        spanCount = spanIdx;
        // Without spans, endPos falls back to the header end.
        endPos = spanCount == 0 ? lastEnd : spanAt(spanCount - 1).end;
        
        if(!isFrozen() && owner.outlineBar != null) {
            owner.outlineBar.dirty = true;
            owner.outlineBar.repaint(false);
        }
        
        owner.layoutChanged();
        
        // indexes is reallocated only when the span count changed, then filled. When an outline is
        // shown, each span also takes its outline level and state.
        if(indexes.length != spanIdx)
            indexes = new int[spanIdx];
        
        while(spanIdx-- > 0) {
            indexes[spanIdx] = spans[spanIdx].index;
            
            if(outline != null) {
                spans[spanIdx].extentA = outline.levelAt(indexes[spanIdx]);
                spans[spanIdx].extentB = outline.stateAt(indexes[spanIdx]);
            }
        }
    }
    
    void setTarget(int v) {
        target = v;
        layoutDirty = true;
    }
    
    /**
     * Searches spans from the end for the last one starting at or before the pixel startPos, then
     * returns the start of the span offset places away, clamped to the span list. With no such
     * span, startPos itself is returned. For example, starts 0, 20 and 40 with startPos 25 and
     * offset 1 give 40.
     */
    int findSpanStart(int startPos, int offset) {
        int idx = spanCount;
        
        do {
            int prev = idx--;
            
            if(prev <= 0)
                return startPos;
        } while(spans[idx].start > startPos);
        
        return spans[Math.min(Math.max(idx + offset, 0), spanCount - 1)].start;
    }
    
    boolean needsLayout() {
        return layoutDirty || needsRelayout;
    }
    
    /**
     * Snapshots the old layout into peer, created on first use, then lays out again and compares.
     * When the old and new index ranges overlap, dest1[0] gets the pixel shift of the kept
     * content. For an earlier first index it is the end of the span before the old first index
     * minus limit; for a later one it is the new end of the old last index's span minus the old
     * last span end. dest2 gets the pixels to repaint: limit + 1 to two past the larger end,
     * capped at bound.
     */
    boolean computeScroll(int[] dest1, int[] dest2) {
        LayoutCursor layoutCursor;
        LayoutCursor cursor;
        int idx;
        boolean scrolled;
        
        layoutCursor = peer;
        cursor = layoutCursor == null ? (peer = new LayoutCursor()) : layoutCursor;
        cursor.copyFrom(this);
        layout();
        scrolled = false;
        
        if(!(cursor.state.getValue() > getCurrent()) && !(cursor.getCurrent() < state.getValue())) {
            if(state.getValue() < cursor.state.getValue()) {
                for(idx = startSpan; spans[idx].index < cursor.state.getValue(); idx++)
                    ;
                
                if(idx > startSpan)
                    dest1[0] = spans[idx - 1].end - limit;
                
                scrolled = true;
            } else if(state.getValue() > cursor.state.getValue()) {
                for(idx = spanCount - 1; spans[idx].index > cursor.last; idx--)
                    ;
                
                int spanEnd = spans[idx].end;
                dest1[0] = spanEnd - cursor.spans[cursor.spanCount - 1].end;
                scrolled = true;
            }
        }
        
        dest2[0] = limit + 1;
        dest2[1] = (endPos <= cursor.endPos ? cursor.endPos : endPos) + 2;
        
        if(dest2[1] > bound)
            dest2[1] = bound;
        
        return scrolled;
    }
    
    /**
     * Clearing a leading range sends the target back to its old first index, so layout starts
     * there.
     */
    void setRange(int firstIndex, int count) {
        if(this.count > 0 && count == 0)
            setTarget(this.firstIndex);
        
        this.firstIndex = firstIndex;
        this.count = count;
        refresh();
    }
    
    void setBound(int v) {
        upperBound = v;
        refresh();
    }
    
    void setWindow(int v) {
        windowStart = v;
        refresh();
    }
    
    /**
     * An index before the first shown one becomes the new first. One past the last scanned index
     * is requested, through needsRelayout, as the last fully visible one. Returns false when pos
     * already lies between them.
     */
    boolean setTargetPos(int pos) {
        boolean changed = true;
        
        if(pos < state.getValue()) {
            layoutDirty = true;
            target = pos;
        } else if(pos > getCurrent()) {
            needsRelayout = true;
            target = pos;
        } else
            changed = false;
        
        return changed;
    }
    
    /**
     * Grows the array to at least 12, then by half, and to at least idx + 1. New slots are filled
     * with Span objects so spans are reused across layouts. For example, length 12 and idx 12 give
     * 18.
     */
    Span spanAt(int idx) {
        int size = spans == null ? 0 : spans.length;
        
        if(idx >= size) {
            int oldSize = size;
            int newSize;
            
            if(oldSize < 12)
                newSize = 12;
            else
                newSize = oldSize + size / 2;
            
            if(newSize < idx + 1)
                newSize = idx + 1;
            
            Span[] grown = new Span[newSize];
            
            if(size > 0)
                System.arraycopy(spans, 0, grown, 0, size);
            
            while(size < newSize)
                grown[size++] = new Span();
            
            spans = grown;
        }
        
        return spans[idx];
    }
    
    LayoutCursor() {
        state = new State();
    }
    
    LayoutCursor(State state) {
        this.state = state;
    }
    
    /**
     * Marks a layout pending so the first refreshIfNeeded lays out; upperBound starts at
     * totalSize.
     */
    void init(SheetView view, boolean vertical, boolean frozen, int totalSize, boolean wrapped) {
        owner = view;
        this.vertical = vertical;
        this.frozen = frozen;
        this.totalSize = totalSize;
        upperBound = totalSize;
        layoutDirty = true;
        initialized = true;
        this.wrapped = wrapped;
    }
}
