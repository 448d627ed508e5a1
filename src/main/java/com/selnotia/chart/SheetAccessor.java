/*
 * Wraps one ChartSheet and turns index-based get and set calls into walks through its chart model.
 * A (type, value) pair selects a chart element through getElement, a single int selects a series
 * through getGroupAt, and a (row, col) pair selects a point or trendline of that series. Plot-wide
 * settings go through the plot area and its settings, and legend values through getLegend. Setters
 * taking bounded numbers first check them with ArgumentChecks and route a failure to failInvalid
 * before writing.
 */
package com.selnotia.chart;

import com.selnotia.util.ConstBase;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.XlsException;

public class SheetAccessor
{
	/**
	 * Every lookup starts from this sheet; it is assigned only in the constructor.
	 */
	private ChartSheet workbook;

	/**
	 * A given sheet is used as is, and the early return keeps it from being reset. For null a new
	 * ChartSheet is created, hosted in the given EngineContext or a new one, and reset with true.
	 */
	public SheetAccessor(ChartSheet data, EngineContext creator)
	{
		workbook = data;
		if (data != null)
			return;

		workbook = data = new ChartSheet();
		if (creator == null)
		{
			creator = new EngineContext();
		}
		data.setHost(creator);
		data.reset(true);
	}

	/**
	 * Appends a trendline to the series and returns its index, the new count minus one; e.g. a
	 * series with two trendlines gets index 2.
	 */
	public int getRowHeight(int value) throws XlsException
	{
		SeriesData series = findRowData(value);
		series.addTrendline();
		return series.getTrendlineCount() - 1;
	}

	/**
	 * Each call resolves the element again; nothing is cached between calls.
	 */
	public Workbook getCellObject(short type, int value) throws XlsException
	{
		return findCell(type, value).createWorkbook();
	}

	public boolean isCellSet(short type, int value) throws XlsException
	{
		return findCellData(type, value).isChanged();
	}

	public void setCellBool(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagF(flag);
	}

	public void setCellAttr(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setShortAt(code, attrValue);
	}

	/**
	 * Only a ValueAxisScale body takes the pair; with any other body type the call changes
	 * nothing.
	 */
	public void setCellShortPair(short type, int value, short code1, short code2) throws XlsException
	{
		AbstractCell e = findCellData(type, value);
		if (e instanceof ValueAxisScale)
			((ValueAxisScale) e).setDisplayUnit(code1, code2);
	}

	public void setCellLink(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setShortIndexAt(code, attrValue);
	}

	public double getCellDouble(short type, int value) throws XlsException
	{
		return findCellData(type, value).getDoubleValue();
	}

	/**
	 * Returns the element's type index, not a value from its body.
	 */
	public int getCellInt(short type, int value) throws XlsException
	{
		return findCell(type, value).getTypeIndex();
	}

	public double getCellNumber(short type, int value) throws XlsException
	{
		return findCellData(type, value).getValue();
	}

	public double getCellScale(short type, int value) throws XlsException
	{
		return findCellData(type, value).getWidthValue();
	}

	public short getCellType(short type, int value) throws XlsException
	{
		return findCellData(type, value).getKind();
	}

	/**
	 * Reads the element's title rather than its body.
	 */
	public Workbook getCellFormulaValue(short type, int value) throws XlsException
	{
		return findCellEntry(type, value).createView();
	}

	/**
	 * Rows count the plot area's series; columns count its groups.
	 */
	public int getRowCount()
	{
		return getSheetData().getSeriesCount();
	}

	public int getColumnCount()
	{
		return getSheetData().getGroupCount();
	}

	/**
	 * Getters returning a Workbook build a new view each call; the matching setters write back
	 * through render or applyWorkbook.
	 */
	public Workbook getActiveValue()
	{
		return workbook.shapeFormat.createView();
	}

	public PlotAreaOptions getFormatKind()
	{
		return getSheetData().getView3D();
	}

	public Workbook getCurrentValue()
	{
		return getCellData().createView();
	}

	public short getCurrentType()
	{
		return workbook.getType();
	}

	public Workbook getRowValue(int value) throws XlsException
	{
		return findRow(value).newRenderState();
	}

	/**
	 * Here colIndex picks a point of series rowIndex, and the call works on that point's label
	 * from ensureLabel.
	 */
	public Workbook getCellValueAt(int rowIndex, int colIndex) throws XlsException
	{
		return findRowCell(rowIndex, colIndex).newRenderState();
	}

	public String getCellText(int rowIndex, int colIndex) throws XlsException
	{
		return findRowCell(rowIndex, colIndex).getEffectiveLabelFormat().getFormattedCategory();
	}

	/**
	 * Returns the series' trendline count, unlike getRowHeight, which first adds one.
	 */
	public int getRowIndex(int value) throws XlsException
	{
		return findRowData(value).getTrendlineCount();
	}

	public int getCellFlags(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).getExplosion();
	}

	public Workbook getCellRaw(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).ensureFormat().createView();
	}

	public ChartSheet getSheetBook()
	{
		return workbook;
	}

	/**
	 * With no plot settings a new Workbook around the sheet is returned instead of the drop-line
	 * format.
	 */
	public Workbook getSelectedValue()
	{
		ChartSettings area = getSheetData().getSettings();
		return area == null ? new Workbook(workbook) : area.getDropLines().createWorkbook();
	}

	public Workbook getLastValue()
	{
		return getSheetOptions().format.createView();
	}

	public short getLastType()
	{
		// The legend position is narrowed to short.
		return (short) getSheetOptions().getPosition();
	}

	public Workbook getNextValue(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryFormat().createWorkbook();
	}

	public short getNextType(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryMarkers().getPattern();
	}

	public Workbook getPrevValue(short type, int value) throws XlsException
	{
		return findCell(type, value).getSecondaryFormat().createWorkbook();
	}

	public short getPrevType(short type, int value) throws XlsException
	{
		return findCell(type, value).getSecondaryMarkers().getPattern();
	}

	public short getStyleFlag()
	{
		return getSheetData().getSettings().getType();
	}

	public Workbook getDefaultValue()
	{
		return getSheetData().plotAreaFormat.createView();
	}

	public int getMaxRow()
	{
		return getSheetData().getSettings().getGapWidth();
	}

	public int getMinRow()
	{
		return getSheetData().getSettings().getOverlap();
	}

	public Workbook getRowItem(int value) throws XlsException
	{
		return findRowData(value).getFormat().createView();
	}

	public short getRowType(int value) throws XlsException
	{
		return findRowData(value).getType();
	}

	public int getCellKind(short type, int value) throws XlsException
	{
		return findCellData(type, value).getIntCount();
	}

	public int getCellSize(short type, int value) throws XlsException
	{
		return findCellData(type, value).getIntValue();
	}

	public short getCellAlign(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryMarkers().getState();
	}

	public int getSheetFlags()
	{
		return getSheetData().getSeries(0).getExplosion();
	}

	public int getRowSize(int value) throws XlsException
	{
		return findRowData(value).getPointCount();
	}

	/**
	 * Here colIndex picks a trendline of series rowIndex, not a point.
	 */
	public Workbook getCellItem(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getFormat().createWorkbook();
	}

	public double getCellNumberAt(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getIntercept();
	}

	public int getCellCode(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getPeriod();
	}

	public short getCellStyle(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).getType();
	}

	public int getFontCount()
	{
		return getSheetData().getSettings().getFirstSliceAngle();
	}

	public boolean isSheetLocked()
	{
		return getSheetData().getSettings().isVaryColors();
	}

	public boolean isCellBold(short type, int value) throws XlsException
	{
		return findCellData(type, value).isSelectedFlag();
	}

	public boolean isCellItalic(short type, int value) throws XlsException
	{
		return findCellData(type, value).isFlagE();
	}

	public boolean isCellWrap(short type, int value) throws XlsException
	{
		return findCellData(type, value).isFlagP();
	}

	public boolean isCellHidden(short type, int value) throws XlsException
	{
		return findCellData(type, value).isFlagN();
	}

	public boolean isCellLocked(short type, int value) throws XlsException
	{
		return findCellData(type, value).isLockedFlag();
	}

	public boolean isCellMerged(short type, int value) throws XlsException
	{
		return findCellData(type, value).isFlagO();
	}

	public boolean isCellEmpty(short type, int value) throws XlsException
	{
		return findCell(type, value).isSelected();
	}

	public boolean isCellWhole(short type, int value) throws XlsException
	{
		return findCellData(type, value).isFlagQ();
	}

	public boolean isCellIndented(short type, int value) throws XlsException
	{
		return findCell(type, value).getPrimaryFormat().isVisible();
	}

	public boolean isCellShrink(short type, int value) throws XlsException
	{
		return findCell(type, value).getSecondaryFormat().isVisible();
	}

	/**
	 * No plot settings gives false rather than a lookup on drop lines.
	 */
	public boolean hasActiveValue()
	{
		ChartSettings area = getSheetData().getSettings();
		if (area == null)
			return false;
		return area.getDropLines().isVisible();
	}

	public boolean isNullValue()
	{
		return getSheetOptions().isVisible();
	}

	public boolean isGridVisible()
	{
		return getSheetData().is3D();
	}

	public boolean isFrozen()
	{
		return getSheetData().getSettings().isPercentStacked();
	}

	public boolean isDirty()
	{
		return getSheetBook().isPlotVisibleOnly();
	}

	public boolean isHidden()
	{
		return getSheetData().getSettings().isStacked();
	}

	public boolean isRangeSet(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).isShowRSquared();
	}

	public boolean isRangeLocked(int rowIndex, int colIndex) throws XlsException
	{
		return findRangeData(rowIndex, colIndex).isShowEquation();
	}


	/**
	 * Deletes legend entry value; no row is selected.
	 */
	public void selectRow(int value) throws XlsException
	{
		getSheetOptions().deleteEntry(value);
	}

	public void setAllFlags(boolean flag)
	{
		getSheetData().getSettings().setStacked(flag);
	}

	public void setCellAttrPair(short type, int value, short code, int attrValue) throws XlsException
	{
		findCellData(type, value).setTypeAt(code, attrValue);
	}

	public void setCellEnabled(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagG(flag);
	}

	public void setCellBold(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setSelected(flag);
	}

	public void setCellObject(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).applyWorkbook(data);
	}

	public void setCellNumber(short type, int value, double num, boolean update) throws XlsException
	{
		findCellData(type, value).setValue(num, update);
	}

	/**
	 * The number is passed to the element's rejectIntType.
	 */
	public void setCellInt(short type, int value, int num) throws XlsException
	{
		findCell(type, value).rejectIntType(num);
	}

	public void setCellDouble(short type, int value, double num) throws XlsException
	{
		findCellData(type, value).setDoubleB(num);
	}

	public void setCellScale(short type, int value, double newValue) throws XlsException
	{
		findCellData(type, value).setDoubleC(newValue);
	}

	public void setCellRange(short type, int value, double num1, double num2) throws XlsException
	{
		findCellData(type, value).setRange(num1, num2);
	}

	public void setCellItalic(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagE(flag);
	}

	public void setCellWrap(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagA(flag);
	}

	public void setCellHidden(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagH(flag);
	}

	public void setCellLocked(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setLocked(flag);
	}

	public void setCellMerged(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagI(flag);
	}

	public void setCellRawValue(short type, int value, Workbook data) throws XlsException
	{
		findCellEntry(type, value).render(data);
	}

	public void setCellNullable(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).setSelected(flag);
	}

	/**
	 * Only a value that passes the row-height check reaches the gap width.
	 */
	public void setRowHeight(int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidRowHeight(newValue))
			failInvalid();
		getSheetData().getSettings().setGapWidth(newValue);
	}

	/**
	 * The column-width check guards the overlap setting.
	 */
	public void setColumnWidth(int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidColumnWidth(newValue))
			failInvalid();
		getSheetData().getSettings().setOverlap(newValue);
	}

	public void setActiveValue(Workbook data) throws XlsException
	{
		workbook.shapeFormat.render(data);
	}

	public void setCurrentValue(Workbook data) throws XlsException
	{
		getCellData().render(data);
	}

	/**
	 * The type is changed on the whole sheet with both flags true.
	 */
	public void setCurrentType(short value) throws XlsException
	{
		if (!ArgumentChecks.isValidCurrentType(value))
			failInvalid();
		workbook.changeType(value, true, true);
	}

	public void setRowValue(int value, Workbook data) throws XlsException
	{
		findRow(value).render(data);
	}

	public void setCellValueAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findRowCell(rowIndex, colIndex).render(data);
	}

	public void setCellText(int rowIndex, int colIndex, String value, boolean isFormula) throws XlsException
	{
		findRowCell(rowIndex, colIndex).ensureLabelFormat().storeCustomText(value, isFormula);
	}

	/**
	 * Marks the point's label as deleted.
	 */
	public void selectCell(int rowIndex, int colIndex) throws XlsException
	{
		findRowCell(rowIndex, colIndex).setDeleted(true);
	}

	public void setCellFlags(int rowIndex, int colIndex, int newValue) throws XlsException
	{
		if (!ArgumentChecks.isValidCellFlags(newValue))
			failInvalid();
		findColumn(rowIndex, colIndex).setExplosion(newValue);
	}

	public void setCellRawAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findColumn(rowIndex, colIndex).ensureFormat().render(data);
	}

	/**
	 * Applies the format to the drop lines of every chart group from getChartGroups(false); with
	 * no groups nothing happens, and each entry is cast to ChartSettings.
	 */
	public void setAllValues(Workbook data) throws XlsException
	{
		MutableArray areas = getSheetData().getChartGroups(false);
		for (int i = 0; i < areas.size(); i++)
		{
			ChartSettings sel = (ChartSettings) areas.get(i);
			sel.getDropLines().applyWorkbook(data);
		}
	}

	/**
	 * Sets drop-line visibility on every chart group in the same way.
	 */
	public void setAllBool(boolean value)
	{
		MutableArray array = getSheetData().getChartGroups(false);
		for (int i = 0; i < array.size(); i++)
		{
			ChartSettings sel = (ChartSettings) array.get(i);
			sel.getDropLines().setVisible(value);
		}
	}

	public void setLastValue(Workbook value) throws XlsException
	{
		getSheetOptions().format.render(value);
	}

	/**
	 * The legend position is set only after the check passes.
	 */
	public void setLastType(short value) throws XlsException
	{
		if (!ArgumentChecks.isValidLastType(value))
		{
			failInvalid();
		}
		getSheetOptions().setPosition(value);
	}

	public void setLocked(boolean flag)
	{
		getSheetOptions().setVisible(flag);
	}

	public void setCellIndent(short type, int value, boolean flag) throws XlsException
	{
		findCellData(type, value).setFlagJ(flag);
	}

	public void setCellFormula(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).getPrimaryFormat().applyWorkbook(data);
	}

	public void setCellShrink(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).getPrimaryFormat().setVisible(flag);
	}

	public void setCellAlign(short type, int value, short newAlign) throws XlsException
	{
		findCell(type, value).setPrimaryMarkerStyle(newAlign);
	}

	public void setCellLinked(short type, int value, Workbook data) throws XlsException
	{
		findCell(type, value).getSecondaryFormat().applyWorkbook(data);
	}

	public void setCellQuote(short type, int value, boolean flag) throws XlsException
	{
		findCell(type, value).getSecondaryFormat().setVisible(flag);
	}

	public void setCellPattern(short type, int value, short newType) throws XlsException
	{
		findCell(type, value).setSecondaryMarkerStyle(newType);
	}

	public void setGridVisible(boolean flag)
	{
		getSheetData().getSettings().set3D(flag);
	}

	public void setSheetValue(Workbook data) throws XlsException
	{
		getSheetData().plotAreaFormat.render(data);
	}

	public void setFrozen(boolean flag)
	{
		getSheetData().getSettings().setPercentStacked(flag);
	}

	public void setDirty(boolean flag)
	{
		getSheetBook().setPlotVisibleOnly(flag);
	}

	/**
	 * The count is validated before the template is resized; the series of a secondary group
	 * that is dropped move back to the primary one.
	 */
	public void setColumnCount(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidColumnCount(value))
			failInvalid();
		// The value < 2 test keeps the loop from running unless the plot drops to one group; then
		// every series with group index above 0 is moved to group 0 before the count shrinks. E.g.
		// value 1 with series 2 in group 1 calls setRowSize(2, 0).
		for (int i = 0; value < 2 && i < getSheetData().getSeriesCount(); i++)
			if (findRowData(i).getGroupIndex() > 0)
				setRowSize(i, 0);
		getSheetData().setGroupCount(value);
	}

	/**
	 * Validity is decided by the row itself, so the row is looked up first. A bad row index fails
	 * in the lookup before the type is checked. The series moves into its group's settings of
	 * the new type.
	 */
	public void setRowType(int rowIndex, short newValue) throws XlsException
	{
		SeriesData row = findRowData(rowIndex);
		if (!row.isValidType(newValue))
		{
			failInvalid();
		}
		// The group is read from the series' settings before the type changes; applyToSeries and
		// applyStyle both run on that group, and setChartType comes last.
		ChartSeriesGroup group = row.getSettings().getGroup();
		group.applyToSeries(row);
		group.applyStyle(row, newValue);
		row.setChartType(newValue);
	}

	/**
	 * The series moves into the settings of its type of the axis group newSize (1 the secondary
	 * group, which the plot then has).
	 */
	public void setRowSize(int rowIndex, int newSize) throws XlsException
	{
		SeriesData row = findRowData(rowIndex);
		// The type is read before the move, so the series keeps its chart type in the new group.
		short type = row.getSettings().getChartType();
		row.getSettings().getGroup().applyToSeries(row);
		// A positive target first makes the plot two groups so getGroup(1) exists; e.g.
		// setRowSize(3, 1) on a one-group plot sets the count to 2, styles series 3 in group 1,
		// then stores index 1.
		if (newSize > 0)
			getSheetData().setGroupCount(2);
		getSheetData().getGroup(newSize).applyStyle(row, type);
		row.setGroupIndex(newSize);
	}

	/**
	 * The checked value becomes the explosion of series 0.
	 */
	public void setStyleFlag(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidStyleFlag(value))
		{
			failInvalid();
		}
		getSheetData().getSeries(0).setExplosion(value);
	}


	/**
	 * The new value goes to the body through setIndexD; setCellSize uses setIndexC.
	 */
	public void setCellKind(short type, int value, int newValue) throws XlsException
	{
		findCellData(type, value).setIndexD(newValue);
	}

	public void setCellSize(short type, int value, int newValue) throws XlsException
	{
		findCellData(type, value).setIndexC(newValue);
	}

	public void setCellCode(short type, int value, short newCode) throws XlsException
	{
		findCell(type, value).setChartType(newCode);
	}

	public void setCellStyle(short type, int value, short newStyle) throws XlsException
	{
		findCell(type, value).setPrimaryMarkerShape(newStyle);
	}

	public void setCellEnabledAt(int rowIndex, int colIndex, boolean flag) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setDisplayEquation(flag);
	}

	public void setCellBoolAt(int rowIndex, int colIndex, boolean value) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setDisplayRSquared(value);
	}

	public void setCellItemAt(int rowIndex, int colIndex, Workbook data) throws XlsException
	{
		findRangeData(rowIndex, colIndex).getFormat().applyWorkbook(data);
	}

	public void setCellIntAt(int rowIndex, int colIndex, int newValue) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setPeriod(newValue);
	}

	/**
	 * The update flag is passed through, and the third argument to setIntercept is always true.
	 */
	public void setCellNumberAt(int rowIndex, int colIndex, double num, boolean update) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setIntercept(num, update, true);
	}

	public void setCellTypeAt(int rowIndex, int colIndex, short value) throws XlsException
	{
		findRangeData(rowIndex, colIndex).setType(value);
	}

	/**
	 * A value that passes the row-visible check becomes the first slice angle.
	 */
	public void setRowVisible(int value) throws XlsException
	{
		if (!ArgumentChecks.isValidRowVisible(value))
			failInvalid();
		getSheetData().getSettings().setFirstSliceAngle(value);
	}

	public void setSelected(boolean flag)
	{
		getSheetData().getSettings().setVaryColors(flag);
	}


	/**
	 * Lookups chain: findCell gives the element, findCellData its body and findCellEntry its
	 * title; findRowData gives a series, findColumn its point, findRowCell that point's label and
	 * findRangeData its trendline.
	 */
	private Chart findCell(short type, int value) throws XlsException
	{
		return workbook.getElement(type, value);
	}

	private ChartTitle findCellEntry(short type, int value) throws XlsException
	{
		return findCell(type, value).getTitle();
	}

	private DataLabel findRow(int value) throws XlsException
	{
		return findRowData(value).getDataLabel();
	}

	private DataLabel findRowCell(int rowIndex, int colIndex) throws XlsException
	{
		return findColumn(rowIndex, colIndex).ensureLabel();
	}

	private DataPoint findColumn(int rowIndex, int colIndex) throws XlsException
	{
		return findRowData(rowIndex).getPoint(colIndex);
	}

	/**
	 * The legend backs the getLast and setLast accessors as well as isNullValue and setLocked.
	 */
	private SheetModel getSheetOptions()
	{
		return workbook.getLegend();
	}

	/**
	 * The plot area backs the row and column counts and the plot settings.
	 */
	private ChartTemplate getSheetData()
	{
		return workbook.getPlotArea();
	}

	private AbstractCell findCellData(short type, int value) throws XlsException
	{
		return findCell(type, value).getBody();
	}

	private SeriesData findRowData(int value) throws XlsException
	{
		return workbook.getGroupAt(value);
	}

	private ChartTitle getCellData()
	{
		return workbook.getTitle();
	}

	private Trendline findRangeData(int rowIndex, int colIndex) throws XlsException
	{
		return findRowData(rowIndex).getTrendline(colIndex);
	}

	/**
	 * Every failed argument check in this class goes through ConstBase.throwBadArgument.
	 */
	private static void failInvalid() throws XlsException
	{
		ConstBase.throwBadArgument();
	}
}
