/*
 * Holds a rectangular cell range on the sheet being evaluated, with a relative flag for each of
 * its four edges, and turns it into concrete coordinates for evaluation, formula text and binary
 * output. A relative edge is an offset added to the base cell of the evaluator or text stack and
 * then masked with 0xfffff (1,048,576 rows) or 0x3fff (16,384 columns), so an offset of -1 from
 * base row 0 wraps to row 1,048,575. Flag bit 0 tracks isValue() and chooses between pushing cell
 * values and pushing a reference, and setOpcodeClass keeps that bit in step when the class
 * changes. The four onFirst to onFourth setters and the four index getters map to firstCol,
 * lastCol, firstRow and lastRow in that order.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.TextBuffer;

/**
 * Area reference within the current sheet.
 */
public class AreaPtg extends FormulaToken {

    /** The range of cells referred to. */
    public short firstCol, lastCol;

    /**
     * For each edge flag, true means the stored value is an offset from the base cell and false
     * means it is an absolute index.
     */
    public boolean firstColRelative, lastColRelative;

    public int firstRow, lastRow;

    public boolean firstRowRelative, lastRowRelative;

    /** Bit 0: value class; bit 1: set by the bBRef constructor argument. */
    public byte flags;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        // The copy is rebuilt through the ten-argument constructor, so bit 0 is recomputed from
        // the opcode and bit 1 is always clear in the copy, whatever this token's flags hold.
        return new AreaPtg(firstRow, firstCol, lastRow, lastCol,
                    firstRowRelative, firstColRelative,
                    lastRowRelative, lastColRelative, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        // Beyond what the superclass compares, equality needs all four edges and all four relative
        // flags to match; the flags byte is not compared.
        if (!super.sameAs(otherFormula))
            return false;
        AreaPtg other = (AreaPtg)otherFormula;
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
        // With firstRow 2 relative and ev.baseRow 10, the pushed first row is 12; absolute edges
        // are passed through unchanged.
        if ((flags & 0x01) != 0)
            ev.pushAreaValue(firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow,
                  firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol,
                  lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow,
                  lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol);
        else
            ev.pushAreaRef(firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow,
                  firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol,
                  lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow,
                  lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol);
    }

    /**
     * The early return needs all four conditions together: bit 1 set, lastRow equal to rowLimit -
     * 1, firstCol >= srcFirstCol and lastCol <= srcLastCol, and shiftDown true.
     */
    @Override
    public void bindBook(RecalcEngine e) {
        // with flag bit 1 set, a range reaching the last row inside the engine's column limits is not registered
        if ((flags & 2) != 0
        && lastRow == e.rowLimit - 1
        && !(firstCol < e.srcFirstCol || lastCol > e.srcLastCol)
        && e.shiftDown)
            return;
        // Every other area is registered, including ones reaching the last row when
        // rows are not shifted down or bit 1 is clear.
        e.adjustRefs(this);
    }

    @Override
    public int getExtraFlags() {
        // Returns 0x20 when all four edges are relative, 0x30 when some but not all are, and 0x10
        // when none are; f is always 0, so the OR adds nothing.
        byte f = 0;
        if (firstRowRelative & firstColRelative
          & lastRowRelative & lastColRelative)
            return 0x20;
        return (f |
           (firstRowRelative | firstColRelative
          | lastRowRelative | lastColRelative
            ? 0x30 : 0x10));
    }

    @Override
    public void writeTo(ArrayFormula s) {
        // After the superclass data, the fields are written as ints in the order firstCol,
        // lastCol, firstRow, lastRow, the same order that onFirst to onFourth assign them.
        super.writeTo(s);
        s.writeInt((int) firstCol);
        s.writeInt((int) lastCol);
        s.writeInt(firstRow);
        s.writeInt(lastRow);
    }

    @Override
    public void evalNext(Evaluator ev) throws InterruptedException {
        ev.nextToken = next;
        // Follows the same steps as apply, except that the value form goes through
        // evalSheetAreaValue on ev.sheet and the reference form through evalAreaRef.
        if ((flags & 0x01) != 0)
            ev.evalSheetAreaValue(ev.sheet,
                  firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow,
                  firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol,
                  lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow,
                  lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol);
        else
            ev.evalAreaRef(firstRowRelative ? (firstRow + ev.baseRow) & 0xfffff : firstRow,
                  firstColRelative ? (firstCol + ev.baseCol) & 0x3fff : firstCol,
                  lastRowRelative ? (lastRow + ev.baseRow) & 0xfffff : lastRow,
                  lastColRelative ? (lastCol + ev.baseCol) & 0x3fff : lastCol);
    }

    @Override
    public void setOpcodeClass(short opc) {
        super.setOpcodeClass(opc);
        // -0x01-1 is -2, all bits set except bit 0, so the else branch clears only bit 0 and
        // leaves bit 1 from the constructor in place.
        if (isValue())
            flags |= 0x01;
        else
            flags &= -0x01-1;
    }

    public AreaPtg(int row1, int col1, int row2, int col2,
               boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2,
               short opc, int atr) {
        // Delegates with bBRef false, so tokens built this way never get flag bit 1.
        this(row1, col1, row2, col2, relRow1, relCol1, relRow2, relCol2, opc, atr, false);
    }

    public AreaPtg(int row1, int col1, int row2, int col2,
               boolean relRow1, boolean relCol1, boolean relRow2, boolean relCol2,
               short opc, int atr, boolean bBRef) {
        super(opc, atr);
        firstCol = (short)col1;
        lastCol = (short)col2;
        firstRow = row1;
        lastRow = row2;
        firstRowRelative = relRow1;
        firstColRelative = relCol1;
        lastRowRelative = relRow2;
        lastColRelative = relCol2;
        // flags is rebuilt here from scratch: bit 0 from isValue(), which the superclass
        // constructor has already set up, and bit 1 from bBRef.
        flags = 0;
        if (isValue())
            flags |= 0x01;
        if (bBRef)
            flags |= 0x02;
    }

    @Override
    public void pushValue(EvalStack io) {
        // Pre-increments io.top to claim a fresh buffer for this operand. The absolute flags
        // passed on are the negations of the relative flags, and the R1C1 form also receives the
        // base row and column so it can write relative offsets.
        TextBuffer buf = io.buffers[++io.top];
        if (io.r1c1)
            CellRef.appendAreaRef(firstRowRelative ? (firstRow + io.getRow()) & 0xfffff : firstRow,
                           firstColRelative ? (firstCol + io.getCol()) & 0x3fff : firstCol,
                           lastRowRelative ? (lastRow + io.getRow()) & 0xfffff : lastRow,
                           lastColRelative ? (lastCol + io.getCol()) & 0x3fff : lastCol,
                      !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative,
                      true, buf, io.getRow(), io.getCol());
        else
            CellRef.appendAreaAddress(firstRowRelative ? (firstRow + io.getRow()) & 0xfffff : firstRow,
                           firstColRelative ? (firstCol + io.getCol()) & 0x3fff : firstCol,
                           lastRowRelative ? (lastRow + io.getRow()) & 0xfffff : lastRow,
                           lastColRelative ? (lastCol + io.getCol()) & 0x3fff : lastCol,
                      !firstRowRelative, !firstColRelative, !lastRowRelative, !lastColRelative,
                      true, buf);
    }

    @Override
    public void write(BiffStream b) {
        short code = getOpcode();
        // When bit 0x2000 of the stream flags is clear, the opcode is written plus 8; otherwise it
        // is written as it is.
        b.writeIndexByte((b.flags & 0x2000) == 0 ? code + 8 : (int) code);
        b.setRangeFull(firstRow, firstCol, lastRow, lastCol,
                          firstRowRelative, firstColRelative,
                          lastRowRelative, lastColRelative, -1, (short) 43);
    }

    /**
     * The four index getters return firstCol, lastCol, firstRow and lastRow, the same fields that
     * onFirst to onFourth set.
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
    boolean isExtern() {
        return true;
    }
    /**
     * These four predicates return the stored relative flags: firstColRelative, lastColRelative,
     * firstRowRelative and lastRowRelative, in that order.
     */
    @Override
    public boolean isAbsolute() {
        return firstColRelative;
    }
    @Override
    public boolean isAbsoluteRow() {
        return lastColRelative;
    }
    @Override
    public boolean isVolatileFlag() {
        return firstRowRelative;
    }
    @Override
    public boolean isVolatileFlagAny() {
        return lastRowRelative;
    }
    @Override
    public boolean isVolatileOp() {
        return true;
    }
    @Override
    public boolean isArrayRef() {
        return true;
    }

    /**
     * Column values are narrowed to short here, the same as in the constructor.
     */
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

}
