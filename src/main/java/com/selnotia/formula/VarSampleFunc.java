/*
 * Computes the sample variance of its arguments from running totals of values, squares and count,
 * plus the first error seen. The totals live in fields, so reset must come before a new set of
 * values and finish after the last one.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

class VarSampleFunc extends CellFunc
{

    public void evaluate(Evaluator context, Operand stack[], int firstRow, int lastRow)
    {
        context.evaluateArgs(this, lastRow, firstRow, true);
    }

    @Override
    void reset()
    {
        sum = 0.0D;
        sumSq = 0.0D;
        count = 0;
        firstError = 0;
    }

    @Override
    void accumulateRef(Evaluator context, Operand stack)
    {
        // Text and booleans must convert to numbers, and an empty operand counts as 0; other kinds
        // are skipped. An error code is read from the number field, and only the first is kept.
        if(!stack.isNumber())
            if(stack.isString() || stack.isBoolean())
            {
                if(!stack.coerceToNumber(context))
                {
                    if(firstError == 0)
                        firstError = (short)(int)stack.number;
                    return;
                }
            } else
            if(stack.isError())
            {
                if(firstError == 0)
                    firstError = (short)(int)stack.number;
                return;
            } else
            if(stack.isEmpty())
                stack.number = 0.0D;
            else
                return;
        sum += stack.number;
        sumSq += stack.number * stack.number;
        count++;
    }

    @Override
    void accumulateCell(FormatEnv context, CellValue item)
    {
        // Text adds 1 to count but 0 to the totals; a boolean adds 1 when true and is counted
        // either way.
        if(item.isNumber())
        {
            sum += item.number;
            sumSq += item.number * item.number;
            count++;
        } else
        if(item.isString())
            count++;
        else
        if(item.isBoolean())
        {
            if(item.isTruthy(context, true))
            {
                sum += 1.0D;
                sumSq += 1.0D;
            }
            count++;
        } else
        if(item.isError() && firstError == 0)
            firstError = (short)(int)item.number;
    }

    @Override
    void finish(Operand stack)
    {
        // An operand that is already an error is left alone. At least two values are needed
        // because the divisor is count x (count - 1): for 1, 2 and 3 the result is (42 - 36) / 6 =
        // 1.
        if(!stack.isError())
            if(firstError != 0)
                stack.setError(firstError);
            else
            if(count <= 1)
                stack.setError((short)2);
            else
                stack.setNumber(((double)count * sumSq - sum * sum) / ((double)count * (count - 1)));
    }

    double sum;
    double sumSq;
    int count;
    short firstError;
}
