package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

/**
 * Conditional jump: next is the first branch and next2 the second.
 */
public class ArrayCheckOp extends ArrayFormulaOp {

    @Override
    public FormulaToken copyFor(CopyContext rc) {
        ArrayCheckOp tok = new ArrayCheckOp();
        tok.next2 = next2;
        tok.opKind = opKind;
        tok.flagInverted = flagInverted;
        return tok;
    }

    /*
     * Conditional jump. For an array condition the first branch is taken if at
     * least one element is true, otherwise the second branch.
     */
    @Override
    public void apply(Evaluator y) throws InterruptedException {
        if (opKind != KIND_NONE) {
            Operand cond = y.top;
            cond.loadCache();

            boolean flagTrue = false;
            boolean flagFalse = false;
            boolean flag_nv = false;
            boolean flag1to7 = false;
            int cols = 0;
            int rows;
            int rl = rows = cond.rangeData.getRowCount();
            while (rl-- > 0) {
                CellValue[] xy = cond.rangeData.getRow(rl);
                int cl = cols = cond.rangeData.getColCount();
                while (cl-- > 0) {
                    CellValue cv = xy[cl];
                    if (cv.isNotAvailable()) {
                        flag_nv = true;
                    }
                    if (cv.type == 4) {
                        if (cv.number >= 1 && cv.number <= 7) {
                            flag1to7 = true;
                        }
                    }
                    // Cells that cannot be coerced count as neither true nor false.
                    if (cv.isBool() || cv.coerceNumber(y.engine.ctx)) {
                        if (cv.isNonZero())
                            flagTrue = true;
                        else
                            flagFalse = true;
                    }
                }
            }

            // Only a 1x1 condition takes this exit; larger grids holding such values still branch
            // on their true and false cells.
            if ((flag_nv || flag1to7) && rows == 1 && cols == 1) {
                // 1x1 condition holding #N/A or a value from 1 to 7: continue
                // after the token that precedes the second branch
                FormulaToken prev = next;
                // Requires next2 to be reachable by following next from this.next; the walk stops
                // at the token just before next2.
                while (prev.next != next2)
                    prev = prev.next;
                if (prev instanceof ArrayFormulaOp)
                    y.nextToken = ((ArrayFormulaOp) prev).next2;
                else
                    y.nextToken = next2;
                return;
            }             
            
            cond.setFlags(flagTrue, flagFalse);

            if (flagTrue) {
                y.nextToken = next;
            } else {
                y.nextToken = next2;
                // Unless inverted, taking the second branch pushes a released operand.
                if (!flagInverted)
                    y.pushOperand().setEmpty();
            }
        } else {

            Operand cond = y.topOperand();

            if (cond.isText() && cond.coerceNumber(y.engine.ctx) == false)
                cond.setErrorRaw(3);

            // A condition that cannot be coerced to boolean is the result, and execution skips to
            // the same place as the 1x1 exit above.
            if (!cond.isBool() && cond.checkBool(y) == false) {
                FormulaToken prev = next;
                while (prev.next != next2)
                    prev = prev.next;
                if (prev instanceof ArrayFormulaOp)
                    y.nextToken = ((ArrayFormulaOp) prev).next2;
                else
                    y.nextToken = next2;
                return;
            }

            if (cond.isNonZero()) {
                y.nextToken = next;
            } else {
                // When inverted, a false condition is popped before the jump; otherwise, as for
                // an array condition, a released operand stands for the first branch.
                if(flagInverted)
                    y.popOperand();
                else
                    y.pushOperand().setEmpty();
                y.nextToken = next2;
            }
        }
    }

    @Override
    public void write(BiffStream out) {
        out.writeXfRef(getOpcode());
        out.writeByte(0x02);
        FormulaToken next_int = next2;
        // When inverted, the mark points at the token just before next2 instead of at next2.
        if (flagInverted) {
            FormulaToken prev = next;
            while (prev.next != next2) {
                prev = prev.next;
            }
            next_int = prev;
        }
        out.addMark(next_int, 0);
    }

    
    boolean flagInverted;
}
