package com.selnotia.ss;

/**
 * An alignment of the cells of a row or column, by its code: 0 none, 4 center, 6 justify.
 */
public class Align {
    private final short code;

    public Align(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
