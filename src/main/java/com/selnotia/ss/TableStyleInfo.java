package com.selnotia.ss;

/**
 * The style settings of a table: the name of its style and which stripes and special columns it
 * shows.
 */
public class TableStyleInfo {
    public String name;
    public boolean showFirstColumn;
    public boolean showLastColumn;
    public boolean showRowStripes;
    public boolean showColumnStripes;
}
