package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TypedList;
import com.selnotia.util.XlsException;

/**
 * One series of a chart: its place in the chart (index and order), its chart type and group, its
 * points with their values and formats, its labels, trend lines and error bars, and the options
 * of its look (explosion, smoothing, markers, the shape of 3D bars, picture fill).
 */
public class SeriesData extends ContextBase {

	/**
	 * The index written to the file in place of getIndex, or null.
	 */
	public Integer customIndex;

	/**
	 * The first active series of a pie of pie gives the points that are split off.
	 */
	public boolean active;

	public boolean bubble3D;

	public boolean hideTitle;

	public boolean filteredTitle;

	/**
	 * How a picture fills the bars: 1 stretch, 2 stack, 3 stack and scale.
	 */
	public int pictureFormat;

	/**
	 * How the series is filled: 0 automatic, 1 solid, 3 none.
	 */
	public int fillMode;

	/**
	 * The error bars element of a file that the chart reader keeps as it was read (custom values);
	 * the writer writes it in place of the bars of the series.
	 */
	public String errorBarXml;

	public String extLstXml;

	public String extensionXml;

	public CellFormat markerFormat = new CellFormat();

	/**
	 * The frame and page setup of the series: those of the point that stands for the series.
	 */
	public final DataPoint.Style style;

	public DataLabel defaultLabel;

	private final ChartTemplate template;

	private final ChartSheet chartSheet;

	private ChartSettings settings;

	private final MutableArray points = new MutableArray(DataPoint.class);

	private final DataPoint defaultPoint = new DataPoint();

	private final DataPoint otherPoint = new DataPoint();

	private final DataPoint totalPoint = new DataPoint();

	private final MutableArray trendlines = new MutableArray(Trendline.class);

	private final ErrorBar[] errorBars = new ErrorBar[4];

	private final ChartFormat format;

	private final SeriesStats stats = new SeriesStats(this);

	private int index;

	int order;

	private int groupIndex;

	private short chartType;

	private int explosion;

	private boolean invertIfNegative;

	private boolean smooth;

	private boolean selected;

	private boolean included = true;

	private int shapeType;

	private int shapeExtent;

	/**
	 * The name of the series as the file gave it, or null.
	 */
	private String name;

	SeriesData(ChartTemplate template) {
		this.template = template;
		this.chartSheet = template.chart;
		format = new ChartFormat(chartSheet);
		defaultLabel = new DataLabel(this);
		defaultPoint.series = this;
		style = defaultPoint.getStyle();
		otherPoint.series = this;
		totalPoint.series = this;
	}

	/**
	 * A series of the copy of its plot that copyInfo makes.
	 */
	@Override
	protected Mutable createInstance(CopyInfo copyInfo) {
		return new SeriesData((ChartTemplate) FormatUtil.copyShared(template, copyInfo));
	}

	/**
	 * Takes the place, chart type, group and settings of source, its fill, frame and label, and
	 * the options of its look; the points take their values again from the rows of the chart's
	 * formula table.
	 */
	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		SeriesData other = (SeriesData) source;
		customIndex = other.customIndex;
		active = other.active;
		bubble3D = other.bubble3D;
		hideTitle = other.hideTitle;
		filteredTitle = other.filteredTitle;
		pictureFormat = other.pictureFormat;
		fillMode = other.fillMode;
		errorBarXml = other.errorBarXml;
		extLstXml = other.extLstXml;
		extensionXml = other.extensionXml;
		defaultLabel = (DataLabel) FormatUtil.copyShared(other.defaultLabel, copyInfo);
		format.copyFrom(other.format);
		index = other.index;
		order = other.order;
		groupIndex = other.groupIndex;
		chartType = other.chartType;
		explosion = other.explosion;
		markerFormat = other.markerFormat;
		invertIfNegative = other.invertIfNegative;
		smooth = other.smooth;
		included = other.included;
		shapeType = other.shapeType;
		shapeExtent = other.shapeExtent;
		name = other.name;
		settings = (ChartSettings) FormatUtil.copyShared(other.settings, copyInfo);
	}

	public ChartSheet getChartSheet() {
		return chartSheet;
	}

	public ChartTemplate getTemplate() {
		return template;
	}

	public ChartSettings getSettings() {
		return settings;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Appends the name of the series, if it has one.
	 */
	public TextRunBuilder appendName(TextRunBuilder buf) {
		if (name != null)
			buf.appendText(name);
		return buf;
	}

	/**
	 * Appends the label text of the series as a whole: its name.
	 */
	public TextRunBuilder appendLabel(TextRunBuilder buf) {
		return appendName(buf);
	}

	void setSettings(ChartSettings settings) {
		this.settings = settings;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Sets the place of the series in the drawing order.
	 */
	public void setOrder(int order) throws SheetException {
		if (!FormatUtil.isValidIndex(order))
			throw new SheetException("InvalidArgument");
		this.order = order;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public short getChartType() {
		return chartType;
	}

	public void setChartType(short chartType) {
		this.chartType = chartType;
	}

	public short getType() {
		return chartType;
	}

	public short getKind() {
		return chartType;
	}

	/**
	 * Whether the series can be drawn as the chart type: any type of a single chart group (0 to
	 * 13 but 5, the combination of groups, and 12, which names no type).
	 */
	public boolean isValidType(short type) {
		return type >= 0 && type <= 13 && type != 5 && type != 12;
	}

	/**
	 * Whether the series takes part in the chart.
	 */
	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getPointCount() {
		return points.size();
	}

	/**
	 * The point at the index; points up to the index are made, each with its label, when the
	 * series has fewer.
	 */
	public DataPoint getPoint(int index) {
		while (points.size() <= index) {
			DataPoint point = new DataPoint();
			point.series = this;
			point.ensureLabel();
			point.setPlace(this.index, points.size());
			points.add((Object) point);
		}
		return (DataPoint) points.get(index);
	}

	/**
	 * Gives the series count points: points are made up to it, and those past it dropped.
	 */
	public void setPointCount(int count) {
		if (count > 0)
			getPoint(count - 1);
		if (points.size() > count)
			points.remove(count, points.size() - count);
	}

	/**
	 * The settings of the series' chart group, which hold the base its shapes grow from.
	 */
	public ChartSettings getTotalsHolder() {
		return settings;
	}

	/**
	 * The settings of the series' chart group, which add up the values of its series.
	 */
	public ChartSettings getTotalStats() {
		return settings;
	}

	/**
	 * The number of points the values are worked out for.
	 */
	public int getLeafCount() {
		return getPointCount();
	}

	/**
	 * The points drawn in the first plot (primary) or the second plot of a pie or bar of pie: the
	 * points the settings split off go to the second plot; without one all points are in the first.
	 */
	public MutableArray getSeriesFor(boolean primary) {
		MutableArray list = new MutableArray(DataPoint.class);
		boolean split = settings != null && settings.hasSecondary();
		for (int i = 0; i < getPointCount(); i++) {
			boolean second = split && settings.isSecondPiePoint(i);
			if (second != primary)
				list.append(getPoint(i));
		}
		return list;
	}

	/**
	 * The place of the series among the series of its chart group, 0 for the first.
	 */
	public int getFirstIndex() {
		for (int i = 0; settings != null && i < settings.getSeriesCount(); i++) {
			if (settings.getSeries(i) == this)
				return i;
		}
		return 0;
	}

	/**
	 * The series of the chart group before this one, which its values are stacked on.
	 */
	public MutableArray getSeriesArray() {
		MutableArray list = new MutableArray(SeriesData.class);
		for (int i = 0, n = getFirstIndex(); settings != null && i < n; i++)
			list.append(settings.getSeries(i));
		return list;
	}

	/**
	 * Whether the series has a point with a value at the index.
	 */
	public boolean hasValueAt(int index) {
		return index < points.size() && !((DataPoint) points.get(index)).isBlank();
	}

	/**
	 * The point that stands for the series as a whole, whose format and label new points take.
	 */
	public DataPoint getDefaultPoint() {
		return defaultPoint;
	}

	/**
	 * The format data of the cells of the series, the data of the point that stands for it.
	 */
	public GroupContainer getSheetData() {
		return defaultPoint.getSheetData();
	}

	/**
	 * The index of the automatic colour and marker of the series: its own index.
	 */
	public int getRowCount() {
		return index;
	}

	public int getColumnCount() {
		return index;
	}

	public int getFontCount() {
		return defaultPoint.getFontCount();
	}

	/**
	 * Whether the series is drawn as a line, so that its legend entry shows its line and its
	 * marker rather than a box of its fill: a line, scatter or radar series.
	 */
	public boolean isFormatDefined() {
		return chartType == 1 || chartType == 8 || chartType == 11;
	}

	/**
	 * The point of a pie of pie that stands for the points split off into the second pie.
	 */
	public DataPoint getOtherPoint() {
		return otherPoint;
	}

	/**
	 * The point that holds the totals of the series.
	 */
	public DataPoint getTotalPoint() {
		return totalPoint;
	}

	/**
	 * The sum of the point values; magnitudes true adds up the sizes of negative values too.
	 */
	public double getTotal(boolean magnitudes) {
		double total = 0.0;
		for (int i = 0; i < getPointCount(); i++) {
			DataPoint point = getPoint(i);
			if (!point.isBlank())
				total += magnitudes ? point.getMagnitude() : point.getValue();
		}
		return total;
	}

	/**
	 * The label of the series, which the point labels take when they have none of their own.
	 */
	public DataLabel getDataLabel() {
		return defaultLabel;
	}

	public DataLabel getDataLabel(int index) {
		return getPoint(index).label;
	}

	/**
	 * Writes the labels of the series into the format, merged: the series label first, then the
	 * label of each point that has one of its own.
	 */
	void writeTo(Workbook wb) throws XlsException {
		wb.records.applyFrom(defaultLabel.getEffectiveLabelFormat());
		wb.records.setFlagBit(CellFormatRecord.kindFlag, !defaultLabel.hasTextStyle() || defaultLabel.getEffectiveTextStyle().isDefaultFormat());
		for (int i = 0; i < getPointCount(); i++) {
			DataLabel label = getPoint(i).label;
			if (label != null)
				label.writeTo(wb);
		}
	}

	public int getTrendlineCount() {
		return trendlines.size();
	}

	public Trendline getTrendline(int index) {
		return (Trendline) trendlines.get(index);
	}

	/**
	 * Appends a new trend line and returns it.
	 */
	public Trendline addTrendline() {
		Trendline line = new Trendline(this);
		trendlines.add((Object) line);
		return line;
	}

	public void removeTrendline(int index) {
		trendlines.remove(index, 1);
	}

	/**
	 * The error bar: 1 and 2 the plus and minus bars along x, 3 and 4 those along y.
	 */
	public ErrorBar getErrorBar(int index) {
		if (errorBars[index - 1] == null)
			errorBars[index - 1] = new ErrorBar(this, index);
		return errorBars[index - 1];
	}

	/**
	 * The error bars that are shown, in their order.
	 */
	public TypedList getErrorBars() {
		TypedList shown = new TypedList(ErrorBar.class);
		for (int i = 0; i < errorBars.length; i++)
			if (errorBars[i] != null && errorBars[i].isVisible())
				shown.add(errorBars[i]);
		return shown;
	}

	/**
	 * The position along the first axis ([0]) and the value ([1]) of each point that has a value,
	 * in point order.
	 */
	double[][] getPointValues() {
		int count = 0;
		for (int i = 0; i < getPointCount(); i++)
			if (!getPoint(i).isBlank())
				count++;
		double[][] values = new double[2][count];
		for (int i = 0, j = 0; i < getPointCount(); i++) {
			DataPoint point = getPoint(i);
			if (!point.isBlank()) {
				values[0][j] = point.getPosition();
				values[1][j++] = point.valueFor(false);
			}
		}
		return values;
	}

	public int getExplosion() {
		return explosion;
	}

	public void setExplosion(int explosion) {
		this.explosion = explosion;
		invalidate(false);
	}

	public boolean isExplosionDefault() {
		return explosion == 0;
	}

	public boolean isInvertIfNegative() {
		return invertIfNegative;
	}

	public void setInvertIfNegative(boolean invertIfNegative) {
		this.invertIfNegative = invertIfNegative;
	}

	public boolean isSmooth() {
		return smooth;
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	public boolean isMarkerAuto() {
		return markerFormat.createHandle(index).isAutomatic();
	}

	/**
	 * The base of a 3D bar: 4 a box, 48 round.
	 */
	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	/**
	 * How far the top of a 3D bar is drawn in: 1 to a point.
	 */
	public void setShapeExtent(int shapeExtent) {
		this.shapeExtent = shapeExtent;
	}

	public int getShapeExtent() {
		return shapeExtent;
	}

	/**
	 * A cylinder or cone.
	 */
	public boolean isRounded() {
		return shapeType == 48;
	}

	/**
	 * A cone or pyramid.
	 */
	public boolean isPointed() {
		return shapeExtent == 1;
	}

	/**
	 * The fill and frame of the series.
	 */
	public ChartFormat getFormat() {
		return format;
	}

	/**
	 * Stores the fill and frame edited in the view into the format of the series.
	 */
	public void setFormat(Workbook view) throws XlsException {
		format.render(view);
	}

	public SeriesStats getStats() {
		return stats;
	}

	/**
	 * Marks the values of the series, and with structural also its layout, to be worked out again.
	 */
	public void invalidate(boolean structural) {
		stats.markValuesDirty();
		if (structural)
			stats.markLayoutDirty();
	}
}
