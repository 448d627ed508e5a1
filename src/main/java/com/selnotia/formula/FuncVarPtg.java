/*
 * Calls a function with an argument count stored in the token. apply brackets
 * function.evaluate(ev, argCount) between beginCall and endCall, and then sets nextToken. Binary
 * output writes the opcode, the argument count and a function number. The number is swapped for
 * the function's m_eFuncNum4XLSB when the stored number is 0xff and that value lies in 0x180 to
 * 0x1e4.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

/** Formula function call with a variable number of arguments.
 */
public class FuncVarPtg extends FormulaToken {

    public FormulaFunc function;

    public int argCount;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        return new FuncVarPtg(function, argCount, getOpcode(), getAttr());
    }

    @Override
    public boolean sameAs(FormulaToken otherFormula) {
        if (!super.sameAs(otherFormula))
            return false;
        FuncVarPtg other = (FuncVarPtg)otherFormula;
        // Two tokens are equal only when they share the same function object and the same argument
        // count.
        return function == other.function
            && argCount == other.argCount;
    }

    @Override
    public void apply(Evaluator ev) throws InterruptedException {
        int enclosing = ev.beginCall(argCount);
        function.evaluate(ev, argCount);
        ev.endCall(enclosing);
        // A function called by name (SUMIFS, COUNTIFS) that a binary file calls by its number
        // leaves its value in the slot of its first argument, which takes it as the call by name
        // does.
        if (function.m_eFuncNum == FormulaFunc.eAddin && function.m_returnType != 32
         && ev.top.isRange() && !ev.top.isEmpty())
            ev.top.kind = Operand.VALUE;
        // Set after the call, so any nextToken the function wrote during evaluation is
        // overwritten.
        ev.nextToken = next;
    }

    @Override
    int getStackSize() {
        return argCount;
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
        return function.getWriteFlags();
    }

    @Override
    public int getOffset() {
        return function.getWriteDeleteFlags();
    }

    @Override
    public void writeTo(ArrayFormula s) {
        // Writes the function number followed by the argument count.
        super.writeTo(s);
        s.writeInt((int) function.getFuncNum());
        s.writeInt(argCount);
    }

    public FuncVarPtg(FormulaFunc bb, int ac, short opc, int atr) {
        super(opc, atr);
        function = bb;
        argCount = ac;
    }

    @Override
    public void pushValue(EvalStack io) {
        // unparse consumes argCount entries below io.top and returns the new top.
        io.top = function.unparse(io, argCount, io.top);
    }

    @Override
    public void write(BiffStream b) {
        // alt starts as the table entry at index 0xff; the special path applies only when this
        // token's function is that entry, its number is 0xff, and the stream is XLSX.
        FormulaFunc alt = FormulaFunc.m_funcs[0xff];
        short n = function.getFuncNum();
        if (function == alt
         && n == 0xff
         && b.isXlsx()) {
            // An empty stream leaves n and alt unchanged; otherwise alt is the function popped
            // from the stream.
            if (b.isEmpty())
                n += 0;
            else
                alt = b.pop();
            // When alt's XLSB number lies in 0x180 to 0x1e4, that number replaces 0xff and the
            // written count is one less than argCount.
            if (n == 0xff && alt.m_eFuncNum4XLSB >= 0x180 && alt.m_eFuncNum4XLSB <= 0x1e4) {
                b.writeIndexByte(getOpcode());
                // The cast binds to argCount before the subtraction, so an argCount of 3 writes 2.
                b.writeByte((byte)argCount - 1);
                b.writeShort(alt.m_eFuncNum4XLSB);
                return;
            }
        }
        b.writeIndexByte(getOpcode());
        b.writeByte((byte)argCount);
        // The general path writes argCount as it is, then either the function's own XLSB number
        // (when n is 0xff and that number is in range) or n.
        if (n == 0xff
         && function.m_eFuncNum4XLSB >= 0x180 && function.m_eFuncNum4XLSB <= 0x1e4)
            b.writeShort(function.m_eFuncNum4XLSB);
        else
            b.writeShort(n);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
