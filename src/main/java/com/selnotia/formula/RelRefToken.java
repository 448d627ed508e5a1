/*
 * Represents one cell reference, by row and column, with no sheet part. Each part is an absolute
 * index or, when its relative flag is set, an offset from the current cell. Evaluation hands the
 * raw values and flags to the Evaluator to resolve. render resolves the offsets itself, against
 * the current cell of the rendering context.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CopyContext;

public class RelRefToken extends FormulaToken
{

    @Override
    public FormulaToken copyFor(CopyContext context)
    {
        // The copy keeps opcode and index; its constructor recomputes deferred.
        return new RelRefToken(row, col, rowRelative, colRelative, getOpcode(), getIndex());
    }

    @Override
    public boolean sameAs(FormulaToken ptg)
    {
        if(!super.sameAs(ptg))
            return false;
        RelRefToken ref = (RelRefToken)ptg;
        return row == ref.row && col == ref.col && rowRelative == ref.rowRelative && colRelative == ref.colRelative;
    }

    @Override
    public void apply(Evaluator context)
        throws InterruptedException
    {
        context.nextToken = next;
        // Tokens whose isValue was true when the token was built or re-indexed push through
        // pushRelRef. All others push a plain reference.
        if(deferred)
            context.pushRelRef(row, rowRelative, col, colRelative);
        else
            context.pushRef(row, rowRelative, col, colRelative);
    }

    @Override
    public void bindBook(RecalcEngine v)
    {
        v.adjustRefs(this);
    }

    @Override
    public int getExtraFlags()
    {
        // Both parts relative gives 32, exactly one gives 48 and neither gives 16.
        return rowRelative & colRelative ? 32 : rowRelative | colRelative ? 48 : 16;
    }

    @Override
    public void writeTo(ArrayFormula hb)
    {
        super.writeTo(hb);
        // Column then row feed the hash, the same fields sameAs compares.
        hb.writeInt((int)col);
        hb.writeInt(row);
    }

    @Override
    public void evalNext(Evaluator context)
        throws InterruptedException
    {
        context.nextToken = next;
        context.evalRef(row, rowRelative, col, colRelative);
    }

    /**
     * Replaces the reference in place. deferred is left as it was, since the class index is not
     * touched here.
     */
    public void setRef(int r, int c, boolean rowRel, boolean colRel)
    {
        row = r;
        col = (short)c;
        rowRelative = rowRel;
        colRelative = colRel;
    }

    @Override
    public void setOpcodeClass(short index)
    {
        super.setOpcodeClass(index);
        // Recomputed after the index changes so deferred keeps matching isValue.
        deferred = isValue();
    }

    /**
     * Starts at row and column 0 with both parts absolute.
     */
    public RelRefToken(short type, int flags)
    {
        super(type, flags);
        deferred = isValue();
    }

    public RelRefToken(int r, int c, boolean rowRel, boolean colRel, short type, int flags)
    {
        super(type, flags);
        row = r;
        col = (short)c;
        rowRelative = rowRel;
        colRelative = colRel;
        deferred = isValue();
    }

    @Override
    public void render(RenderContext ctx)
    {
        // Offsets wrap within 20 bits for rows and 14 bits for columns. With the current row at 3,
        // a stored row of 0xffffe gives 0x100001 & 0xfffff = 1.
        int row = rowRelative ? ctx.currentRow() + this.row & 0xfffff : this.row;
        int col = colRelative ? ctx.currentCol() + this.col & 0x3fff : this.col;
        // Relative output writes the reference against the current cell; otherwise it is written
        // as a row and column pair, with flags marking the absolute parts.
        if(ctx.relative)
            CellRef.appendCellRef(row, col, !rowRelative, !colRelative, ctx.buffers[++ctx.top], ctx.currentRow(), ctx.currentCol());
        else
            CellRef.appendRowColRef(row, col, !rowRelative, !colRelative, ctx.buffers[++ctx.top]);
    }

    @Override
    public void write(BiffStream writer)
    {
        int ptg = getOpcode();
        // When bit 0x2000 of the writer's flags is clear, the opcode is raised by 8 before it is
        // written.
        if((writer.flags & 0x2000) == 0)
            ptg += 8;
        writer.writeIndexByte(ptg);
        writer.setRange(row, col, rowRelative, colRelative, -1, (short)42);
    }

    @Override
    public int getSheetIndex()
    {
        return col;
    }

    @Override
    public int getIndexA()
    {
        return row;
    }

    @Override
    public boolean isAbsolute()
    {
        return colRelative;
    }

    @Override
    public boolean isNameRef()
    {
        return true;
    }

    @Override
    public boolean isVolatileOp()
    {
        return true;
    }

    @Override
    public boolean isVolatileFlag()
    {
        return rowRelative;
    }

    @Override
    void onFirst(int col)
    {
        this.col = (short)col;
    }

    @Override
    void onThird(int row)
    {
        this.row = row;
    }

    public int row;
    public short col;
    public boolean rowRelative;
    public boolean colRelative;
    public boolean deferred;
}
