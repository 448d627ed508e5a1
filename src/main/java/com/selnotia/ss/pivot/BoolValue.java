package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A boolean item of a pivot field.
 */
public class BoolValue extends CellValue {

    public BoolValue(boolean value) {
        super((byte) 3, value ? 1.0 : 0.0);
    }

    protected BoolValue(BoolValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new BoolValue(this, ci);
    }
}
