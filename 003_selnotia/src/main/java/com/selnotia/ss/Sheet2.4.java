package com.selnotia.ss;

import com.selnotia.AutoFilter;
import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.SheetVarType;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeContainer;
import com.selnotia.drawing.ShapeRef;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.iter.Filters;
import com.selnotia.props.PropertyMap;
import com.selnotia.rules.CellBucketMap;
import com.selnotia.rules.RuleSet;
import com.selnotia.rules.data.DataEntry;
import com.selnotia.rules.formatting.FormatConfig;
import com.selnotia.rules.formatting.FormatEntry;
import com.selnotia.l.slicer.SlicerStyle;
import com.selnotia.ss.area.AreaEntry;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RangeTree;
import com.selnotia.style.RgbColor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyHandler;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Sheet2 extends CopyableObject implements Sheet {
	private CopyPasteOp colStore;
	public CellRange2 selection;
	public TextRunBuilder textBuffer;
	CellData[] cellFormats;
	CellData[] rowStyles;
	CellRange2 lastRange;
	boolean dirty;
	int[] rowHeights;
	short[] colFlags;
	private final CellRange2 anchorRange;
	private CellWalker pendingEdit;
	private int changeCount;
	int rowCount;
	int colCount;
	public final Workbook workbook;
	Value lastFormula;
	int charWidth;
	int firstRowIndex;
	int activeRow;
	int sheetIndex;
	public boolean autoRecalc;
	boolean hidden;
	String sheetName;
	String codeName;
	public RowIndex rowInfo;
	public RowIndex colInfo;
	private final MutableArray annotationList;
	private final MutableArray comments;
	private final EntryList cellIndex2;
	Options autoFilter;
	public final MutableArray cellList;
	public final RangeBuilder cellIndex;
	public final RangeBuilder colSpanIndex;
	boolean isReadOnly;
	public final ConditionalFormat.FormatList chartRegistry;
	public String extraText;
	public byte[] extraData;
	public int dataCount;
	public byte[] extraData2;
	private byte[] extraBytes;

	public class SheetCopier extends CopyHandler {
		public final Sheet2 getSheet() {
			return Sheet2.this;
		}

		@Override
		public Mutable newCopy(CopyInfo ctx) {
			return ((Sheet2) getSheet().newInstance(ctx)).new SheetCopier(this,
					ctx);
		}

		@Override
		public void copyContent(Const src, CopyInfo ctx) {
			CopyContext cCtx = (CopyContext) ctx;
			SheetCopier src2 = (SheetCopier) src;

			// A fresh context for this sheet pair; only the marked state is carried over from ctx.
			CopyContext ctx2 = new CopyContext(getSheet(), src2.getSheet());
			if (cCtx.isMarked()) {
				ctx2.mark();
			}
			getSheet().copy(((SheetCopier) src).getSheet(), ctx2);
		}

		/**
		 * Identity comparison: 0 only for this same instance.
		 */
		@Override
		public int compare(Const other) {
			return (other != this) ? 1 : 0;
		}

		protected SheetCopier(SheetCopier src, CopyInfo ctx) {
			super(src, ctx);
		}
	}

	public static class CellSetter {
		/**
		 * Calls onLeave for every selection that does not contain the whole target. It always
		 * returns true, so forEachCellWith visits every hit.
		 */
		protected boolean applyEdit(Selection cellStyle, Selection.Target target)
				throws com.selnotia.util.SheetException {
			if (!cellStyle.contains(target.getRow(), target.getCol(),
					target.getWidth(), target.getHeight())) {
				cellStyle.onLeave(target);
			}
			return true;
		}
	}

	private class ChangeNotifier extends Selection.SelectionGroup {
		@Override
		protected void refreshAll() {
			// The size is taken before the refresh; the change notification fires only if the
			// group was non-empty beforehand.
			int savLen = size();

			super.refreshAll();
			if (savLen > 0) {
				Sheet2.this.changeNotifier.notifyChanged();
			}
		}
	}

	/**
	 * With checkAdj, matching entries in annotationList are merged with this one. If normalizing
	 * the merged ranges changes their count, each normalized range gets a new cell with the same
	 * value, type and style, and this cell is not appended.
	 */
	private void removeCell(AreaEntry cell, boolean checkAdj) {
		AreaEntry cellToRemove = cell;

		if (checkAdj) {
			Iterator iterator = Filters.filter(
					annotationList.items(),
					new Filters.Predicate() {
						@Override
						public boolean accept(Object o) {
							return cell
									.equals((AreaEntry) o);
						}
					});
			RangeSet adjRang = new RangeSet(cell.getRange());
			while (iterator.hasNext()) {
				AreaEntry next = (AreaEntry) iterator
						.next();
				adjRang.add(next.getRange());
			}
			final int rCount = adjRang.size();
			RangeSet cut = (RangeSet) adjRang.clone(new CopyContext());
			cut.normalize();
			// Ranges that survive normalization unchanged are dropped from cut and are not
			// rebuilt; the others are only refreshed.
			if (rCount != cut.size()) {
				cellToRemove = null;
				for (int i = 0; i < rCount; i++) {
					final CellRange2 range = adjRang.get(i);
					if (cut.contains(range)) {
						cut.remove(range, true);
					} else {
						refreshRange(false, range);
					}
				}
				final int cutCount = cut.size();
				for (int i = 0; i < cutCount; i++) {
					final CellRange2 r = cut.get(i);
					try {
						setCell(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), cell.getValue(),
								cell.getType(), cell.getStyle());
					} catch (com.selnotia.util.SheetException ex) {
					}
				}
			}
		}
		// Reached unchanged when checkAdj is false or normalization kept the same range count.
		if (cellToRemove != null) {
			refreshRange(false, cellToRemove.getRange());
			annotationList.add((Object) cellToRemove);
		}
	}

	public void removeEntry(AreaEntry cell) {
		removeCell(cell, false);
	}

	/**
	 * The Options are built once, on first use, from a copy of the workbook default font with
	 * superscript set, and are reused by later calls.
	 */
	private void copyCellAttributes(int r1, int c1, int r2, int c2)
			throws com.selnotia.util.SheetException {
		if (autoFilter == null) {
			FontFormat f = new FontFormat(workbook.getFontTable());
			f.copyFrom(workbook.getDefaultFont());
			IndexedPalette pal = workbook.getPalette();
			f.setColor(new RgbColor(pal.findNearestIndex(
					pal.getColor(64), 8)));
			f.superscript = true;
			autoFilter = new Options(workbook);
			autoFilter.setHidden(false);
			autoFilter.setFont(f);
		}

		autoFilter.applyTo(this, r1, c1, r2, c2);
	}

	@Override
	public void setSizingInfo(int charWidth, int xpi, int ypi) {
		this.charWidth = charWidth;
		firstRowIndex = xpi;
		activeRow = ypi;
	}

	public void resetCharWidth() {
		charWidth = workbook.getDefaultCharWidth();
	}

	void applyRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) throws com.selnotia.util.SheetException {

		// changeCount tracks nesting, so only the outermost call shifts entries; every call must
		// be paired with one clearRangeFormat call, which decrements it.
		if (changeCount == 0) {// only outter call
			RangeTree.Cursor cursor = cellIndex.query(null,
					anchorRow, anchorCol, 1048576, 16384);
			while (cursor.hasNext()) {
				Selection cell = (Selection) cursor.next();
				if (cell.isShiftable() && (byRow && !cell.isPinned(false)
						|| byCol && !cell.isPinned(true))) {
					cell.shiftStart(byRow, byCol, anchorRow, anchorCol);
				}
			}
			cursor.close();
		}
		changeCount++;
	}

	void clearRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) {

		// The counter is still 1 here because it is decremented only after this check, so this
		// branch runs for the outermost call only.
		if (changeCount == 1) {// only outter call
			RangeTree.ReverseCursor cursor = cellIndex.queryReverse(null, anchorCol,
					anchorRow, 32767L, 1048575L);
			Selection cell = null;
			while (cursor.hasNext()) {
				cell = (Selection) cursor.next();
				if (cell.isShiftable() && (byRow && !cell.isPinned(false)
						|| byCol && !cell.isPinned(true))) {
					// The entry is taken out before shifting and reinserted afterwards so the tree
					// is keyed on its new position.
					cellIndex.remove(cell);
					cell.shiftEnd(byRow, byCol, anchorRow, anchorCol);
					cellIndex.insert((RangeTree.Entry) cell);
				}
			}
		}
		changeCount--;
	}

	/**
	 * Scales v by (charWidth/256) / (firstRowIndex/1440), or by its inverse when dyn is false,
	 * then rounds half up. With charWidth 2048 and firstRowIndex 1440 the factor is 8, so dyn true
	 * turns 3 into 24 and dyn false turns 20 into 3 (2.5 + 0.5). Both divisors must be nonzero for
	 * a finite factor.
	 */
	public long convertUnits(long v, boolean dyn) {
		return dyn ? (long) (charWidth / 256.0 / (firstRowIndex / 1440.0) * v + 0.5)
				: (long) (firstRowIndex / 1440.0 / (charWidth / 256.0) * v + 0.5);
	}

	/**
	 * Each corner is located separately on rows and columns; offsets are narrowed to short.
	 */
	public void setAnchor(ClientAnchor anchor, long x1, long y1, long x2,
			long y2) {
		rowInfo.locate(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locate(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locate(x1);
		anchor.setFirstCol(colInfo.index);
		anchor.firstColOffset = (short) colInfo.offset;
		colInfo.locate(x2);
		anchor.setLastCol(colInfo.index);
		anchor.lastColOffset = (short) colInfo.offset;
	}

	public void setAnchorFromTwips(ClientAnchor anchor, long x1, long y1, long x2,
			long y2) {
		// Coordinates are divided by 635 before being located.
		x1 = (long) (x1 / 635L + 0.5);
		x2 = (long) (x2 / 635L + 0.5);
		y1 = (long) (y1 / 635L + 0.5);
		y2 = (long) (y2 / 635L + 0.5);
		rowInfo.locateTwips(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locateTwips(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locateTwips(x1);
		anchor.setFirstCol(colInfo.index);
		anchor.firstColOffset = (short) colInfo.offset;
		colInfo.locateTwips(x2);
		anchor.setLastCol(colInfo.index);
		anchor.lastColOffset = (short) colInfo.offset;
	}

	public Shape getDrawing2(int idx) {
		return (Shape) cellList.get(idx);
	}

	public void refreshCommentLayouts() {
		if (hasDrawing()) {
			ShapeContainer container = getDrawingContainer();
			for (int i = 0; i < container.getShapeCount(); i++) {
				Shape shape = container.getShape(i);
				if (shape instanceof Comment) {
					((Comment) shape).updateLayout();
				}
			}
		}
	}

	@Override
	public Options getCellFormat(int row1, int col1, int row2, int col2)
			throws com.selnotia.util.SheetException {
		return getCellFormat(new CellRange2(row1, col1, row2, col2));
	}

	@Override
	public Options getCellFormat(CellRange2 range)
			throws com.selnotia.util.SheetException {
		return workbook.getRangeFormat(this.sheetIndex, range.getFirstRow(),
				range.getFirstCol(), this.sheetIndex, range.getLastRow(),
				range.getLastCol());
	}

	/**
	 * Any failure fetching or casting the first shape yields null.
	 */
	public TextRun getChartSheetChart() {
		if (isChartSheet() && hasDrawing()) {
			try {
				return (TextRun) getDrawingContainer().getShape(0);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void addPivotRange(PivotTable2 pivotRange) {
		comments.add((Object) pivotRange);
	}

	public void removePivotRange(PivotTable2 pivotRange) {
		comments.remove(pivotRange);
	}

	public PivotTable2 getColumnStyle(int idx) {
		return (PivotTable2) comments.get(idx);
	}

	/**
	 * Searches from the end, so the most recently added match wins; a null name returns null.
	 */
	public PivotTable2 findPivotRange(TextBuffer rangeName) {
		if (rangeName == null) {
			return null;
		}
		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (pr.getName().sameAs(rangeName)) {
				return pr;
			}
		}
		return null;
	}

	@Override
	public int getPivotRangeCount() {
		return comments.size();
	}

	/**
	 * The cell index lookup is tried before the linear scan of the list.
	 */
	public PivotTable2 findPivotRangeAt(CellRange2 range) {
		PivotTable2 pt = PivotTable2.fromSelection((Selection) cellIndex
				.findAt(range, Selection.PIVOT));
		if (pt != null) {
			return pt;
		}

		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (pr.contains(range)) {
				return pr;
			}
		}
		return null;
	}

	public void collectPivotRanges(MutableArray dest) {
		int i = comments.size();
		while (--i >= 0) {
			dest.add((Object) (PivotTable2) comments.get(i));
		}
	}

	/**
	 * Returns nm when it is non-null and not yet used. Otherwise the first free name of the form
	 * PivotRange1, PivotRange2, and so on is built; a taken nm is not used as the base.
	 */
	public TextBuffer uniquePivotName(
			TextBuffer nm) {
		if (nm != null) {
			if (findPivotRange(nm) == null) {
				return nm;
			}
		}

		TextBuffer tmp = new TextBuffer(
				"PivotRange");
		TextBuffer name = new TextBuffer(tmp);
		int n = 1;
		do {
			name.set(tmp);
			name.append(n++);
		} while (findPivotRange(name) != null);
		return name;
	}

	private boolean isRangeEmpty(CellRange2 range, CellRef2 ex) {
		int lastrow = range.getLastRow();
		int lastcol = range.getLastCol(), startcol = range.getFirstCol();
		for (int i = range.getFirstRow(); i <= lastrow; i++) {
			for (int j = startcol; j <= lastcol; j++) {
				if (ex == null || ((i != ex.row) || j != ex.col)) {
					CellRecord r = getCell(i, j);
					if (r != null && !r.isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean isRangeBlank(CellRange2 range) {
		return isRangeEmpty(range, null);
	}

	/**
	 * Checks the 3x3 block around ref, clipped to rows 0-1048575 and columns 0-16383; ref itself
	 * is excluded.
	 */
	public boolean isCellBlankAround(CellRef2 ref) {
		int startRow = ref.row != 0 ? ref.row - 1 : ref.row;
		int startCol = ref.col != 0 ? ref.col - 1 : ref.col;
		int endRow = ref.row != 1048575 ? ref.row + 1
				: ref.row;
		int endCol = ref.col != 16383 ? ref.col + 1
				: ref.col;
		return isRangeEmpty(new CellRange2(startRow, startCol, endRow, endCol), ref);
	}

	/**
	 * Grows the range until no non-empty cell remains in the scanned border. If the range runs
	 * past the used area, its last row and column are first cut back to getLastRow and getLastCol,
	 * but only when that bound is not before the range's start.
	 */
	public void expandRange(CellRange2 range, int startRow) {
		boolean fChanged;
		int row, col;
		CellRecord r;
		int savSr = range.getFirstRow(), savEr;
		int savSc = range.getFirstCol(), savEc;
		int lastrow = getLastRow(), lastcol = getLastCol();

		savEr = (range.getLastRow() > lastrow && lastrow >= savSr) ? lastrow : range
				.getLastRow();
		savEc = (range.getLastCol() > lastcol && lastcol >= savSc) ? lastcol : range
				.getLastCol();
		do {
			fChanged = false;
			int sr = savSr, sc = savSc, er = savEr, ec = savEc;
			// Each pass scans from one row above and one column left of the current range, never
			// above startRow or left of column 0, through the current last row and column.
			for (row = sr > startRow ? sr - 1 : startRow; row <= er; row++) {
				for (col = sc > 0 ? sc - 1 : 0; col <= ec; col++) {
					if (row >= savSr && row <= savEr && col >= savSc && col <= savEc) {
						continue;// skip current range
					}
					r = getCell(row, col);
					if (r != null && !r.isEmpty()) {
						if (row < savSr) {
							savSr = row;
							fChanged = true;
						} else if (row > savEr) {
							savEr = row;
							fChanged = true;
						}
						if (col < savSc) {
							savSc = col;
							fChanged = true;
						} else if (col > savEc) {
							savEc = col;
							fChanged = true;
						}
					}
				}
			}
		} while (fChanged);
		range.setFirstRow(savSr);
		range.setFirstCol(savSc);
		range.setLastRow(savEr);
		range.setLastCol(savEc);
	}

	/**
	 * Returns null when there are no pending changes or the view is empty.
	 */
	@Override
	public AutoFilter getAutoFilter() {
		if (hasPendingChanges()) {
			AutoFilter view = getFormatInfo().getView();
			return (view.getCount() != 0) ? view : null;
		}
		return null;
	}

	@Override
	public boolean hasAutoFilter() {
		return getAutoFilter() != null;
	}

	@Override
	public boolean isFiltering() {
		return hasPendingChanges() && getFormatInfo().hasPendingRows();
	}

	@Override
	public void showAllData() throws com.selnotia.util.SheetException {
		if (hasPendingChanges()) {
			getFormatInfo().refreshSheet(true);
		}
	}

	/**
	 * The cursor is closed on both the found and not-found paths.
	 */
	public Comment getCellAt(int row, int col) {
		RangeTree.Cursor cursor = cellIndex.query(null,
				row, col, row, col);
		while (cursor.hasNext()) {
			Selection cellFormat = (Selection) cursor.next();
			Comment cmt = cellFormat.getComment();
			if (cmt != null && cmt.covers(row, col)) {
				cursor.close();
				return cmt;
			}
		}
		cursor.close();
		return null;
	}

	/**
	 * Matches only the header row of a table; the column must lie in [first column, last column),
	 * so the last column itself does not match.
	 */
	public boolean hasHyperlink(int row, int col) {
		if (hyperlinks == null) {
			return false;
		}

		int total = hyperlinks.size();
		for (int idx = 0; idx < total; idx++) {
			SpreadsheetTable table = hyperlinks.getTable(idx);
			CellRange2 anchor = table.refreshRange();
			if (table.isHeaderRow() && anchor.getFirstRow() == row
					&& anchor.getFirstCol() <= col && col < anchor.getLastCol()) {
				return true;
			}
		}
		return false;
	}

	public void clearFormatting(int startRow, int startCol, int width, int height)
			throws com.selnotia.util.SheetException {
		forEachCellIn(
				new CellSetter(), startRow, startCol, width, height);
	}

	public void forEachCellIn(CellSetter setter, int row, int col,
							  int width, int height) throws com.selnotia.util.SheetException {
		forEachCellWith(setter, ((Selection.Target) null).create(
				(short) 6, this, row, col, width, height));
	}

	public void forEachCellWith(CellSetter setter, Selection.Target target)
			throws com.selnotia.util.SheetException {
		RangeTree.Cursor iter = cellIndex.query(null,
				target.getRow(), target.getCol(), target.getWidth(), target.getHeight());
		while (iter.hasNext()) {
			if (!setter.applyEdit((Selection) iter.next(), target)) {
				break;
			}
		}
		iter.close();
	}

	/**
	 * The sheet keeps its own name across the copy. With copyValue, the calc engine is cleared and
	 * values are copied using an array that maps only src's sheet number to this sheet; every
	 * other slot is null.
	 */
	public void copyFrom(Sheet2 src, boolean copyValue) {
		CopyContext ctx = new CopyContext();
		workbook.definedNames.copySheetNames(src, this, null);
		String sn = sheetName;

		copy(src, ctx);
		sheetName = sn;
		workbook.refreshSheets();
		if (copyValue) {
			workbook.calcEngine().clear();
			Workbook srcBook = src.workbook;
			Sheet2[] sheets = new Sheet2[srcBook.getSheetCount()];
			sheets[src.getSheetNumber()] = this;

			workbook.calcEngine().copyValues(srcBook, this.workbook, sheets);
		}
	}

	@Override
	public boolean isRowOutlineSummaryBeforeDetail() {
		return rowInfo.summaryBeforeDetail;
	}

	@Override
	public boolean isColOutlineSummaryBeforeDetail() {
		return colInfo.summaryBeforeDetail;
	}

	SheetViewInfo addCellEntry(WorkbookViewInfo view) {
		SheetViewInfo ent = new SheetViewInfo(
				this, view);
		ent.inheritFrom(getAnnotationList());
		return cellIndex2.addEntry(ent);
	}

	public SheetViewInfo getCellEntry(
			WorkbookViewInfo view) {
		return cellIndex2
				.getEntry2(view.getKey());
	}

	SheetViewInfo findCellEntry(
			WorkbookViewInfo view) {
		SheetViewInfo ent = cellIndex2
				.getEntry2(view.getKey());
		if (ent != null) {
			return ent;
		}
		return getAnnotationList();
	}

	public ConditionalFormat getMerge(int idx) {
		return chartRegistry.getFormat(idx);
	}

	public void addMerge(ConditionalFormat cr) {
		chartRegistry.remove(cr);
	}

	public ConditionalFormat findMergedRegion(int row, int col) {
		int i = -1, n = getMergeCount();
		ConditionalFormat cr;
		while (n-- > 0) {
			cr = getMerge(n);
			if (cr.containsCell(row, col)) {
				return cr;
			}
		}
		return null;
	}

	public void removeMerge(ConditionalFormat cr) {
		chartRegistry.add((Object) cr);
	}

	public void removeRanges(CellRange2[] rng) {
		for (int i = 0; i < rng.length; i++) {
			clearRange3(rng[i]);
		}
	}

	public void clearRange3(CellRange2 r) {
		clearCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	/**
	 * Backward walk because subtract may empty a format, which removeEmptyMerges then removes.
	 */
	public void clearCells(int startRow, int startCol, int endRow, int endCol) {
		refreshRows(startRow, endRow, false, true);
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.intersects(startRow, startCol, endRow, endCol)) {
				cr.subtract(startRow, startCol, endRow, endCol);
			}
			n--;
		}
		removeEmptyMerges();
	}

	/**
	 * Walks backwards so removing an entry does not skip the next one; a format is dropped only
	 * when it has no ranges and no uses.
	 */
	public void removeEmptyMerges() {
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.getRangeCount() == 0 && cr.getUseCount() == 0) {
				chartRegistry.remove(cr);
				cr.dispose();
			}
			n--;
		}
	}

	/**
	 * The given ranges are first removed from every format. They are then added to an equal
	 * existing format holding fewer than 432 ranges, or else to rc, which is registered.
	 */
	public void setMergeRanges(ConditionalFormat rc, CellRange2[] rng) {
		ConditionalFormat cr = null;
		removeRanges(rng);
		if (rc != null && rng != null) {
			int n = getMergeCount();
			for (int i = 0; i < n; i++) {
				ConditionalFormat existing = getMerge(i);
				if (existing.equals(rc) && existing.getRangeCount() < 432) {
					cr = existing;
					break;
				}
			}
			if (cr == null) {
				cr = rc;
				chartRegistry.add((Object) rc);
			}

			RangeSet rs = new RangeSet();
			for (int i = 0; i < rng.length; i++) {
				rs.add(rng[i]);
			}

			cr.addRanges(rs);
		}
		removeEmptyMerges();
	}

	public void setMergeStart(ConditionalFormat cr, int row, int col) {
		chartRegistry.add((Object) cr);
		RangeSet rs = new RangeSet();
		rs.add(new CellRange2(row, col));
		cr.addRanges(rs);
	}

	public int getMergeCount() {
		return chartRegistry.size();
	}

	public ConditionalFormat findMergeContaining(CellRange2 r) {
		int n = getMergeCount();
		ConditionalFormat cf;
		for (int i = 0; i < n; i++) {
			cf = getMerge(i);
			if (cf.contains(r)) {
				return cf;
			}
		}
		return null;
	}

	public void setRowOutlineLevel3(int n) {
		rowInfo.level = n;
	}

	public void setColOutlineLevel3(int n) {
		colInfo.setLevel(n, false);
	}

	public PivotTable2 newPivotTable() {
		return new PivotTable2(workbook, this);
	}

	private RgbColor printSettings = new RgbColor(
			true);

	private ArrayList objects;
	private ShapeList validations;
	private ArrayList<RangeArea> rangeAreas;
	public String extraTag;
	private ArrayList<RuleSet> listObjects;
	private List<FormatEntry> formatEntries;
	private CellBucketMap sortState;

	public byte[] getRawBytes() {
		return extraBytes;
	}
	public void setExtraBytes(byte[] b) {
		this.extraBytes = b;
	}

	public RgbColor getPrintSettings() {
		return printSettings;
	}

	public void setPrintSettings(RgbColor printSettings) {
		this.printSettings = printSettings;
	}

	public SheetEditor createFormatter() {
		return new SheetEditor();

	}

	/**
	 * Created on first access, so this getter never returns null.
	 */
	public ArrayList getObjects() {
		if (objects == null) {
			objects = new ArrayList();
		}
		return objects;
	}

	public ShapeList getValidations() {
		if (validations == null) {
			validations = new ShapeList(this);
		}
		return validations;
	}

	public int countChartObjects() {
		int n = 0;
		int total = getDrawingContainer().getShapeCount();
		for (int i = 0; i < total; i++) {
			Shape cc = getDrawingContainer()
					.getShape(i);
			if ((cc instanceof ThreadedCommentThread)) {
				if (cc.kind == 4) {
					n++;
				}
			}
		}
		return n;
	}
	/**
	 * Counts matching shapes from the last one, so idx 0 is the last chart object; returns null
	 * when fewer than idx + 1 exist.
	 */
	public ThreadedCommentThread getNthChartObject(int idx) {
		int samecnt=idx;ThreadedCommentThread t=null;
		int objectCount =getDrawingContainer().getShapeCount();
        for (int j = objectCount; j > 0; j--){
           Shape tmp = getDrawingContainer().getShape(j - 1);
           if(tmp instanceof ThreadedCommentThread && tmp.kind ==4){
        	   if (samecnt-- <= 0){
        		  return  (ThreadedCommentThread) tmp;
        	   }
           }
         }
	    return t;
	}

	public void removeChartObjects() throws com.selnotia.util.SheetException {
		int objectCount =getDrawingContainer().getShapeCount();
        // Iterates from the end so removals do not shift shapes not yet visited.
        for (int j = objectCount; j > 0; j--){
           Shape obj = getDrawingContainer().getShape(j - 1);
           if(obj instanceof ThreadedCommentThread && obj.kind ==4){
        	   getDrawingContainer().removeShape(obj);
           }
         }
	
	}
	public ArrayList<RangeArea> getRangeAreas() {
		if (rangeAreas == null) {
			rangeAreas = new ArrayList<RangeArea>();
		}
		return rangeAreas;
	}
	public ArrayList<RuleSet> getListObjects() {
		if (listObjects == null) {
			listObjects = new ArrayList<>();
		}
		return listObjects;
	}
	public List<FormatEntry> getFormatEntries() {
		if (formatEntries == null) {
			formatEntries = new ArrayList<>();
		}
		return formatEntries;
	}
	public CellBucketMap getSortState() {
		if (sortState == null) {
			sortState = new CellBucketMap();
		}
		return sortState;
	}

	/**
	 * Only ignoredError_numberStoredAsText is mapped; every other key returns null.
	 */
	public Object getSheetVar(SheetVarType name) {
		switch (name) {
			case ignoredError_numberStoredAsText:
					return getRangeAreas();
		}
		return null;
	}

	private final HashMap<String, String> customProperties = new HashMap<>();
	private StyleSheet hyperlinks;
	private boolean locked;
	public String extraLabel;
	private ArrayList scenarios;
	private List<SlicerStyle> pictures;
	public PropertyMap sheetProperties;

	public HashMap<String, String> getCustomProperties() {
		return customProperties;
	}

	public StyleSheet getHyperlinks3() {
		if (hyperlinks==null){
			hyperlinks = new StyleSheet(this);
		}
		return hyperlinks;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isLocked() {
		return this.locked;
	}

	public ArrayList getScenarios() {
		if (scenarios == null) {
			scenarios = new ArrayList();
		}
		return scenarios;
	}
	public List<SlicerStyle> getPictures() {
		if (pictures == null) {
			pictures = new ArrayList<SlicerStyle>();
		}
		return pictures;
	}

	public HashMap<String, ShapeRef> namedShapes = new HashMap<>();
	public PropertyMap customData;
	public PropertyMap extensionData;
	public String defaultName;
	public Integer defaultIndex;
	public Integer defaultCount;
	public Boolean defaultFlag;
	public Double defaultValue;
	public FormatConfig formatConfig;
	public DataEntry dataEntry;
	public String defaultText;
	public String auxText;
	public String extraInfo;

	public PropertyMap getCustomData() {
		if (customData == null) {
			customData = new PropertyMap();
		}
		return customData;
	}

	public PropertyMap getExtensionData() {
		if (extensionData == null) {
			extensionData = new PropertyMap();
		}
		return extensionData;
	}

}
