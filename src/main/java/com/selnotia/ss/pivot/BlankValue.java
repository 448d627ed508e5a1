package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The blank (missing) item of a pivot field; a field holds at most one.
 */
public class BlankValue extends CellValue {

    public BlankValue() {
    }

    protected BlankValue(BlankValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new BlankValue(this, ci);
    }

    @Override
    public boolean isMissing() {
        return true;
    }
}
