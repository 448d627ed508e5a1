package com.selnotia.pool;

import java.util.ArrayList;

/**
 * The summary of the objects of a sheet, as a record stream reads it: the code page of its text,
 * the object that owns it, and the objects it lists.
 */
public class SummaryInfo {
	public short codePage;
	public CommentShapeImp owner;
	public final ArrayList<Object> entries = new ArrayList<Object>();
	/**
	 * Set once the summary has been read.
	 */
	public boolean valid;
}
