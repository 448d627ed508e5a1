package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.TextBuffer;

/**
 * Ptg holding an integer index that is resolved when the formula is evaluated or rendered.
 */
public class IndexPtg extends Ptg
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
    public Ptg copy(CopyContext fact)
    {
        return new IndexPtg(index, getPtgClass(), getPtgValue());
    }
    //-----------------------------------------------
    @Override
    public boolean isEqualTo(/*notnull*/Ptg ptg)
    {
        // The cast relies on super.isEqualTo accepting only a ptg of the same kind.
        return (super.isEqualTo(ptg))
               ? index == ((IndexPtg)ptg).index
               : false;
    }
    //--------------------------------------------------------------
    @Override
    public void execute(EvalContext context) throws InterruptedException
    {
        context.nextPtg = next;
        // The resolver fills the freshly pushed stack entry from the index.
        ValueStack st = context.push();
        context.indexResolver.resolve(index, st);
    }

    //--------------------------------------------------------------
    @Override
    public void hashInto(HashBuilder builder)
    {
        super.hashInto(builder);
        builder.add(index);
    }

    //--------------------------------------------------------------
    /**
    * Renders this ptg as formula text into the render context.
    */
    @Override
    public void evaluateText(RenderContext context)
    {
        // Each rendered ptg claims the next output slot, so outIndex is advanced before use.
        TextBuffer back = context.outputs[++context.outIndex];
        FormatOptions filter = FormatOptions.create(
                context.settings.format, context.formatInfo.options);
        context.sheet.formatIndex(index, filter, back);
    }
    //--------------------------------------------------------------
    @Override
    public int getValueClass()
    {
        return 12336;
    }
    @Override
    public int getArrayClass()
    {
        return 12336;
    }

    //--------------------------------------------------------------
    /**
    * Writes this Ptg to a BIFF file.
    */
    @Override
    public void write(BiffWriter out)
    {
        out.writePtg(getPtgClass());
        // The index is written as a full int after the class byte.
        out.writeInt(index);
    }
}
