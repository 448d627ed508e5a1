package com.selnotia.spreadsheet;

import com.selnotia.Table;
import com.selnotia.TableColumn;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableStyleType;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.l.querytable.SourceType;
import com.selnotia.spreadsheet.RangeSet.MergeMode;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.XlsException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import com.selnotia.ss.Workbook;

public class SpreadsheetTable extends AbstractValue implements Table {
	public String styleName;

	private class TableSlice extends SheetObject {
		private SpreadsheetTable getTable() {
			return SpreadsheetTable.this;
		}

		@Override
		public void setOrigin(int row, int col) {
			super.setOrigin(row, col);
		}

		@Override
		public Const _clone(CopyInfo copyInfo) {
			CopyContext copyContext = (CopyContext) copyInfo;
			// Only a copy within the same sheet gets a duplicate table; a copy to another sheet
			// returns null.
			SheetImpl targetSheet = !copyContext.isExternal() ? getTable().getSheet() : copyContext.getTargetSheet();
			if (targetSheet == getTable().getSheet()) {
				SpreadsheetTable sTable = new SpreadsheetTable(targetSheet);
				sTable.copy(getTable(), copyInfo);
				sTable.nameAsCopyOf(getTable(), copyInfo);
				targetSheet.getTables().addTable(sTable);
				sTable.refreshRange();
				return sTable;
			}
			return null;
		}

		@Override
		public Selection withBoundsAt(CopyInfo copyInfo, int row, int col) {
			try {
				CopyContext copyContext = (CopyContext) copyInfo;
				SheetImpl targetSheet = !copyContext.isExternal() ? getTable().getSheet()
						: copyContext.getTargetSheet();
				CellRange2 range = getRange();

				// On the same sheet as on another, the copy is a table of its own, named as a copy,
				// whose views are this table's moved by the offset; the view over the moved range
				// is returned.
				getTable().scratchRange.addRangeObject(range);
				getTable().scratchRange.moveTo(row, col);

				SpreadsheetTable sTable = new SpreadsheetTable(targetSheet);
				sTable.copy(getTable(), copyInfo);
				sTable.nameAsCopyOf(getTable(), copyInfo);
				for (int i = 0; i < sTable.views.size(); i++) {
					CellRange2 view = sTable.views.getRangeAt(i);
					((TableSlice) view).setOrigin(view.getFirstRow() + row - range.getFirstRow(),
							view.getFirstCol() + col - range.getFirstCol());
				}
				targetSheet.getTables().addTable(sTable);
				sTable.refreshRange();
				return sTable.findViewOverlapping(getTable().scratchRange);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public Selection withBounds(CopyInfo copyInfo) {
			CopyContext copyContext = (CopyContext) copyInfo;
			CellRange2 range = getRange();
			try {
				SheetImpl targetSheet = !copyContext.isExternal() ? getTable().getSheet()
						: copyContext.getTargetSheet();

				if (targetSheet == getTable().getSheet()) {
					SpreadsheetTable sTable = new SpreadsheetTable(targetSheet);
					sTable.copy(getTable(), copyInfo);
					sTable.nameAsCopyOf(getTable(), copyInfo);
					targetSheet.getTables().addTable(sTable);
					sTable.refreshRange();
					return sTable.findViewOverlapping(range);
				}
				getTable().scratchRange.addRangeObject(range);
				SpreadsheetTable sTable = getTable();
				SpreadsheetTable newSTable = new SpreadsheetTable(targetSheet);
				newSTable.copy(sTable, copyInfo);
				newSTable.nameAsCopyOf(sTable, copyInfo);
				targetSheet.getTables().addTable(newSTable);
				newSTable.refreshRange();
				return newSTable.findViewOverlapping(range);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public boolean setKind(short flags) {
			// Selection also requires bit 0x4 of the flags, on top of the base class rules.
			return (super.setKind(flags)) && ((flags & 0x4) != 0);
		}

		@Override
		public boolean setStyle(short flags) {
			// Moving also requires bit 0x1 of the flags, and the whole table: a range over part of
			// a table splits it into several views, and such a piece goes as cells alone.
			return (super.setStyle(flags)) && ((flags & 0x1) != 0) && getTable().views.size() == 1;
		}

		/**
		 * An insert on the slice's first row (first column, when columns) grows the slice only where
		 * another slice of the table ends just above (left of) that line, as the lower part of a
		 * table that an insert inside it split; a table that starts on the line moves instead.
		 */
		@Override
		public boolean setSelected(boolean columns) {
			if (!super.setSelected(columns)) {
				return false;
			}
			TableViewPool views = getTable().views;
			for (int i = 0; i < views.size(); i++) {
				CellRange2 other = views.getRangeAt(i);
				if (other != this && (columns ? other.getLastCol() == getFirstCol() - 1
						: other.getLastRow() == getFirstRow() - 1)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onAttached() {
			return;
		}

		@Override
		protected void onDetached() {
			// Once the last slice is detached the table counts as empty and is removed from the
			// sheet's table list.
			if (getTable().views.containsRange(this)) {
				getTable().views.removeRange(this);
			}
			if (getTable().isEmpty()) {
				getTable().getSheet().getTables().removeTable(getTable());
			}
		}

		@Override
		protected CellRange2.ObjectList buildRanges(int row1, int col1, int row2, int col2) {
			CellRange2 range = getRange();

			// The slice is split into the requested sub-ranges, and its old range is dropped from
			// the pool before each piece is re-added as its own view.
			CellRange2.ObjectList list = range.subRanges(row1, col1, row2, col2);
			getTable().views.removeOverlapping(range);

			SpreadsheetTable sTable = getTable();
			int count = list.size();
			CellRange2.ObjectList newList = new CellRange2.ObjectList();
			for (int i = 0; i < count; i++) {
				CellRange2 cellRange = list.get(i);
				newList.add(sTable.createRange(cellRange.getFirstRow(), cellRange.getFirstCol(), cellRange.getLastRow(),
						cellRange.getLastCol()));
			}
			return newList;
		}

		@Override
		protected Selection getOwner() {
			CellRange2 range = getRange();
			getTable().scratchRange.addRangeObject(range);
			// Views are normalized first so that merged ranges can contain the scratch range being
			// looked up.
			getTable().views.normalize();
			return getTable().findViewContaining(getTable().scratchRange);
		}

		private TableSlice(SheetImpl sheet, int row1, int col1, int row2, int col2) {
			super(sheet, row1, col1, row2, col2, showBandedColumns, 272);
		}
	}

	private class TableViewPool extends RangeSet {
		@Override
		protected CellRange2 createRange() {
			return SpreadsheetTable.this.newEmptyView();
		}

		@Override
		protected void removeRange(CellRange2 range) {
			// A removed slice is detached from the sheet only if it is still attached.
			super.removeRange(range);
			TableSlice gTable = (SpreadsheetTable.TableSlice) range;
			if (gTable.isAttached()) {
				gTable.detachSheet(SpreadsheetTable.this.getSheet(), false);
			}
		}
	}

	private boolean headerRow = true;
	private boolean showBandedColumns = false;
	private boolean showLastColumn = false;
	private boolean showFilterButton = false;
	private boolean rowStripes = true;
	private boolean showTotalRow = false;
	private TableBuiltInStyles builtInStyle;

	private java.util.ArrayList<Column> columns;
	private int tableIndex;
	/**
	 * The copy last made of this table, and the stamp of the copy pass that made it.
	 */
	private SpreadsheetTable lastCopy;
	private int copyStamp;
	private int level;
	private int totalRows = 0;

	private CellRange2 range;
	private String displayName;
	private String name;
	private SourceType tableType = SourceType.worksheet;
	private TableStyle customStyle;
	public java.util.HashMap<String, FormatProperties> cellStyles;
	private String altText;
	private String description;

	public SpreadsheetTable(String name, StyleSource source, int index) {
		sheet = (SheetImpl) source.getSheet();
		cellStyles = new java.util.HashMap<String, FormatProperties>();
		this.name = name;
		this.displayName = name;
		this.range = new CellRange2(source.getRow(), source.getCol(), source.getRow2(),
				source.getCol2());
		this.tableIndex = index;
		int i = source.getRow();
		columns = new ArrayList<Column>();
		int j = range.getFirstCol();
		int k = range.getLastCol();
		// Each column takes its name from the text in the range's first row. Its position is
		// 1-based within the table and its sheet column is m + 1: source B2:D5 gives three columns
		// at sheet columns 2, 3 and 4.
		for (int m = j; m <= k; m++) {
			String str = sheet.getText(i, m);
			columns.add(new Column(str, columns.size() + 1, this, m + 1));

		}
		attachView(source.getRow(), source.getCol(), source.getRow2(),
				source.getCol2(), true);
	}

	public SpreadsheetTable(SheetImpl sheet) {
		this.sheet = sheet;
		cellStyles = new java.util.HashMap<String, FormatProperties>();
		columns = new ArrayList<Column>();
	}

	public SheetImpl getSheet() {
		return this.sheet;
	}

	private TableSlice createView(int row1, int col1, int row2, int col2) {
		return new TableSlice(getSheet(), row1, col1, row2, col2);
	}

	private TableSlice newEmptyView() {
		return createView(0, 0, 0, 0);
	}

	private TableSlice findViewContaining(CellRange2 other) {
		int i = this.views.size();
		for (int j = 0; j < i; j++) {
			TableSlice gTable = (SpreadsheetTable.TableSlice) this.views.getRangeAt(j);
			CellRange2 range = gTable.getRange();
			if (range.contains(other)) {
				return gTable;
			}
		}
		return null;
	}

	private TableSlice findViewOverlapping(CellRange2 other) {
		int i = this.views.size();
		for (int j = 0; j < i; j++) {
			TableSlice gTable = (SpreadsheetTable.TableSlice) this.views.getRangeAt(j);
			CellRange2 range = gTable.getRange();
			if (range.overlaps(other)) {
				return gTable;
			}
		}
		return null;
	}

	/**
	 * returns true if this table is deleted.
	 * 
	 * @return whether the data is empty.
	 */
	@Override
	public boolean isEmpty() {
		return this.views.size() == 0;
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		super.copy(source, copyInfo);
		SpreadsheetTable gTable = (SpreadsheetTable) source;
		CopyContext copyContext = (CopyContext) copyInfo;
		this.views.copy(gTable.views, copyInfo);
		// The style name is taken only when the source has one. Columns are copied one by one,
		// while the custom and built-in styles are shared with the source.
		if (gTable.styleName != null) {
			styleName = gTable.styleName;
		}
		this.columns.clear();
		for (TableColumn tableColumn : gTable.getColumns()) {
			Column newColumn = new Column((Column) tableColumn);
			columns.add(newColumn);
		}
		this.customStyle = gTable.customStyle;
		this.builtInStyle = gTable.builtInStyle;
		this.headerRow = gTable.headerRow;
		this.rowStripes = gTable.rowStripes;
		this.showBandedColumns = gTable.showBandedColumns;
		this.showLastColumn = gTable.showLastColumn;
		this.showFilterButton = gTable.showFilterButton;
		this.showTotalRow = gTable.showTotalRow;
		this.totalRows = gTable.totalRows;
	}

	/**
	 * Names this table, not yet in its sheet's list, as a copy of source: the source's name where
	 * no table of this table's book holds it in any case, else that name with the first free
	 * number from 2, as Sales_2. The copy takes the source's number where no table of the book
	 * holds it, else the one above the highest in use, as renumberTables does. It is recorded as
	 * the source's copy in the pass of copyInfo, so that the formulas copied in that pass refer to
	 * it.
	 */
	private void nameAsCopyOf(SpreadsheetTable source, CopyInfo copyInfo) {
		Workbook book = this.sheet.workbook;
		ArrayList<String> names = new ArrayList<String>();
		HashMap<String, SpreadsheetTable> tables = new HashMap<String, SpreadsheetTable>();
		for (int i = 0; i < book.getSheetCount(); i++) {
			// While a whole book is copied, the sheets not yet copied are still empty slots.
			if (book.getSheetAt(i) != null) {
				book.getSheetAt(i).getTables().collectNames(names, tables);
			}
		}
		String copyName = source.getName();
		for (int n = 2; containsName(names, copyName); n++) {
			copyName = source.getName() + "_" + n;
		}
		this.name = copyName;
		this.displayName = copyName;
		int highest = 1;
		boolean held = false;
		for (SpreadsheetTable table : tables.values()) {
			held |= table.tableIndex == source.tableIndex;
			highest = Math.max(highest, table.tableIndex);
		}
		this.tableIndex = held ? highest + 1 : source.tableIndex;
		source.lastCopy = this;
		source.copyStamp = copyInfo.getStamp();
	}

	/**
	 * The copy of this table made in the copy pass of copyInfo, or null when that pass made none.
	 */
	public SpreadsheetTable getCopy(CopyInfo copyInfo) {
		return lastCopy != null && copyInfo != null && copyStamp == copyInfo.getStamp() ? lastCopy : null;
	}

	private static boolean containsName(ArrayList<String> names, String name) {
		for (String other : names) {
			if (name.equalsIgnoreCase(other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first view is added to the pool and attached to the sheet straight away.
	 */
	protected void attachView(int row1, int col1, int row2, int col2, boolean flag) {
		TableSlice gTable = (TableSlice) this.views.addRange(row1, col1, row2, col2,
				MergeMode.DEFAULT);
		gTable.attachSheet(this.sheet, true);
	}

	private CellRange2 createRange(int row1, int col1, int row2, int col2) {
		return this.views.addRange(row1, col1, row2, col2, MergeMode.DEFAULT);
	}

	/**
	 * Add a calculated column to this table with the given column name and
	 * expression
	 * 
	 * @param columnName
	 *            The calculated column's name
	 * @param expression
	 *            The expression to compute the calculated column
	 */
	@Override
	public void addCalculatedColumn(String columnName, String expression) {
		int lastColIndex = this.range.getLastCol();
		// Column numbers are 1-based sheet columns, so lastCol + 2 is the column just right of the
		// table: columns 0..2 (A..C) give 4 (D).
		Column tmpColumn = new Column(columnName, this.columns.size() + 1, this, lastColIndex + 2);
		columns.add(tmpColumn);

		// extend the range of the table
		range.setLastCol(range.getLastCol() + 1);

		// The header goes in the first row and the formula in every row below it, including a
		// totals row. A failure is thrown to the caller; cells already written stay.
		tmpColumn.setRawFormula(expression);
		// adjust the spreadsheet
		views.addRange(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(),
				this.range.getLastCol(), MergeMode.FORCED);

		SheetImpl sheet = this.getSheet();
		// The cells are written under the engine context, as the edits of the book are.
		sheet.workbook.getContext().lock();
		try {
			int firstRow = this.range.getFirstRow();
			int lastRow = this.range.getLastRow();
			int firstCol = this.range.getFirstCol();
			int lastCol = this.range.getLastCol();
			sheet.setText(firstRow, lastCol, columnName);
			for (int i = firstRow + 1; i <= lastRow; i++) {
				// The expression is the first row's; each row below takes it with its relative
				// references moved to that row.
				sheet.setFormula(i, lastCol, i == firstRow + 1 ? expression
						: sheet.toCellObject(sheet.getCell(firstRow + 1, lastCol), i, lastCol,
								sheet.workbook.getSettings().configFor(536870912)).toString());
			}

		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		} finally {
			sheet.workbook.getContext().unlock();
		}
	}

	/**
	 * Set the subtotal function for a specific column.
	 *
	 * @param columnName
	 *            The column name
	 * @param function
	 *            The function to subtotal this column. E.g.
	 *            AggregateFunction.none, AggregateFunction.average,
	 *            AggregateFunction.count
	 */
	@Override
	public void setColumnTotalsFunc(String columnName, int function) {
		Column tmpColumn = null;
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			if (column.getName().equalsIgnoreCase(columnName)) {
				tmpColumn = column;
			}
		}
		// Names match case-insensitively and the last matching column wins.
		tmpColumn.setSubtotalFunctionIndex(function);
		// The function is an index into AggregateFunction.values(), so it must lie in that enum's
		// range.
		int funcNum = AggregateFunction.values()[function].getValue();

		CellRange2 tmpRange = range;
		StyleSource styleSource = new StyleSource(tmpRange.getLastRow(), tmpRange.getFirstCol() + tmpColumn.getWidth() - 1, this.sheet);
		SheetImpl sheet = (SheetImpl) styleSource.getSheet();
		// write the subtotal formula into the totals row, under the engine context as the book's
		// own edits are, so that the calculation takes it up; none and custom have no SUBTOTAL code
		if (funcNum > 0 && this.totalRows > 0) {
			String formula = "subtotal(" + funcNum + ",[" + columnName + "])";
			sheet.workbook.getContext().lock();
			try {
				sheet.setFormula(styleSource.getRow(), styleSource.getCol(), formula);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				sheet.workbook.getContext().unlock();
			}
		}
	}

	/**
	 * turn on/off the totals row.
	 * @param isTogglePropery turn on or off the totals row.
	 * @param totalsRowfuncName the user select function name.
	 */
	@Override
	public void setTotalRow(boolean isTogglePropery, String totalsRowfuncName) {
		SheetImpl sheet = this.getSheet();
		// The totals row is written under the engine context, as the book's own edits are.
		sheet.workbook.getContext().lock();
		try {
			// A table with no views is treated as deleted, so nothing is changed.
			if (this.views.size() == 0) {
				return;
			}
			TableSlice gTable = (SpreadsheetTable.TableSlice) this.views.getRangeAt(0);
			// Turning the totals row on grows the range by one row, writes "Total" in its first
			// column and re-registers the widened range with the views. Repeating a call in the
			// current state changes nothing.
			if (this.totalRows == 0 && isTogglePropery) { // turn on, extend the
															// range by one row
				this.totalRows = 1;
				this.range.setLastRow(this.range.getLastRow() + 1);
				sheet.setText(this.range.getLastRow(), this.range.getFirstCol(), "Total");
				this.views.addRange(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(),
						this.range.getLastCol(), MergeMode.FORCED);
			} else if (this.totalRows > 0 && !isTogglePropery) { // turn off,
																	// clear
																	// the
																	// totals row
				this.totalRows = 0;
				// The row is cleared before the range shrinks, because getLastRow must still point
				// at the totals row here.
				sheet.clearRange(range.getLastRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), (short) 7);
				this.range.setLastRow(this.range.getLastRow() - 1);
				this.views.addRange(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(),
						this.range.getLastCol(), MergeMode.FORCED);
			}
		} catch (XlsException ex) {
			ex.printStackTrace();
		} finally {
			sheet.workbook.getContext().unlock();
		}
	}

	@Override
	public TableBuiltInStyles getTableBuiltInStyles() {
		return this.builtInStyle;
	}

	@Override
	public void setTableBuiltInStyles(TableBuiltInStyles builtInStyles) {
		this.builtInStyle = builtInStyles;
	}

	@Override
	public boolean setTableCustomStyle(String tableCustomStyle) {
		Workbook ww = this.sheet.getBook();
		HashMap customStyles = ww.stylesByName;
		// An unknown style name returns false and leaves both styles unchanged. On success the
		// built-in style is cleared so the custom one applies.
		if (!customStyles.containsKey(tableCustomStyle)) {
			return false;
		}
		this.customStyle = (TableStyle) customStyles.get(tableCustomStyle);
		this.builtInStyle = null;
		return true;
	}

	/**
	 * Gets the tableclumns
	 *
	 * @return the value of tableclumns
	 */
	@Override
	public java.util.ArrayList<Column> getColumns() {
		return this.columns;
	}

	/**
	 * The column whose header cell is at row, col takes name, as the text of a header names its
	 * column. The header is read from the first view, as refreshRange reads it, without refreshing
	 * the range field, which setTotalRow changes before it writes a cell. A calculated column's
	 * formula, kept as text, is compiled under the old name and shown under the new one, as the
	 * formulas of cells are; its compiled tokens are left as they were.
	 */
	public void renameColumn(int row, int col, String name) {
		CellRange2 view = this.views.size() > 0 ? this.views.getRangeAt(0) : null;
		int index = view == null ? -1 : col - view.getFirstCol();
		if (headerRow && index >= 0 && index < columns.size() && row == view.getFirstRow()
				&& !name.equals(columns.get(index).getName())) {
			ArrayList<DrawObject> tokens = new ArrayList<DrawObject>();
			for (Column column : columns) {
				tokens.add(column.getFormulaTokens());
				if (column.getRawFormula() != null) {
					column.setFormula(column.getRawFormula());
				}
			}
			columns.get(index).setName(name);
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				if (column.getFormulaTokens() != tokens.get(i)) {
					column.setRawFormula(column.getFormula());
					column.setFormulaTokens(tokens.get(i));
				}
			}
		}
	}

	public SourceType getTableType() {
		return tableType;
	}

	public void setTableType(SourceType tableType) {
		this.tableType = tableType;
	}

	/**
	 * Gets the display name
	 *
	 * @return the value of displayName
	 */
	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Sets a value for displayName
	 * @param displayName the displayName
	 */
	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Gets the tableIndex
	 *
	 * @return the value of tableIndex
	 */
	@Override
	public int getIndex() {
		return this.tableIndex;
	}

	/**
	 * Sets a value for tableIndex
	 * @param tableIndex the tableIndex
	 */
	@Override
	public void setIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * refresh the table range from the table views.
	 */
	public CellRange2 refreshRange() {
		// The flag is reset on every call and set only when the first view no longer overlaps the
		// old range. That first view then becomes the table range.
		rangeChanged = false;
		CellRange2 cellRange2 = this.views.getRangeAt(0);
		if (!rangeChanged && cellRange2 != null && range != null) {
			if (!cellRange2.overlaps(range)) {
				rangeChanged = true;
			}
		}
		range = cellRange2;
		return range;
	}

	/**
	 * Sets table range
	 * @param source the new range of the table.
	 */
	public void setRange(StyleSource source) {
		int i = source.getRow();
		int j = source.getCol();
		int k = source.getRow2();
		int m = source.getCol2();
		this.range = new CellRange2(i, j, k, m);
		if (views != null)
			views.addRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(),
					MergeMode.FORCED);
		// A new range drops any stored style name.
		styleName = null;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAltText() {
		return this.altText;
	}

	@Override
	public void setAltText(String altText) {
		this.altText = altText;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShowFilterButton() {
		return showFilterButton;
	}

	public void setShowFilterButton(boolean showFilterButton) {
		this.showFilterButton = showFilterButton;
	}

	@Override
	public boolean isRowStripes() {
		return this.rowStripes;
	}

	@Override
	public void setRowStripes(boolean rowStripes) {
		this.rowStripes = rowStripes;
	}

	public boolean isShowBandedColumns() {		
		return showBandedColumns;
	}

	public void setShowBandedColumns(boolean showColStripes) {
		this.showBandedColumns = showColStripes;
	}

	public boolean isShowLastColumn() {
		return showLastColumn;
	}

	public void setShowLastColumn(boolean showLastColumn) {
		this.showLastColumn = showLastColumn;
	}

	@Override
	public int getTotalRowCount() {		
		return this.totalRows;
	}

	@Override
	public void setTotalRowCount(int totalRows) {
		this.totalRows = totalRows;
	}

	public boolean isShowTotalRow() {
		return showTotalRow;
	}

	public void setShowTotalRow(boolean showTotalRow) {
		this.showTotalRow = showTotalRow;
	}

	public boolean isHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(boolean headerRow) {
		this.headerRow = headerRow;
	}

	public boolean rangeChanged;

	private SheetImpl sheet;

	protected TableViewPool views = new TableViewPool();
	private final transient CellRange2 scratchRange = new CellRange2();

	public int pendingRows = 0;

	public TableStyle getCustomStyle() {
		return customStyle;
	}

	public void setCustomStyle(TableStyle customStyle) {
		this.customStyle = customStyle;
	}

	public ConnectionInfo sourceLink;
	public RowGroup chartLink;
	public CfContext rangeLink;

	public boolean containsCell(int r, int c) {
		return inRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), r, c);
	}

	/**
	 * Both bounds are inclusive on rows and columns.
	 */
	public static boolean inRange(int rowIndex1, int colIndex1, int rowIndex2, int colIndex2, int r, int c) {
		return r >= rowIndex1 && r <= rowIndex2 && c >= colIndex1 && c <= colIndex2;
	}

	private boolean isStripedRow(int rowIndex, int columnIndex) {
		// Striping counts from the first data row, the one below the header when there is one.
		// With the header on row 0, row 1 gives 1 (striped) and row 2 gives 2 (plain).
		int xx = headerRow ? this.range.getFirstRow() + 1 : range.getFirstRow();
		if (rowStripes && ((rowIndex - xx + 1) % 2) != 0)
			return true;
		else
			return false;
	}

	public void applyTableStyle(CellData cg, int rowIndex, int columnIndex, TableStyle tableStyle) {
		// A missing or empty style leaves the cell untouched.
		if (tableStyle==null||tableStyle.getStyleCount()==0) {
			return;
		}
		if (tableStyle != null) {
			int wholeTableBDColor = 0, wholeTableBCColor = 0;
			int headerRowBCColor = 0, headerRowBDColor = 0;
			int totalRowBCColor = 0, totalRowBDColor = 0;
			int wholeTableStartColorIndex = 0;
			FormatProperties tfc;

			boolean rowStripeFlag = isStripedRow(rowIndex, columnIndex);
			boolean headerCellFlag = headerRow && rowIndex == range.getFirstRow();
			// A cell is in the totals area only when the totals row is shown and it lies in the
			// last totalRows rows; with rows 0..10 and totalRows 1 only row 10 qualifies.
			boolean totalCellFlag = showTotalRow && totalRows > 0 && rowIndex <= range.getLastRow()
					&& rowIndex > range.getLastRow() - totalRows;

			boolean firstRowFlag = rowIndex == range.getFirstRow();
			boolean firstColFlag = columnIndex == range.getFirstCol();
			boolean lastRowFlag = rowIndex == range.getLastRow();
			boolean lastColFlag = columnIndex == range.getLastCol();

			// Layers are applied in a fixed order: whole table, header, totals, then row stripe. A
			// later layer overwrites what an earlier one set on the same cell, so the stripe wins
			// on striped rows.
			tfc = tableStyle.getFormatFor(TableStyleType.wholeTable);
			if(tfc!=null)	applyStyleLayer(cg, tfc,sheet,rowStripeFlag,false,headerCellFlag, firstRowFlag, firstColFlag, lastRowFlag,lastColFlag);

			tfc = tableStyle.getFormatFor(TableStyleType.headerRow);
			if (tfc != null && headerCellFlag)
				applyStyleLayer(cg, tfc,sheet, rowStripeFlag,false,headerCellFlag, firstRowFlag, firstColFlag, lastRowFlag,lastColFlag);
			tfc = tableStyle.getFormatFor(TableStyleType.totalRow);
			if (tfc != null && totalCellFlag)
				applyStyleLayer(cg, tfc,sheet, rowStripeFlag,false,headerCellFlag, firstRowFlag, firstColFlag, lastRowFlag,lastColFlag);

			tfc = tableStyle.getFormatFor(TableStyleType.firstRowStripe);
			if (tfc != null && rowStripeFlag)
				applyStyleLayer(cg, tfc,sheet, rowStripeFlag,true,headerCellFlag, firstRowFlag, firstColFlag, lastRowFlag,lastColFlag);
		}
	}
	public void applyStyleLayer(CellData cg, FormatProperties tfc,SheetImpl sheet, boolean rowStripedFlag,boolean unstriped, boolean headerCellFlag, boolean firstRowFlag, boolean firstColFlag, boolean lastRowFlag, boolean lastColFlag) {
		if(tfc.isFontBold()){
			// The cell's font format is replaced by a clone before its fields are set.
			cg.font=(FontFormat) cg.font.clone(sheet.workbook.getCopyInfo());
			if(tfc.isFontItalic()){
				cg.font.bold=tfc.isFontOutline();
				cg.font.italic=tfc.isFontUnderline();
			}
			if(tfc.isFontCondensed()) cg.font.outline=tfc.isFontExtended();
			if(tfc.isFontCharset()) cg.font.superscript=tfc.getFontWeight()!=0;
			if(tfc.isShrinkFlag()) cg.font.setColor(tfc.getFillColor());
			cg.flagU=true;
		}
		if(tfc.isLeftBorder()){
			if(tfc.isRightBorder()){
				cg.data.leftColor = tfc.getBorders().leftColor;
				cg.data.leftStyle=tfc.getBorders().leftStyle;
			}
			if(tfc.isTopBorder()){
				cg.data.topColor = tfc.getBorders().topColor;
				cg.data.topStyle=tfc.getBorders().topStyle;
			}
			if(tfc.isBottomBorder()){
				cg.data.bottomColor = tfc.getBorders().bottomColor;
				cg.data.bottomStyle=tfc.getBorders().bottomStyle;
			}
			if(tfc.isDiagonalUp()){
				cg.data.rightColor = tfc.getBorders().rightColor;
				cg.data.rightStyle=tfc.getBorders().rightStyle;
			}
			
			// The start border goes to the bottom edge on the first row, the left edge on the last
			// column, and both edges elsewhere. The first-row test wins when a cell is both.
			if(tfc.isBorderLeftSet()){
				if(firstRowFlag){
					cg.data.bottomColor = tfc.getBorders().startColor;
					cg.data.bottomStyle=tfc.getBorders().startStyle;
				}else if(lastColFlag){
					cg.data.leftColor = tfc.getBorders().startColor;
					cg.data.leftStyle=tfc.getBorders().startStyle;
				}else{
					cg.data.leftColor=cg.data.bottomColor = tfc.getBorders().startColor;
					cg.data.leftStyle=cg.data.bottomStyle =tfc.getBorders().startStyle;
				}
			}
			// The end border goes to the right edge on the first column, the top edge on the last
			// row, and both edges otherwise.
			if(tfc.isDiagonalDown()){
				if(firstColFlag){
					cg.data.rightColor = tfc.getBorders().endColor;
					cg.data.rightStyle=tfc.getBorders().endStyle;
				}else if(lastRowFlag){
					cg.data.topColor = tfc.getBorders().endColor;
					cg.data.topStyle=tfc.getBorders().endStyle;
				}else{
					cg.data.topColor=cg.data.rightColor = tfc.getBorders().endColor;
					cg.data.topStyle=cg.data.rightStyle =tfc.getBorders().endStyle;
				}
			}
			cg.flagW=true;
		}
		if(tfc.isBorderRightSet()){
			if(tfc.isBorderTopSet()) cg.pattern=(short)tfc.getFillStyle();
			if(tfc.isBorderBottomSet()) {
				if(rowStripedFlag){
					RgbColor originalColor= tfc.getBorderColor();
					if(originalColor instanceof ThemeColor){
						ThemeColor tc=(ThemeColor)originalColor;
						int c=ThemeColor.paletteColor(tc.getThemeIndex()).getRGB();
						double tint = tc.getTint();
						// striped rows that are not the stripe layer itself get a darker tint
						if(!unstriped)tint=tc.getTint()-0.2;
						// Theme colours are resolved to RGB and tinted here; a stripe-layer cell
						// keeps the stored tint, any other layer on a striped row gets 0.2 less
						// (tint 0.4 becomes 0.2). Non-theme colours are used unchanged.
						int tinyColor = OoxmlPartBase.tint(new Color(c), (float) tint).getRGB();
						cg.foreground=new RgbColor(tinyColor,tinyColor);
					}else cg.foreground=tfc.getBorderColor();
				} else 	cg.foreground=tfc.getBorderColor();
			}
			cg.flagX=true;
		}
	}

}
