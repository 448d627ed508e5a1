package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * An error item of a pivot field. Its code is the error code of a value (1 #NULL! to 7 #N/A);
 * a code read from a file in its file form is converted first.
 */
public class StringValue extends CellValue {

    /**
     * With convert, code is a file error code (0, 7, 15 ... 42) and is stored as the error code
     * it stands for; without, it is stored as given.
     */
    public StringValue(int code, boolean convert) {
        super((byte) 4, convert ? toFormatCode((short) code) : code);
    }

    protected StringValue(StringValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new StringValue(this, ci);
    }

    public int getCode() {
        return (int) number;
    }
}
