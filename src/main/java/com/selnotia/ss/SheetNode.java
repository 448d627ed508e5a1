package com.selnotia.ss;

/**
 * The state that the sheet engine keeps for a book.
 */
public class SheetNode {

    private final Worksheet book;

    public SheetNode(Worksheet book) {
        this.book = book;
    }
}
