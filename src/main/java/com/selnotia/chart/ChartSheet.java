package com.selnotia.chart;

import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.FormulaBase;
import com.selnotia.spreadsheet.PrintInfo;
import com.selnotia.ss.pivot.PivotTableAccess;
import com.selnotia.style.Box;
import com.selnotia.util.CachedNumberFormat;
import com.selnotia.util.CellValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.ConstBase;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.WorkbookHolder;
import com.selnotia.util.XlsException;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A chart: its type, its plot with the series, its size in pixels, whether its data is linked
 * to cells, and the parts of its file that are kept as read (relationships, images and extension
 * XML). Changes are bracketed by beginUpdate and endUpdate.
 */
public class ChartSheet extends ContextBase implements WorkbookHolder {

	/**
	 * The plot of the chart.
	 */
	public ChartTemplate chartGroups;

	/**
	 * The fill and frame of the chart area.
	 */
	public ChartFormat shapeFormat;

	/**
	 * The text of the chart area, which the text of an element without a font of its own shows.
	 */
	public LayoutState parent;

	/**
	 * The style and font ids the text records of the chart are read with.
	 */
	public final StyleRecord style = new StyleRecord();

	/**
	 * Whether data labels may show values above the axis maximum; null when the file left it
	 * out.
	 */
	public Boolean showDataLabelsOverMax;

	public String extensionXml;

	/**
	 * The page setup the chart is printed with.
	 */
	private final PrintInfo printSetup = new PrintInfo();

	public Relationships relationships;

	public Relationships userShapeRelationships;

	/**
	 * The images of the chart, by relationship id.
	 */
	public final HashMap<String, Object> images = new HashMap<String, Object>();

	/**
	 * The image relationships of the user shapes of the chart, in the order read.
	 */
	public final ArrayList<Relationship> items = new ArrayList<Relationship>();

	/**
	 * XML of the chart space kept as read and written back at its end.
	 */
	public String rawXml;

	private String extraXml;

	private String pivotSourceXml;

	private String supplementalXml;

	private String labelText;

	private PivotTableAccess pivotTable;

	private short type;

	private final Dimension size = new Dimension();

	private boolean linked = true;

	private boolean hidden;

	private int layoutMode;

	private int updateDepth;

	private ChartTitle title;

	private SheetModel legend;

	private boolean plotVisibleOnly = true;

	private EngineContext host;

	private final MutableArray axisSet = new MutableArray(DataPoint.class);

	private FormulaBase rows;

	private CollateInfo canvas;

	private final Rect formatInfo = new Rect();

	private NumberFormatCode defaultNumberFormat;

	private final TextRunBuilder scratchBuffer = new TextRunBuilder();

	private final TextRunBuilder labelBuffer = new TextRunBuilder();

	public ChartSheet() {
		chartGroups = new ChartTemplate(this);
		shapeFormat = new ChartFormat(this);
		title = new ChartTitle(this);
		legend = new SheetModel(this);
		legend.format = new ChartFormat(this);
	}

	/**
	 * Takes the type of source, copies of its plot with its series, chart area and title, and the
	 * place and visibility of its legend; the series take their values again from the rows of the
	 * formula table.
	 */
	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		ChartSheet other = (ChartSheet) source;
		type = other.type;
		chartGroups = (ChartTemplate) FormatUtil.copyShared(other.chartGroups, copyInfo);
		shapeFormat = (ChartFormat) FormatUtil.copyOf(other.shapeFormat, copyInfo);
		title = (ChartTitle) FormatUtil.copyOf(other.title, copyInfo);
		legend.setPosition(other.legend.getPosition());
		legend.setVisible(other.legend.isVisible());
	}

	/**
	 * The plot with its chart groups.
	 */
	public ChartTemplate getChartGroups() {
		return chartGroups;
	}

	public ChartTitle getTitle() {
		return title;
	}

	public SheetModel getLegend() {
		return legend;
	}

	/**
	 * A layout for an element of the chart, of the given size at the origin of the chart.
	 */
	public PageLayout createLayout(int width, int height) {
		PageLayout layout = new PageLayout();
		layout.width = width;
		layout.height = height;
		return layout;
	}

	/**
	 * The root area of the chart's cells.
	 */
	public Rect getFormatInfo() {
		return formatInfo;
	}

	/**
	 * The axis of the kind (0 category, 1 value, 2 series) in the axis group at the index (0
	 * primary, 1 secondary).
	 */
	public Chart getElement(short axisType, int axisIndex) throws XlsException {
		if (axisIndex < 0 || axisIndex >= chartGroups.getGroupCount())
			ConstBase.throwBadArgument();
		ChartSeriesGroup group = chartGroups.getGroup(axisIndex);
		switch (axisType) {
		case 0:
			return group.getPrimaryLayer();
		case 1:
			return group.getBaseLayer();
		case 2:
			return group.getOverlayLayer();
		default:
			ConstBase.throwBadArgument();
			return null;
		}
	}

	/**
	 * The number of axis groups, by which the titles of the axes are counted.
	 */
	public int getSheetCount() {
		return chartGroups.getGroupCount();
	}

	/**
	 * The title of the axis of the kind in the axis group at the index, as getElement gives the
	 * axis; an axis that is not there has no title.
	 */
	public ChartLink getCell(short axisType, int axisIndex) {
		try {
			return new ChartLink(getElement(axisType, axisIndex));
		} catch (XlsException e) {
			return new ChartLink(null);
		}
	}

	/**
	 * Takes the series at the index out of the chart; the series after it move up one place.
	 */
	public void deleteRowRange(int index) {
		MutableArray series = chartGroups.getSeriesList(false);
		if (index < 0 || index >= series.size())
			return;
		SeriesData data = (SeriesData) series.get(index);
		series.remove(index, 1);
		if (data.getSettings() != null)
			data.getSettings().removeSeries(data);
		for (int i = index; i < series.size(); i++)
			((SeriesData) series.get(i)).setIndex(i);
	}

	/**
	 * Takes every series out of the chart; the chart types keep their settings, and the rows of the
	 * formula table give the series again.
	 */
	public void clear() {
		MutableArray series = chartGroups.getSeriesList(false);
		for (int i = 0; i < series.size(); i++) {
			SeriesData data = (SeriesData) series.get(i);
			if (data.getSettings() != null)
				data.getSettings().removeSeries(data);
		}
		series.clear();
		chartGroups.setDirty(true);
	}

	/**
	 * Whether only the cells that are shown are plotted.
	 */
	public boolean isPlotVisibleOnly() {
		return plotVisibleOnly;
	}

	public void setPlotVisibleOnly(boolean plotVisibleOnly) {
		this.plotVisibleOnly = plotVisibleOnly;
	}

	/**
	 * The engine context the chart formats its values with.
	 */
	/**
	 * The links of the chart's title, series, categories and label cells to cells, a row for each
	 * series, as the frame of the chart keeps them; null until the frame gives them.
	 */
	public FormulaBase getRows() {
		return rows;
	}

	public void setRows(FormulaBase rows) {
		this.rows = rows;
	}

	/**
	 * The workbook the chart lies in, whose font table the font ids of the chart index.
	 */
	public com.selnotia.ss.Workbook getWorkbook() {
		return rows.getHost();
	}

	/**
	 * The index of the chart's font in the font table of its workbook: the font of its style
	 * record.
	 */
	public int getFontIndex() {
		return style.getFontId();
	}

	/**
	 * The engine context of the chart, as the records of its formats reach it.
	 */
	@Override
	public EngineContext getBook() {
		return getEngineContext();
	}

	public EngineContext getEngineContext() {
		return host;
	}

	public void setHost(EngineContext host) {
		this.host = host;
	}

	/**
	 * The number format values are shown in when no format is given: the general format of the
	 * engine context, made on first request.
	 */
	public NumberFormatCode getDefaultNumberFormat() {
		if (defaultNumberFormat == null) {
			NumberFormatCode general = new NumberFormatCode(0, true);
			TextBuffer text = new TextBuffer();
			text.append(CachedNumberFormat.getCached(host, host.getConfig()).generalText);
			general.parse(host, text, null, host.getConfig());
			defaultNumberFormat = general;
		}
		return defaultNumberFormat;
	}

	/**
	 * The percent sign as the number format codes of the engine context write it.
	 */
	public char getPercentSymbol() {
		return CachedNumberFormat.getCached(host, host.getConfig()).percentSign.ch;
	}

	/**
	 * A number value, for formatting.
	 */
	public CellValue createNumber(double number) {
		CellValue value = new CellValue();
		value.setNumber(number);
		return value;
	}

	/**
	 * Puts the value, shown in the number format (the default format when null), into text,
	 * which it replaces; a null value leaves text as it is.
	 */
	public TextRunBuilder formatValue(CellValue value, NumberFormatCode format, TextRunBuilder text) {
		if (value != null)
			(format != null ? format : getDefaultNumberFormat()).renderTo(host, value, text);
		return text;
	}

	/**
	 * A buffer for the parts of a text that are put together, emptied for the caller; the
	 * next call empties it again.
	 */
	public TextRunBuilder getScratchBuffer() {
		scratchBuffer.reset();
		return scratchBuffer;
	}

	/**
	 * The buffer a label text is put together in, emptied for the caller; it is not the scratch
	 * buffer, which the parts of the text use.
	 */
	public TextRunBuilder getLabelBuffer() {
		labelBuffer.reset();
		return labelBuffer;
	}

	/**
	 * Back to a chart of the default type; clear also drops the plot with its series and the
	 * formats of the chart area, title and legend.
	 */
	public void reset(boolean clear) {
		type = 0;
		if (clear) {
			chartGroups = new ChartTemplate(this);
			shapeFormat = new ChartFormat(this);
			title = new ChartTitle(this);
			legend = new SheetModel(this);
			legend.format = new ChartFormat(this);
		}
	}

	/**
	 * The plot of the chart.
	 */
	public ChartTemplate getPlotArea() {
		return chartGroups;
	}

	/**
	 * The chart type: 0 column, 1 line, 2 area, 3 step, 4 bar, 5 combination, 6 pie, 7
	 * doughnut, 8 scatter, 9 bubble, 10 bar of pie, 11 radar, 13 surface.
	 */
	public short getType() {
		return type;
	}

	/**
	 * The type a chart group takes when none is given.
	 */
	public short getDefaultChartType() {
		return type;
	}

	/**
	 * Makes type the chart type and moves the series of each group to it; offset and size are
	 * handed to the groups, which move the series and drop settings left without series when
	 * size is set.
	 */
	public void changeType(short type, boolean offset, boolean size) {
		short oldType = this.type;
		this.type = type;
		for (int i = 0; i < chartGroups.getGroupCount(); i++) {
			chartGroups.getGroup(i).updateType(type, oldType, offset, size);
		}
		chartGroups.setDirty(true);
	}

	/**
	 * The series at the index.
	 */
	public SeriesData getGroupAt(int index) {
		return chartGroups.getSeries(index);
	}

	/**
	 * Whether the series take their values from cells of a sheet.
	 */
	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	/**
	 * Whether the chart type plots more than one series: a pie, and a bar of pie, show only the
	 * first.
	 */
	public boolean isMultiSeries() {
		return type != 6 && type != 10;
	}

	/**
	 * Whether the chart plots its values against axes: every type but pie, doughnut and bar of
	 * pie, which show their values as parts of a whole.
	 */
	public boolean isEditable() {
		return type != 6 && type != 7 && type != 10;
	}

	/**
	 * Whether the chart is a bar of pie, whose last point stands for the points split off into
	 * the bar ("Other").
	 */
	public boolean isBubble() {
		return type == 10;
	}

	/**
	 * Whether the chart is a bubble chart, whose points have a size as their third value.
	 */
	public boolean isBubbleLike() {
		return type == 9;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Whether the automatic height of the 3D view counts: for every type but pie, doughnut and
	 * bar of pie.
	 */
	public boolean isLabelEnabled() {
		return isEditable();
	}

	/**
	 * Whether the clustering of the 3D view counts: for column and bar charts.
	 */
	public boolean isLinkEnabled() {
		return type == 0 || type == 4;
	}

	/**
	 * Whether the perspective of the 3D view counts: for every type but pie, doughnut and bar of
	 * pie.
	 */
	public boolean isHideEnabled() {
		return isEditable();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * The size of the chart in pixels.
	 */
	public Dimension getSize() {
		return size;
	}

	/**
	 * Puts the box of the element, in pixels of the chart, into bounds.
	 */
	public void getElementBounds(Box element, Box bounds) {
		bounds.setBoundsFrom(element);
	}

	/**
	 * Puts into layoutBounds the box the layout of the plot takes when its inner box is bound: the
	 * margins between the layout and the inner box of the plot are kept.
	 */
	public void toInnerBounds(Box bound, Box layoutBounds) {
		PageLayout layout = chartGroups.getLayout();
		Box inner = chartGroups.getInnerBounds();
		layoutBounds.setBounds(bound.originX - (inner.originX - layout.left), bound.originY - (inner.originY - layout.top),
				bound.width + (layout.width - inner.width), bound.height + (layout.height - inner.height));
	}

	/**
	 * The offset from the start of a category axis of the category at the position: categories
	 * count from one, so the first category, at 1, is at offset 0; positions before it give 0.
	 */
	public static int toPosition(int index) {
		return Math.max(0, index - 1);
	}

	public void setSize(int width, int height) {
		size.width = width;
		size.height = height;
	}

	/**
	 * How the labels are laid out: 1 after the plot, so that their bounds are worked out again.
	 */
	public int getLayoutMode() {
		return layoutMode;
	}

	public void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
	}

	/**
	 * Whether positions set by hand take effect: they do once the chart has a size.
	 */
	public boolean isLayoutEnabled() {
		return size.width > 0 && size.height > 0;
	}

	public void beginUpdate() {
		updateDepth++;
	}

	/**
	 * Ends an update; the last one marks the plot to be laid out again.
	 */
	public void endUpdate() {
		if (updateDepth > 0 && --updateDepth == 0) {
			chartGroups.setDirty(true);
		}
	}

	public boolean isUpdating() {
		return updateDepth > 0;
	}

	/**
	 * Whether the chart is being written to, between beginUpdate and endUpdate: its axes are not
	 * laid out meanwhile.
	 */
	public boolean isWritable() {
		return isUpdating();
	}

	/**
	 * A list the chart lends to the layout of its series, such as the points whose rounded
	 * percentages are corrected; what it holds lasts until its next use.
	 */
	public MutableArray getAxisSet() {
		return axisSet;
	}

	/**
	 * The collation options the chart sorts its lists with, made on first use over its engine
	 * context.
	 */
	public CollateInfo getCanvas() {
		if (canvas == null)
			canvas = new CollateInfo(host);
		return canvas;
	}

	/**
	 * XML kept as read that is written after the chart style (alternate content).
	 */
	public String getExtraXml() {
		return extraXml;
	}

	public void setExtraXml(String xml) {
		extraXml = xml;
	}

	/**
	 * The pivot source element of a pivot chart kept as read.
	 */
	public String getPivotSourceXml() {
		return pivotSourceXml;
	}

	public void setPivotSourceXml(String xml) {
		pivotSourceXml = xml;
	}

	/**
	 * XML kept as read that is written after the title deletion flag (the pivot formats).
	 */
	public String getSupplementalXml() {
		return supplementalXml;
	}

	public void setSupplementalXml(String xml) {
		supplementalXml = xml;
	}

	/**
	 * Keeps the XML of the chart space as read.
	 */
	public void setLabelText(String xml) {
		labelText = xml;
	}

	/**
	 * The extension list of the chart kept as read, or null.
	 */
	public String getExtensionXml() {
		return extensionXml;
	}

	public PrintInfo getPrintSetup() {
		return printSetup;
	}

	/**
	 * The pivot table a pivot chart shows, or null.
	 */
	public PivotTableAccess getPivotTable() {
		return pivotTable;
	}

	public void setPivotTable(PivotTableAccess pivotTable) {
		this.pivotTable = pivotTable;
	}

	/**
	 * Gets the chart ready to be drawn or written: the series take their data from the cells, and
	 * the chart types take their series.
	 */
	public void prepare() {
		loadSeries();
		chartGroups.finishLoading();
	}

	/**
	 * Takes the series from the rows of the formula table: a series of the chart type for each
	 * row, named as the row gives, with a point for each of its values. The cells of a point hold
	 * its value, its category (the x value of a scatter or bubble chart) and its bubble size; a
	 * point is placed at its x value, or at the index of its category.
	 */
	public void loadSeries() {
		if (rows == null)
			return;
		rows.refresh();
		int count = rows.getRowCount();
		MutableArray series = chartGroups.getSeriesList(false);
		while (series.size() > count)
			deleteRowRange(series.size() - 1);
		while (series.size() < count) {
			SeriesData data = chartGroups.createSeries();
			data.setChartType(type);
			chartGroups.getGroup(0).getOrCreateSeries(type).addSeries(data);
		}
		boolean xValues = type == 8 || type == 9;
		for (int i = 0; i < count; i++) {
			SeriesData data = getGroupAt(i);
			data.setName(formatValue(rows.getFirstValue(i), null, getScratchBuffer()).toString());
			int points = rows.getRowSlotCount(i);
			data.setPointCount(points);
			for (int j = 0; j < points; j++) {
				DataPoint point = data.getPoint(j);
				for (int k = 0; k < 3; k++) {
					if (point.getCell(k) == null)
						point.setCell(k, new PointValue());
					CellValue value = rows.getValueAt(i, j, k);
					if (value != null)
						point.getCell(k).applyValue(value);
					else
						point.getCell(k).getValue().clear();
				}
				CellValue category = rows.getCategoryAt(i, j);
				if (category != null)
					point.getCategory().applyValue(category);
				else
					point.getCategory().getValue().clear();
				point.setBlank(point.getCell(0).isBlank());
				CellValue x = point.getCell(1).getValue();
				point.setPosition(xValues && x.isNumber() ? x.getNumber() : j);
				CellValue size = point.getCell(2).getValue();
				point.setAltValue(size.isNumber() ? size.getNumber() : 0);
				point.setDisplayValue(point.getValue());
			}
			data.invalidate(true);
		}
		chartGroups.setDirty(true);
	}
}
