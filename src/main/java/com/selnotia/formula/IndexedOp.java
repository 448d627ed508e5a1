package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.UnicodeBlocks;

/**
 * Index operation: pushes the argument with a given index onto the
 * evaluation stack.
 */
public class IndexedOp extends FormulaToken {

    /**
     * Constructor.
     * 
     * @param aNum
     *            the index
     * @param aType
     *            the opcode type
     * @param aAttr
     *            the opcode attribute
     */
    public IndexedOp(int aNum, short aType, int aAttr) {
        super(aType, aAttr);
        index = aNum;
    }

    /**
     * Same as the other constructor, but with the opcode first and the index second.
     */
    public IndexedOp(short opcode,int aNum, int aAttr) {
        super(opcode, aAttr);
        index = aNum;
    }
    
    @Override
    public FormulaToken copyFor(CopyContext rc) {
        return new IndexedOp(index, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken aTok) {
        if (!super.sameAs(aTok))
            return false;
        IndexedOp itok = (IndexedOp) aTok;
        return index == itok.index;
    }

    /**
     * Pushes the argument at this index to the result.
     * 
     * @param y
     *            evaluator
     */
    @Override
    public void apply(Evaluator y) throws InterruptedException {
        y.nextToken = next;

        // push a new operand and copy the indexed argument into it
        Operand score = y.pushOperand();
        // The argument at index is loaded into the operand that was just pushed.
        y.output.loadFrom(index, score);
    }

    @Override
    public void writeTo(ArrayFormula aFormula) {
        super.writeTo(aFormula);
        // The index follows the base token data.
        aFormula.appendInt(index);
    }

    @Override
    public void pushValue(EvalStack ev) {
        // Pre-increment: each formatted value uses its own buffer at the next depth.
        TextBuffer sb = ev.buffers[++ev.top];
        EngineContext context = ev.book.getContext();
        UnicodeBlocks um = UnicodeBlocks.getInstance(context,
                ev.options.localeId);
        ev.target.appendTo(index, um, sb);
    }

    @Override
    public int getLength() {
        return 12336;
    }

    @Override
    public int getOffset() {
        return 12336;
    }

    
    @Override
    public void write(BiffStream out) {
        out.writeXfRef(getOpcode());
        out.writeInt(index);
    }

    
    private int index;
}
