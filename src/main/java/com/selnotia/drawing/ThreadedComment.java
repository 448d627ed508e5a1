package com.selnotia.drawing;

import com.selnotia.spreadsheet.CellRange2;

import java.util.Calendar;

/**
 * One comment or reply of a threaded comment, as the threaded comment part holds it: its id, the
 * id of the comment it answers, its author's person id, its date, its cell range and its text.
 */
public class ThreadedComment {
	public String id;
	public String parentId;
	public String personId;
	public Calendar date;
	public CellRange2 range;
	public String text;

	public ThreadedComment(String id, String parentId, String personId, Calendar date, CellRange2 range, String text) {
		this.id = id;
		this.parentId = parentId;
		this.personId = personId;
		this.date = date;
		this.range = range;
		this.text = text;
	}
}
