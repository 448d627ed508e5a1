/*
 * Represents one cell reference, by row and column, qualified by a sheet reference that may span
 * several sheets. Each part is either an absolute index or, when its relative flag is set, an
 * offset from a base cell. emit and emitAlt resolve the offsets and push a sheet or book reference
 * for evaluation. render resolves them into text, and serialize writes the binary form. deferred
 * caches isValueClass and is refreshed by setIndex.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellRefFormat;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.Worksheet;

public class AreaRefToken extends NamePtgBase
{

    /**
     * Builds a separate token whose sheet reference is remapped by copySheetRef for the target
     * context, while row, column, relative flags, type and flags carry over unchanged.
     */
    @Override
    public Ptg copy(CopyContext context)
    {
        return new AreaRefToken(copySheetRef(context), row, col, rowRelative, colRelative, getPtgType(), getFlags());
    }

    @Override
    public boolean sameAs(Ptg ptg)
    {
        if(!super.sameAs(ptg))
            return false;
        AreaRefToken ref = (AreaRefToken)ptg;
        // Equality needs the same row, column and both relative flags; deferred is not compared.
        return row == ref.row && col == ref.col && rowRelative == ref.rowRelative && colRelative == ref.colRelative;
    }

    @Override
    public void emit(EvalContext context)
        throws InterruptedException
    {
        // nextPtg is set before any early return, so evaluation moves on to the following token
        // even when an error slot is pushed.
        context.nextPtg = next;
        Workbook book = sheetRef.target.workbook;
        if(book == null)
        {
            context.pushSlot().setError((short)4);
            return;
        }
        // Relative parts wrap within 20 bits for rows and 14 bits for columns. For example, a
        // stored row of 0xfffff with baseRow 5 gives 0x100004 & 0xfffff = 4, one row above the
        // base.
        int row = rowRelative ? this.row + context.baseRow & 0xfffff : this.row;
        int col = colRelative ? this.col + context.baseCol & 0x3fff : this.col;
        short r0 = sheetRef.firstSheet;
        short r1 = sheetRef.lastSheet;
        // A negative sheet index, or type code 60 or 92, pushes an error slot instead of a
        // reference.
        if(r0 < 0 || r1 < 0 || ptgCode == 60 || ptgCode == 92)
        {
            context.pushSlot().setError((short)4);
            return;
        }
        if(r0 == r1)
        {
            Worksheet sheet = book.getSheet(r0);
            // When deferred is set, the cell goes through pushSheetValueRef; otherwise it goes
            // through pushSheetRef.
            if(deferred)
                context.pushSheetValueRef(sheet, row, col);
            else
                context.pushSheetRef(sheet, row, col);
        } else
        {
            // A span of sheets becomes a book reference whose start and end cell are the same
            // cell, on sheets r0 through r1.
            context.pushBookRef(book, r0, row, col, r1, row, col);
        }
    }

    @Override
    public void accept(PtgVisitor v)
    {
        v.visit(this);
    }

    @Override
    public int getTypeFlags()
    {
        // Both parts relative adds 128, exactly one adds 192 and neither adds 64, on top of the
        // base flags.
        return super.getTypeFlags() | (rowRelative & colRelative ? 128 : rowRelative | colRelative ? 192 : 64);
    }

    @Override
    public void writeBody(HashBuilder hb)
    {
        super.writeBody(hb);
        hb.add((int)col);
        hb.add(row);
    }

    @Override
    public void emitAlt(EvalContext context)
        throws InterruptedException
    {
        // Follows emit, but it pushes nothing at all, not even an error, when the workbook is
        // missing or a sheet index is negative. It also ignores the type code.
        context.altNextPtg = next;
        Workbook book = sheetRef.target.workbook;
        if(book == null)
            return;
        int startRow = rowRelative ? this.row + context.baseRow & 0xfffff : this.row;
        int startCol = colRelative ? this.col + context.baseCol & 0x3fff : this.col;
        short startSheet = sheetRef.firstSheet;
        short endSheet = sheetRef.lastSheet;
        if(startSheet < 0 || endSheet < 0)
            return;
        if(startSheet == endSheet)
            context.pushAltSheetRef(book.getSheet(startSheet), startRow, startCol);
        else
            context.pushAltBookRef(book, startSheet, startRow, startCol, endSheet, startRow, startCol);
    }

    @Override
    public void setIndex(short index)
    {
        super.setIndex(index);
        deferred = isValueClass();
    }

    public AreaRefToken(SheetRef sheet, int r, int c, boolean rowRel, boolean colRel, 
            short type, int flags)
    {
        super(sheet, type, flags);
        row = r;
        col = (short)c;
        rowRelative = rowRel;
        colRelative = colRel;
        deferred = isValueClass();
    }

    @Override
    public void render(RenderContext ctx)
    {
        super.render(ctx);
        // For formulas of kind 15, a sheet index of -1 leaves only what super.render wrote.
        boolean checkSheets = ctx.formula.kind == 15;
        short firstSheet = sheetRef.firstSheet;
        short lastSheet = sheetRef.lastSheet;
        if(checkSheets && (firstSheet == -1 || lastSheet == -1))
            return;
        // Resolved as in emit but against the rendering base cell. Extended output writes the
        // reference relative to that base; otherwise the reference is written with flags marking
        // the absolute parts.
        int r = rowRelative ? ctx.getBaseRow() + row & 0xfffff : row;
        int c = colRelative ? ctx.getBaseCol() + col & 0x3fff : col;
        if(ctx.extended)
            CellRefFormat.appendRelativeRef(r, c, !rowRelative, !colRelative, ctx.outputs[ctx.outIndex], ctx.getBaseRow(), ctx.getBaseCol());
        else
            CellRefFormat.appendRef(r, c, !rowRelative, !colRelative, ctx.outputs[ctx.outIndex]);
    }

    @Override
    public void serialize(BiffWriter w)
    {
        super.serialize(w);
        w.writeCellRef(row, col, rowRelative, colRelative, -3, (short)60);
    }

    @Override
    Workbook getBook()
    {
        return sheetRef.target.workbook;
    }

    @Override
    public int getCol()
    {
        return col;
    }

    @Override
    public int getRow()
    {
        return row;
    }

    @Override
    SheetRef getSheet()
    {
        return sheetRef;
    }

    @Override
    public boolean isColRelative()
    {
        return colRelative;
    }

    @Override
    public boolean isReference()
    {
        return true;
    }

    @Override
    public boolean isPlainRef()
    {
        return true;
    }

    @Override
    public boolean isRowRelative()
    {
        return rowRelative;
    }

    @Override
    void setCol(int col)
    {
        this.col = (short)col;
    }

    @Override
    void setRow(int row)
    {
        this.row = row;
    }

    @Override
    void setSheet(SheetRef sheet)
    {
        sheetRef = sheet;
    }

    public int row;
    public short col;
    public boolean rowRelative;
    public boolean colRelative;
    public boolean deferred;
}
