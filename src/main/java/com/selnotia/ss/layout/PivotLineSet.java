package com.selnotia.ss.layout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lines of an area by their key, so that a line built again for the same values is found
 * instead of added twice.
 */
public class PivotLineSet {
    private final HashMap<Long, ArrayList<CellRun>> lines = new HashMap<Long, ArrayList<CellRun>>();

    public void add(CellRun line) {
        Long key = Long.valueOf(line.getKey());
        ArrayList<CellRun> list = lines.get(key);
        if (list == null) {
            list = new ArrayList<CellRun>(1);
            lines.put(key, list);
        }
        list.add(line);
    }

    public void clear() {
        lines.clear();
    }

    /**
     * The line with the key, kind and extent whose first extent cells are the data given; null
     * when there is none.
     */
    public CellRun find(long key, int extent, short kind, boolean realize, CellRun.CellArray data) {
        ArrayList<CellRun> list = lines.get(Long.valueOf(key));
        if (list == null)
            return null;
        for (int i = 0; i < list.size(); i++) {
            CellRun line = list.get(i);
            if (line.getKind() != kind || line.getStoredCellCount() < extent)
                continue;
            int position = 0;
            while (position < extent && position < data.size() && line.cellAt(position) == data.get(position))
                position++;
            if (position == extent)
                return line;
        }
        return null;
    }
}
