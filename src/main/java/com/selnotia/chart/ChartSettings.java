package com.selnotia.chart;

import com.selnotia.util.ContextBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.XlsException;

/**
 * The settings of one chart type within a series group: the chart type with its options
 * (stacking, gap width and overlap, 3D, pie angle and hole size, bubble scale, radar style), the
 * split of a pie or bar of pie, the up and down bars, and the series drawn with it.
 */
public class ChartSettings extends ContextBase {

	/**
	 * Radar style: 0 standard, 1 marker, 2 filled.
	 */
	public short radarStyle;

	public boolean wireframe;

	/**
	 * The bars of the group take the renderer's automatic thickness, centred on their category,
	 * in place of a share of the category band.
	 */
	public boolean autoWidth;

	private ChartSeriesGroup group;

	private MutableArray series = new MutableArray(SeriesData.class);

	private short chartType;

	private boolean stacked;

	private boolean percentStacked;

	private boolean clustered;

	private boolean threeD;

	private boolean varyColors;

	private boolean barOfPie;

	private boolean stock;

	private boolean shown;

	private boolean changed;

	private int gapWidth;

	private int overlap;

	private int gapDepth;

	private int firstSliceAngle;

	private int holeSize;

	private int bubbleScale;

	private PieAutoSettings split;

	private ChartSeriesState upDownBars;

	private ChartLine dropLines;

	private ChartLine highLowLines;

	private ChartLine seriesLines;

	/**
	 * The base that the shapes of the group's series grow from, where the value axis crosses.
	 */
	public final Base total = new Base();

	ChartSettings(ChartSeriesGroup group) {
		this.group = group;
		split = new PieAutoSettings(this);
		upDownBars = new ChartSeriesState(this);
		dropLines = new ChartLine(getChartSheet());
		highLowLines = new ChartLine(getChartSheet());
		seriesLines = new ChartLine(getChartSheet());
	}

	protected ChartSettings(ChartSettings source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new ChartSettings(this, copyInfo);
	}

	/**
	 * Takes the chart type and options of source and the copies of its series, in the copy of its
	 * group.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		ChartSettings other = (ChartSettings) source;
		series = (MutableArray) FormatUtil.copyOf(other.series, copyInfo);
		split = (PieAutoSettings) FormatUtil.copyOf(other.split, copyInfo);
		upDownBars = (ChartSeriesState) FormatUtil.copyOf(other.upDownBars, copyInfo);
		dropLines = (ChartLine) FormatUtil.copyOf((Const) other.dropLines, copyInfo);
		highLowLines = (ChartLine) FormatUtil.copyOf((Const) other.highLowLines, copyInfo);
		seriesLines = (ChartLine) FormatUtil.copyOf((Const) other.seriesLines, copyInfo);
		chartType = other.chartType;
		stacked = other.stacked;
		percentStacked = other.percentStacked;
		clustered = other.clustered;
		threeD = other.threeD;
		varyColors = other.varyColors;
		barOfPie = other.barOfPie;
		stock = other.stock;
		shown = other.shown;
		gapWidth = other.gapWidth;
		overlap = other.overlap;
		gapDepth = other.gapDepth;
		firstSliceAngle = other.firstSliceAngle;
		holeSize = other.holeSize;
		bubbleScale = other.bubbleScale;
		radarStyle = other.radarStyle;
		wireframe = other.wireframe;
		autoWidth = other.autoWidth;
		super.copy(source, copyInfo);
		group = (ChartSeriesGroup) FormatUtil.copyShared(other.group, copyInfo);
	}

	/**
	 * Back to the settings of a new chart group: no stacking, the gap width, gap depth and bubble
	 * scale the file format takes when none is written, and the split of a new pie of pie.
	 */
	public void setDefaults() {
		stacked = false;
		percentStacked = false;
		clustered = false;
		threeD = false;
		varyColors = false;
		barOfPie = false;
		stock = false;
		gapWidth = 150;
		overlap = 0;
		gapDepth = 150;
		firstSliceAngle = 0;
		holeSize = 10;
		bubbleScale = 100;
		radarStyle = 0;
		wireframe = false;
		split.resetDefaults();
	}

	public ChartSeriesGroup getGroup() {
		return group;
	}

	public void setGroup(ChartSeriesGroup group) {
		this.group = group;
	}

	public ChartTemplate getTemplate() {
		return group.getChartModel();
	}

	public ChartSheet getChartSheet() {
		return group.getChartOptions();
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

	/**
	 * Settings are ordered by their chart type, as a series group keeps its entries.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		return chartType - ((ChartSettings) other).chartType;
	}

	/**
	 * Whether the series run along the vertical axis: bar charts (type 4).
	 */
	/**
	 * Whether the labels of the points are shown, as the plot says.
	 */
	public boolean isLabelEnabled() {
		return getTemplate().isShowLabels();
	}

	/**
	 * Whether the lines from a pie to its second plot end at the slices of the second plot: they
	 * do unless the second plot is a bar.
	 */
	public boolean isSliceAligned() {
		return !barOfPie;
	}

	/**
	 * Whether the group has series to draw.
	 */
	public boolean isActive() {
		return !hasNoData();
	}

	public boolean isAutoWidth() {
		return autoWidth;
	}

	public boolean isHorizontal() {
		return chartType == 4;
	}

	public int getSeriesCount() {
		return series.size();
	}

	public SeriesData getSeries(int index) {
		return (SeriesData) series.get(index);
	}

	public void addSeries(SeriesData data) {
		series.add((Object) data);
		data.setSettings(this);
		invalidate(true);
	}

	/**
	 * Takes the series out; false when it is not drawn with these settings.
	 */
	public boolean removeSeries(SeriesData data) {
		int index = series.indexOf(data);
		if (index < 0)
			return false;
		series.remove(index, 1);
		invalidate(true);
		return true;
	}

	/**
	 * True when no series is drawn with these settings.
	 */
	public boolean hasNoData() {
		return series.isEmpty();
	}

	public boolean isStacked() {
		return stacked;
	}

	/**
	 * Stacked bars take one place in their category: stacking sets the overlap to full (-100, as
	 * the overlap is held with the opposite sign of the file's), unstacking back to none.
	 */
	public void setStacked(boolean stacked) {
		this.stacked = stacked;
		overlap = stacked ? -100 : 0;
		invalidate(true);
	}

	public boolean isPercentStacked() {
		return percentStacked;
	}

	public void setPercentStacked(boolean percentStacked) {
		this.percentStacked = percentStacked;
		invalidate(true);
	}

	/**
	 * How the series are stacked: 0 not stacked, 1 stacked, 2 stacked to 100 percent.
	 */
	public int getStacking() {
		if (!stacked)
			return 0;
		return percentStacked ? 2 : 1;
	}

	/**
	 * Values are drawn as percentages of their category when stacked to 100 percent.
	 */
	public boolean isPercent() {
		return stacked && percentStacked;
	}

	/**
	 * The series of a category are added up on top of each other.
	 */
	public boolean isGrouped() {
		return stacked;
	}

	/**
	 * The sum of the third values (bubble sizes) of the points of the group's series; with positive
	 * only the values above 0.
	 */
	public double getValuesAt(boolean positive) {
		double sum = 0;
		for (int i = 0; i < getSeriesCount(); i++) {
			SeriesData data = getSeries(i);
			for (int j = 0; j < data.getPointCount(); j++) {
				double value = data.getPoint(j).getAltValue();
				if (!positive || value > 0)
					sum += value;
			}
		}
		return sum;
	}

	/**
	 * Negative values are taken as 0: in radar charts (type 11), whose values are distances from
	 * the centre.
	 */
	public boolean isClamped() {
		return chartType == 11;
	}

	/**
	 * Stacked values pile up apart by sign, positive on positive and negative on negative: in bar
	 * and column charts (types 0 and 4).
	 */
	public boolean isSignAware() {
		return chartType == 0 || chartType == 4;
	}

	/**
	 * The shapes of the points reach from a base (value2) to the value (value0): bars, columns
	 * and areas (types 0, 4 and 2).
	 */
	public boolean isMirrored() {
		return chartType == 0 || chartType == 4 || chartType == 2;
	}

	/**
	 * The first series of a stack reaches from the base of the value axis, as unstacked series
	 * do: the types whose shapes have a base.
	 */
	public boolean isFirstFixed() {
		return isMirrored();
	}

	/**
	 * The points have a third value besides position and value: the size of a bubble (type 9).
	 */
	public boolean isAltEnabled() {
		return chartType == 9;
	}

	/**
	 * The included points are added up into the total point of the series: the points of a pie
	 * or bar of pie (type 10) that make up its "Other" point.
	 */
	public boolean isTotaled() {
		return chartType == 10 || barOfPie;
	}

	/**
	 * The points are drawn in two plots, the second taking the points split off: pie or bar of pie.
	 */
	public boolean hasSecondary() {
		return isTotaled();
	}

	public boolean isClustered() {
		return clustered;
	}

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	public boolean is3D() {
		return threeD;
	}

	public void set3D(boolean threeD) {
		this.threeD = threeD;
		invalidate(true);
	}

	/**
	 * A 3D surface chart (type 13 drawn in 3D).
	 */
	public boolean isSurface3D() {
		return chartType == 13 && threeD;
	}

	public boolean isVaryColors() {
		return varyColors;
	}

	public void setVaryColors(boolean varyColors) {
		this.varyColors = varyColors;
		invalidate(false);
	}

	public int getGapWidth() {
		return gapWidth;
	}

	public void setGapWidth(int gapWidth) {
		this.gapWidth = gapWidth;
		invalidate(false);
	}

	/**
	 * The gap between categories as a percent of the bar width.
	 */
	public int getGapPercent() {
		return gapWidth;
	}

	public int getOverlap() {
		return overlap;
	}

	public void setOverlap(int overlap) {
		this.overlap = overlap;
		invalidate(false);
	}

	public int getGapDepth() {
		return gapDepth;
	}

	public void setGapDepth(int gapDepth) {
		this.gapDepth = gapDepth;
	}

	public int getFirstSliceAngle() {
		return firstSliceAngle;
	}

	public void setFirstSliceAngle(int firstSliceAngle) {
		this.firstSliceAngle = firstSliceAngle;
		invalidate(false);
	}

	public int getHoleSize() {
		return holeSize;
	}

	public void setHoleSize(int holeSize) {
		this.holeSize = holeSize;
		invalidate(false);
	}

	public int getBubbleScale() {
		return bubbleScale;
	}

	public void setBubbleScale(int bubbleScale) {
		this.bubbleScale = bubbleScale;
		invalidate(false);
	}

	/**
	 * The bubble size as a percent of the default size.
	 */
	public int getSizeRatio() {
		return bubbleScale;
	}

	/**
	 * Whether the line chart group is a stock chart, which shows its series as high, low and
	 * closing prices.
	 */
	public boolean isStock() {
		return stock;
	}

	/**
	 * Makes the line chart group a stock chart.
	 */
	public void applyStockStyle() {
		stock = true;
	}

	public boolean isBarOfPie() {
		return barOfPie;
	}

	public void setBarOfPie(boolean barOfPie) {
		this.barOfPie = barOfPie;
	}

	public PieAutoSettings getSplit() {
		return split;
	}

	/**
	 * How the points of the second pie are chosen: 0 by position, 1 by value, 2 by percent, 3 by
	 * hand.
	 */
	public short getSplitType() {
		return split.getType();
	}

	public void setSplitType(short type) {
		split.type = type;
		split.refresh(true, true);
	}

	public boolean isAutoSplit() {
		return split.isUseAuto();
	}

	public void setAutoSplit(boolean auto) {
		split.useAuto = auto;
	}

	/**
	 * The number of last points that go to the second pie.
	 */
	public int getSplitPosition() {
		return split.getCount();
	}

	public void setSplitPosition(int count) {
		split.count = count;
		split.dirty = false;
		split.refresh(true, true);
	}

	public int getSplitPercent() {
		return split.getPercent();
	}

	public void setSplitPercent(int percent) {
		split.percent = percent;
		split.refresh(true, true);
	}

	public double getSplitValue() {
		return split.getAverage();
	}

	public void setSplitValue(double value) {
		split.average = value;
		split.dirty = false;
		split.refresh(true, true);
	}

	public boolean isSecondPiePoint(int index) {
		return split.isSplit(index);
	}

	public void setSecondPiePoint(int index) {
		split.setSplit(index, true);
	}

	/**
	 * The size of the second pie as a percent of the first.
	 */
	public int getSecondPieSize() {
		return split.getStartPercent();
	}

	public void setSecondPieSize(int size) {
		split.startPercent = size;
		split.refresh(true, false);
	}

	public boolean hasUpDownBars() {
		return upDownBars.isEnabled();
	}

	public void setUpDownBarsVisible(boolean visible) {
		upDownBars.setEnabled(visible);
	}

	public ChartSeriesLink getUpBars() {
		return upDownBars.primaryStyle;
	}

	public ChartSeriesLink getDownBars() {
		return upDownBars.secondaryStyle;
	}

	/**
	 * The lines from the points down to the category axis.
	 */
	public ChartLine getDropLines() {
		return dropLines;
	}

	/**
	 * The lines from the highest to the lowest value of each category.
	 */
	public ChartLine getHighLowLines() {
		return highLowLines;
	}

	/**
	 * The lines that join the stacked bars of a series.
	 */
	public ChartLine getSeriesLines() {
		return seriesLines;
	}

	/**
	 * Whether the settings are drawn: the flag setShowFlag leaves.
	 */
	public boolean isVisible() {
		return shown;
	}

	public void setShowFlag(boolean shown) {
		this.shown = shown;
	}

	/**
	 * True when any of the series is selected.
	 */
	public boolean isSelected() {
		for (int i = 0; i < getSeriesCount(); i++) {
			if (getSeries(i).isSelected())
				return true;
		}
		return false;
	}

	/**
	 * True while a change is waiting to be laid out.
	 */
	public boolean isFlagged() {
		return changed;
	}

	public void markChanged(boolean structural) {
		changed = true;
		if (structural)
			split.dirty = true;
	}

	/**
	 * Marks the series as changed, so that their values and layout are worked out again.
	 */
	public void invalidate(boolean structural) {
		markChanged(structural);
		for (int i = 0; i < getSeriesCount(); i++) {
			getSeries(i).invalidate(structural);
		}
	}

	/**
	 * The sum of the magnitudes of the points at the index over the series, the whole that a
	 * percent stacked point is a part of.
	 */
	public double getScaleAt(int index) {
		double total = 0.0;
		for (int i = 0; i < getSeriesCount(); i++) {
			SeriesData data = getSeries(i);
			if (data.hasValueAt(index))
				total += data.getPoint(index).getMagnitude();
		}
		return total;
	}

	/**
	 * The lowest (min true) or highest category value over the series.
	 */
	public double getCategoryLimit(boolean min) {
		double total = FormatUtil.initialLimit(min);
		for (int i = 0; i < getSeriesCount(); i++) {
			SeriesData data = getSeries(i);
			for (int j = 0; j < data.getPointCount(); j++) {
				double value = data.getPoint(j).getPosition();
				total = min ? Math.min(value, total) : Math.max(value, total);
			}
		}
		return total;
	}

	/**
	 * The lowest (min true) or highest value over the series; positive limits only to the
	 * positive values.
	 */
	public double getValueLimit(boolean min, boolean positive) {
		double total = FormatUtil.initialLimit(min);
		for (int i = 0; i < getSeriesCount(); i++) {
			SeriesData data = getSeries(i);
			double value = min ? data.getStats().getMin(positive) : data.getStats().getMax(positive);
			total = min ? Math.min(value, total) : Math.max(value, total);
		}
		return total;
	}

	/**
	 * As getValueLimit, over the second values of the points (the sizes of bubbles).
	 */
	public double getSecondaryLimit(boolean min, boolean positive) {
		double total = FormatUtil.initialLimit(min);
		for (int i = 0; i < getSeriesCount(); i++) {
			SeriesData data = getSeries(i);
			double value = min ? data.getStats().getMinSecondary(positive) : data.getStats().getMaxSecondary(positive);
			total = min ? Math.min(value, total) : Math.max(value, total);
		}
		return total;
	}

	/**
	 * Called once the series of the chart are read, so that the split and the values follow
	 * them.
	 */
	public void finishLoading() {
		split.dirty = true;
		invalidate(true);
	}

	/**
	 * Called after the layout of the chart; the pending change is done.
	 */
	public void finishLayout() {
		changed = false;
	}

	/**
	 * The base value of the group's value axis: 0, or the nearer end of the axis when 0 lies
	 * outside its fixed bounds; on a logarithmic axis its fixed minimum, else 1.
	 */
	public final class Base {

		public double getValue() {
			BaseLayer axis = group != null ? group.getBaseLayer() : null;
			if (axis == null || !axis.isMarkerType())
				return 0;
			ValueAxisScale scale = axis.getMarkerBody();
			try {
				if (scale.isFlagP())
					return scale.isFlagM() ? 1 : scale.getLeftValue();
				if (!scale.isFlagM() && scale.getLeftValue() > 0)
					return scale.getLeftValue();
				if (!scale.isFlagL() && scale.getHeightValue() < 0)
					return scale.getHeightValue();
			} catch (XlsException e) {
				return 0;
			}
			return 0;
		}
	}
}
