/*
 * Adds one option, format id 92, to a value format, standing for a cell's shrink-to-fit setting.
 * readFrom sets the option from a cell format and applyTo writes it back. lookupOption maps id 92
 * to the shared FLAG_KEY instance that applyTo compares against.
 */
package com.selnotia.chart;

import com.selnotia.format.FormatOwner;
import com.selnotia.format.NumberType;
import com.selnotia.format.ValueFormat;
import com.selnotia.format.CellFormat;
import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;

public class BoolOptionRecord extends ValueFormat implements NumberType {
    public static final NumberType.FormatKey FLAG_KEY = new NumberType.FormatKey((short) 92);

    public BoolOptionRecord(FormatOwner formatOwner) {
        super(formatOwner);
    }

    @Override
    public Mutable newInstance(Pooled copyinfo) {
        return new BoolOptionRecord((Update) UpdateCopier.getCopy(copyinfo));
    }

    @Override
    public void copy(Const child, Pooled copyinfo) {
        super.copy(child, copyinfo);
    }

    @Override
    public void applyTo(CellFormat cellFormat) {
        super.applyTo(cellFormat);
        // Shrink-to-fit is changed only when the option mask flag is set. The == test works
        // because id 92 always resolves to the single FLAG_KEY object.
        if (hasFlag(optionMask)) {
            cellFormat.setShrinkToFit(getOption() == FLAG_KEY);
        }
    }

    @Override
    public void readFrom(CellFormat cellFormat) throws BadRefException {
        super.readFrom(cellFormat);
        // Only a true setting changes the option; when it is false, whatever super.readFrom set
        // stays.
        if (cellFormat.isShrinkToFit()) {
            setOption(FLAG_KEY);
        }
    }

    @Override
    public NumberType.FormatKey lookupOption(short formatId) {
        switch (formatId) {
            case 92:
                return FLAG_KEY;
            default:
                return super.lookupOption(formatId);
        }
    }
}
