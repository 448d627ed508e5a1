/*
 * Calls a function with a fixed argument count, taken in every case from function.m_nMinArgs: for
 * the evaluator call frame, for the stack size and for unparsing. apply brackets function.evaluate
 * between beginCall and endCall, passing back the value beginCall returned. Binary output is the
 * opcode followed by the function number.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

/** Formula function call with a fixed argument count.
 */
public class FuncPtg extends FormulaToken {

    public FormulaFunc function;

    public boolean suppressed;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        return new FuncPtg(function, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        if (!super.sameAs(otherFormula))
            return false;
        FuncPtg other = (FuncPtg)otherFormula;
        return function == other.function;
    }

    @Override
    public void apply(Evaluator ev) {
        // nextToken is set before the function runs, while FuncVarPtg sets it after the call.
        ev.nextToken = next;
        int enclosing = ev.beginCall(function.m_nMinArgs);
        function.evaluate(ev);
        ev.endCall(enclosing);
    }

    @Override
    int getStackSize() {
        // Reports the same argument count that apply hands to beginCall.
        return function.m_nMinArgs;
    }

    @Override
    public int getExtraFlags() {
        return function.getFormulaFlags();
    }

    @Override
    public FormulaFunc getFunc() {
        return function;
    }

    @Override
    public int getLength() {
        // getLength and getOffset forward the function's write flags and write-delete flags.
        return function.getWriteFlags();
    }

    @Override
    public int getOffset() {
        return function.getWriteDeleteFlags();
    }

    @Override
    public void writeTo(ArrayFormula s) {
        super.writeTo(s);
        // Only the function number is written; the argument count is implied by the function.
        s.writeInt((int) function.getFuncNum());
    }

    public FuncPtg(FormulaFunc bb, short opc, int atr) {
        super(opc, atr);
        function = bb;
    }

    @Override
    public void pushValue(EvalStack io) {
        // A suppressed token writes no text and leaves io.top unchanged.
        if (suppressed)
            return;
        // unparse consumes m_nMinArgs entries below io.top and returns the new top.
        io.top = function.unparse(io, function.m_nMinArgs, io.top);
    }

    @Override
    public void write(BiffStream b) {
        b.writeIndexByte(getOpcode());
        b.writeShort(function.getFuncNum());
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
