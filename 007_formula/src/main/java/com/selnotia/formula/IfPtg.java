package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.ValueRange;

/**
 * Control ptg for IF: evaluates the condition and selects the ptg that runs next.
 */
public class IfPtg extends ControlPtg
{
    /**
     * When set, a true condition drops its value before jumping, and no empty value is pushed on
     * the range path. The written jump then starts from the ptg just before the jump target.
     */
    boolean inverted;

    @Override
    public Ptg copy(CopyContext fact)
    {
        // Only the jump target and the branch start are carried into the copy.
        IfPtg ifp = new IfPtg();
        ifp.jumpTarget = jumpTarget;
        ifp.branchStart = branchStart;
        return ifp;
    }


    /**
    *  Evaluates the condition. A range condition is scanned value by value;
    *  a single-cell range holding an empty value or an error code from 1 to 7
    *  continues after the last ptg of the branch chain.
    */
    @Override
    public void execute(EvalContext context) throws InterruptedException
    {
       // Different branch start and end selects the range-condition path. Otherwise a single value
       // is popped and tested.
       if(branchStart != branchEnd)
       {
            ValueStack stk = context.resultStack;
            stk.prepare();
            ValueRange rg = stk.range;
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
                    containsEmpty |= v.isEmpty();
                    // A type 4 value counts only when its number lies in 1..7. For example, 2
                    // counts and 8 does not.
                    containsErrorCode |= v.type == 4
                                          && v.number >= 1.0d
                                          && v.number <= 7.0d;
                    // An error value that tests true sets containsError, not containsTrue.
                    if (v.isTrue() || v.toBoolean(context.engine.bookEnv))
                    {
                       if(v.isError()) containsError = true;
                       else containsTrue = true;
                    }
                }
            }
            // single cell range with an empty value or an error code
            if ((containsEmpty||containsErrorCode) && numOfRows==1 && (numOfVs==1))
            {
               Ptg fn = next; // scan to the ptg just before the jump target
               while(fn.next != jumpTarget) fn = fn.next;
               // If the branch ends in another control ptg, its jump target is used so that the
               // following branch is skipped too.
               context.nextPtg = fn instanceof ControlPtg?((ControlPtg)fn).jumpTarget:jumpTarget;
               return;
            }
            stk.applyFlags(containsError,containsTrue);
            // Any error in the range continues with the next ptg instead of jumping.
            if (containsError) context.nextPtg = next;
            else
            {
                context.nextPtg = jumpTarget;
                // The non-inverted form leaves an empty value as the placeholder result.
                if(!inverted)
                   context.push().setEmpty();
            }
       }
       else
       {
            ValueStack val =context.pop();
            // An invalid reference is turned into error 3 before the condition is tested.
            if(val.isReference()&&!val.isValid(context.engine.bookEnv))
                val.setError(3);
            if(val.isTrue() || val.toBoolean(context, false))
            {
                // An error that tests true continues with the next ptg and keeps the value.
                if(val.isError()) context.nextPtg = next;
                else
                {
                      // The inverted form removes the condition value before it jumps.
                      if (inverted)
                         context.dropTop();
                      context.nextPtg = jumpTarget;
                }
            }
            else // drop the condition value and take the other branch
            {
                context.dropTop();
                Ptg jmp = next; // scan to the ptg just before the jump target
                while(jmp.next != jumpTarget) jmp = jmp.next;
                context.nextPtg = jmp instanceof ControlPtg?((ControlPtg)jmp).jumpTarget:jumpTarget;
            }
       }
    }

    /**
    * Writes this Ptg to a BIFF file.
    */
    @Override
    public void write(BiffWriter out)
    {
        out.writePtg(getPtgClass());
        // The class byte is followed by the value 2, then the jump.
        out.writeByte(2);
        // an inverted IF jumps from the ptg just before the jump target
        Ptg jumpFrom = jumpTarget;
        if(inverted)
        {
            jumpFrom = next;
            while(jumpFrom.next!=jumpTarget) jumpFrom = jumpFrom.next;
        }
        out.writeJump(jumpFrom,0);
    }

}
