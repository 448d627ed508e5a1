package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueKind;

/**
 * A cell value: its type (0 empty, 1 number, 2 text, 3 boolean, 4 error), the number of a
 * number, boolean (1 or 0) or error (its code), and the text of a text value.
 */
public class ValueBase extends MutableBase
{
    public static final short EMPTY = 0;
    public static final short NUMBER = 1;
    public static final short TEXT = 2;
    public static final short BOOLEAN = 3;
    public static final short ERROR = 4;

    public short valueType;
    public double number;
    public MutableCharBuffer text;

    public ValueBase()
    {
    }

    protected ValueBase(ValueBase source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
        assign(source);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        ValueBase value = (ValueBase) source;
        valueType = value.valueType;
        number = value.number;
        text = value.text == null ? null : new MutableCharBuffer(value.text);
    }

    /**
     * Takes the value of the other one; the text is shared.
     */
    public void assign(ValueBase value)
    {
        valueType = value.valueType;
        number = value.number;
        text = value.text;
    }

    public void setText(short type, MutableCharBuffer text, double number)
    {
        this.valueType = type;
        this.text = text;
        this.number = number;
    }

    /**
     * Makes the value empty.
     */
    @Override
    public void clear()
    {
        valueType = EMPTY;
        number = 0.0;
        text = null;
    }

    public boolean isEmpty()
    {
        return valueType == EMPTY;
    }

    public boolean hasValue()
    {
        return valueType != EMPTY;
    }

    public boolean isNumeric()
    {
        return valueType == NUMBER;
    }

    /**
     * Whether the value is a text kept in the text buffer.
     */
    public boolean isString()
    {
        return valueType == TEXT && text != null;
    }

    public boolean isText()
    {
        return valueType == TEXT;
    }

    public int textLength()
    {
        return text == null ? 0 : text.count;
    }

    /**
     * Whether the cell shares its value with a formula range; a plain value does not.
     */
    public boolean isSharedFormat()
    {
        return false;
    }

    /**
     * The kind of value the cell holds; a plain value has none.
     */
    public ValueKind getKind()
    {
        return null;
    }

    /**
     * Whether the value lives in a sheet's cell table.
     */
    public boolean isSheetBacked()
    {
        return false;
    }

    /**
     * Writes the 8 bytes of the value: a number as its IEEE bits, little-endian; any other type
     * as its type byte, a 0 byte, the boolean or error byte, three 0 bytes and two 0xFF bytes.
     */
    public void writeValue(byte[] buffer, int offset)
    {
        if (valueType == NUMBER) {
            long bits = Double.doubleToLongBits(number);
            for (int i = 0; i < 8; i++)
                buffer[offset + i] = (byte) (bits >>> (8 * i));
            return;
        }
        java.util.Arrays.fill(buffer, offset, offset + 6, (byte) 0);
        buffer[offset] = (byte) (valueType == BOOLEAN ? 1 : valueType == ERROR ? 2 : valueType == TEXT ? 0 : 3);
        if (valueType == BOOLEAN || valueType == ERROR)
            buffer[offset + 2] = (byte) number;
        buffer[offset + 6] = -1;
        buffer[offset + 7] = -1;
    }
}
