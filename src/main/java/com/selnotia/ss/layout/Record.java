package com.selnotia.ss.layout;

/**
 * The criteria that the rows of a range are filtered by, as a list of row indexes reads them: the
 * values of the two conditions of a filter column, the column, and whether both conditions must
 * hold.
 */
public class Record {

    private final Object first;
    private final Object second;
    private final int column;
    private final boolean join;

    public Record(Object first, Object second, int column, boolean join) {
        this.first = first;
        this.second = second;
        this.column = column;
        this.join = join;
    }

    /**
     * The value of the first condition, as the filter column keeps it.
     */
    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    public int getColumn() {
        return column;
    }

    public boolean isJoin() {
        return join;
    }
}
