package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.UnicodeBlocks;
import com.selnotia.util.TextBuffer;

/**
 * Ptg holding an integer index that is resolved when the formula is evaluated or rendered.
 */
public class IndexPtg extends FormulaToken
{
    private int index;

    /**
     * Both constructors store the same fields; only the order of idx and cls differs.
     */
    public IndexPtg(int idx, short cls, int val)
    {
        super(cls,val);
        index = idx;
    }
    public IndexPtg(short cls, int idx, int val)
    {
        super(cls,val);
        index = idx;
    }

    //--------------------------------------------------------------
    @Override
    public FormulaToken copyFor(CopyContext fact)
    {
        return new IndexPtg(index, getOpcode(), getIndex());
    }
    //-----------------------------------------------
    @Override
    public boolean sameAs(/*notnull*/FormulaToken ptg)
    {
        // The cast relies on super.sameAs accepting only a ptg of the same kind.
        return (super.sameAs(ptg))
               ? index == ((IndexPtg)ptg).index
               : false;
    }
    //--------------------------------------------------------------
    @Override
    public void apply(Evaluator context) throws InterruptedException
    {
        context.nextToken = next;
        // The record fills the freshly pushed stack entry with its argument at the index.
        Operand st = context.push();
        context.output.loadFrom(index, st);
    }

    //--------------------------------------------------------------
    @Override
    public void writeTo(ArrayFormula builder)
    {
        super.writeTo(builder);
        builder.writeInt(index);
    }

    //--------------------------------------------------------------
    /**
    * Renders this ptg as formula text into the render context.
    */
    @Override
    public void render(RenderContext context)
    {
        // Each rendered ptg claims the next output slot, so top is advanced before use.
        TextBuffer back = context.buffers[++context.top];
        UnicodeBlocks filter = UnicodeBlocks.getInstance(
                context.context.ctx, context.formatInfo.locale.localeId);
        context.target.appendTo(index, filter, back);
    }
    //--------------------------------------------------------------
    @Override
    public int getLength()
    {
        return 12336;
    }
    @Override
    public int getOffset()
    {
        return 12336;
    }

    //--------------------------------------------------------------
    /**
    * Writes this Ptg to a BIFF file.
    */
    @Override
    public void write(BiffStream out)
    {
        out.writeXfRef(getOpcode());
        // The index is written as a full int after the class byte.
        out.writeInt(index);
    }
}
