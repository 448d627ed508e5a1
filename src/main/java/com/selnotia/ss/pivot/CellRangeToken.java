/*
 * A token that looks up the field area for its sheet index and gives each selected field that
 * supports its column the stored row index and flags 31. The mode bits choose which fields are
 * tried; every other override returns a fixed value or does nothing.
 */
package com.selnotia.ss.pivot;

public class CellRangeToken extends PivotCellBase {
	private final short sheetIndex;
	private final int mode;
	private final int column;
	private final int row;

	public CellRangeToken(short sheetIndex, int mode, int column, int row) {
		this.sheetIndex = sheetIndex;
		this.mode = mode;
		this.column = column;
		this.row = row;
	}

	@Override
	FieldSource getKind() {
		return null;
	}

	boolean applyIfColumnSet(PivotNodeBase cellRef) {
		boolean haveRef = cellRef.supportsIndex(column);
		if (haveRef) {
			cellRef.setRowIndex(row);
			cellRef.setFlags((short) 31);
		}
		return haveRef;
	}

	@Override
	boolean matchesSheet(PivotTable2 calcCtx) {
		PivotFieldBase fldOwner = calcCtx.getFieldArea(sheetIndex);
		// Results are OR'd together, so a single applied field makes the match true.
		boolean matches = false;
		final int endColumn = fldOwner != null ? fldOwner.getFieldCount() : 0;
		if (fldOwner != null && endColumn > 0) {
			// Mode 8 tries only the last field, and mode 0 tries a field only when it is the sole
			// one.
			if (mode == 8) {
				matches |= applyIfColumnSet(fldOwner.getField(endColumn - 1));
			} else if (mode == 0) {
				if (endColumn == 1) {
					matches |= applyIfColumnSet(fldOwner.getField(0));
				}
			} else {
				// bit 1 selects the first field, bits 2 and 4 the following ones in
				// turn; the last one also needs bit 8
				boolean readFrom = (mode & 1) != 0;
				boolean lookForPrev = false;
				// Example: mode 3 with three fields tries field 0 through bit 1, then field 1
				// through bit 2; bit 4 is clear, so the last field is skipped without bit 8 being
				// checked.
				for (int k = 1; k < endColumn; ++k) {
					if (readFrom) {
						matches |= applyIfColumnSet(fldOwner.getField(k - 1));
					}
					readFrom = (mode & (lookForPrev ? 4 : 2)) != 0;
					lookForPrev = !lookForPrev;
				}
				if (readFrom && (mode & 8) != 0) {
					matches |= applyIfColumnSet(fldOwner.getField(endColumn - 1));
				}
			}
		}
		return matches;
	}

	@Override
	boolean isReady() {
		return false;
	}

	@Override
	boolean matchesRange(PivotTable2 calcCtx, int row, int column) {
		return false;
	}

	@Override
	boolean isSameAs(PivotCellBase other) {
		return false;
	}

	@Override
	boolean applyTo(PivotFieldAxis pvt, CellNode.CellList results, int index) {
		return false;
	}

	@Override
	void reset() {

	}

	@Override
	protected boolean isHiddenState() {
		return true;
	}

}
