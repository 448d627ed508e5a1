package com.selnotia.ss;

/**
 * The drawing layer of a registry object: the order index of the object among those of its
 * sheet, and whether the drawings are hidden.
 */
public class SheetDrawings {
    /** The order index of the object among those of its sheet. */
    public int index;
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
