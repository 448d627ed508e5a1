/*
 * Parses one criteria operand into a comparison operator (op) and a value (result), then tests
 * cell values against them. setCriteria must run before matches, which reads op, result and
 * matchedArray as setCriteria left them. Text criteria may start with one of the prefixes in
 * patterns; the rest is parsed as a value, or kept as text when it does not parse.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatReader;

class CriteriaMatcher
{

    CriteriaMatcher(FormatEnv context)
    {
        matchedArray = false;
        result = new CellValue();
        matcher = new FormatReader(context);
        ctx = context;
    }

    void setCriteria(Operand s)
    {
        matchedArray = false;
        result.clear();
        matcher.setText("");
        short arrType = s.typeCode();
        // Equality, index 4, is the default when no prefix is found or the operand is not text.
        op = 4;
        if(s.isNumber())
        {
            result.setNumber(s.number);
        } else
        if(s.isBoolean())
        {
            result.setBoolean(s.getBoolean());
        } else
        if(s.isError())
        {
            result.setError(s.getErrorCode());
        } else
        if(!s.isEmpty())
        {
            matcher.load(s.text);
            // Two-character prefixes are tried before the single characters they begin with, so
            // <=5 is read as index 0 and not as < followed by =5.
            for(short i = 0; i < 6; i++)
                if(matcher.consumePrefix(patterns[i]))
                {
                    op = i;
                    break;
                }

            // If the remainder does not evaluate as a value, an empty remainder with no text gives
            // an empty criterion; anything else becomes a text criterion.
            if(!result.evaluateToken(ctx, matcher, null))
                if(result.text == null && matcher.remaining() == 0)
                    result.setEmpty();
                else
                    result.setTextToken(matcher);
        } else
        {
            result.setEmpty();
        }
        // A numeric value parsed from an operand of typeCode 2 also keeps the token text and sets
        // matchedArray. This lets matches compare it with text cells as text before comparing as a
        // number.
        if(arrType == 2 && result.isNumber())
        {
            result.setTextToken(matcher);
            result.setType((short)1);
            matchedArray = true;
        }
    }

    boolean matches(CellValue val, boolean excel97)
    {
        // The early checks run in order. Equal error codes match. An empty equality criterion
        // matches a missing or empty value. Any other empty criterion rejects a missing value. An
        // empty criterion matches a zero-length string.
        if(result.isError() && val != null && val.isError() && result.getErrorCode() == val.getErrorCode())
            return true;
        if(result.isEmpty() && (val == null || val.isEmpty()) && op == 4)
            return true;
        if(result.isEmpty() && val == null)
            return false;
        if(result.isEmpty() && val.isString() && val.text.length() <= 0)
            return true;
        if(val.isString() && matchedArray && op == 4)
        {
            result.setType((short)2);
            if(0 == val.compareValues(ctx, result))
                return true;
            else
                result.setType((short)1);
        }
        // A numeric criterion with any operator other than equality never matches text or a
        // boolean.
        if(result.isNumber() && (val.isString() || val.isBoolean()) && op != 4)
            return false;
        if(result.isNumber() && (val.isString() || val.isBoolean()) && op == 1)
        {
            System.out.println(" " + op + " " + result.number + " " + val.text.toString());
        }
        if(val.isEmpty())
        {
            return false;
        }
        // resolve may change the caller's value type, so the original type is saved and restored
        // before every later return.
        byte oldType = val.type;
        if(result.isNumber())
            val.resolve(ctx);
        if(val.type != result.type)
        {
            // On a type mismatch only <> can match; with excel97 set it also needs a criterion of
            // type 1 and a value originally of type 2.
            if(excel97)
            {
                boolean eq = false;
                if(op == 2 && result.type == 1 && oldType == 2)
                    eq = true;
                val.type = oldType;
                return eq;
            } else
            {
                boolean eq = op == 2;
                val.type = oldType;
                return eq;
            }
        }
        // cmp orders the value against the criterion. For <=5 and a value of 3, cmp is negative,
        // so case 0 returns true.
        int cmp = val.compareValues(ctx, result);
        switch(op)
        {
        case 0: // '\0'
            boolean le = cmp <= 0;
            val.type = oldType;
            return le;

        case 1: // '\001'
            boolean ge = cmp >= 0;
            val.type = oldType;
            return ge;

        case 2: // '\002'
            boolean neq = cmp != 0;
            val.type = oldType;
            return neq;

        case 3: // '\003'
            boolean lt = cmp < 0;
            val.type = oldType;
            return lt;

        case 4: // '\004'
            boolean eq = cmp == 0;
            val.type = oldType;
            return eq;

        default:
            boolean gt = cmp > 0;
            val.type = oldType;
            return gt;
        }
    }

    boolean matchedArray;
    short op;
    CellValue result;
    FormatReader matcher;
    FormatEnv ctx;
    // operator prefixes: "<=", ">=", "<>", "<", "=", ">"
    static final short patterns[][] = {
        new short[] {
            60, 61
        }, new short[] {
            62, 61
        }, new short[] {
            60, 62
        }, new short[] {
            60
        }, new short[] {
            61
        }, new short[] {
            62
        }
    };

}
