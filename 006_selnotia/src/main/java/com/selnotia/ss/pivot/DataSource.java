package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.ss.Formula;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.NoValueException;

/**
 * Ways of pointing a pivot at its data. Each setter switches the source kind as well as storing
 * the value.
 */
public interface DataSource {
    void setQuery(SXQuery query) throws NoValueException;

    void setRange(Sheet sheet, int c1, int r1, int c2, int r2) throws NoValueException;

    void setSourceRef(Formula data) throws NoValueException;

    void setFormula(String data) throws NoValueException;

    /**
     * Kinds of data source: a cell range, a query, or the fields of an existing pivot table.
     */
    public static final class SourceType extends ShortEnum {
        public static final SourceType RANGE = new SourceType();
        public static final SourceType QUERY = new SourceType();
        public static final SourceType FIELD = new SourceType();
    }
}
