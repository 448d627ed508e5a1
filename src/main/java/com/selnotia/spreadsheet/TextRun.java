package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.ChartTextProperties;
import com.selnotia.chart.SheetAccessor;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

/**
 * A chart placed on a sheet as a drawing shape. It holds the chart, the formula table that links
 * the chart's title, series and categories to cells, the chart style, and the parts of the chart
 * file kept as read.
 */
public class TextRun extends Format {

	/**
	 * Whether the chart area has rounded corners; null when the file left it out.
	 */
	public Boolean roundedCorners;

	/**
	 * The XML of a chart in the extended chart format, kept as read.
	 */
	public String chartExXml;

	/**
	 * Whether the frame of the chart may not be grouped with other shapes; null when the file left
	 * it out.
	 */
	public Boolean noGrouping;

	private final SheetImpl ownerSheet;

	private ChartSheet chart = new ChartSheet();

	/**
	 * The text properties of the chart space: the font and text layout of the chart's text.
	 */
	public ChartTextProperties textProperties = new ChartTextProperties(chart);

	private final FormulaTable formulaTable;

	private SheetAccessor chartModel;

	private int style;

	private boolean fitToWindow;

	public TextRun(SheetImpl sheet, ControlAnchor anchor) {
		super(modelOf(sheet), anchor, (short) 5);
		// An object shape, whose formulas the sheet reaches through its object.
		type = 2;
		ownerSheet = sheet;
		chart.setHost(sheet.workbook.getContext());
		formulaTable = new FormulaTable(this);
		chart.setRows(formulaTable);
	}

	/**
	 * A chart on the copy of its sheet when copyInfo copies the sheet, else on its own sheet.
	 */
	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new TextRun(ownerSheet.isCopied(copyInfo) ? (SheetImpl) ownerSheet.getCopy(copyInfo) : ownerSheet, null);
	}

	/**
	 * Takes a copy of the chart and of its formula table, whose formulas copyInfo gives the
	 * copied sheet.
	 */
	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		copyChart((TextRun) source, copyInfo);
	}

	private void copyChart(TextRun other, CopyInfo copyInfo) {
		roundedCorners = other.roundedCorners;
		chartExXml = other.chartExXml;
		noGrouping = other.noGrouping;
		style = other.style;
		fitToWindow = other.fitToWindow;
		other.chart.registerCopy(chart, copyInfo);
		chart.copy(other.chart, copyInfo);
		textProperties.getFormat().copy(other.textProperties.getFormat(), copyInfo);
		other.formulaTable.registerCopy(formulaTable, copyInfo);
		formulaTable.copy(other.formulaTable, copyInfo);
	}

	@Override
	public int getDrawObjectCount() {
		return formulaTable.countTokens();
	}

	@Override
	public DrawObject getDrawObject(int index) {
		return formulaTable.getTokenAt(index);
	}

	@Override
	public DrawObjectMapper getMapper(int index) {
		return formulaTable.getMapperAt(index);
	}

	private static com.selnotia.drawing.ShapeModel modelOf(SheetImpl sheet) {
		ShapeGroup drawing = sheet.getDrawingContainer();
		return drawing != null ? drawing.getModel() : null;
	}

	/**
	 * The sheet the chart is placed on.
	 */
	public SheetImpl getSheet() {
		return ownerSheet;
	}

	public ChartSheet getChart() {
		return chart;
	}

	/**
	 * Shows a copy of the chart of source in this frame: its chart and its links to cells, with its
	 * style and the parts of its file kept as read.
	 */
	public void setChart(TextRun source) {
		copyChart(source, new CopyContext());
	}

	/**
	 * The frame the chart is placed in on the drawing: its transform as the drawing part gives it.
	 */
	public com.selnotia.drawing.ValidationException getFrame() {
		return getFormat().getTransform();
	}

	/**
	 * The chart's settings by element (axes, series, points, trend lines, legend, titles), made
	 * on first request over the chart.
	 */
	public SheetAccessor getChartModel() {
		if (chartModel == null) {
			chartModel = new SheetAccessor(chart, null);
		}
		return chartModel;
	}

	/**
	 * The links of the chart's title, series and categories to cells.
	 */
	public FormulaTable getFormulaTable() {
		return formulaTable;
	}

	public short getChartType() {
		return chart.getType();
	}

	/**
	 * The number of the built-in chart style, 0 for none.
	 */
	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Whether the chart of a chart sheet is sized with the window that shows it.
	 */
	public boolean isFitToWindow() {
		return fitToWindow;
	}

	public void setFitToWindow(boolean fitToWindow) {
		this.fitToWindow = fitToWindow;
	}

	/**
	 * The range of cells the chart takes its data from.
	 */
	public String getLinkRange() {
		return formulaTable.buildFormulaText(false);
	}

	/**
	 * Takes the data from the range; seriesInRows makes each row a series.
	 */
	public void setLinkRange(String range, boolean seriesInRows) throws XlsException {
		formulaTable.setFormulaInternal(range, seriesInRows);
	}

	public boolean isSeriesInRows() {
		return formulaTable.isModified();
	}

	/**
	 * Sets how the series take their data: mode 0 one series per column, any other mode one per
	 * row.
	 */
	public void setChartMode(short mode) {
		formulaTable.modified = mode != 0;
	}

	public void addSeries() throws XlsException {
		formulaTable.appendRow();
	}

	public void removeSeries(int series) throws XlsException {
		formulaTable.removeRow(series);
	}

	public String getTitle() {
		return formulaTable.getSheetText();
	}

	/**
	 * Sets the title text in the chart's formulas and on the chart's title, which the chart
	 * writer writes.
	 */
	public void setTitle(String title) throws XlsException {
		formulaTable.setText(title);
		getChart().getTitle().setText(title);
	}

	public String getAxisTitle(short axisType, int axisIndex) throws XlsException {
		return formulaTable.getText(axisType, axisIndex);
	}

	/**
	 * Sets the title text in the chart's formulas and on the title of the axis (0 the category, 1
	 * the value and 2 the series axis of the group axisIndex), which the chart writer writes.
	 */
	public void setAxisTitle(short axisType, int axisIndex, String title) throws XlsException {
		formulaTable.setFormulaAt(axisType, axisIndex, title);
		com.selnotia.chart.ChartSeriesGroup group = getChart().getPlotArea().getGroup(axisIndex);
		(axisType == 0 ? group.getPrimaryLayer() : axisType == 1 ? group.getBaseLayer() : group.getOverlayLayer())
				.getTitle().setText(title);
	}

	public String getCategoryFormula() throws XlsException {
		return formulaTable.getFormulaText();
	}

	public void setCategoryFormula(String formula) throws XlsException {
		formulaTable.setMainFormula(formula);
	}

	public String getSeriesName(int series) throws XlsException {
		return formulaTable.getRowText(series);
	}

	public void setSeriesName(int series, String name) throws XlsException {
		formulaTable.setRowFormula(series, name);
	}

	public String getSeriesXValueFormula(int series) throws XlsException {
		return formulaTable.getSecondFormulaText(series);
	}

	public void setSeriesXValueFormula(int series, String formula) throws XlsException {
		formulaTable.setSecondFormula(series, formula);
	}

	public String getSeriesSizeValueFormula(int series) throws XlsException {
		return formulaTable.getThirdFormulaText(series);
	}

	public void setSeriesSizeValueFormula(int series, String formula) throws XlsException {
		formulaTable.setThirdFormula(series, formula);
	}

	public String getSeriesYValueFormula(int series) throws XlsException {
		return formulaTable.getFirstFormulaText(series);
	}

	public void setSeriesYValueFormula(int series, String formula) throws XlsException {
		formulaTable.setFirstFormula(series, formula);
	}
}
