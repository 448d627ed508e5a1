package com.selnotia.ss;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing layer of a registry object: the order index of the object, its items, and whether
 * the drawings are hidden.
 */
public class SheetDrawings {
    /** The order index of the object among those of its sheet. */
    public int index;
    private boolean hidden;
    private final List<CellBase> items = new ArrayList<CellBase>();

    public int getItemCount() {
        return items.size();
    }

    public CellBase getItem(int i) {
        return items.get(i);
    }

    public void addItem(CellBase item) {
        items.add(item);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
