package com.selnotia.ss.layout;

/**
 * The criteria that the rows of a range are filtered by, as a list of row indexes reads them.
 */
public class Record {
}
