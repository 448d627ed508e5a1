package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.RangeTarget;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The page field area of a pivot table: each field shows its selected value in a cell of its
 * own, the target of the field.
 */
public class DataFieldArea extends DataArea {
    private final ArrayList<RangeTarget> targets = new ArrayList<RangeTarget>();

    public DataFieldArea(PivotTable table) {
        super(table, "Drop Page Fields Here");
    }

    @Override
    protected short getAxisKind() {
        return 3;
    }

    /**
     * The value cell of each field, in field order.
     */
    public ArrayList<RangeTarget> getTargets() {
        return targets;
    }

    @Override
    protected void refreshLayout() throws com.selnotia.util.SheetException {
        super.refreshLayout();
        targets.clear();
        CellRange3 range = getRange();
        for (int i = 0; i < getSize(); i++)
            targets.add(new CellRange3(range.getFirstRow() + i, range.getFirstCol(), range.getFirstRow() + i,
                    range.getFirstCol()));
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new DataFieldArea(getTable());
    }
}
