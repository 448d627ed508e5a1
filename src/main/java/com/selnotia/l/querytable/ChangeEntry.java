/*
 * Records a row and column with a text value and a flag that starts true, tied to the
 * ConnectionSettings given at construction.
 */
package com.selnotia.l.querytable;

public class ChangeEntry {
    public int row;
    public int column;

    public boolean flag;
    public String text;

    private ConnectionSettings mode;

    public ChangeEntry(int row, int column, ConnectionSettings mode) {
        this.row = row;
        this.column = column;
        this.mode = mode;
        this.flag = true;
    }
}
