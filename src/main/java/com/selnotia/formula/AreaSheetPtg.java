/*
 * Holds a cell range qualified by a sheet range (range.firstIndex to range.lastIndex) that belongs
 * to a book holder, and resolves it against that book's workbook. When both indexes are the same,
 * apply pushes a single-sheet area as values or as a reference. When they differ, it pushes a 3D
 * area. With no workbook, a single-sheet reference can still read cached cells from the book's
 * name entry, and every other failure pushes error 4. The edge and relative-flag handling matches
 * AreaPtg, but the boolean singleCell replaces AreaPtg's flag bit 0. Text output lets the
 * superclass write its part first and then appends the area to the top buffer.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.TextBuffer;

/**
 * Area reference into another sheet or a range of sheets.
 */
public class AreaSheetPtg extends ExternRefToken {

    /** The range of cells referred to. */
    public short firstCol, lastCol;

    public boolean firstColRelative, lastColRelative;

    public int firstRow, lastRow;

    public boolean firstRowRelative, lastRowRelative;

    /** Set when the token is of value class. */
    public boolean singleCell;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        // resolve(ctx) supplies the sheet-range holder for the copy, so the copy can point at a
        // different holder than this token.
        return new AreaSheetPtg(resolve(ctx), firstRow, firstCol, lastRow, lastCol,
                    firstRowRelative, firstColRelative,
                    lastRowRelative, lastColRelative, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        if (!super.sameAs(otherFormula))
            return false;
        AreaSheetPtg other = (AreaSheetPtg)otherFormula;
        // Only the edges and relative flags are compared here; the sheet range is left to
        // super.sameAs.
        return this.firstRow == other.firstRow
            && this.firstCol == other.firstCol
            && this.lastRow == other.lastRow
            && this.lastCol == other.lastCol
            && this.firstRowRelative == other.firstRowRelative
            && this.firstColRelative == other.firstColRelative
            && this.lastRowRelative == other.lastRowRelative
            && this.lastColRelative == other.lastColRelative;
    }

    @Override
    public void apply(Evaluator ev) throws InterruptedException {
        ev.nextToken = next;
        short firstSheet = range.firstIndex;
        short lastSheet = range.lastIndex;
        Workbook book = range.book.sheet;
        // Resolution needs a workbook, non-negative first and last sheet indexes, and a type other
        // than 61 or 93; anything else falls to the cached-name path or to the error.
        if (book != null && firstSheet >= 0 && lastSheet >= 0 && type != 61 && type != 93) {
            int ra = firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow;
            int ca = firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol;
            int rb = lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow;
            int cb = lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol;
            // Equal indexes mean a single sheet, fetched by its index; otherwise the whole span of
            // sheets from first to last goes to push3DArea.
            if (firstSheet == lastSheet) {
                SheetImpl sh3 = book.getSheetAt(firstSheet);
                if (singleCell)
                    ev.pushSheetAreaValue(sh3, ra, ca, rb, cb);
                else
                    ev.pushSheetAreaRef(sh3, ra, ca, rb, cb);
            } else
                ev.push3DArea(book, firstSheet, ra, ca, lastSheet, rb, cb);
        } else {
            // without a workbook, a single-sheet name falls back to its cached data
            if (book == null && firstSheet == lastSheet && firstSheet >= 0) {
                // The cache is looked up by the first sheet index, and it is only used when the
                // name exists and holds cells.
                ExternName en2 = range.book.getNameAt(firstSheet);
                if (en2 != null && en2.cells != null) {
                    CellGrid ag = en2.getRange(
                            firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow
                          , firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol
                          , lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow
                          , lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol);
                    // The cached cells are copied into a new grid operand, and the method returns
                    // so that the error push below is skipped.
                    ev.push().asGrid().copyFrom(ag);
                    return;
                }
            }
            // Reached when the workbook exists but the index or type checks fail, or when there is
            // no workbook and no usable cached cells.
            ev.push().setError((short) 4);
        }
    }

    @Override
    public void evalNext(Evaluator ev) throws InterruptedException {
        ev.nextToken = next;
        short firstSheet = range.firstIndex;
        short lastSheet = range.lastIndex;
        Workbook book = range.book.sheet;
        // Unlike apply, this has no type check and no fallback: when the condition fails, only
        // nextToken is updated.
        if (book != null && firstSheet >= 0 && lastSheet >= 0) {
            int ra = firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow;
            int ca = firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol;
            int rb = lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow;
            int cb = lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol;
            if (firstSheet == lastSheet) {
                SheetImpl sh3 = book.getSheetAt(firstSheet);
                if (singleCell)
                    ev.evalSheetAreaValue(sh3, ra, ca, rb, cb);
                else
                    ev.evalSheetAreaRef(sh3, ra, ca, rb, cb);
            } else
                ev.eval3DArea(book, firstSheet, ra, ca, lastSheet, rb, cb);
        }
    }

    @Override
    public void setOpcodeClass(short opc) {
        super.setOpcodeClass(opc);
        // singleCell is the only state that picks between the value and reference forms in apply
        // and evalNext.
        singleCell = isValue();
    }

    @Override
    public int getExtraFlags() {
        // ORs the superclass flags with 0x80 when all four edges are relative, 0xc0 when some are,
        // and 0x40 when none are.
        return super.getExtraFlags() |
           (firstRowRelative & firstColRelative
          & lastRowRelative & lastColRelative ? 0x80
          : firstRowRelative | firstColRelative
          | lastRowRelative | lastColRelative ? 0xc0 : 0x40);
    }

    @Override
    public void writeTo(ArrayFormula s) {
        super.writeTo(s);
        s.writeInt((int) firstCol);
        s.writeInt((int) lastCol);
        s.writeInt(firstRow);
        s.writeInt(lastRow);
    }

    @Override
    public void bindBook(RecalcEngine e) {
        // Every token is passed to adjustRefs, without the last-row exception that AreaPtg
        // applies.
        e.adjustRefs(this);
    }

    @Override
    public void pushValue(EvalStack io) {
        // io.top is read after the superclass call, so the area text goes into the buffer that is
        // on top at that point, after any sheet prefix the superclass wrote.
        super.pushValue(io);
        int ra = firstRowRelative ? (firstRow + io.getRow()) & 0xfffff : firstRow;
        int ca = firstColRelative ? (firstCol + io.getCol()) & 0x3fff : firstCol;
        int rb = lastRowRelative ? (lastRow + io.getRow()) & 0xfffff : lastRow;
        int cb = lastColRelative ? (lastCol + io.getCol()) & 0x3fff : lastCol;
        TextBuffer buf = io.buffers[io.top];
        if (io.r1c1)
            CellRef.appendAreaRef(ra, ca, rb, cb,
                      !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative,
                      true, buf, io.getRow(), io.getCol());
        else
            CellRef.appendAreaAddress(ra, ca, rb, cb,
                      !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative,
                      true, buf);
    }

    @Override
    public void write(BiffStream b) {
        // Writes the superclass part first, then the range with -3 and 61 where AreaPtg uses -1
        // and 43.
        super.write(b);
        b.setRangeFull(firstRow, firstCol, lastRow, lastCol,
                          firstRowRelative, firstColRelative,
                          lastRowRelative, lastColRelative,
                          -3, (short) 61);
    }

    /**
     * This can be null, which apply treats as having no loaded workbook.
     */
    @Override
    Workbook getSheet() {
        return range.book.sheet;
    }
    /**
     * The four index getters return firstCol, lastCol, firstRow and lastRow, the same order that
     * onFirst to onFourth set them.
     */
    @Override
    public int getSheetIndex() {
        return firstCol;
    }
    @Override
    public int getRefSheet() {
        return lastCol;
    }
    @Override
    public int getIndexA() {
        return firstRow;
    }
    @Override
    public int getIndexB() {
        return lastRow;
    }
    @Override
    CommentShape getRange() {
        return range;
    }
    @Override
    boolean isExtern() {
        return true;
    }
    @Override
    public boolean isAbsolute() {
        return firstColRelative;
    }
    @Override
    public boolean isAbsoluteRow() {
        return lastColRelative;
    }
    @Override
    public boolean isVolatileOp() {
        return true;
    }
    @Override
    public boolean isArrayRef() {
        return true;
    }
    @Override
    public boolean isVolatileFlag() {
        return firstRowRelative;
    }
    @Override
    public boolean isVolatileFlagAny() {
        return lastRowRelative;
    }

    /**
     * The superclass constructor stores the range, opcode and attribute before singleCell is
     * derived from isValue().
     */
    public AreaSheetPtg(CommentShape range, int row1, int col1, int row2, int col2,
               boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2,
               short opc, int atr) {
        super(range, opc, atr);
        firstCol = (short)col1;
        lastCol = (short)col2;
        firstRow = row1;
        lastRow = row2;
        firstRowRelative = relRow1;
        firstColRelative = relCol1;
        lastRowRelative = relRow2;
        lastColRelative = relCol2;
        singleCell = isValue();
    }

    @Override
    void onFirst(int i) {
        firstCol = (short)i;
    }

    @Override
    void onSecond(int i) {
        lastCol = (short)i;
    }

    @Override
    void onThird(int i) {
        firstRow = i;
    }

    @Override
    void onFourth(int i) {
        lastRow = i;
    }

    /**
     * Replaces the sheet-range holder, and later evaluation resolves against the new one.
     */
    @Override
    void onRange(CommentShape zz) {
        range = zz;
    }
}
