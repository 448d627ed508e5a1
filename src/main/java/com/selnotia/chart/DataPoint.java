package com.selnotia.chart;

import com.selnotia.util.TextRunBuilder;

/**
 * One data point of a chart series: its place in the series and the sheet, its values and the
 * amounts derived from them, its label, and its own format (fill, marker, explosion, invert if
 * negative) where it differs from the series.
 */
public class DataPoint implements Comparable<DataPoint> {

	public SeriesData series;

	public DataLabel label;

	public boolean selected;

	public boolean included;

	public boolean visible = true;

	public boolean split;

	public boolean marked;

	private int index;

	private int seriesIndex;

	private int ordinal;

	private int firstRow;

	private int firstColumn;

	private int lastRow;

	private int lastColumn;

	private int fontCount;

	private int formatKind;

	private final LabelVector values = new LabelVector(4);

	private final DoubleTriple displayValues = new DoubleTriple(3);

	private final PointValue[] cells = new PointValue[3];

	private final PointValue category = new PointValue();

	private double position;

	private double amount;

	private double altValue;

	private double extraValue;

	private double displayValue;

	private double percent;

	private boolean blank = true;

	private boolean hidden;

	private boolean highlighted;

	private int explosion;

	private boolean invertIfNegative;

	private boolean invertIfNegativeSet;

	private ChartFormat format;

	private CellFormat formatData;

	private GroupContainer sheetData;

	private SheetModel model;

	private final Style style = new Style();

	public DataPoint() {
	}

	/**
	 * Back to a blank point without a format of its own; the place in the series stays.
	 */
	public void reset() {
		values.setSize(0, false);
		position = amount = altValue = extraValue = displayValue = percent = 0;
		blank = true;
		hidden = false;
		highlighted = false;
		selected = false;
		included = false;
		split = false;
		marked = false;
		clearFormat();
		formatData = null;
		explosion = 0;
		invertIfNegative = false;
		invertIfNegativeSet = false;
	}

	/**
	 * Drops the point's own fill and frame; its marker, explosion and inversion stay.
	 */
	public void clearFormat() {
		format = null;
	}

	public boolean hasFormat() {
		return format != null || formatData != null || explosion != 0 || invertIfNegativeSet;
	}

	/**
	 * The format the point is drawn with: its own, or that of its series when it has none.
	 */
	public ChartFormat getFormat() {
		return format != null || series == null ? format : series.getFormat();
	}

	public void setFormat(ChartFormat format) {
		this.format = format;
	}

	/**
	 * The point's own format, made on first request.
	 */
	public ChartFormat ensureFormat() {
		if (format == null)
			format = new ChartFormat(series.getChartSheet());
		return format;
	}

	/**
	 * The point's data label, made on first request.
	 */
	public DataLabel ensureLabel() {
		if (label == null)
			label = new DataLabel(this);
		return label;
	}

	/**
	 * Format data of the point, made on first use; it holds the marker as well.
	 */
	public CellFormat getFormatData() {
		if (formatData == null)
			formatData = new CellFormat();
		return formatData;
	}

	public CellFormat getMarkerFormat() {
		return getFormatData();
	}

	public boolean hasMarker() {
		return formatData != null;
	}

	public int getExplosion() {
		return explosion;
	}

	public void setExplosion(int explosion) {
		this.explosion = explosion;
	}

	public boolean isExploded() {
		return explosion > 0;
	}

	public boolean isInvertIfNegative() {
		return invertIfNegative;
	}

	public void setInvertIfNegative(boolean invert) {
		invertIfNegative = invert;
		invertIfNegativeSet = true;
	}

	public boolean hasInvertIfNegative() {
		return invertIfNegativeSet;
	}

	public int getIndex() {
		return index;
	}

	public int getPointIndex() {
		return index;
	}

	public int getSeriesIndex() {
		return seriesIndex;
	}

	public void setPlace(int seriesIndex, int index) {
		this.seriesIndex = seriesIndex;
		this.index = index;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	/**
	 * The cells the point's values come from.
	 */
	public void setRange(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	/**
	 * The index of the automatic fill and line colour of the point: its own index where its
	 * series varies the colours by point, else the index of its series.
	 */
	public int getRowCount() {
		if (series == null || series.getSettings() != null && series.getSettings().isVaryColors())
			return index;
		return series.getIndex();
	}

	/**
	 * The index of the automatic marker of the point, as getRowCount gives it.
	 */
	public int getColumnCount() {
		return getRowCount();
	}

	public int getFontCount() {
		return fontCount;
	}

	public int getFormatKind() {
		return formatKind;
	}

	/**
	 * Indexes of the point's font and format kind.
	 */
	public void setFormatIndexes(int fontCount, int formatKind) {
		this.fontCount = fontCount;
		this.formatKind = formatKind;
	}

	public LabelVector getValues() {
		return values;
	}

	/**
	 * The values the point is laid out at, the same as getValues: value0 on the value axis, value1
	 * on the category axis, value2 the base its shape grows from.
	 */
	public LabelVector getValueSet() {
		return values;
	}

	public DoubleTriple getDisplayValues() {
		return displayValues;
	}

	/**
	 * The value with the given index, or null when the point has none there.
	 */
	public PointValue getValue(short index) {
		return index >= 0 && index < cells.length ? cells[index] : null;
	}

	public PointValue getCell(int index) {
		return cells[index];
	}

	public PointValue getItem(int index) {
		return cells[index];
	}

	public void setCell(int index, PointValue value) {
		cells[index] = value;
		blank = false;
	}

	/**
	 * The number in the point's value cell; 0 when it holds none.
	 */
	public double getValue() {
		PointValue cell = cells[0];
		return cell != null && cell.getValue().isNumber() ? cell.getValue().number : 0;
	}

	/**
	 * The first value; with clampNegative a negative value gives 0.
	 */
	public double getValue(boolean clampNegative) {
		double value = getValue();
		return clampNegative && value < 0 ? 0 : value;
	}

	public double valueFor(boolean clampNegative) {
		return getValue(clampNegative);
	}

	public double getMagnitude() {
		return Math.abs(getValue());
	}

	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAltValue() {
		return altValue;
	}

	public void setAltValue(double value) {
		altValue = value;
	}

	public double getExtraValue() {
		return extraValue;
	}

	public void setExtraValue(double value) {
		extraValue = value;
	}

	public double getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(double value) {
		displayValue = value;
	}

	/**
	 * The point's share in percent; dynamic gives the share as a fraction, for a format that
	 * shows the percent sign itself.
	 */
	public double getPercent(boolean dynamic) {
		return dynamic ? percent / 100.0 : percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	/**
	 * Points order by their display value, the largest first: the rounded percentages of a pie are
	 * corrected on its largest shares first.
	 */
	@Override
	public int compareTo(DataPoint other) {
		return Double.compare(other.displayValue, displayValue);
	}

	public boolean isBlank() {
		return blank;
	}

	public void setBlank(boolean blank) {
		this.blank = blank;
	}

	public boolean isEmpty() {
		return blank && values.getSize() == 0;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * The settings of the chart group of the point's series.
	 */
	public ChartSettings getSettings() {
		return series.getSettings();
	}

	/**
	 * The format the legend entry of the point shows where it has none of its own: the legend of
	 * its chart, unless one was set.
	 */
	public GroupContainer getSheetData() {
		if (sheetData != null || series == null)
			return sheetData;
		return series.getChartSheet().getLegend();
	}

	public void setSheetData(GroupContainer sheetData) {
		this.sheetData = sheetData;
	}

	public SheetModel getModel() {
		return model;
	}

	public void setModel(SheetModel model) {
		this.model = model;
	}

	/**
	 * The fill (frame) and the line (pageSetup) of the point, those of the format it is drawn with.
	 */
	public Style getStyle() {
		ChartFormat format = getFormat();
		if (format != null) {
			style.frame = format.getFill();
			style.pageSetup = format.getFrame();
		}
		return style;
	}

	/**
	 * Appends the text of the point's category, as its legend entry shows it.
	 */
	public TextRunBuilder appendLabel(TextRunBuilder buf) {
		if (!category.isBlank() && series != null)
			series.getChartSheet().formatValue(category.getValue(), null, buf);
		return buf;
	}

	/**
	 * The category of the point, text or number, as the cells of the chart give it.
	 */
	public PointValue getCategory() {
		return category;
	}

	public LabelRecord createLabelRecord(short flags) {
		return new LabelRecord(this, flags);
	}

	public TextRecord createTextRecord(short flags) {
		return new TextRecord(this, flags);
	}

	/**
	 * Record of the point's label options, with the label flags it was made for.
	 */
	public static class LabelRecord {

		public final DataPoint point;

		public final short flags;

		LabelRecord(DataPoint point, short flags) {
			this.point = point;
			this.flags = flags;
		}
	}

	/**
	 * Record of the point's label text, with the label flags it was made for.
	 */
	public static class TextRecord {

		public final DataPoint point;

		public final short flags;

		TextRecord(DataPoint point, short flags) {
			this.point = point;
			this.flags = flags;
		}
	}

	/**
	 * Style parts of the point: frame and page setup.
	 */
	public static class Style {

		public FrameStyle frame;

		public PageSetup pageSetup;
	}
}
