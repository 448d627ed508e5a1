package com.selnotia.spreadsheet;

/**
 * The selection of a sheet view as its borders are worked out: the selected ranges, the ranges
 * being selected at the moment (drawn as a preview), the active cell, and whether the selection is
 * active; an inactive one is not drawn.
 */
public class ViewSettings extends Dimension2 {

    protected final CellPosition activeCell = new CellPosition();

    private final Dimension2 selectedRanges = new Dimension2(null);

    private boolean active = true;

    public ViewSettings() {
        super(null);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The ranges being selected at the moment, drawn over the selection as a preview.
     */
    public Dimension2 getSelectedRanges() {
        return selectedRanges;
    }

    public int getActiveRow() {
        return activeCell.row;
    }

    public int getActiveCol() {
        return activeCell.col;
    }
}
