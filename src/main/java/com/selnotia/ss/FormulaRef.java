package com.selnotia.ss;

import com.selnotia.spreadsheet.Bound;

/**
 * Common interface implemented by objects which reference cell ranges in an {@link SheetContainer}.
 */
public interface FormulaRef extends Bound {

    void setUsed();

    boolean matchesRef(FormulaRef other);

    /**
     * Resolution starts from the given sheet and yields a CellHit.
     */
    CellHit resolve(Worksheet initial);

    String getRefName();
}
