/*
 * Contract for choosing where pivot data comes from: a query, a sheet range given by four
 * coordinates, an already compiled reference object, or formula text; SourceType names the modes.
 */
package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

public interface DataSource {
    void setQuery(SXQuery query) throws NoValueException;

    void setRange(Sheet sheet, int c1, int r1, int c2, int r2) throws XlsException;

    void setSourceRef(DrawObject data) throws XlsException;

    void setFormula(String data) throws XlsException;

    /**
     * Identity constants for the source mode; QueryController compares them by reference to decide
     * how a table is attached or cloned.
     */
    public static final class SourceType extends ShortEnum {
        public static final SourceType RANGE = new SourceType();
        public static final SourceType QUERY = new SourceType();
        public static final SourceType FIELD = new SourceType();
    }
}
