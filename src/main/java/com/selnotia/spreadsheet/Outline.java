package com.selnotia.spreadsheet;

import java.util.ArrayList;

/**
 * The outline groups of the rows, or of the columns, of a sheet, as read from the outline levels
 * of the sheet's runs. A group at level n is a longest range of indexes whose level is n or
 * more; its startIndex and endIndex are the indexes just outside it, where the summary row or
 * column sits (before the group or after it). Groups are kept in order of their first index,
 * outer groups before the groups inside them.
 */
public class Outline {

    /**
     * Whether summary rows or columns follow their details.
     */
    public boolean summaryAfter;

    /**
     * The position of the last group; -1 when there are none.
     */
    public int lastGroup = -1;

    private final SheetImpl sheet;

    private final boolean rows;

    private final ArrayList<SpanEntry> groups = new ArrayList<SpanEntry>();

    public Outline(SheetImpl sheet, boolean rows) {
        this.sheet = sheet;
        this.rows = rows;
    }

    /**
     * Reads the groups again from the sheet's runs.
     */
    public void update() {
        RowIndex index = rows ? sheet.rowInfo : sheet.colInfo;
        summaryAfter = !index.summaryBeforeDetail;
        groups.clear();
        // open[level] is the group of that level that the runs read so far leave open.
        ArrayList<SpanEntry> open = new ArrayList<SpanEntry>();
        for (RowInfo run = index.getFirstNode(); run != null; run = run.next) {
            int level = run.outlineLevel;
            for (int depth = open.size(); depth > level; depth--) {
                open.remove(depth - 1);
            }
            for (int depth = 0; depth < open.size(); depth++) {
                open.get(depth).endIndex = run.lastIndex + 1;
            }
            for (int depth = open.size() + 1; depth <= level; depth++) {
                SpanEntry group = new SpanEntry(run.firstIndex - 1, run.lastIndex + 1, depth);
                groups.add(group);
                open.add(group);
            }
        }
        lastGroup = groups.size() - 1;
    }

    public SpanEntry getGroup(int position) {
        return groups.get(position);
    }

    public int getLevel(int position) {
        return groups.get(position).level;
    }

    /**
     * The position of the innermost group holding the index; -1 when no group holds it.
     */
    public int findGroup(int index) {
        int found = -1;
        for (int i = 0; i <= lastGroup; i++) {
            SpanEntry group = groups.get(i);
            if (group.startIndex >= index) {
                break;
            }
            if (index < group.endIndex && (found < 0 || group.level > groups.get(found).level)) {
                found = i;
            }
        }
        return found;
    }

    /**
     * The position of the innermost group holding the index; past lastGroup when no group holds
     * it.
     */
    public int findOuterGroup(int index) {
        int found = findGroup(index);
        return found < 0 ? lastGroup + 1 : found;
    }
}
