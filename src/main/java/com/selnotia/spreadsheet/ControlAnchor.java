package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Anchor class used with shapes.
 */
public class ControlAnchor extends AnchorBase implements ShapeAnchor {

	public boolean moveWithCells, sizeWithCells;

	/**
	 * How a drawing part places the shape: a fixed size keeps it from resizing with its cells
	 * (one-cell anchor), and a fixed position as well keeps it from moving (absolute anchor).
	 */
	public boolean fixedSize, fixedPosition;

	/**
	 * Offsets in EMUs of the start and end cells (left, top for the start, right, bottom for the
	 * end) as a drawing part gave them, written again as they are; null when they are to be
	 * computed from the anchor.
	 */
	public com.selnotia.style.IntRect offsets;

	/**
	 * Positions are derived from the sheet layouts by computeAnchor. They are refreshed only when
	 * sizeWithCells is set.
	 */
	public long left;
	public long top;

	public long width;
	public long height;

	public com.selnotia.style.IntRect placement;

	/**
	 * Whether a change of rows (placementLocked) or of columns (topLocked) at the line just after
	 * the first row or column of the anchor still touches the anchor, so that its position is
	 * captured before the change.
	 */
	public boolean placementLocked, topLocked;

	public ControlAnchor() {
	}

	public ControlAnchor(AnchorRecord source, SheetImpl sheet) {
		this();
		loadFrom(source, sheet);
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo) {
		return new ControlAnchor();
	}

	@Override
	public void copy(Const obj, CopyInfo copyinfo) {
		super.copy(obj, copyinfo);
		ControlAnchor other = (ControlAnchor) obj;
		moveWithCells = other.moveWithCells;
		sizeWithCells = other.sizeWithCells;
		fixedSize = other.fixedSize;
		fixedPosition = other.fixedPosition;
		placementLocked = other.placementLocked;
		topLocked = other.topLocked;
		offsets = other.offsets != null ? new com.selnotia.style.IntRect(other.offsets) : null;
		// A null placement in the source leaves this anchor's placement as it was. Otherwise it is
		// assigned into the existing instance, or into a new one when this anchor has none.
		if (other.placement != null) {
			if (placement == null) {
				placement = new com.selnotia.style.IntRect();
			}
			placement.assign(other.placement);
		}
	}

	public void loadFrom(AnchorRecord source, SheetImpl sheet) {
		super.readFrom(source);
		moveWithCells = source.moveWithCells;
		sizeWithCells = source.sizeWithCells;
	}

	/**
	 * Captures absolute positions from the cell coordinates so that applyAnchor can rebuild the
	 * cells after a layout change. Example: last column at position 300 and left at 100 give a
	 * width of 200.
	 */
	public void computeAnchor(SheetImpl sheet) {
		if (!sizeWithCells)
			return;
		left = sheet.colInfo.scaledOffset(getFirstColumn(), firstColumnOffset);
		top = sheet.rowInfo.scaledOffset(getFirstRow(), firstRowOffset);
		width = sheet.colInfo.scaledOffset(getLastColumn(), lastColumnOffset) - left;
		height = sheet.rowInfo.scaledOffset(getLastRow(), lastRowOffset) - top;
	}

	/**
	 * Must follow computeAnchor, because it reads the left, top, width and height stored there.
	 * With moveWithCells the first cell is re-derived from the stored left and top. Otherwise the
	 * first cell is kept and left and top are re-read from it. In both cases the end cell is found
	 * from left + width and top + height, so the size is preserved.
	 */
	public void applyAnchor(SheetImpl sheet) {
		if (!sizeWithCells)
			return;
		if (moveWithCells) {
			sheet.colInfo.locate(left);
			setFirstColumn(sheet.colInfo.index);
			// Layout offsets are narrowed to short when stored.
			firstColumnOffset = (short) sheet.colInfo.offset;

			sheet.rowInfo.locate(top);
			setFirstRow(sheet.rowInfo.index);
			firstRowOffset = (short) sheet.rowInfo.offset;
		} else {
			left = sheet.colInfo.scaledOffset(getFirstColumn(), firstColumnOffset);
			top = sheet.rowInfo.scaledOffset(getFirstRow(), firstRowOffset);
		}

		sheet.colInfo.locate(left + width);
		setLastColumn(sheet.colInfo.index);
		lastColumnOffset = (short) sheet.colInfo.offset;

		sheet.rowInfo.locate(top + height);
		setLastRow(sheet.rowInfo.index);
		lastRowOffset = (short) sheet.rowInfo.offset;
	}

	/**
	 * Keeps the first cell and places the end width and height away from it.
	 */
	public void applySize(SheetImpl sheet) {
		left = sheet.colInfo.scaledOffset(getFirstColumn(), firstColumnOffset);
		top = sheet.rowInfo.scaledOffset(getFirstRow(), firstRowOffset);

		sheet.colInfo.locate(left + width);
		setLastColumn(sheet.colInfo.index);
		lastColumnOffset = (short) sheet.colInfo.offset;

		sheet.rowInfo.locate(top + height);
		setLastRow(sheet.rowInfo.index);
		lastRowOffset = (short) sheet.rowInfo.offset;
	}

	/**
	 * The whole anchor shifts by rows and columns; the offsets stay unchanged.
	 */
	public void move(int rows, int columns) {
		setFirstRow(getFirstRow() + rows);
		setFirstColumn(getFirstColumn() + columns);
		extend(rows, columns);
	}

	/**
	 * Only the last row and column shift; their offsets stay unchanged.
	 */
	public void extend(int rows, int columns) {
		setLastRow(getLastRow() + rows);
		setLastColumn(getLastColumn() + columns);
	}

	public void setStartRow(int row) {
		super.setFirstRow(row);
		firstRowOffset = 0;
	}

	public void setStartColumn(int column) {
		super.setFirstColumn(column);
		this.firstColumnOffset = 0;
	}

	/**
	 * Stores the following row with offset 0, so the shape ends exactly at the bottom of the given
	 * row. Example: setEndRow(4) stores last row 5 with offset 0.
	 */
	public void setEndRow(int row) {
		super.setLastRow(row + 1);
		lastRowOffset = 0;
	}

	public void setEndColumn(int column) {
		super.setLastColumn(column + 1);
		lastColumnOffset = 0;
	}

	/**
	 * Places the anchor from the start of column left and row top to the start of column right
	 * and row bottom, with all offsets 0.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		setFirstColumn(left);
		setFirstRow(top);
		setLastColumn(right);
		setLastRow(bottom);
		firstColumnOffset = 0;
		firstRowOffset = 0;
		lastColumnOffset = 0;
		lastRowOffset = 0;
	}

	/**
	 * Places the anchor at cell coordinates whose whole part is the column or row and whose
	 * fraction is the offset into it, in 1024ths of a column and 256ths of a row. Example: x1 2.5
	 * gives column 2 with offset 512.
	 */
	public void setPosition(double x1, double y1, double x2, double y2) {
		setFirstColumn((int) x1);
		setFirstRow((int) y1);
		setLastColumn((int) x2);
		setLastRow((int) y2);
		firstColumnOffset = (short) Math.round((x1 - (int) x1) * 1024);
		firstRowOffset = (short) Math.round((y1 - (int) y1) * 256);
		lastColumnOffset = (short) Math.round((x2 - (int) x2) * 1024);
		lastRowOffset = (short) Math.round((y2 - (int) y2) * 256);
	}

	/**
	 * The left edge in cell coordinates, as setPosition takes it: the first column with its
	 * offset as a fraction.
	 */
	public double getX1() {
		return getFirstColumn() + firstColumnOffset / 1024.0;
	}

	public double getY1() {
		return getFirstRow() + firstRowOffset / 256.0;
	}

	public double getX2() {
		return getLastColumn() + lastColumnOffset / 1024.0;
	}

	public double getY2() {
		return getLastRow() + lastRowOffset / 256.0;
	}

	public boolean isPlacementLocked() {
		return placementLocked;
	}

	public boolean isTopLocked() {
		return topLocked;
	}

	/**
	 * The start of the anchor along the axis of region, as computeAnchor captured it: its top on
	 * the row axis, its left on the column axis.
	 */
	public long getStart(com.selnotia.format.SpatialIndex.Entry region) {
		return region.isRows() ? top : left;
	}

	/**
	 * The end of the anchor along the axis of region, as computeAnchor captured it.
	 */
	public long getEnd(com.selnotia.format.SpatialIndex.Entry region) {
		return region.isRows() ? top + height : left + width;
	}

	/**
	 * The area the anchor covers, from the width and height computeAnchor captured.
	 */
	public long getExtent() {
		return width * height;
	}

	/**
	 * Moves the anchor to rect, given in cell coordinates as setPosition takes them.
	 */
	public void applyFormat(com.selnotia.style.DoubleRect rect) {
		setPosition(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * The number of cells of the anchor that lie within the rows and columns of rect, with the
	 * same offset-0 rule as intersects for the last row and column.
	 */
	public long getSize(com.selnotia.style.DoubleRect rect) {
		int lastRow = lastRowOffset != 0 ? getLastRow() : getLastRow() - 1;
		int lastColumn = lastColumnOffset != 0 ? getLastColumn() : getLastColumn() - 1;
		long rows = Math.min(lastRow, (int) rect.bottom) - Math.max(getFirstRow(), (int) rect.top) + 1;
		long columns = Math.min(lastColumn, (int) rect.right) - Math.max(getFirstColumn(), (int) rect.left) + 1;
		return rows > 0 && columns > 0 ? rows * columns : 0;
	}

	/**
	 * Puts the anchor into rect in cell coordinates, as getX1, getY1, getX2 and getY2 give them.
	 */
	public void writeTo(com.selnotia.style.DoubleRect rect) {
		rect.setBounds(getX1(), getY1(), getX2(), getY2());
	}

	/**
	 * Whether the anchor meets the rows and columns of rect.
	 */
	public boolean isSet(com.selnotia.style.DoubleRect rect) {
		return intersects((int) rect.top, (int) rect.left, (int) rect.bottom, (int) rect.right);
	}

	/**
	 * Whether the anchor lies within the rows and columns of rect.
	 */
	public boolean hasValue(com.selnotia.style.DoubleRect rect) {
		return contains((int) rect.top, (int) rect.left, (int) rect.bottom, (int) rect.right);
	}

	/**
	 * A last row or column with offset 0 ends at that line's leading edge, so the one before it is
	 * the last occupied. Example: last row 5 with offset 0 occupies rows up to 4.
	 */
	@Override
	public boolean intersects(int minRow, int minColumn, int maxRow, int maxColumn) {
		return minRow <= (lastRowOffset != 0 ? getLastRow() : getLastRow() - 1) && maxRow >= getFirstRow()
				&& minColumn <= (lastColumnOffset != 0 ? getLastColumn() : getLastColumn() - 1) && maxColumn >= getFirstColumn();
	}

	/**
	 * Uses the same offset-0 rule as intersects for the last row and column.
	 */
	@Override
	public boolean contains(int minRow, int minColumn, int maxRow, int maxColumn) {
		return getFirstRow() >= minRow && getFirstColumn() >= minColumn && (lastRowOffset != 0 ? getLastRow() : getLastRow() - 1) <= maxRow
				&& (lastColumnOffset != 0 ? getLastColumn() : getLastColumn() - 1) <= maxColumn;
	}

}
