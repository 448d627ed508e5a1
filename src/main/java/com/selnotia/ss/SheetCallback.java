/*
 * Looks up an index for a sheet node, attaches nodes, reports a count and exposes the sheet model.
 */
package com.selnotia.ss;

import com.selnotia.model.SheetModel;
import com.selnotia.registry.SheetNode;

public interface SheetCallback {
    public int findIndex(SheetNode sheet, int callerCount,
            int destinationIndex);

    public void attach(SheetNode sheet);

    public int count();

    public SheetModel getSheetModel();

}
