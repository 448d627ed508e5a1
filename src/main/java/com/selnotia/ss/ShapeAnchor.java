package com.selnotia.ss;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Cell anchor of a drawing object: its first and last cell, with offsets into those cells
 * (dx in 1/1024 of the column width, dy in 1/256 of the row height), and how it follows the
 * cells when they move or change size.
 */
public class ShapeAnchor extends AbstractValue implements com.selnotia.drawing.ShapeAnchor {

	public short dx1;

	public short dx2;

	public short dy1;

	public short dy2;

	public boolean moveWithCells;

	public boolean sizeWithCells;

	public boolean fixedSize;

	private int row1;

	private int col1;

	private int row2;

	private int col2;

	public ShapeAnchor() {
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new ShapeAnchor();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyFrom((ShapeAnchor) source);
	}

	public void copyFrom(ShapeAnchor other) {
		dx1 = other.dx1;
		dx2 = other.dx2;
		dy1 = other.dy1;
		dy2 = other.dy2;
		moveWithCells = other.moveWithCells;
		sizeWithCells = other.sizeWithCells;
		fixedSize = other.fixedSize;
		row1 = other.row1;
		col1 = other.col1;
		row2 = other.row2;
		col2 = other.col2;
	}

	public int getFirstRow() {
		return row1;
	}

	public int getFirstCol() {
		return col1;
	}

	public int getLastRow() {
		return row2;
	}

	public int getLastCol() {
		return col2;
	}

	public void setRow1(int row) {
		row1 = row;
	}

	public void setCol1(int col) {
		col1 = col;
	}

	public void setRow2(int row) {
		row2 = row;
	}

	public void setCol2(int col) {
		col2 = col;
	}

	public void setFirstRow(int row) {
		row1 = row;
	}

	public void setFirstCol(int col) {
		col1 = col;
	}

	public void setLastRow(int row) {
		row2 = row;
	}

	public void setLastCol(int col) {
		col2 = col;
	}
}
