/*
 * A constant grid of values in a formula. apply pushes a reference to this same grid as a kind 9
 * operand. pushValue renders the grid in braces, separating columns and rows with the stack's
 * separators and quoting text cells. write emits the opcode and reserved bytes, and appends the
 * grid itself to a side stream held in b.parent.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

/** Array constant: a fixed grid of values.
 */
public class ArrayPtg extends FormulaToken {

    public CellGrid values;

    @Override
    public int getExtraFlags() {
        // Adds bit 0x40000 to the superclass flags.
        return super.getExtraFlags() | 0x40000;
    }

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        // bClone is false, so the copy shares this token's grid.
        return new ArrayPtg(values, false, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        if (!super.sameAs(otherFormula))
            return false;
        ArrayPtg other = (ArrayPtg)otherFormula;
        return this.values.sameCells(other.values);
    }

    /** push a pointer to our constant grid onto the evaluation stack. */
    @Override
    public void apply(Evaluator ev) {
        ev.nextToken = next;
        Operand ic = ev.push();
        // Both fields point at the token's own grid; nothing is copied when the value is pushed.
        ic.array = ic.sourceArray = values;
        ic.kind = 9;
    }

    @Override
    public void writeTo(ArrayFormula s) {
        super.writeTo(s);
        // Writes the sum of columns and rows, so a 2 × 3 grid writes 5.
        s.writeInt(values.getColumns() + values.getRows());
    }

    public ArrayPtg(CellGrid vals, boolean bClone, short opc, int atr) {
        super(opc, atr);
        values = vals;
        // With bClone set, the token owns a private copy, and changes to vals do not reach it.
        if (bClone) {
            values = new CellGrid();
            values.copyFrom(vals);
        }
    }

    @Override
    public void pushValue(EvalStack io) {
        TextBuffer buf = io.buffers[++io.top];
        buf.begin('{');
        int r = 0;
        int c = 0;
        // Walks row by row; with column separator ',' and row separator ';', a 2 × 2 grid holding
        // 1, 2, 3 and 4 renders as {1,2;3,4}, and text cells are wrapped in double quotes.
        for (;; ) {
            CellValue cv = values.getCell(r, c);
            boolean bQ = cv.isText();
            if (bQ)
                buf.append('"');
            cv.format(buf, io.book.getContext(), null);
            if (bQ)
                buf.append('"');
            c++;
            if (c < values.getColumns())
                buf.append(io.columnSeparator);
            else {
                r++;
                if (r >= values.getRows()) {
                    buf.append('}');
                    return;
                }
                buf.append(io.rowSeparator);
                c = 0;
            }
        }
    }

    @Override
    public void write(BiffStream b) {
        short code = getOpcode();
        // Opcode 32 is written as 96; every other opcode is written as it is.
        b.writeIndexByte(code != 32 ? (int) code : 96);
        // XLSX output reserves 14 bytes, and any other version reserves 7.
        if (b.version == FileFormat.XLSX) {
            b.writeReserved(14);
        } else {
            b.writeReserved(7);
        }

        // The side stream is created once, with a 128-byte buffer and the main stream's version,
        // and later grids are appended to it.
        if (b.parent == null) {
            b.parent = new BiffStream(new byte[128]);
            b.parent.version = b.version;
        }
        b.parent.writeCellGrid(values);
    }

}
