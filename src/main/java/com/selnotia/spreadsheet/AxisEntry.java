package com.selnotia.spreadsheet;

/**
 * One shown row or column of a painter's axis: its index, the pixels it covers (start to end,
 * both included), its outline level and the state of the outline button drawn beside it.
 */
public class AxisEntry {

    public int index;

    public int start;

    public int end;

    public int level;

    /**
     * 0 for no button, 1 for the button of an expanded group, 2 for that of a collapsed group.
     */
    public int collapseState;

    /**
     * A manual page break follows the index.
     */
    public boolean pageBreak;

    public int getIndex() {
        return index;
    }
}
