/*
 * Turns a pivot-table selection into border rectangles added to a SelectionController.
 * applyCommandWithSecond first stores the selection and its sheet in shared fields, then
 * dispatches on the selection type. Most types add fixed parts of the table directly. Types 1 and
 * 2 go through emitBorders, which applies the selection items and computes per-data-field flags in
 * SpanFlags. It then builds one BorderSide per axis, each a ring of Segment objects that scan
 * every item run and record spans as four-int records; tracing and emitting then shift those
 * records into sheet coordinates. Building must precede tracing, and both sides are released in a
 * finally block.
 */
package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.RangeTarget;
import com.selnotia.spreadsheet.SelectionController;

/**
 * Resolves the border ranges of a selection in the pivot table layout.
 */
public final class BorderResolver {

  // scratch ranges — avoid allocation per call
  private CellRange3 workRange = new CellRange3();
  /**
   * Receives each record read in emitSide, while workRange serves emitSingleBorders, type 6 and
   * the open span in traceRange.
   */
  private CellRange3 resultRange = new CellRange3();

  /**
   * Set at the start of every applyCommandWithSecond call and read by all inner classes; never
   * cleared, so they keep the last selection between calls.
   */
  private Selection command;
  private PivotTable sheet;

  public void reset() {
  }

  // ─────────────────────────────────────────────────────────
  // SpanFlags — per data field flag accumulator
  // ─────────────────────────────────────────────────────────

  private final class SpanFlags {

    /**
     * Only valid data fields touch these: anyFlagged means some masked flag is nonzero, anyPrimary
     * means some has bit 31, anyUnflagged means some valid field ended with flag 0.
     */
    private boolean anyUnflagged, anyPrimary, anyFlagged;

    /**
     * Indexed like the data area's fields; grows by doubling and is not cleared, so entries at or
     * past the field count keep old values.
     */
    private int[] flags = new int[4];

    /**
     * Stores, for each data field, its flags masked to bit 31 (primary) and bit 0 (selected), but
     * only if the field is valid, has flag 0 and is selected; then returns anyPrimary. For
     * example, getFlags 0x80000004 masks to 0x80000000, which is primary but not selected:
     * emitFlagged routes it to the primary controller but adds no cell.
     */
    boolean compute(boolean secondary) {
      anyUnflagged = anyPrimary = anyFlagged = false;
      final DataFieldArea affects = sheet.getDataArea();
      int affectCount = affects.getFieldCount();

      if (flags.length < affectCount) {
        // Doubles from the current length until it fits, e.g. length 4 and 9 fields gives 8, then
        // 16.
        int flagSize = flags.length * 2;
        while (flagSize < affectCount) flagSize *= 2;
        flags = new int[flagSize];
      }

      // check valid data field
      for (int i = 0; i < affectCount; i++) {
        // Reset for each field so an invalid field stores 0 and sets none of the three booleans.
        int flag = 0;
        FontInfo affect = (FontInfo) affects.getField(i);
        if (affect.isValid()) {
          if (affect.hasFlag((short) 0)) {
            final PivotValue pv = affect.getValue();
            // The value's selection takes precedence; the field's own selection is used only when
            // it has no value.
            final boolean inRange = pv != null ? pv.isSelected() : affect.isSelected();
            if (inRange) {
              // use highest bit as primary field in range, first bit as selected
              flag = affect.getFlags() & 0x80000001;
            }
          }
          // A valid, selected field whose masked flags are 0, e.g. getFlags 0x00000004, still
          // counts as unflagged and so blocks all border output in emitBorders.
          if (flag != 0) {
            anyFlagged = true;
            if ((flag & 0x80000000) != 0) anyPrimary = true;
          } else {
            // not in the selection
            anyUnflagged = true;
          }
        }
        // Written for invalid fields too, so index i lines up with getField(i) and
        // getTargets().get(i) in emitFlagged.
        flags[i] = flag;
      }
      return anyPrimary;
    }

    void reset() {
      // nothing to release
    }

    boolean hasPrimary() {
      return anyPrimary;
    }

    boolean hasUnflagged() {
      return anyUnflagged;
    }

    /**
     * Routes each flagged field to srange when bit 31 is set and to crange otherwise, adding the
     * cell one column right of its target only when bit 0 is set. A null controller drops that
     * group. Reads the flags array stored by compute, so the data area's field count must not have
     * changed since then.
     */
    void emitFlagged(SelectionController srange, SelectionController crange) {
      if (anyFlagged) { // any field in the range
        int flag;
        DataFieldArea affects;
        RangeTarget rgTarget;
        SelectionController range;

        affects = sheet.getDataArea();
        for (int i = 0; i < affects.getFieldCount(); i++) {
          flag = flags[i];
          if ((flag & 0x80000000) == 0) {
            // secondary field
            range = crange;
          } else {
            // primary field
            range = srange;
          }
          if (range != null) {
            if ((flag & 0x00000001) != 0) { // selected
              rgTarget = affects.getTargets().get(i);
              range.addCell(rgTarget.getRow(), rgTarget.getColumn() + 1);
            }
          }
        }
      }
    }
  }

  // ─────────────────────────────────────────────────────────
  // Segment polymorphic hierarchy
  // ─────────────────────────────────────────────────────────

  private final class TailSegment extends Segment {

    /**
     * Minimum item count of the opposite axis; every tail span covers columns 0 through endProps -
     * 1, e.g. 3 gives columns 0..2.
     */
    private int endProps;

    void reserve(int lastRowCount) {
      // Always active and filled, with no predecessor; BorderSide.build links it into the ring
      // explicitly.
      super.reset(true, true, null);
      endProps = lastRowCount;
    }

    void emitTail(int startRow, boolean fixed) { addSegment(startRow, 0, endProps - 1, fixed); }

    /**
     * Boundary segments are skipped by emitSide and, when the selection is locked, by traceSide.
     */
    @Override
    boolean isBoundary() { return true; }
  }

  private final class FillSegment extends Segment {

    /**
     * 0 when there are cell segments, so process clears no bits; 1 when there are none, so it
     * clears bit 0x01.
     */
    int side;

    void initFill(int dataFields, Segment previous) {
      super.reset(true, true, previous);
      // The argument is the number of cell segments built so far, not a data-field count.
      side = dataFields != 0 ? 0 : 1;
    }

    @Override
    public int process(int segs, int index, CellRun run) {
      // Bit 0x04 still set and no effective cells: records a span left of the data, from
      // -max(extra, 1) to -1, so extra 0 gives -1..-1 and extra 3 gives -3..-1. It then sets bit
      // 0x01 so the tail can be emitted for this item.
      if ((segs & 4) != 0 && run.getEffectiveCellCount() == 0) {
        boolean fixed = command.isFixed();
        addSegment(index, -Math.max(run.getExtraCellCount(), 1), -1, fixed);
        if (fixed) segs |= 0x10;
        return segs | 0x01;
      }
      closeSegment(index);
      return segs & ~side;
    }
  }

  private final class LeadingCellSegment extends CellSegment {

    private boolean leading;

    @Override
    void setupCell(PivotCell cell, int index, int total, Segment previous) {
      // Uses mask 0x05, so a cell without a top border clears bits 0x01 and 0x04 instead of the
      // default mask.
      super.setupCellWith(cell, index, previous, 0x0005);
      // Leading only when this is the single cell segment on its side; cells on axis 1 test
      // isExtended, all others test isHidden.
      leading = total == 1 && (cell.getArea().getAxis() != 1 ?
          command.isHidden() : command.isExtended());
    }

    @Override
    public int process(int segs, int index, CellRun run) {
      // A leading segment, or one whose index lies past the run's effective cells, never records;
      // it only closes its span and trims bits for later segments.
      if (leading || getIndex() >= run.getEffectiveCellCount()) {
        closeSegment(index);
        if (run.cellAt(getIndex()).isValid()) { // has cell
          if (leading) segs &= ~0x01;
        } else {
          // no cell at cell index
          segs &= ~0x05;
        }
      } else {
        segs = super.process(segs, index, run);
      }
      return segs;
    }
  }

  private class CellSegment extends Segment {

    /**
     * cellFlags holds one border bit per run kind, index is the field position in the axis area,
     * and mask lists the segs bits cleared when no top border is drawn.
     */
    private int cellFlags, index, mask;

    /**
     * The cellFlag of the previous item, reused while this segment's index is before the run's
     * first cell.
     */
    private boolean prevFlag;

    /**
     * Active when the cell has any of flags 0x1f; filled only when it is also selected.
     * BorderSide.build uses filled to decide which segments stay active.
     */
    void setupCellWith(PivotCell cell, int cellIndex, Segment previous, int maskBits) {
      boolean active;

      active = cell.hasFlag((short) 0x001f);
      super.reset(active, active && cell.isSelected(), previous);
      index = cellIndex;
      cellFlags = cell.getFlags();
      mask = maskBits;

      prevFlag = false;
    }

    void setupCell(PivotCell cell, int cellIndex, int totalCells, Segment previous) {
      // With a selected item only bit 0x01 is masked; otherwise 0x09 also clears bit 0x08.
      setupCellWith(cell, cellIndex, previous, command.hasSelectedItem() ? 0x01 : 0x09);
    }

    @Override
    public int process(int segs, int index, CellRun run) {
      // segs carries state along the ring for one item: build starts it at 0x0D, bit 0x02 marks a
      // border created this pass, and 0x10 marks a fixed span. The tail reads the bits after all
      // segments have run.
      final boolean masked = command.isVisible();
      final boolean flagged = run.isFlagL();
      final short position = run.getKind();
      final int columnCount = run.getEffectiveCellCount();
      final int firstCell = run.getFirstCellIndex();
      // Locked means this is the last effective cell and either the run kind is nonzero or the
      // selection is visible; a locked cell tests bit (1 << kind) of cellFlags instead of bit 0.
      final boolean locked = this.index == columnCount - 1 &&
          (position != 0 || masked); // last cell

      // before the first cell the previous flag is used
      final boolean cellFlag = this.index >= firstCell ?
          this.index < columnCount && run.cellAt(this.index).isValid() :
          prevFlag;
      // Forced false when the selection is visible but the run is not flagged. Example: a locked
      // cell with kind 2 and cellFlags 0x05 tests bit 0x04, which is set.
      final boolean topFlag = !(masked && !flagged) && cellFlag &&
          (cellFlags & (1 << (locked ? position : (short) 0))) != 0;

      // A border needs bit 0x01 or 0x08 still set, an index inside the effective cells and, when
      // visible, a flagged run at or past the first cell.
      if (topFlag && (segs & 0x09) != 0 && this.index < columnCount &&
          (!masked || flagged && this.index >= firstCell)) {
        // create border
        final int extraCells = run.getExtraCellCount();
        final boolean fixed = command.isFixed() && firstCell <= this.index;
        // Columns start at index minus the extra count, e.g. index 2 and extra 1 gives column 1;
        // the end column is 1 as well, or -1 when locked.
        addSegment(index, this.index - extraCells, locked ?
            -1 : this.index - extraCells, fixed);
        segs |= 0x03;
        // Fixed spans are recorded one item per record, because addSegment closes the open span
        // first.
        if (fixed) segs |= 0x10;
      } else {
        // close segment
        closeSegment(index);
        if (flagged) segs &= ~0x01;
      }

      // Without a flagged run or a selected item, later segments in this pass can no longer create
      // borders through bit 0x08.
      if (!flagged && !command.hasSelectedItem()) segs &= ~0x08;
      prevFlag = cellFlag;

      // A segment without a top border clears its mask bits, e.g. 0x09 removes 0x01 and 0x08 for
      // the rest of the pass.
      return topFlag ? segs : segs & ~mask;
    }

    int getIndex() {
      return index;
    }
  }

  private abstract class Segment {

    /**
     * While a span is open these hold it; after rewind and advance they hold the record last read.
     */
    private int startRow, endRow, startCol, endCol;

    // recorded spans, four ints each: startRow, startCol, endRow, endCol
    private int[] buffer = new int[32];

    /**
     * used counts ints written to buffer, always a multiple of four; cursor is the read position
     * for advance.
     */
    private int used, cursor;

    /**
     * pending means a span is open; active decides whether traceSide reads this segment; filled
     * feeds the deactivation pass in build.
     */
    private boolean pending, active, filled;

    private Segment next;

    /**
     * Drops all records and links the predecessor to this segment. It does not clear this
     * segment's own next, which build sets later.
     */
    void reset(boolean start, boolean endOfRow, Segment previous) {
      startRow = endRow = -1;
      used = cursor = 0;
      pending = false;
      active = start;
      filled = endOfRow;
      if (previous != null) previous.next = this;
    }

    void setNext(Segment segment) {
      next = segment;
    }

    final Segment next() {
      return next;
    }

    void unlink() {
      next = null;
    }

    boolean isBoundary() {
      return false;
    }

    /**
     * Doubles once, which suffices because the stride is 4 and the buffer starts at 32.
     */
    private int allocate(int stride) {
      if (used + stride > buffer.length) {
        int[] grown = new int[buffer.length * 2];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        buffer = grown;
      }
      int offset = used;
      used += stride;
      return offset;
    }

    /**
     * The record ends one item before nextStartRow, e.g. a span opened at item 3 and closed at
     * item 7 covers items 3..6; endRow is updated as well.
     */
    private void appendRecord(int nextStartRow) {
      int dst = allocate(4);
      buffer[dst++] = startRow;
      buffer[dst++] = startCol;
      buffer[dst++] = endRow = nextStartRow - 1;
      buffer[dst++] = endCol;
    }

    /**
     * Consecutive items with the same columns extend one open span. A change of columns writes the
     * old span and opens a new one, e.g. items 0..2 at columns (1,1) then item 3 at (1,-1) writes
     * 0,1,2,1. With flush set, each call starts a fresh span.
     */
    final void addSegment(int newStartRow, int newStartCol, int newEndCol,
                          boolean flush) {
      if (flush && pending) closeSegment(newStartRow);
      if (pending) {
        // record the open span when its columns change
        if (newStartCol != startCol || newEndCol != endCol) {
          appendRecord(newStartRow);
          startRow = newStartRow;
          startCol = newStartCol;
          endCol = newEndCol;
        }
      } else {
        startRow = newStartRow;
        startCol = newStartCol;
        endCol = newEndCol;
        pending = true;
      }
    }

    /**
     * Does nothing when no span is open, so repeated calls at later items are harmless.
     */
    final void closeSegment(int currentEndRow) {
      if (pending) {
        appendRecord(currentEndRow);
        pending = false;
      }
    }

    /**
     * Unlike closeSegment it leaves pending set; the next reset clears it.
     */
    final void flushPending(int finalEndRow) {
      if (pending) {
        appendRecord(finalEndRow);
      }
    }

    /**
     * Returns no bits; build calls process only on cell and fill segments, never on the tail.
     */
    public int process(int segs, int index, CellRun run) {
      return 0;
    }

    final boolean isActive() {
      return active;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public final boolean isFilled() {
      return filled;
    }

    final int getStartRow() {
      return startRow;
    }

    final int getEndRow() {
      return endRow;
    }

    /**
     * Merges when this record starts one column past the range's end and covers the same items,
     * e.g. range items 2..4 columns 0..1 with record columns 2..5 becomes columns 0..5.
     */
    final boolean extendIfAdjacent(CellRange3 range) {
      if (range.getCol2() == startCol - 1 &&
          range.getRow1() == startRow && range.getRow2() == endRow) {
        // merged to range
        range.setCol2(endCol);
        return true;
      }
      return false;
    }

    final void writeTo(CellRange3 range) {
      range.set(startRow, startCol, endRow, endCol);
    }

    final void rewind() {
      cursor = 0;
    }

    /**
     * Overwrites the span fields with the next record, so it is only used after spans are written
     * out.
     */
    final boolean advance() {
      if (cursor < used) {
        startRow = buffer[cursor++];
        startCol = buffer[cursor++];
        endRow = buffer[cursor++];
        endCol = buffer[cursor++];
        return true;
      }
      return false;
    }
  }

  // ─────────────────────────────────────────────────────────
  // BorderSide — segment chain of one axis
  // ─────────────────────────────────────────────────────────

  private final class BorderSide {

    /**
     * True for the side whose cells come from the row area.
     */
    private boolean first;

    /**
     * Holds the cell segments plus possibly a fill segment and the tail, hence the count + 2
     * capacity in build.
     */
    private Segment[] segments = new Segment[4];

    /**
     * These three are reused on every build; plain cell segments are allocated anew each time.
     */
    private LeadingCellSegment leadingSegment = new LeadingCellSegment();
    private FillSegment fillSegment = new FillSegment();
    private TailSegment tailSegment = new TailSegment();
    private int count;
    private PivotFieldArea cells;

    BorderSide(boolean server) {
      first = server;
    }

    /**
     * Builds one segment per valid cell in the chosen area, optionally a fill segment, and runs
     * every item of the area through all of them in ring order. The tail records the opposite axis
     * span for each item whose segs keep the mask bit. Returns whether any segment besides the
     * tail exists.
     */
    boolean build(boolean hasRange) {
      // The tail is emitted for an item when this bit survives the pass: 0x02 (a border was
      // created) with a selected item, else 0x01.
      final int mask = (command.hasSelectedItem() ? 0x02 : 0x01);
      int i, segs, childCount, remaining;
      CellRun run;
      PivotFieldArea axis;
      Segment segment, s1;

      if (first) {
        // on row axis
        this.cells = sheet.getRowArea();
        axis = sheet.getColumnArea();
      } else {
        // on column axis
        this.cells = sheet.getColumnArea();
        axis = sheet.getRowArea();
      }
      tailSegment.reserve(axis.getMinimumCount());

      // count the fields that have a value
      count = 0;
      for (i = 0; i < cells.getFieldCount(); i++) {
        if (cells.getField(i).isValid()) count++;
      }
      // E.g. length 4 and 3 valid cells needs 5 slots, so 8 are allocated.
      if (segments.length < count + 2) {
        // segment could be 2 more than cell count.
        int segLen = segments.length * 2;
        while (segLen < count + 2) {
          segLen *= 2;
        }
        segments = new Segment[segLen];
      }

      // create segments
      s1 = null;
      // segs serves as the slot index here, not as a bit set.
      for (i = 0, segs = 0; i < cells.getFieldCount() && segs < count; i++){
        PivotCell cell = cells.getField(i);
        if (cell.isValid()) {
          // has cell
          if (cell.isLeading()) {
            segments[segs++] = segment = leadingSegment;
            leadingSegment.setupCell(cell, i, count, s1);
          } else {
            segments[segs++] = segment = new CellSegment();
            ((CellSegment) segment).setupCell(cell, i, count, s1);
          }
          s1 = segment;
        }
      }

      // create a fill segment to mark hidden cell.
      if (first ? command.isExtended() : command.isHidden()) {
        fillSegment.initFill(count, s1);
        // initFill already received the count before it is incremented here.
        segments[count++] = segment = fillSegment;
        s1 = segment;
      }

      childCount = cells.getCount();
      if (count != 0) {
        // close the chain into a ring
        s1.setNext(segments[0]);
        // segments below the last unfilled one are inactive
        for (i = count - 1; i >= 0; --i) {
          if (!segments[i].isFilled()) {
            while (--i >= 0) {
              segments[i].setActive(false);
            }
          }
        }

        segment = segments[0];
        for (i = 0; i < childCount; i++) {
          run = cells.getItem(i);

          // run all leading segments
          segs = 13;
          for (remaining = count; remaining > 0; remaining--) {
            segs = segment.process(segs, i, run);
            segment = segment.next();
          }

          if ((segs & mask) != 0) {
            // create tail end segment
            tailSegment.emitTail(i, (segs & 0x10) != 0);
          } else {
            // close tail segment
            tailSegment.closeSegment(i);
          }
        }

        // close leading segments
        for (remaining = count; remaining > 0; remaining--) {
          // Open spans are written to end at the last item, childCount - 1.
          segment.flushPending(childCount);
          segment = segment.next();
        }

        // point the last segment to the tail segment
        segments[count - 1].setNext(tailSegment);
      } else {
        // only tail end segments
        tailSegment.emitTail(0, command.isFixed());
      }
      // count now includes the tail, so hasMultiple is true only when a cell or fill segment
      // exists.
      segments[count++] = tailSegment;
      tailSegment.setNext(segments[0]);

      // close tail end
      tailSegment.flushPending(cells.getMinimumCount());

      return hasMultiple();
    }

    /**
     * Requires a preceding build, which leaves count at least 1; it empties the slots and breaks
     * every link.
     */
    void release() {
      cells = null;
      do {
        segments[--count].unlink();
        segments[count] = null;
      } while (count > 0);
    }

    boolean isFirst() {
      return first;
    }

    boolean hasMultiple() {
      return count > 1;
    }

    int getCount() {
      return count;
    }

    Segment segmentAt(int segmentIndex) {
      return segments[segmentIndex];
    }

    Segment getTail() {
      return tailSegment;
    }
  }

  // ─────────────────────────────────────────────────────────
  // Range helpers
  // ─────────────────────────────────────────────────────────

  private int offsetOrDefault(int items, int command, int offset) {
    // -1 keeps the default edge; any other value is added to the base, e.g. base 5 and value 2
    // gives 7.
    return items != -1 ? command + items : offset;
  }

  /**
   * Applies only to whole selections; each edge is rebased from the range's own first row or
   * column. Example: rows 5..9 with getRow 1 and getCol 2 become rows 6..7; with getCol -1 the end
   * row stays 9.
   */
  private void adjustRange(CellRange3 range) {
    if (command.isWhole()) {
      int r0 = range.getRow1();
      int r1 = range.getRow2();
      int c0 = range.getCol1();
      int c1 = range.getCol2();
      range.setRow1(offsetOrDefault(command.getRow(), r0, r1));
      range.setCol1(offsetOrDefault(command.getTop(), c0, c1));
      range.setRow2(offsetOrDefault(command.getCol(), r0, r1));
      range.setCol2(offsetOrDefault(command.getBottom(), c0, c1));
    }
  }

  /**
   * Adds the header block above the data, unless dirty, then the data block, unless locked. The
   * header ends one row above dataRow without row fields and two rows above it with them, e.g.
   * dataRow 4 gives end row 3 or 2.
   */
  private void emitSingleBorders(SelectionController crange) {
    int grandTotalLen, h;

    if (!command.isDirty()) {
      h = sheet.getDataRow();
      grandTotalLen = sheet.getRowArea().getFieldCount() <= 0 ? 1 : 2;
      workRange.set(sheet.getRange().getRow1(),
          sheet.getRange().getCol1(), h - grandTotalLen, sheet.getDataColumn() - 1);
      if (!workRange.isEmpty()) {
        adjustRange(workRange);
        crange.add(workRange);
      }
    }
    // data area
    if (!command.isLocked()) {
      workRange.set(sheet.getDataRow(), sheet.getDataColumn(),
          sheet.getRange().getRow2(), sheet.getRange().getCol2());
      if (!workRange.isEmpty()) {
        adjustRange(workRange);
        crange.add(workRange);
      }
    }
  }

  /**
   * Dirty adds only the data block. Locked adds the left columns at full height plus the top rows
   * right of them. Otherwise the whole table range is added.
   */
  private void emitCells(SelectionController crange) {
    if (command.isDirty()) {
      crange.addBounds(sheet.getDataRow(), sheet.getDataColumn(),
          sheet.getRange().getRow2(), sheet.getRange().getCol2());
    } else {
      if (command.isLocked()) {
        crange.addBounds(sheet.getRange().getRow1(),
            sheet.getRange().getCol1(), sheet.getRange().getRow2(), sheet.getDataColumn() - 1);
        crange.addBounds(sheet.getRange().getRow1(), sheet.getDataColumn(),
            sheet.getDataRow() - 1, sheet.getRange().getCol2());
      } else {
        // whole pivot table
        crange.add(sheet.getRange());
      }
    }
  }

  // ─────────────────────────────────────────────────────────
  // Public entry
  // ─────────────────────────────────────────────────────────

  public void applyCommand(Selection command, SelectionController crange) {
    // No outline controller, so primary flagged cells and side segments are dropped.
    applyCommandWithSecond(command, crange, null);
  }

  /**
   * Computes the border ranges for a selection in the layout of a pivot table.
   *
   * @param command the selection.
   * @param crange the range controller receiving the borders.
   * @param srange the range controller for the outline borders, may be null.
   */
  void applyCommandWithSecond(Selection command,
                              SelectionController crange,
                              SelectionController srange) {
    // Must be assigned before dispatch, since every helper reads these fields.
    this.command = command;
    this.sheet = command.getSheet();

    int dim;
    int n;

    switch (command.getType()) {

      case 1:
        emitBorders(crange, srange);
        break;

      case 2:
        // Same borders as type 1, with outline output dropped.
        emitBorders(crange, null);
        break;

      case 3:
        emitCells(crange);
        break;

      case 4:
        emitSingleBorders(crange);
        break;

      case 5:
        // field cell
        PivotCell cell = (PivotCell) command.getCell();
        PivotArea pivotField;
        // A cell without an area adds nothing.
        if ((pivotField = cell.getArea()) != null) {
          crange.add(pivotField.getRanges().getRange(pivotField.indexOf(cell)));
        }
        break;

      case 6:
        final PivotFieldArea cellArea = sheet.getColumnArea();
        final CellRange3 area = cellArea.getRange();
        // Only for a column area spanning several rows with more columns than fields; adds its
        // first row right of the field columns, e.g. columns 3..9 with 2 fields gives 5..9.
        if (area.getRowCount() > 1) {
          if (cellArea.getFieldCount() < area.getColumnCount()) {
            workRange.set(area.getRow1(),
                area.getCol1() + cellArea.getFieldCount(), area.getRow1(), area.getCol2());
            adjustRange(workRange);
            crange.add(workRange);
          }
        }
        break;

      case 16:
        RangeList ranges = sheet.getArea(command.getOrder()).getRanges();
        dim = ranges.getCount();
        if (dim <= 0) break;
        // The offset is a bit mask. 8 alone picks the last range, and 0 picks the only range when
        // there is one. Otherwise bit 0x01 gates range 0, bits 0x02 and 0x04 alternate over the
        // ranges after it, and the last range also needs 0x08. Example: 0x0B with 4 ranges adds
        // ranges 0, 1 and 3.
        n = command.getOffset();
        if (n == 8) { // last range only
          crange.add(ranges.getRange(dim - 1));
          break;
        } else if (n == 0) {
          // only a single range
          if (dim == 1)
            crange.add(ranges.getRange(0));
          break;
        }

        // alternate between the bits 0x02 and 0x04 for the following ranges
        boolean prev = (n & 0x01) != 0;
        boolean odd = false;
        for (int i = 1; i < dim; i++) {
          if (prev) {
            crange.add(ranges.getRange(i - 1));
          }
          prev = (n & (odd ? 0x04 : 0x02)) != 0;
          odd = !odd;
        }
        if (prev) {
          if ((n & 0x08) != 0) { // the last set
            crange.add(ranges.getRange(dim - 1));
          }
        }
        break;

      case 17: {
        // Only an area without fields adds anything: the field area range unless locked, and the
        // area's own range unless dirty.
        PivotArea fields = sheet.getArea(command.getOrder());
        if (fields.getFieldCount() == 0) {
          if (!command.isLocked()) {
            crange.add(sheet.getFieldArea().getRange());
          }
          if (!command.isDirty()) {
            crange.add(fields.getRange());
          }
        }
        break;
      }

      default:
        break;
    }
  }

  // ─────────────────────────────────────────────────────────
  // Border orchestration
  // ─────────────────────────────────────────────────────────

  private void emitBorders(SelectionController crange,
                           SelectionController srange) {
    // Resets every field, then applies the selection items from last to first. A failed apply
    // returns before either side is built, which is why that return precedes the try block.
    final PivotFieldArea row = sheet.getRowArea();
    final PivotFieldArea column = sheet.getColumnArea();
    final DataFieldArea affects = sheet.getDataArea();
    PivotCell field;
    int i;
    // reset the state of all fields
    for (i = 0; i < row.getFieldCount(); i++) {
      field = row.getField(i);
      field.resetState();
    }
    for (i = 0; i < column.getFieldCount(); i++) {
      field = column.getField(i);
      field.resetState();
    }
    for (i = 0; i < affects.getFieldCount(); i++) {
      affects.getField(i).resetState();
    }
    i = command.size();
    while (i-- > 0) {
      if (!command.itemAt(i).apply(sheet)) return;
    }
    int count = 0;
    // Counts how many sources report content: a primary data field, or a side with more segments
    // than its tail.
    if (spanFlags.compute(srange != null)) count++;
    if (startSide.build(srange != null)) count++;
    if (endSide.build(srange != null)) count++;
    try {
      // Nothing is drawn unless every valid data field ended up flagged.
      boolean pivotRange = !spanFlags.hasUnflagged();
      if (pivotRange) { // all fields in the range
        if (command.isLocked()) {
          // With one source, that source is traced into crange; with none, flagged cells go to
          // crange and srange.
          if (count == 1) {
            if (startSide.hasMultiple()) {
              traceSide(crange, srange, startSide);
            } else if (endSide.hasMultiple()) {
              traceSide(crange, srange, endSide);
            } else {
              spanFlags.emitFlagged(crange, srange);
            }
          } else {
            spanFlags.emitFlagged(srange, srange);
            emitSide(srange, endSide, true);
            emitSide(srange, startSide, true);
          }
        } else if (!command.isDirty() && count <= 1) {
          if (spanFlags.hasPrimary()) {
            spanFlags.emitFlagged(crange, srange);
            emitSide(srange, endSide, true);
            emitSide(srange, startSide, true);

            emitCrossLinks(crange, srange);
          } else if (startSide.hasMultiple()) {
            traceSide(crange, srange, startSide);
          } else if (endSide.hasMultiple()) {
            traceSide(crange, srange, endSide);
          }
        } else {
          spanFlags.emitFlagged(srange, srange);
          emitSide(srange, endSide, true);
          emitSide(srange, startSide, true);

          emitCrossLinks(crange, srange);
        }
      }
    } finally {
      startSide.release();
      endSide.release();
      spanFlags.reset();
    }
  }

  /**
   * Column-side records are transposed into sheet orientation, then shifted by the data origin and
   * adjusted.
   */
  private void emitRange(boolean firstSide, SelectionController crange,
                         CellRange3 range) {
    if (!firstSide) {
      range.transpose();
    }
    range.offset(sheet.getDataRow(), sheet.getDataColumn());
    adjustRange(range);
    crange.add(range);
  }

  // ─────────────────────────────────────────────────────────
  // Segment tracing / traversal
  // ─────────────────────────────────────────────────────────

  private CellRange3 traceRange(boolean firstSide, SelectionController crange,
                                CellRange3 start, Segment segment,
                                CellRange3 border) {
    // The first record is copied into workRange, which then carries the open span. Later records
    // merge into it unless fixed or not adjacent; otherwise the span is emitted and replaced.
    if (start == null) { // none
      segment.writeTo(start = workRange);
    } else if (command.isFixed() || !segment.extendIfAdjacent(start)) {
      emitRange(firstSide, crange, start);

      // start the next span
      segment.writeTo(start);
    }
    return start;
  }

  private void traceSide(SelectionController crange,
                         SelectionController srange, BorderSide side) {
    Segment segment;
    int t;
    // When locked, boundary segments such as the tail are skipped.
    int c0 = !command.isLocked() ? 1 : 0;
    segment = side.segmentAt(0);

    final boolean firstSide = side.isFirst();
    boolean hasRange = false;
    CellRange3 start = null; // current span, null for none
    // rewind all segments
    t = side.getCount();
    // Visits each of the count segments once and ends back at segments[0].
    while (t-- > 0) {
      segment.rewind();
      segment = segment.next();
    }
    // run chain
    do {
      hasRange = false;
      t = side.getCount();
      while (t-- > 0) {
        if (segment.isActive()) {
          if (c0 != 0 || !segment.isBoundary()) {
            if (segment.advance()) {
              hasRange = true;
              start = traceRange(firstSide, crange, start, segment, workRange);
            }
          }
        }
        segment = segment.next();
      }
    } while (hasRange);
    // last rect
    if (start != null) {
      emitRange(firstSide, crange, start);
    }

    // With hasRange false, only inactive non-tail segments are outlined into srange.
    emitSide(srange, side, false);

    // flagged cells
    spanFlags.emitFlagged(srange, srange);
  }

  /**
   * Emits every record of non-boundary segments when hasRange is true, or only those of inactive
   * segments otherwise. It returns at once for a null controller or a side holding only its tail.
   */
  private void emitSide(SelectionController crange, BorderSide side,
                        boolean hasRange) {
    Segment segment;
    if (crange == null || !side.hasMultiple()) return;

    final boolean horizontal = side.isFirst();
    int t;

    segment = side.segmentAt(0);
    t = side.getCount();
    while (t-- > 0) {
      if ((hasRange || !segment.isActive())
          && !segment.isBoundary()) {
        segment.rewind();
        while (segment.advance()) {
          segment.writeTo(resultRange);
          emitRange(horizontal, crange, resultRange);
        }
      }
      segment = segment.next();
    }
  }

  /**
   * Crosses each row-side tail record with each column-side tail record. Item bounds of the row
   * side are shifted by dataRow and those of the column side by dataColumn; nothing is added when
   * locked.
   */
  private void emitCrossLinks(SelectionController crange,
                              SelectionController srange) {
    Segment hInner = startSide.getTail();
    Segment vInner = endSide.getTail();

    hInner.rewind();
    while (hInner.advance()) {
      int r0 = hInner.getStartRow() + sheet.getDataRow();
      int r1 = hInner.getEndRow() + sheet.getDataRow();
      if (!command.isLocked()) {
        vInner.rewind();
        while (vInner.advance()) {
          crange.addBounds(r0, vInner.getStartRow() + sheet.getDataColumn(),
              r1, vInner.getEndRow() + sheet.getDataColumn());
        }
      }
    }
  }

  // ─────────────────────────────────────────────────────────
  // Instance fields
  // ─────────────────────────────────────────────────────────

  SpanFlags spanFlags = new SpanFlags();

  // the row side of the border
  BorderSide startSide = new BorderSide(true);
  // the column side of the border
  BorderSide endSide = new BorderSide(false);
}
