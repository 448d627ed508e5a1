package com.selnotia.drawing;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A drawing object drawn as a basic shape or, with type 4, a cell comment: the cell it belongs
 * to, its author, and the replies of a threaded comment.
 */
public class ThreadedCommentThread extends Shape {

	/**
	 * The replies of a threaded comment in the order they were read.
	 */
	public ArrayList comments = new ArrayList();

	/**
	 * Cell reference of a threaded comment, as the threaded comment part writes it.
	 */
	public String anchor;

	/**
	 * Unique id of the comment, in braces.
	 */
	public String uid;

	/**
	 * The shape's XML as it was read, written again when the shape is not rebuilt.
	 */
	public String rawXml;

	/**
	 * Whether the comment stays shown rather than appearing on hover.
	 */
	public boolean showAlways;

	public boolean visible;

	private int row;

	private short column;

	private String author;

	/**
	 * The type is read as the shape's kind under each name it has: kind, type, shapeType and
	 * category hold the same value.
	 */
	public ThreadedCommentThread(ShapeModel model, ShapeAnchor shapeAnchor, short type) {
		super(model, shapeAnchor, type);
		this.type = type;
		this.shapeType = type;
		this.category = type;
	}

	protected ThreadedCommentThread(ThreadedCommentThread source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new ThreadedCommentThread(this, copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		ThreadedCommentThread other = (ThreadedCommentThread) source;
		comments = new ArrayList(other.comments);
		anchor = other.anchor;
		uid = other.uid;
		rawXml = other.rawXml;
		showAlways = other.showAlways;
		visible = other.visible;
		row = other.row;
		column = other.column;
		author = other.author;
	}

	/**
	 * Gives the shape its text part.
	 */
	public void initialize() {
		createShapeText();
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public short getColumn() {
		return column;
	}

	public void setColumn(short column) {
		this.column = column;
	}

	/**
	 * Whether the comment is the one of the cell at row and col.
	 */
	public boolean covers(int row, int col) {
		return row == getRow() && col == getColumn();
	}

	/**
	 * Adds a reply read from the threaded comment part after those already read.
	 */
	public void add(ThreadedComment comment) {
		comments.add(comment);
	}

	/**
	 * The author's name; empty for a comment that was given none, as the writers take it.
	 */
	public String getAuthor() {
		return author != null ? author : "";
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCommentText() {
		return getText();
	}

	/**
	 * Gives the comment a new unique id when it has none.
	 */
	public void ensureUid() {
		if (uid == null)
			uid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	}
}
