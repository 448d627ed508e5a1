package com.selnotia.ss.layout;

/**
 * The position of a record being read into pivot selections: the kind of selection it describes
 * (0 whole table, 1 a field set or a dimension, 2 basic, 3 plain, 4 whole area, 5 a field cell,
 * 6 read as 0).
 */
public class SelectionCursor {
    private int type;

    public SelectionCursor(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
