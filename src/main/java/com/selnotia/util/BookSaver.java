package com.selnotia.util;

/**
 * Saves a workbook to a file of one format: save writes it, close releases what the saver
 * opened.
 */
public abstract class BookSaver
{
    /**
     * Writes the workbook; false when the writing failed.
     */
    public abstract boolean save() throws Exception;

    public abstract void close() throws Exception;
}
