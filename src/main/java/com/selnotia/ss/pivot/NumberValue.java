package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A number item of a pivot field.
 */
public class NumberValue extends CellValue {

    public NumberValue(double value) {
        super((byte) 1, value);
    }

    protected NumberValue(NumberValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new NumberValue(this, ci);
    }
}
