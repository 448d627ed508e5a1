package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

/**
 * Control ptg for IF: evaluates the condition and selects the ptg that runs next.
 */
public class IfPtg extends ArrayFormulaOp
{
    /**
     * When set, a false condition drops its value before jumping, and no empty value is pushed on
     * the range path. The written jump then starts from the ptg just before the jump target.
     */
    boolean inverted;

    @Override
    public FormulaToken copyFor(CopyContext fact)
    {
        // Only the jump target, the kind and the inverted flag are carried into the copy.
        IfPtg ifp = new IfPtg();
        ifp.next2 = next2;
        ifp.opKind = opKind;
        ifp.inverted = inverted;
        return ifp;
    }


    /**
    *  Evaluates the condition. A range condition is scanned value by value;
    *  a single-cell range holding #N/A or an error code from 1 to 7
    *  continues after the last ptg of the branch chain.
    */
    @Override
    public void apply(Evaluator context) throws InterruptedException
    {
       // A kind set for arrays selects the range-condition path. Otherwise the single value on top
       // is tested.
       if(opKind != KIND_NONE)
       {
            Operand stk = context.top;
            stk.loadCache();
            CellGrid rg = stk.rangeData;
            int numOfVs = 0;
            boolean containsError = false,
                    containsTrue = false,
                    containsEmpty = false,
                    containsErrorCode = false;
            int numOfRows = rg.getRowCount();
            // Every cell is visited. numOfVs ends as the column count, so a range with no rows
            // keeps it at 0 and never takes the single-cell shortcut.
            for(int y=numOfRows; y-->0;)
            {
                CellValue[] rows = rg.getRow(y);
                for(int x=numOfVs = rg.getColumnCount(); x-->0;)
                {
                    CellValue v = rows[x];
                    containsEmpty |= v.isNotAvailable();
                    // A type 4 value counts only when its number lies in 1..7. For example, 2
                    // counts and 8 does not.
                    containsErrorCode |= v.type == 4
                                          && v.number >= 1.0d
                                          && v.number <= 7.0d;
                    // A value that reads as a number sets containsError when it is nonzero and
                    // containsTrue when it is zero; other values set neither.
                    if (v.isBool() || v.coerceNumber(context.engine.ctx))
                    {
                       if(v.isNonZero()) containsError = true;
                       else containsTrue = true;
                    }
                }
            }
            // single cell range with #N/A or an error code
            if ((containsEmpty||containsErrorCode) && numOfRows==1 && (numOfVs==1))
            {
               FormulaToken fn = next; // scan to the ptg just before the jump target
               while(fn.next != next2) fn = fn.next;
               // If the branch ends in another control ptg, its jump target is used so that the
               // following branch is skipped too.
               context.nextToken = fn instanceof ArrayFormulaOp?((ArrayFormulaOp)fn).next2:next2;
               return;
            }
            stk.setFlags(containsError,containsTrue);
            // Any nonzero value in the range continues with the next ptg, the first branch, instead
            // of jumping.
            if (containsError) context.nextToken = next;
            else
            {
                context.nextToken = next2;
                // The non-inverted form leaves an empty value as the placeholder result.
                if(!inverted)
                   context.push().setEmpty();
            }
       }
       else
       {
            Operand val =context.topOperand();
            // Text that is no number is turned into error 3 before the condition is tested.
            if(val.isText()&&!val.coerceNumber(context.engine.ctx))
                val.setErrorRaw(3);
            if(val.isBool() || val.toBoolean(context))
            {
                // A nonzero condition continues with the next ptg and keeps the value.
                if(val.isNonZero()) context.nextToken = next;
                else
                {
                      // The inverted form removes the condition value before it jumps.
                      if (inverted)
                         context.popOperand();
                      context.nextToken = next2;
                }
            }
            else // a condition that is no boolean is dropped, and both branches are skipped
            {
                context.popOperand();
                FormulaToken jmp = next; // scan to the ptg just before the jump target
                while(jmp.next != next2) jmp = jmp.next;
                context.nextToken = jmp instanceof ArrayFormulaOp?((ArrayFormulaOp)jmp).next2:next2;
            }
       }
    }

    /**
    * Writes this Ptg to a BIFF file.
    */
    @Override
    public void write(BiffStream out)
    {
        out.writeXfRef(getOpcode());
        // The class byte is followed by the value 2, then the jump.
        out.writeByte(2);
        // an inverted IF jumps from the ptg just before the jump target
        FormulaToken jumpFrom = next2;
        if(inverted)
        {
            jumpFrom = next;
            while(jumpFrom.next!=next2) jumpFrom = jumpFrom.next;
        }
        out.addMark(jumpFrom,0);
    }

}
