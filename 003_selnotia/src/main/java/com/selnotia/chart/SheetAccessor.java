package com.selnotia.chart;

import com.selnotia.util.ConstBase;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.XlsException;

/**
 * Wraps one ChartSheet and passes each call straight through to it. A (type, value) pair resolves
 * through findCell. A (rowIndex, colIndex) pair resolves through findColumn or findRangeData. A
 * single int resolves through the row, range or row-entry lookups. XlsException from those lookups
 * is passed on unchanged.
 */
public class SheetAccessor
{
	private ChartSheet workbook;

	/**
	 * A non-null sheet is only wrapped. For null, a fresh ChartSheet is built, and an
	 * EngineContext is created if none was passed. A DefaultFormatContext host is attached before
	 * reset(true) runs, so the reset sees a host in place.
	 */
	public SheetAccessor(ChartSheet data, EngineContext creator)
	{
		workbook = data;
		if (data != null)
			return;

		// The field and the local both point to the new sheet, so the host and the reset apply to
		// the sheet this accessor keeps.
		workbook = data = new ChartSheet();
		if (creator == null)
		{
			creator = new EngineContext();
		}
		data.setHost(new DefaultFormatContext(data, creator));
		data.reset(true);
	}

	public int getRowHeight(int value) throws XlsException
	{
		return findRowData(value).getHeight();
	}

	public Workbook getCellObject(short type, int value) throws XlsException
	{
		return findCell(type, value).getValue();
	}

	public boolean isCellSet(short type, int value) throws XlsException
	{
		return findCellData(type, value).isSet();
	}

	public void setCellBool(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setBool(flag);
	}

	public void setCellAttr(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setAttr(code, attrValue);
	}

	/**
	 * Only PairCellData accepts the two codes. For any other cell data the call does nothing and
	 * reports no error.
	 */
	public void setCellShortPair(short type, int value, short code1, short code2) throws XlsException
	{
		CellData e = findCellData(type, value);
		if (e instanceof PairCellData)
			((PairCellData) e).setShortPair(code1, code2);
	}

	public void setCellLink(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setLink(code, attrValue);
	}

	public double getCellDouble(short type, int value) throws XlsException
	{
		return findCellData(type, value).getDouble();
	}

	public int getCellInt(short type, int value) throws XlsException
	{
		return findCell(type, value).getIntValue();
	}

	public double getCellNumber(short type, int value) throws XlsException
	{
		return findCellData(type, value).getNumber();
	}

	public double getCellScale(short type, int value) throws XlsException
	{
		return findCellData(type, value).getScale();
	}

	public short getCellType(short type, int value) throws XlsException
	{
		return findCellData(type, value).getType();
	}

	public Workbook getCellFormulaValue(short type, int value) throws XlsException
	{
		return findCellEntry(type, value).getValue();
	}

	/**
	 * Row and column counts come from the sheet's template, not from the sheet itself.
	 */
	public int getRowCount()
	{
		return getSheetData().getRowCount();
	}

	public int getColumnCount()
	{
		return getSheetData().getColumnCount();
	}

	/**
	 * Returns whatever createDetachedCopy produces, not the active value held by the sheet.
	 */
	public Workbook getActiveValue()
	{
		return workbook.createDetachedCopy();
	}

	public FormatData.Kind getFormatKind()
	{
		return getFormatData().getKind();
	}

	public Workbook getCurrentValue()
	{
		return getCellData().getValue();
	}

	public short getCurrentType()
	{
		return workbook.getCurrentType();
	}

	public Workbook getRowValue(int value) throws XlsException
	{
		return findRow(value).getValue();
	}

	public Workbook getCellValueAt(int rowIndex, int colIndex) throws XlsException
	{
		return findRowCell(rowIndex, colIndex).getValue();
	}

	public String getCellText(int rowIndex, int colIndex) throws XlsException
	{
		return findRowCell(rowIndex, colIndex).getTextData().getString();
	}

	public int getRowIndex(int value) throws XlsException
	{
		return findRowData(value).getIndex();
	}

	public int getCellFlags(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).getFlags();
	}

	public Workbook getCellRaw(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).getRawValue();
	}

	public SheetBook getSheetBook()
	{
		return workbook.getSheetBook();
	}

	/**
	 * With no active area this falls back to the sheet's default active value instead of failing.
	 */
	public Workbook getSelectedValue()
	{
		SelectionArea area = getSheetData().getActiveArea();
		return area == null ? workbook.getDefaultActiveValue() : area.getSelectedCell().getValue();
	}

	/**
	 * The last value and last type live in the sheet options, separate from the template.
	 */
	public Workbook getLastValue()
	{
		return getSheetOptions().getLastValue();
	}

	public short getLastType()
	{
		return getSheetOptions().getLastType();
	}

	public Workbook getNextValue(short type, int value) throws XlsException
	{
		return findCell(type, value).getNext().getValue();
	}

	public short getNextType(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryStyle().getPattern();
	}

	public Workbook getPrevValue(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrevious().getValue();
	}

	public short getPrevType(short type, int value) throws XlsException
	{
		return findCell(type, value).getSecondaryStyle().getPattern();
	}

	public short getStyleFlag()
	{
		return getSheetData().getStyleFlag();
	}

	public Workbook getDefaultValue()
	{
		return getSheetData().getDefaultValue();
	}

	public int getMaxRow()
	{
		return getSheetData().getMaxRow();
	}

	public int getMinRow()
	{
		return getSheetData().getMinRow();
	}

	public Workbook getRowItem(int value) throws XlsException
	{
		return findRowData(value).getItem();
	}

	public short getRowType(int value) throws XlsException
	{
		return findRowData(value).getType();
	}

	public int getCellKind(short type, int value) throws XlsException
	{
		return findCellData(type, value).getKind();
	}

	public int getCellSize(short type, int value) throws XlsException
	{
		return findCellData(type, value).getSize();
	}

	public short getCellAlign(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryStyle().getAlign();
	}

	public int getSheetFlags()
	{
		return getSheetData().getSheetFlags();
	}

	public int getRowSize(int value) throws XlsException
	{
		return findRowData(value).getSize();
	}

	public Workbook getCellItem(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getItem();
	}

	public double getCellNumberAt(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getNumber();
	}

	public int getCellCode(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getCode();
	}

	public short getCellStyle(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getStyle();
	}

	public int getFontCount()
	{
		return getSheetData().getFontCount();
	}

	public boolean isSheetLocked()
	{
		return getSheetData().isSheetLocked();
	}

	public boolean isCellBold(short type, int value) throws XlsException
	{
		return findCellData(type, value).isBold();
	}

	public boolean isCellItalic(short type, int value) throws XlsException
	{
		return findCellData(type, value).isItalic();
	}

	public boolean isCellWrap(short type, int value) throws XlsException
	{
		return findCellData(type, value).isWrap();
	}

	public boolean isCellHidden(short type, int value) throws XlsException
	{
		return findCellData(type, value).isHidden();
	}

	public boolean isCellLocked(short type, int value) throws XlsException
	{
		return findCellData(type, value).isLocked();
	}

	public boolean isCellMerged(short type, int value) throws XlsException
	{
		return findCellData(type, value).isMerged();
	}

	public boolean isCellEmpty(short type, int value) throws XlsException
	{
		return findCell(type, value).isEnabled();
	}

	public boolean isCellWhole(short type, int value) throws XlsException
	{
		return findCellData(type, value).isWhole();
	}

	public boolean isCellIndented(short type, int value) throws XlsException
	{
		return findCell(type, value).getNext().isEnabled();
	}

	public boolean isCellShrink(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrevious().isEnabled();
	}

	/**
	 * Returns false when there is no active area; otherwise returns the selected cell's enabled
	 * state.
	 */
	public boolean hasActiveValue()
	{
		SelectionArea area = getSheetData().getActiveArea();
		if (area == null)
			return false;
		return area.getSelectedCell().isEnabled();
	}

	public boolean isNullValue()
	{
		return getSheetOptions().isNullValue();
	}

	public boolean isGridVisible()
	{
		return getSheetData().isGridVisible();
	}

	public boolean isFrozen()
	{
		return getSheetData().isFrozen();
	}

	/**
	 * The dirty state is held by the SheetBook, so it is shared by everything that reaches the
	 * same book.
	 */
	public boolean isDirty()
	{
		return getSheetBook().isDirty();
	}

	public boolean isHidden()
	{
		return getSheetData().isHidden();
	}

	public boolean isRangeSet(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).isSet();
	}

	public boolean isRangeLocked(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).isLocked();
	}


	public void selectRow(int value) throws XlsException
	{
		findRange(value).select();
	}

	public void setAllFlags(boolean flag)
	{
		getSheetData().setAllFlags(flag, true);
	}

	public void setCellAttrPair(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setAttrPair(code, attrValue);
	}

	public void setCellEnabled(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setEnabled(flag);
	}

	public void setCellBold(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setBold(flag);
	}

	public void setCellObject(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).setValue(data);
	}

	public void setCellNumber(short type, int value, double num, boolean update) throws XlsException
	{
		findCellData(type, value).setNumber(num, update);
	}

	public void setCellInt(short type, int value, int num) throws XlsException
	{
		findCell(type, value).setIntValue(num);
	}

	public void setCellDouble(short type, int value, double num) throws XlsException
	{
		findCellData(type, value).setDouble(num);
	}

	public void setCellScale(short type, int value, double newValue) throws XlsException
	{
		findCellData(type, value).setScale(newValue);
	}

	public void setCellRange(short type, int value, double num1, double num2) throws XlsException
	{
		findCellData(type, value).setRange(num1, num2);
	}

	public void setCellItalic(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setItalic(flag);
	}

	public void setCellWrap(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setWrap(flag);
	}

	public void setCellHidden(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setHidden(flag);
	}

	public void setCellLocked(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setLocked(flag);
	}

	public void setCellMerged(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setMerged(flag);
	}

	public void setCellRawValue(short type, int value, Workbook data) throws XlsException
	{
		findCellEntry(type, value).setValue(data);
	}

	public void setCellNullable(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).setEnabled(flag);
	}

	/**
	 * The height is checked before the write; a rejected value goes to failInvalid ahead of any
	 * change to the template.
	 */
	public void setRowHeight(int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidRowHeight(newValue))
			failInvalid();
		getSheetData().setRowHeight(newValue);
	}

	/**
	 * The width is checked before it reaches the template.
	 */
	public void setColumnWidth(int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidColumnWidth(newValue))
			failInvalid();
		getSheetData().setColumnWidth(newValue);
	}

	public void setActiveValue(Workbook data) throws XlsException
	{
		workbook.setActiveValue(data);
	}

	public void setCurrentValue(Workbook data) throws XlsException
	{
		getCellData().setValue(data);
	}

	/**
	 * The type is validated before the sheet is touched. The two trailing true arguments are the
	 * same for every caller.
	 */
	public void setCurrentType(short value) throws XlsException
	{
		if (!ArgumentChecks.isValidCurrentType(value))
			failInvalid();
		workbook.setCurrentType(value, true, true);
	}

	public void setRowValue(int value, Workbook data) throws XlsException
	{
		findRow(value).setValue(data);
	}

	public void setCellValueAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findRowCell(rowIndex, colIndex).setValue(data);
	}

	public void setCellText(int rowIndex, int colIndex, String value, boolean isFormula) throws XlsException
	{
		findRowCell(rowIndex, colIndex).getTextEditor().setText(value, isFormula);
	}

	public void selectCell(int rowIndex, int colIndex) throws XlsException
	{
		findRowCell(rowIndex, colIndex).setSelected(true);
	}

	/**
	 * The flags are validated before the column lookup, so a bad value is reported even for a
	 * valid cell position.
	 */
	public void setCellFlags(int rowIndex, int colIndex, int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidCellFlags(newValue))
			failInvalid();
		findColumn(rowIndex, colIndex).setFlags(newValue);
	}

	public void setCellRawAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findColumn(rowIndex, colIndex).setRawValue(data);
	}

	/**
	 * Writes the same value into the selected cell of every area, in list order; with no areas
	 * nothing changes. If one write throws, the areas before it keep the new value.
	 */
	public void setAllValues(Workbook data) throws XlsException
	{
		MutableArray areas = getSheetData().getAreas();
		for (int i = 0; i < areas.size(); i++)
		{
			SelectionArea sel = (SelectionArea) areas.get(i);
			sel.getSelectedCell().setValue(data);
		}
	}

	/**
	 * Same walk as setAllValues, but it sets the enabled state, and it is not declared to throw
	 * XlsException.
	 */
	public void setAllBool(boolean value)
	{
		MutableArray array = getSheetData().getAreas();
		for (int i = 0; i < array.size(); i++)
		{
			SelectionArea sel = (SelectionArea) array.get(i);
			sel.getSelectedCell().setEnabled(value);
		}
	}

	public void setLastValue(Workbook value) throws XlsException
	{
		getSheetOptions().setLastValue(value);
	}

	/**
	 * The type is checked before it is stored in the sheet options.
	 */
	public void setLastType(short value) throws XlsException
	{
		if (!ArgumentChecks.isValidLastType(value))
		{
			failInvalid();
		}
		getSheetOptions().setLastType(value);
	}

	public void setLocked(boolean flag)
	{
		getSheetOptions().setLocked(flag);
	}

	public void setCellIndent(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setIndent(flag);
	}

	public void setCellFormula(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).getNext().setValue(data);
	}

	public void setCellShrink(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).getNext().setEnabled(flag);
	}

	public void setCellAlign(short type, int value, short newAlign) throws XlsException
	{
		findCell(type, value).getPrimaryStyle().setPattern(newAlign);
	}

	public void setCellLinked(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).getPrevious().setValue(data);
	}

	public void setCellQuote(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).getPrevious().setEnabled(flag);
	}

	public void setCellPattern(short type, int value, short newType) throws XlsException
	{
		findCell(type, value).getSecondaryStyle().setPattern(newType);
	}

	public void setGridVisible(boolean flag)
	{
		getSheetData().setGridVisible(flag);
	}

	public void setSheetValue(Workbook data) throws XlsException
	{
		getSheetData().setSheetValue(data);
	}

	public void setFrozen(boolean flag)
	{
		getSheetData().setFrozen(flag);
	}

	public void setDirty(boolean flag)
	{
		getSheetBook().setDirty(flag);
	}

	/**
	 * The count is validated before the template is resized.
	 */
	public void setColumnCount(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidColumnCount(value))
			failInvalid();
		getSheetData().setColumnCount(value);
	}

	/**
	 * Validity is decided by the row itself, so the row is looked up first. A bad row index fails
	 * in the lookup before the type is checked.
	 */
	public void setRowType(int rowIndex, short newValue) throws XlsException
	{
		RowEntry row = findRowData(rowIndex);
		if (!row.isValidType(newValue))
		{
			failInvalid();
		}
		row.setType(newValue);
	}

	public void setRowSize(int rowIndex, int newSize) throws XlsException
	{
		findRowData(rowIndex).setSize(newSize);
	}

	/**
	 * The flag value is validated before the template changes.
	 */
	public void setStyleFlag(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidStyleFlag(value))
		{
			failInvalid();
		}
		getSheetData().setStyleFlag(value);
	}


	public void setCellKind(short type, int value, int newValue) throws XlsException
	{
		findCellData(type, value).setKind(newValue);
	}

	public void setCellSize(short type, int value, int newValue) throws XlsException
	{
		findCellData(type, value).setSize(newValue);
	}

	public void setCellCode(short type, int value, short newCode) throws XlsException
	{
		findCell(type, value).setCode(newCode);
	}

	public void setCellStyle(short type, int value, short newStyle) throws XlsException
	{
		findCell(type, value).getPrimaryStyle().setAlign(newStyle);
	}

	public void setCellEnabledAt(int rowIndex, int colIndex, boolean flag) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setEnabled(flag);
	}

	public void setCellBoolAt(int rowIndex, int colIndex, boolean value) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setBool(value);
	}

	public void setCellItemAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setItem(data);
	}

	public void setCellIntAt(int rowIndex, int colIndex, int newValue) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setIntValue(newValue);
	}

	/**
	 * Unlike the (type, value) setCellNumber, this passes an extra third argument that is always
	 * true.
	 */
	public void setCellNumberAt(int rowIndex, int colIndex, double num, boolean update) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setNumber(num, update, true);
	}

	public void setCellTypeAt(int rowIndex, int colIndex, short value) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setType(value);
	}

	/**
	 * The value is validated first; the template call always receives true as its second argument.
	 */
	public void setRowVisible(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidRowVisible(value))
			failInvalid();
		getSheetData().setRowVisible(value, true);
	}

	public void setSelected(boolean flag)
	{
		getSheetData().setSelected(flag);
	}


	/**
	 * This is the single entry point for (type, value) lookups. findCellData and findCellEntry
	 * both go through it, so a change here affects every per-cell accessor.
	 */
	private XlsSheetEntry findCell(short type, int value) throws XlsException
	{
		return workbook.getCell(type, value);
	}

	private CellEntry findCellEntry(short type, int value) throws XlsException
	{
		return findCell(type, value).getEntry();
	}

	private TextItem findRow(int value) throws XlsException
	{
		return findRowData(value).getTextItem();
	}

	private TextItem findRowCell(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).getTextItem();
	}

	private ColumnEntry findColumn(int rowIndex, int colIndex) throws XlsException
	{
		return workbook.getColumn(rowIndex, colIndex);
	}

	private SheetOptions getSheetOptions()
	{
		return workbook.getOptions();
	}

	/**
	 * The "sheet data" used throughout is the sheet's template; counts, flags, areas and format
	 * data all come from it.
	 */
	private ChartTemplate getSheetData()
	{
		return workbook.getTemplate();
	}

	private RangeEntry findRange(int value) throws XlsException
	{
		return workbook.getRange(value);
	}

	private CellData findCellData(short type, int value) throws XlsException
	{
		return findCell(type, value).getData();
	}

	/**
	 * findRow and setRowType both resolve rows through this lookup.
	 */
	private RowEntry findRowData(int value) throws XlsException
	{
		return workbook.getRowEntry(value);
	}

	private FormatData getFormatData()
	{
		return getSheetData().getFormatData();
	}

	private CellEntry getCellData()
	{
		return workbook.getCurrentEntry();
	}

	private RangeData findRangeData(int rowIndex, int colIndex) throws XlsException
	{
		return workbook.getRangeData(rowIndex, colIndex);
	}

	/**
	 * All rejected arguments are reported here, through ConstBase.throwBadArgument.
	 */
	private static void failInvalid() throws XlsException
	{
		ConstBase.throwBadArgument();
	}
}
