package com.selnotia.ss.pivot;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * The settings of a row, column or page field as the pivot field API edits them: how subtotals
 * are shown, how the items are sorted, the number format and which items are hidden. A field
 * hands out a copy (PivotNodeBase.getFilterSpec) and takes the edited copy back (setFilterSpec).
 */
public class PivotFilterSpec {

    /** Subtotals: none, the automatic one, or the functions chosen for the field. */
    public enum SubtotalKind {
        NONE, AUTOMATIC, CUSTOM
    }

    /** Order of the items: as the data source has them, ascending, descending or as placed. */
    public enum SortKind {
        AUTO, ASCENDING, DESCENDING, MANUAL
    }

    /**
     * The number format code of the field's items, as text.
     */
    public static class NumberFormatText {
        private String format;

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    private SubtotalKind subtotalType = SubtotalKind.AUTOMATIC;
    private SortKind sortType = SortKind.MANUAL;
    private final NumberFormatText numberFormat = new NumberFormatText();
    private final BitSet hiddenItems = new BitSet();
    private final ArrayList<String> itemNames = new ArrayList<String>();

    public SubtotalKind getSubtotalType() {
        return subtotalType;
    }

    public void setSubtotalType(SubtotalKind subtotalType) {
        this.subtotalType = subtotalType;
    }

    public SortKind getSortType() {
        return sortType;
    }

    public void setSortType(SortKind sortType) {
        this.sortType = sortType;
    }

    public NumberFormatText getNumberFormat() {
        return numberFormat;
    }

    public boolean isItemHidden(int index) {
        return hiddenItems.get(index);
    }

    public void setItemHidden(int index, boolean hidden) {
        hiddenItems.set(index, hidden);
    }

    /**
     * The names of the field's items, in the order of the items.
     */
    public String[] getItemNames() {
        return itemNames.toArray(new String[itemNames.size()]);
    }

    public void setItemName(int index, String name) {
        while (itemNames.size() <= index)
            itemNames.add(null);
        itemNames.set(index, name);
    }
}
