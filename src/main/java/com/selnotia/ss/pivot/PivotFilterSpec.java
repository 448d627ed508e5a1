package com.selnotia.ss.pivot;

/**
 * The settings of a row, column or page field as the pivot field API edits them: how subtotals
 * are shown, how the items are sorted, the number format and which items are hidden. A field
 * hands out a copy (PivotNodeBase.getFilterSpec) and takes the edited copy back (setFilterSpec).
 */
public interface PivotFilterSpec {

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

    SubtotalKind getSubtotalType();

    void setSubtotalType(SubtotalKind subtotalType);

    SortKind getSortType();

    void setSortType(SortKind sortType);

    NumberFormatText getNumberFormat();

    boolean isItemHidden(int index);

    void setItemHidden(int index, boolean hidden);

    /**
     * The names of the field's items, in the order of the items.
     */
    String[] getItemNames();
}
