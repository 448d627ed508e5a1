package com.selnotia.formula;

import com.selnotia.ss.Book;

/**
 * The workbook that the references of a formula are read in, and whether it is an add-in.
 */
public class NameContext {
    public Book book;
    public boolean isAddin;
}
