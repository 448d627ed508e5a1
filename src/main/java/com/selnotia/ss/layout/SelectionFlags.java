package com.selnotia.ss.layout;

/**
 * A layout item with a fixed number of named boolean flags. Each flag is read and written by its
 * index.
 */
public interface SelectionFlags extends LayoutItem {

    /**
     * Returns the number of flags.
     *
     * @return the flag count.
     */
    int getFlagCount();

    /**
     * Returns an array of text attached to each flag.
     */
    String[] getFlagNames();

    /**
     * Returns the current value of a flag.
     *
     * @param fld the flag to test
     */
    boolean isFlagSet(int fld);

    /**
     * Changes the value of a flag.
     *
     * @param fld the flag to change
     * @param val its new value
     */
    void setFlagValue(int fld, boolean val);

}
