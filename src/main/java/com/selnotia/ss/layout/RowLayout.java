package com.selnotia.ss.layout;

import java.util.ArrayList;

/**
 * The lines of a row or column area as selection rules see them: each line is a run of the data
 * it shows, by position.
 */
public class RowLayout {
    private final ArrayList<CellRun> lines = new ArrayList<CellRun>();

    /**
     * A line of the layout.
     */
    public static class CellRun {
        private final ArrayList<PivotDatum> cells = new ArrayList<PivotDatum>();

        public void addCell(PivotDatum datum) {
            cells.add(datum);
        }

        public int getCellCount() {
            return cells.size();
        }

        /**
         * The datum at the position; null past the end.
         */
        public PivotDatum cellAt(int position) {
            return position < cells.size() ? cells.get(position) : null;
        }
    }

    public void addLine(CellRun line) {
        lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }

    public CellRun lineAt(int index) {
        return lines.get(index);
    }
}
