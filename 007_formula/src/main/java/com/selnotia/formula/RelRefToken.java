package com.selnotia.formula;

import com.selnotia.ss.CellRefFormat;
import com.selnotia.ss.CopyContext;

/**
 * Token for a single-cell reference. When a relative flag is set, the stored row or column is an
 * offset from a base cell rather than an absolute position.
 */
public class RelRefToken extends Ptg
{

    @Override
    public Ptg copy(CopyContext context)
    {
        return new RelRefToken(row, col, rowRelative, colRelative, getPtgType(), getFlags());
    }

    @Override
    public boolean sameAs(Ptg ptg)
    {
        if(!super.sameAs(ptg))
            return false;
        RelRefToken ref = (RelRefToken)ptg;
        return row == ref.row && col == ref.col && rowRelative == ref.rowRelative && colRelative == ref.colRelative;
    }

    @Override
    public void emit(EvalContext context)
        throws InterruptedException
    {
        context.nextPtg = next;
        // Tokens whose isValueClass was true when the token was built or re-indexed push through
        // pushValueRef. All others push a plain reference.
        if(deferred)
            context.pushValueRef(row, rowRelative, col, colRelative);
        else
            context.pushRef(row, rowRelative, col, colRelative);
    }

    @Override
    public void accept(PtgVisitor v)
    {
        v.visit(this);
    }

    @Override
    public int getTypeFlags()
    {
        // Flags are 32 when both axes are relative, 48 when exactly one is, and 16 when neither
        // is.
        return rowRelative & colRelative ? 32 : rowRelative | colRelative ? 48 : 16;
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
        context.altNextPtg = next;
        context.pushAltRef(row, rowRelative, col, colRelative);
    }

    public void setRef(int r, int c, boolean rowRel, boolean colRel)
    {
        row = r;
        // The column is kept as a short, so a value outside short range is truncated.
        col = (short)c;
        rowRelative = rowRel;
        colRelative = colRel;
    }

    @Override
    public void setIndex(short index)
    {
        super.setIndex(index);
        // Recomputed after the index changes so deferred keeps matching isValueClass.
        deferred = isValueClass();
    }

    public RelRefToken(short type, int flags)
    {
        super(type, flags);
        deferred = isValueClass();
    }

    public RelRefToken(int r, int c, boolean rowRel, boolean colRel, short type, int flags)
    {
        super(type, flags);
        row = r;
        col = (short)c;
        rowRelative = rowRel;
        colRelative = colRel;
        deferred = isValueClass();
    }

    @Override
    public void render(RenderContext ctx)
    {
        // A relative offset is added to the base and wrapped: rows to 20 bits (0..0xfffff),
        // columns to 14 bits (0..0x3fff). For example, base row 5 with stored row 0xfffff gives (5
        // + 0xfffff) & 0xfffff = 4.
        int row = rowRelative ? ctx.getBaseRow() + this.row & 0xfffff : this.row;
        int col = colRelative ? ctx.getBaseCol() + this.col & 0x3fff : this.col;
        if(ctx.extended)
            CellRefFormat.appendRelativeRef(row, col, !rowRelative, !colRelative, ctx.outputs[++ctx.outIndex], ctx.getBaseRow(), ctx.getBaseCol());
        else
            CellRefFormat.appendRef(row, col, !rowRelative, !colRelative, ctx.outputs[++ctx.outIndex]);
    }

    @Override
    public void serialize(BiffWriter writer)
    {
        int ptg = getPtgType();
        // When option bit 0x2000 is clear, the token code is written 8 higher.
        if((writer.options & 0x2000) == 0)
            ptg += 8;
        writer.writeTokenCode(ptg);
        writer.writeCellRef(row, col, rowRelative, colRelative, -1, (short)42);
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

    public int row;
    public short col;
    public boolean rowRelative;
    public boolean colRelative;
    public boolean deferred;
}
