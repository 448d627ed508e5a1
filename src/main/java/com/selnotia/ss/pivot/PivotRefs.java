package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.ss.CellRange;
import com.selnotia.util.RecordException;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.XlsException;

/**
 * A1 range references of pivot definitions ("A1:C20"), parsed with the reference parser. A text
 * that is no reference is an invalid file.
 */
final class PivotRefs {

    private PivotRefs() {
    }

    static CellRange parseCellRange(String text) throws XlsException {
        try {
            return new ReferenceParser().parseRange(text);
        } catch (RecordException e) {
            throw new XlsException(e);
        }
    }

    static CellRange2 parseRange(String text) throws XlsException {
        CellRange r = parseCellRange(text);
        return new CellRange2(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
    }
}
