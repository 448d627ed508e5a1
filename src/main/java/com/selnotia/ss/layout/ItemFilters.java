package com.selnotia.ss.layout;

/**
 * The item filters of a pivot table.
 */
public final class ItemFilters {

    private ItemFilters() {
    }

    /**
     * Checks partial lines of an area against the filters of the table: a line passes when
     * none of its values up to the level is filtered out.
     */
    public static class RangeSearcher {
        private final PivotTable table;

        public RangeSearcher(PivotTable table) {
            this.table = table;
        }

        public PivotTable getTable() {
            return table;
        }

        public boolean matches(PivotFieldArea area, CellRun.CellArray line, int level) {
            for (int i = 0; i <= level && i < line.size(); i++) {
                Object datum = line.get(i);
                if (datum instanceof PivotValue && ((PivotValue) datum).isFiltered() && !table.showsAllItems())
                    return false;
            }
            return true;
        }
    }
}
