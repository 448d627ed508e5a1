/*
 * Holds one constant operand: text in a char array when type is 2, otherwise a double in number
 * whose kind type gives. The same fields drive evaluation (a copy pushed onto the evaluator
 * stack), hashing, text rendering and binary writing. For binary writing, the opcode chosen at
 * construction picks the record form.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

public class ConstToken extends FormulaToken
{

    @Override
    public FormulaToken copyFor(CopyContext context)
    {
        // Only the text array reference is copied, so the copy shares its characters with this
        // token.
        ConstToken copy = new ConstToken(getOpcode(), getIndex());
        copy.number = number;
        copy.text = text;
        copy.type = type;
        return copy;
    }

    @Override
    public boolean sameAs(FormulaToken ptg)
    {
        if(!super.sameAs(ptg))
            return false;
        ConstToken constTok = (ConstToken)ptg;
        if(type != constTok.type)
            return false;
        // Text compares length first, then each character from the end; other types compare the
        // double directly.
        if(type == 2)
        {
            if(text.length != constTok.text.length)
                return false;
            int i = text.length;
            do
            {
                if(--i < 0)
                    break;
                if(text[i] != constTok.text[i])
                    return false;
            } while(true);
        } else
        if(number != constTok.number)
        {
            return false;
        }
        return true;
    }

    @Override
    public void apply(Evaluator context)
    {
        context.nextToken = next;
        Operand value = context.push();
        // The assignment copies type into the pushed operand before the test; text is then loaded
        // through initText and appendRange.
        if((value.type = type) != 2)
            value.number = number;
        else
            value.initText(text.length).appendRange(text, 0, text.length);
        context.nextToken = next;
    }

    @Override
    public void writeTo(ArrayFormula hb)
    {
        super.writeTo(hb);
        if(type == 2)
        {
            // Text hashes each character from last to first. A number hashes only its truncated
            // int part, so 1.0 and 1.5 add the same value.
            int i = text.length;
            while(i-- > 0) 
                hb.writeInt(text[i]);
        } else
        {
            hb.writeInt((int)number);
        }
    }

    public ConstToken(short type, int flags)
    {
        super(type, flags);
    }

    public ConstToken(CellValue item, int flags)
    {
        // The opcode follows the value kind: 31 for numbers, 23 for text, 29 for booleans, 28 for
        // errors and 22 for anything else.
        super(item.isNumber() ? 31 : item.isString() ? 23 : item.isBoolean() ? 29 : (short)(item.isError() ? 28 : 22), flags);
        if((type = item.type) == 2)
            text = item.text.toString().toCharArray();
        else
            number = item.number;
    }

    @Override
    public void render(RenderContext ctx)
    {
        CellValue val = ctx.scratch;
        if(type != 2)
        {
            val.type = type;
            val.number = number;
        } else
        {
            val.initText(text.length).appendRange(text, 0, text.length);
        }
        boolean isStr = val.isString();
        TextBuffer output = ctx.buffers[++ctx.top];
        if(isStr)
        {
            output.append('\"');
            for(int i = 0; i < val.text.length(); i++)
            {
                char c = val.text.chars[i];
                // An embedded double quote is written twice, so a text of a"b renders as "a""b".
                if(c == '\"')
                    output.append('\"');
                output.append(c);
            }

            output.append('\"');
        } else
        if((ctx.flags & 0x40000) != 0)
        {
            output.append('#');
            output.append('#');
            output.append(number);
        } else
        {
            val.format(output, ctx.context.ctx, ctx.formatInfo);
        }
    }

    @Override
    public void write(BiffStream writer)
    {
        switch(getOpcode())
        {
        case 31: // '\037'
            // whole numbers in 0..65535 are written as the shorter integer token
            int in = (int)number & 0xffff;
            // For example, 42.0 gives in = 42 and takes the short form. 70000.0 masks to 4464 and
            // 2.5 truncates to 2, so both of those are written as doubles.
            if(in == number)
            {
                writer.writeIndexByte((short)30);
                writer.writeShort(in);
            } else
            {
                writer.writeIndexByte((short)31);
                writer.writeDouble(number);
            }
            break;

        case 29: // '\035'
            writer.writeIndexByte((short)29);
            writer.writeByte(number != 0.0D ? 1 : 0);
            break;

        case 28: // '\034'
            writer.writeIndexByte((short)28);
            writer.writeByte((int)CellValue.fromFormatCode((short)(int)number));
            break;

        case 23: // '\027'
            writer.writeIndexByte((short)23);
            writer.writeString(text, false);
            break;

        // Opcode 22 and any other code write no bytes.
        default:
            break;
        }
    }

    public double number;
    public char text[];
    public byte type;
}
