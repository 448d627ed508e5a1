/*
 * Models one header line of a pivot axis: a list of PivotField4 cells, a type code (0 blank, 1 to
 * 12 subtotal, 13 grand total, 14 placeholder) and a bit set of layout flags. The constructors set
 * the flags from the type, and link hangs total and outline lines under a node on two chains.
 * updateLayout then fixes span, the count of leading cells that belong to the line, and applyValue
 * and resolveIndex swap entries at a data-field position. compare uses span, flags and per-item
 * build indexes (legacyNewIndex) to sort lines. paintCells writes labels, values or empty styled
 * cells into one row or column of a sheet range.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.math.MathUtil;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.MutableBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.StringUtils;
import com.selnotia.util.TypedArray;

public class CellNode extends MutableBase {
	/**
	 * Keeps a typed reference to the backing array so fieldAt can index it directly; setArray must
	 * refresh it each time the array is replaced, or fieldAt would read a stale array.
	 */
	public static class CellList extends TypedArray {
		private PivotField4[] fields;

		@Override
		public Mutable newInstance(CopyInfo copyinfo) {
			return new CellNode.CellList();
		}

		@Override
		protected void setArray(Object[] os) {
			super.setArray(os);
			fields = (PivotField4[]) os;
		}

		protected PivotField4 fieldAt(int index) {
			return fields[index];
		}

		/**
		 * Copies only as many entries as this list already holds, from last to first, and does not
		 * resize it, so other needs at least size() elements.
		 */
		protected void copyItemsFrom(CellNode.CellList other) {
			int q = size();
			while (--q >= 0) {
				setElement(q, other.get(q));
			}
		}

		public CellList() {
			super(PivotField4.class);
		}
	}

	public static class NodeList extends ObjectArray {
		private CellNode[] nodes;

		@Override
		public Mutable newInstance(CopyInfo copyinfo) {
			return new CellNode.NodeList();
		}

		@Override
		protected void setArray(Object[] os) {
			super.setArray(os);
			nodes = (CellNode[]) os;
		}

		protected CellNode nodeAt(int index) {
			return nodes[index];
		}

		/**
		 * Drops the null entries from start on; the other nodes keep their order.
		 */
		protected void compact(int start) {
			// Example with start 1 and nodes [a, null, b, null, c]: a stays, b and c are written
			// to indexes 1 and 2, to ends at 3, and the two trailing slots from index 3 are then
			// removed. Reading ahead is safe because to never passes from.
			int to = start;
			for (int from = start; from < size(); from++) {
				if (nodes[from] != null)
					setElement(to++, nodes[from]);
			}
			removeRange(to, size() - to);
		}

		/**
		 * Makes the build order of each node its present position.
		 */
		protected void resetOrder() {
			// Build indexes read before a reorder stay stale until this runs, and compare and
			// per-node values rely on them.
			for (int i = size(); --i >= 0;)
				nodes[i].setLegacyNewIndex(i);
		}

		public NodeList() {
			super(CellNode.class);
		}
	}

	/**
	 * getPriority maps index 0 to 2 and index 10 to 12, the subtotal function types; an index
	 * above 10 throws ArrayIndexOutOfBoundsException.
	 */
	private static final short[] priorities = new short[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	/**
	 * One buffer reused for every label this node paints; paintCells resets its text before each
	 * write.
	 */
	private TextBuffer label = new TextBuffer();

	private long order;
	/**
	 * -1 until setSourceIndex is called.
	 */
	private int sourceIndex;
	private boolean collapsed;
	private boolean selected;
	private boolean locked;
	/**
	 * -1 by default; compare treats a shared spilled node as fully described by its span only when
	 * span is at most this value.
	 */
	private int lastIndex;
	/**
	 * Head of the chain of non-merged nodes added by link; getPrev returns it.
	 */
	private CellNode first;
	/**
	 * Head of the chain of merged nodes added by link.
	 */
	private CellNode next;
	/**
	 * One-way: markDone sets it and nothing clears it.
	 */
	private boolean done;
	private boolean pinned;
	/**
	 * First cell index that updateLayout scans from on a regular line, and the index of the
	 * labelled cell on a spilled line.
	 */
	private int column;
	private short type;
	/**
	 * Number of leading cells that decide this line's place and content; updateLayout sets it from
	 * the cells.
	 */
	private int span;

	/**
	 * Index into the pivot's data fields; paintCells reads the field's name through it and compare
	 * uses it as the last tie-break.
	 */
	private int ordinal;
	/**
	 * Bits: 0x200 spilled, 0x400 merged, 0x800 bounded, 0x1000 shared, 0x2000 placeholder.
	 */
	private int flags;
	private final PivotField4.PivotFieldArray cells;

	/**
	 * -1 means nothing is deferred; applyValue stores a logical index here for a virtual resolver,
	 * and updateLayout later writes the data node's item at that index into the cells.
	 */
	private int tempIndex;

	private int legacyNewIndex;

	private CellNode(int column, short type, int span, long order) {
		tempIndex = -1; // no updated column
		cells = new PivotField4.PivotFieldArray();
		// Sizes the cell list to span, so getCell works for each index below span from the start.
		cells.resize(span);
		this.column = column;
		this.span = span;
		this.type = type;
		this.order = order;
		first = null;
		next = null;
		done = false;
		pinned = false;
		sourceIndex = -1;
		lastIndex = -1;
		// Every public constructor passes through here, so each grand total node starts bounded.
		if (type == 13)
			setBounded(true);
	}

	CellNode(int column, short type, int span) {
		this(column, type, span, 0);
	}

	// combined CellNode
	CellNode(long order, boolean pinned, boolean merged, short type, int span, boolean dataField, int ordinal) {
		this(0, type, span, order);
		setShared(dataField);
		// ordinal is only used for datafield(shared)
		if (dataField)
			setOrdinal(ordinal);

		setPinned(pinned);
		switch (type) {
		case 0:
			break;
		case 13:
			setBounded(true);
			if (!merged)
				setSpilled(true);
			break;
		case 14:
			setPlaceholder(true);
			break;
		default:
			if (merged)
				setMerged(true);
			else
				setSpilled(true);
			break;
		}
	}

	/**
	 * Leaves every field at its default apart from cells and tempIndex; createCopy is its only
	 * caller here, and copyFrom fills the node afterwards.
	 */
	private CellNode() {
		cells = new PivotField4.PivotFieldArray();
		this.tempIndex = -1;
	}

	@Override
	public Mutable createCopy(CopyInfo copyinfo) {
		CellNode nds = new CellNode();
		return nds;
	}

	@Override
	public void copyFrom(Const other, CopyInfo copyinfo) {
		// Copies the layout fields itself, then lets the base class copy its part, and copies the
		// cells through the array's own copy with the same copyinfo.
		CellNode nds = (CellNode) other;
		this.column = nds.column;
		this.type = nds.type;
		this.span = nds.span;
		this.flags = nds.flags;
		this.ordinal = nds.ordinal;
		this.tempIndex = nds.tempIndex;
		super.copyFrom(other, copyinfo);
		cells.copy(nds.cells, copyinfo);
	}

	protected static short getPriority(int index) {
		return priorities[index];
	}

	protected final boolean isDone() {
		return done;
	}

	protected final void markDone() {
		done = true;
	}

	protected final boolean isPinned() {
		return pinned;
	}

	protected final void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	protected boolean isCollapsed() {
		return collapsed;
	}

	protected void setCollapsed(boolean state) {
		collapsed = state;
	}

	protected boolean isLocked() {
		return locked;
	}

	protected void setLocked(boolean locked) {
		this.locked = locked;
	}

	protected int getSourceIndex() {
		return sourceIndex;
	}

	protected void setSourceIndex(int index) {
		this.sourceIndex = index;
	}

	protected boolean isSelected() {
		return this.selected;
	}

	protected void setSelected(boolean selected) {
		this.selected = selected;
	}

	protected final CellNode getPrev() {
		return first;
	}

	protected final CellNode getNext() {
		return next;
	}

	/**
	 * True when total or outline nodes are linked under this one.
	 */
	protected final boolean isPartial() {
		return first != null || next != null;
	}

	/**
	 * Pushes nds onto the head of the chain picked by its merged flag, so walking a chain visits
	 * nodes in reverse link order.
	 */
	protected final void link(CellNode nds) {
		if (nds.isMerged()) {
			nds.next = next;
			next = nds;
		} else {
			nds.first = first;
			first = nds;
		}
	}

	protected final boolean isBlank() {
		return type == 0;
	}

	/**
	 * A subtotal line: type 1 for the default function, 2 to 12 for a function (getPriority).
	 */
	protected final boolean isSubtotal() {
		return type >= 1 && type <= 12;
	}

	/**
	 * A grand total line, type 13.
	 */
	protected final boolean isGrandTotal() {
		return type == 13;
	}

	// used for datafield
	protected final void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	protected final void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	protected final void setSpilled(boolean spilled) {
		updateFlag(spilled, 0x00000200);
	}

	protected final void setMerged(boolean merged) {
		updateFlag(merged, 0x00000400);
	}

	protected final void setBounded(boolean bounded) {
		updateFlag(bounded, 0x00000800);
	}

	protected final void setShared(boolean shared) {
		updateFlag(shared, 0x00001000);
	}

	protected final void setPlaceholder(boolean placeholder) {
		updateFlag(placeholder, 0x00002000);
	}

	protected final void setFlags(int flags) {
		this.flags = flags;
	}

	protected final int getOrdinal() {
		return ordinal;
	}

	protected final int getLastIndex() {
		return lastIndex;
	}

	/**
	 * The position at which the node was built on its axis; values computed per node are indexed
	 * by it.
	 */
	protected final int getLegacyNewIndex() {
		return legacyNewIndex;
	}

	protected final void setLegacyNewIndex(int index) {
		this.legacyNewIndex = index;
	}

	protected final boolean isSpilled() {
		// The bounded bit overrides the spilled bit, so a grand total never reports itself as
		// spilled.
		return hasFlag(0x00000200) && !hasFlag(0x00000800);
	}

	protected final boolean isMerged() {
		return hasFlag(0x00000400);
	}

	protected final boolean isBounded() {
		return hasFlag(0x00000800);
	}

	protected final boolean isShared() {
		return hasFlag(0x00001000);
	}

	protected final boolean isPlaceholder() {
		return hasFlag(0x00002000);
	}

	protected final int getFlags() {
		return flags;
	}

	// used in merged/split
	protected void setColumn(int index) {
		column = index;
	}

	protected int getColumn() {
		return column;
	}

	protected void setSpan(int span) {
		this.span = span;
	}

	protected int getSpan() {
		return span;
	}

	protected int getEffectiveSpan() {
		// A grand total counts as zero cells wide, whatever its stored span.
		return type == 13 ? 0 : span;
	}

	/**
	 * Ranks sort blank 0, unmerged subtotal 1, placeholder 2, merged subtotal 3, grand total 4;
	 * compareFallback compares these after span.
	 */
	protected static short rankOf(short type, boolean merged) {
		short r;
		switch (type) {
		case 0:
			r = 0;
			break;
		case 13:
			r = 4;
			break;
		case 14:
			r = 2;
			break;
		default:
			r = merged ? (short) 3 : 1;
			break;
		}
		return r;
	}

	protected short getRank() {
		return CellNode.rankOf(this.type, this.isMerged());
	}

	private void updateFlag(boolean value, int mask) {
		if (value)
			flags |= mask;
		else
			flags &= ~mask;
	}

	protected boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	@Override
	public int compare(Const other) {
		CellNode nds = (CellNode) other;

		// top boundary
		if (isBounded() && nds.isBounded())
			return compareFallback(nds);
		if (isBounded())
			return 1;
		if (nds.isBounded())
			return -1;
		// merged
		if (isMerged() && nds.isMerged()) {
			// Two merged lines are ordered first by the build index of their last spanned cell,
			// then by type, then by ordinal.
			int spanDiff = cells.get(getSpan() - 1).getLegacyNewIndex()
					- nds.cells.get(nds.getSpan() - 1).getLegacyNewIndex();
			if (spanDiff < 0)
				return -1;
			if (spanDiff > 0)
				return 1;
			int diff = getType() - nds.getType();
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
			return getOrdinal() >= nds.getOrdinal() ? 1 : -1;
		}
		if (isMerged())
			return 1;
		if (nds.isMerged())
			return -1;

		// Unshared lines compare all of this node's cells, so nds needs at least as many. For
		// shared lines, e.g. this spilled with span 2 and lastIndex 3, only 2 cells are compared;
		// otherwise spans 2 and 4 give min 2.
		int span = cells.size();
		if (isShared()) {
			if (isSpilled() && getSpan() <= getLastIndex()) {
				span = getSpan();
			} else if (nds.isSpilled() && nds.getSpan() <= nds.getLastIndex()) {
				span = nds.getSpan();
			} else {
				span = MathUtil.min(getSpan(), nds.getSpan());
			}
		}
		for (int i = 0; i < span; i++) {
			PivotField4 lItem = cells.get(i);
			PivotField4 rItem = nds.cells.get(i);
			// Positions where both lines hold an item are skipped, so only total cells and build
			// indexes at the other positions decide order.
			if (lItem.isRowField() && rItem.isRowField())
				continue;
			// A total cell against an item: a type 0 line (an outline or collapsed line) opens its
			// group and comes first; a subtotal or blank line closes it and comes after its items.
			if (lItem.isRowField())
				return isBlank() ? -1 : 1;
			if (rItem.isRowField())
				return nds.isBlank() ? 1 : -1;
			// Otherwise the cell built earlier on the axis sorts first.
			int spi = lItem.getLegacyNewIndex() - rItem.getLegacyNewIndex();
			if (spi < 0)
				return -1;
			if (spi > 0)
				return 1;
		}
		return compareFallback(nds);

	}

	/**
	 * Pinned lines come first. Two pinned lines put the larger or equal span after, while unpinned
	 * lines put the larger span first: span 3 against span 2 gives -1. Then rank, type and ordinal
	 * decide.
	 */
	private int compareFallback(CellNode other) {
		if (pinned && other.pinned) {
			return getSpan() - other.getSpan() >= 0 ? 1 : -1;
		}
		if (pinned)
			return -1;
		if (other.pinned)
			return 1;
		int spanDiff = getSpan() - other.getSpan();
		if (spanDiff < 0)
			return 1;
		if (spanDiff > 0)
			return -1;

		int diff = getRank() - other.getRank();
		if (diff < 0) {
			return -1;
		}
		if (diff > 0) {
			return 1;
		}
		diff = getType() - other.getType();
		if (diff < 0) {
			return -1;
		}
		if (diff > 0) {
			return 1;
		}
		return getOrdinal() - other.getOrdinal() >= 0 ? 1 : -1;
	}

	/**
	 * Fills the one row (vertical) or column (horizontal) of cellRange picked by frameIndex. i is
	 * the offset along that line, and only offsets in [start, end) get content; the rest are
	 * cleared but keep the styler's style.
	 */
	private void fillRange(int frameIndex, PivotTable2 context, SheetImpl sheet, CellRange cellRange,
			boolean horizontal, int start, int end) {
		PivotCellStyler intparamGrid = context.getCellStyler();
		// Example, vertical: first row 10, columns 2 to 5, frameIndex 3 gives row 13, columns 2 to
		// 5, and i runs 0 to 3.
		final int lRow0 = cellRange.getFirstRow() + (horizontal ? 0 : frameIndex);
		final int lRow1 = horizontal ? cellRange.getLastRow() : lRow0;
		final int lCol0 = cellRange.getFirstColumn() + (horizontal ? frameIndex : 0);
		final int lCol1 = horizontal ? lCol0 : cellRange.getLastColumn();
		for (int lRow = lRow0; lRow <= lRow1; lRow++) {
			for (int lCol = lCol0; lCol <= lCol1; lCol++) {
				int i = horizontal ? lRow - lRow0 : lCol - lCol0;

				if (i >= start && i < end) {

					// Positions past these row and column limits are skipped and left untouched.
					if (lRow > 1073741823 || lCol > 32767)
						continue;

					PivotField4 intparamPivotField3 = getCell(i);
					if (intparamPivotField3.isRowField()) {
						sheet.setCellObjectStyled(lRow, lCol, null, context.getCellStyler().getStyle(lRow, lCol), false);
						continue;
					}
					// An enabled cell is taken to be a PivotDataField; every other non-item cell
					// is cast to FilterItem below.
					if (intparamPivotField3.isEnabled()) {
						PivotDataField intparamPivotDataField = (PivotDataField) intparamPivotField3;
						CellData fs = context.getCellStyler().getStyle(lRow, lCol); // use existing one
						sheet.setCellObjectStyled(lRow, lCol, intparamPivotDataField.getRange(), fs, false);
						continue;
					}
					FilterItem intparamFilterItem = (FilterItem) intparamPivotField3;
					if (intparamFilterItem.isPinned()) {
						CellData fs = context.getCellStyler().getStyle(lRow, lCol);
						sheet.setCellObjectStyled(lRow, lCol, intparamFilterItem.getRange(), fs, false);
						continue;
					}
					CellValue intparamCellValue = intparamFilterItem.getColumn();
					// When the sheet's layout hint is the general format, a builtin format is
					// picked by value: 0.25 (below 1, negatives included) gets 19, 45000 (whole)
					// gets 14, 45000.5 gets 22. IEEEremainder by 1.0 is 0 only for whole numbers.
					if (intparamCellValue instanceof ColumnFormula) {
						double intparamdouble = intparamCellValue.getNumber();
						if (intparamdouble < 1) {
							NumberFormatCode intparamCellFormat = intparamFilterItem.getSheet().getLayoutHint();
							if (intparamCellFormat == context.getWorkbook().getGeneralFormat()) {
								intparamCellFormat = context.getWorkbook().getBuiltinFormat(19);
							}
							CellData fs = context.getCellStyler().getStyle(lRow, lCol, intparamCellFormat);
							sheet.setCellNumber(lRow, lCol, intparamCellValue.getNumber(), fs, false);
						} else if (Math.IEEEremainder(intparamdouble, 1.0) == 0) { // integer value
							NumberFormatCode intparamCellFormat = intparamFilterItem.getSheet().getLayoutHint();
							if (intparamCellFormat == context.getWorkbook().getGeneralFormat()) {
								intparamCellFormat = context.getWorkbook().getBuiltinFormat(14);
							}
							CellData fs = context.getCellStyler().getStyle(lRow, lCol, intparamCellFormat);
							sheet.setCellNumber(lRow, lCol, intparamCellValue.getNumber(), fs, false);
						} else {
							NumberFormatCode intparamCellFormat = intparamFilterItem.getSheet().getLayoutHint();
							if (intparamCellFormat == context.getWorkbook().getGeneralFormat()) {
								intparamCellFormat = context.getWorkbook().getBuiltinFormat(22);
							}
							CellData fs = context.getCellStyler().getStyle(lRow, lCol, intparamCellFormat);
							sheet.setCellNumber(lRow, lCol, intparamCellValue.getNumber(), fs, false);
						}
						continue;
					}
					// Other numbers keep the sheet's layout hint as is; non-numeric values are
					// written as the cell's range object.
					if (intparamCellValue.isNumeric()) {
						CellData fs = context.getCellStyler().getStyle(lRow, lCol,
								intparamFilterItem.getSheet().getLayoutHint());
						sheet.setCellNumber(lRow, lCol, intparamCellValue.getNumber(), fs, false);
					} else {
						CellData fs = context.getCellStyler().getStyle(lRow, lCol);
						sheet.setCellObjectStyled(lRow, lCol, cells.get(i).getRange(), fs, false);
					}
				} else {
					sheet.setCellObjectStyled(lRow, lCol, null, intparamGrid.getStyle(lRow, lCol), false);
				}
			}
		}
	}

	protected void paintCells(int frameIndex, PivotTable2 context, CellRange cellRange, boolean horizontal) {
		SheetImpl sheet = context.getSheet();
		PivotCellStyler intparamGrid = context.getCellStyler();
		// A locked line writes nothing, not even cleared cells.
		if (isLocked())
			return;
		// && binds tighter than ||: bounded lines, or blank lines with span 0, take this branch.
		if (isBounded() || isBlank() && getSpan() == 0) { // paint 0-size placeholder
			final int lRow0 = cellRange.getFirstRow() + (horizontal ? 0 : frameIndex);
			final int lRow1 = horizontal ? cellRange.getLastRow() : lRow0;
			final int lCol0 = cellRange.getFirstColumn() + (horizontal ? frameIndex : 0);
			final int lCol1 = horizontal ? lCol0 : cellRange.getLastColumn();
			for (int lRow = lRow0; lRow <= lRow1; lRow++) {
				for (int lCol = lCol0; lCol <= lCol1; lCol++) {

					if (lRow > 1073741823 || lCol > 32767)
						continue;

					int i = horizontal ? lRow - lRow0 : lCol - lCol0;
					if (i == 0) {
						// Shared lines show the data pattern with the field's display name, blank
						// lines the multiple-items label, and others the grand total text.
						String label = "";
						if (isShared()) {
							PivotDataField df = context.getDataFields().getItemAt(getOrdinal());
							label = StringUtils.format(context.getDataPattern(), df.getDisplayName(true).toString());
						} else if (isBlank())
							label = context.getMultipleItemsLabel();
						else
							label = context.getGrandTotalText();
						this.label.setText(label);
						CellData fs = intparamGrid.getStyle(lRow, lCol);
						sheet.setCellObjectStyled(lRow, lCol, this.label, fs, false);
					} else {
						sheet.setCellObjectStyled(lRow, lCol, null, intparamGrid.getStyle(lRow, lCol), false);
					}
				}
			}
		} else if (isSpilled() || isMerged()) {
			// A merged line labels its last spanned cell (span 3 gives i = 2); a spilled line
			// labels the cell at its column.
			int i = isMerged() ? getSpan() - 1 : getColumn();
			PivotField4 cell = getCell(i);
			// only the cell at index i gets a label, the others are cleared
			final int lRow0 = cellRange.getFirstRow() + (horizontal ? 0 : frameIndex);
			final int lRow1 = horizontal ? cellRange.getLastRow() : lRow0;
			final int lCol0 = cellRange.getFirstColumn() + (horizontal ? frameIndex : 0);
			final int lCol1 = horizontal ? lCol0 : cellRange.getLastColumn();
			for (int lRow = lRow0; lRow <= lRow1; lRow++) {
				for (int lCol = lCol0; lCol <= lCol1; lCol++) {

					if (horizontal ? lRow - lRow0 == i : lCol - lCol0 == i) {

						if (lRow > 1073741823 || lCol > 32767)
							continue;

						String label;
						if (isShared()) {
							PivotDataField intparamPivotDataField = context.getDataFields()
									.getItemAt(this.getOrdinal());
							boolean showDataName = false;
							// The data name is left out of the label when a data field already
							// appears before position i in the line.
							if (isSpilled()) {
								for (int j = 0; j < i; j++) {
									if (getCell(j) instanceof PivotDataField) {
										showDataName = true;
										break;
									}
								}
							}
							if (showDataName) {
								// Type 1 uses the item's own name or the item pattern; types 2 to
								// 12 pass type - 2 to getFunctionName, so type 5 gives index 3.
								if (getType() == 1) {
									label = ((FilterItem) (cell)).getName();
									if (label == null) {
										label = StringUtils.format(context.getItemPattern(),
												cell.getRange().toString());
									}
								} else {
									label = ((FilterItem) (cell)).getName();
									if (label == null) {
										label = StringUtils.format(context.getDataItemPattern(),
												cell.getRange().toString(), context.getFunctionName(getType() - 2));
									}
								}
							} else {
								if (getType() == 1) {
									label = StringUtils.format(context.getDataItemPattern(),
											cell.getRange().toString(),
											intparamPivotDataField.getDisplayName(true).toString());
								} else {
									// Builds the total text for the data field's source range,
									// then nests it with the item in the data item pattern.
									String intparamString = StringUtils.format(
											context.getTotalPattern((short) (type - 2)),
											intparamPivotDataField.getSource2().getRange()
													.toString());
									label = StringUtils.format(context.getDataItemPattern(),
											cell.getRange().toString(), intparamString);
								}
							}
						} else {
							switch (getType()) {
							case 1:
								label = ((FilterItem) (cell)).getName();
								if (label == null) {
									label = StringUtils.format(context.getItemPattern(),
											cell.getRange().toString());
								}
								break;
							default:
								label = StringUtils.format(context.getTotalItemPattern(),
										cell.getRange().toString(), context.getFunctionName(getType() - 2));
							}
						}
						this.label.setText(label);
						CellData fs = intparamGrid.getStyle(lRow, lCol);
						sheet.setCellObjectStyled(lRow, lCol, this.label, fs, false);
					} else {
						sheet.setCellObjectStyled(lRow, lCol, null, intparamGrid.getStyle(lRow, lCol), false);
					}
				}
			}
		} else if (isPlaceholder()) {// paint null
			final int lRow0 = cellRange.getFirstRow() + (horizontal ? 0 : frameIndex);
			final int lRow1 = horizontal ? cellRange.getLastRow() : lRow0;
			final int lCol0 = cellRange.getFirstColumn() + (horizontal ? frameIndex : 0);
			final int lCol1 = horizontal ? lCol0 : cellRange.getLastColumn();
			for (int lRow = lRow0; lRow <= lRow1; lRow++) {
				for (int lCol = lCol0; lCol <= lCol1; lCol++) {
					sheet.setCellObjectStyled(lRow, lCol, null, intparamGrid.getStyle(lRow, lCol), false);
				}
			}
		} else {
			// Paints [column, span); a shared line then paints [column, cellCount) again, so cells
			// past span that the first pass cleared get their content.
			fillRange(frameIndex, context, sheet, cellRange, horizontal, this.getColumn(), this.getSpan());
			if (this.isShared())
				fillRange(frameIndex, context, sheet, cellRange, horizontal, this.getColumn(), this.getCellCount());
		}
	}

	protected int getCellCount() {
		return cells.size();
	}

	protected void addCell(PivotField4 item) {
		cells.add(item);
	}

	protected PivotField4 getCell(int i) {
		return cells.get(i);
	}

	protected long getOrder() {
		return order;
	}

	protected short getType() {
		return type;
	}

	protected boolean isPlain() {
		return isBlank() && !isPinned() && !isSelected();
	}

	/**
	 * Walks the first span cells. Positions covered by items must hold that same FilterItem (a
	 * null entry matches any) or be cell itself, and positions beyond must be cell or a row field.
	 * i stops short of span at the first mismatch.
	 */
	protected boolean isUniqueFor(PivotDataField cell, FilterItem.FilterItemList items, boolean swap) {
		int i = 0;
		for (i = 0; i < span; i++) {
			PivotField4 currentItem = getCell(i);
			if (i < items.size()) {
				if (currentItem instanceof FilterItem) {
					// a missing item in the list matches any filter item
					if (items.itemAt(i) != null) {
						if (currentItem != items.itemAt(i))
							break;
					}
				} else {
					if (currentItem != cell)
						break;
				}
			} else {
				if (currentItem instanceof PivotDataField) {
					if (currentItem != cell)
						break;
				} else if (!currentItem.isRowField()) {
					break;
				}
			}
		}
		// A matching spilled line adds a check: with swap, the data node's item at this ordinal
		// must be cell; otherwise the first enabled cell past span must be cell. With none
		// enabled, the result falls back to i == span, which is true.
		if (i == span && isSpilled()) {
			if (swap) {
				return cell.getContainer().getDataNode().getItemAt(getOrdinal()) == cell;
			} else {
				for (int j = span; j < getCellCount(); j++) {
					if (getCell(j).isEnabled()) {
						return getCell(j) == cell;
					}
				}
			}
		}

		return i == span;
	}

	/**
	 * Replaces column with the given value rather than adding to it.
	 */
	public void shiftColumn(int lastColumn) {
		setColumn(lastColumn);
	}

	public void shiftOrdinal(int offset) {
		setOrdinal(offset);
	}

	/**
	 * Reverses resolveIndex: -5 turns the line merged. A virtual resolver defers the index to
	 * updateLayout, and otherwise the row-field slot at firstColumn takes the resolver's child at
	 * bound.
	 */
	public void applyValue(int firstColumn, int bound, PivotNodeBase tempFormulaResolver) {
		if (bound == -5) { // -5 marks a merged position
			setMerged(true);
			setSpilled(false);
		} else if (tempFormulaResolver.isVirtual()) {
			tempIndex = bound; // logical index
		} else {
			replaceCell(firstColumn, tempFormulaResolver.getChildAt(bound));
		}
	}

	private void replaceCell(int bound, PivotField4 cell) {
		// Thrown as an AssertionError directly, so the check runs even when Java assertions are
		// disabled.
		if (!getCell(bound).isRowField())
			throw new AssertionError("We should only replace null items");
		cells.setElement(bound, cell);
	}

	public int resolveIndex(final int bound, PivotNodeBase tempFormulaResolver) {
		int clObjectInfo;
		// Virtual resolvers give -1 for any non-blank line; otherwise the cell's own position is
		// used, and a missing cell throws.
		if (tempFormulaResolver.isVirtual() && !isBlank())
			clObjectInfo = -1;
		else {
			if (getCell(bound) == null) {
				throw new AssertionError();
			}
			clObjectInfo = getCell(bound).getPosition();
		}
		// A merged line with no position reports -5, which applyValue reads back as the merged
		// marker.
		if (clObjectInfo == -1 && isMerged()) {
			clObjectInfo = -5;
		}
		return clObjectInfo;
	}

	void updateLayout(PivotFieldAxis table) {
		int span=0;

		// 1. Fixed-size cellNode
		if (isBounded() || isSpilled() || isPlaceholder()) {
			// One past the column when any cells exist: column 2 with 4 cells gives span 3, and
			// with no cells span stays at column.
			span = getColumn() + (getCellCount() <= 0 ? 0 : 1);
			// A total line read from a file takes its deferred entry too, as a regular line does below.
			final ItemRangeCalc.ItemsView itemList = table.getPivotTable().getDataNode();
			// The deferred entry is placed only when the data node sits on this axis.
			if (tempIndex >= 0 && itemList.getParent() == table) {
				cells.setElement(itemList.getPosition(), itemList.getItemAt(tempIndex));
			}
		}
		// 2. merge/expand cellNode
		else if (isMerged()) {
			span = getCellCount();
		} else {
			// 3. Regular sort
			final ItemRangeCalc.ItemsView itemList = table.getPivotTable().getDataNode();
			// -1 when the data node belongs to the other axis, so no index matches it below.
			int orderedIndex = itemList.getParent() == table ? itemList.getPosition() : -1;
			final int bound = orderedIndex;
			for (int i = getColumn(); i < getCellCount(); i++) {
				span = i + 1; // provisional, may be changed below
				PivotField4 cell = getCell(i);
				if (i == bound) {
					if (tempIndex >= 0) {
						cells.setElement(bound, itemList.getItemAt(tempIndex));
					}
				} else {
					// A FilterItem on a compact field ends the scan with span i + 1. A non-item
					// cell ends it with span at least bound + 1: column 0, bound 3 and a data
					// field at 1 give max(2, 4) = 4.
					if (cell instanceof FilterItem) {
						if (((ArRecord) table.getField(i)).isCompact()) {
							break;
						}
					} else {
						span = MathUtil.max(span, bound + 1);
						break;
					}
				}
			}
		}
		setSpan(span);
	}

	/**
	 * Public access to the column, whose own getter is protected.
	 */
	public int getColumnIndex() {
		return getColumn();
	}

	public int getOrdinalValue() {
		return getOrdinal();
	}

}
