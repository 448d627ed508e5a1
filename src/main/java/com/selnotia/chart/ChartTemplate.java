package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;

/**
 * The plot of a chart: its series, the series groups of the primary and secondary axes with the
 * chart types drawn in them, the formats of the plot area, data table, floor and walls, the 3D
 * view, the layout of the plot and the scale it is drawn at, and the data labels.
 */
public class ChartTemplate extends ContextBase {

	/**
	 * The chart the plot belongs to.
	 */
	public ChartSheet chart;

	public ChartFormat plotAreaFormat;

	public ChartFormat dataTableFormat;

	private ChartFormat floor;

	private ChartFormat walls;

	private final PlotAreaOptions view3D = new PlotAreaOptions(this);

	private final ChartSeriesGroup[] groups = new ChartSeriesGroup[2];

	private MutableArray seriesList = new MutableArray(SeriesData.class);

	private final PageLayout layout = new PageLayout();

	private final Box innerBounds = new Box();

	private final Box[] plotAreas = { new Box(), new Box() };

	private double scaleX = 1.0;

	private double scaleY = 1.0;

	private boolean showLabels;

	private boolean leaderLines;
	private short displayBlanksAs;

	private boolean dirty;

	private final ChartLine leaderFormat;

	/**
	 * The options of the plot as a chart shape: its rectangle and whether it scales with the
	 * chart.
	 */
	public final ChartOptions options = new ChartOptions();

	public ChartTemplate(ChartSheet chart) {
		this.chart = chart;
		plotAreaFormat = new ChartFormat(chart);
		dataTableFormat = new ChartFormat(chart);
		floor = new ChartFormat(chart);
		walls = new ChartFormat(chart);
		leaderFormat = new ChartLine(chart);
		groups[0] = new ChartSeriesGroup(this, 0);
		groups[0].resetData();
		view3D.resetDefaults();
	}

	/**
	 * A plot for the copy of its chart that copyInfo makes.
	 */
	@Override
	protected Mutable createInstance(CopyInfo copyInfo) {
		return new ChartTemplate((ChartSheet) FormatUtil.copyShared(chart, copyInfo));
	}

	/**
	 * Takes copies of the series groups of source, with their chart type settings and axes, of the
	 * formats of its plot area, data table, floor and walls, its 3D view and label options, and
	 * copies of its series, each in the copy of its group and chart type settings.
	 */
	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		ChartTemplate other = (ChartTemplate) source;
		for (int i = 0; i < groups.length; i++)
			groups[i] = (ChartSeriesGroup) FormatUtil.copyShared(other.groups[i], copyInfo);
		seriesList = (MutableArray) FormatUtil.copyOf(other.seriesList, copyInfo);
		plotAreaFormat = (ChartFormat) FormatUtil.copyOf(other.plotAreaFormat, copyInfo);
		dataTableFormat = (ChartFormat) FormatUtil.copyOf(other.dataTableFormat, copyInfo);
		floor = (ChartFormat) FormatUtil.copyOf(other.floor, copyInfo);
		walls = (ChartFormat) FormatUtil.copyOf(other.walls, copyInfo);
		view3D.copyFrom(other.view3D);
		showLabels = other.showLabels;
		leaderLines = other.leaderLines;
		displayBlanksAs = other.displayBlanksAs;
		dirty = true;
	}

	public ChartSheet getChartSheet() {
		return chart;
	}

	/**
	 * Makes a new series of the plot and appends it to the plot's series, last in the drawing order.
	 */
	public SeriesData createSeries() {
		SeriesData data = new SeriesData(this);
		data.setIndex(seriesList.size());
		data.order = seriesList.size();
		seriesList.add((Object) data);
		return data;
	}

	public int getSeriesCount() {
		return seriesList.size();
	}

	public SeriesData getSeries(int index) {
		return (SeriesData) seriesList.get(index);
	}

	/**
	 * The series of the plot; includedOnly true leaves out those that take no part in it.
	 */
	public MutableArray getSeriesList(boolean includedOnly) {
		if (!includedOnly)
			return seriesList;
		MutableArray included = new MutableArray(SeriesData.class);
		for (int i = 0; i < getSeriesCount(); i++) {
			if (getSeries(i).isIncluded())
				included.add((Object) getSeries(i));
		}
		return included;
	}

	/**
	 * The number of series groups: 1, or 2 when the plot has a secondary axis.
	 */
	public int getGroupCount() {
		return groups[1] != null ? 2 : 1;
	}

	/**
	 * 0 the group of the primary axis, 1 that of the secondary axis.
	 */
	public ChartSeriesGroup getGroup(int index) {
		return groups[index];
	}

	public void setGroup(ChartSeriesGroup group, int index) {
		groups[index] = group;
	}

	/**
	 * 2 gives the plot a secondary axis group, 1 drops it.
	 */
	public void setGroupCount(int count) {
		if (count > 1) {
			if (groups[1] == null) {
				groups[1] = new ChartSeriesGroup(this, 1);
				groups[1].resetData();
			}
		} else {
			groups[1] = null;
		}
		dirty = true;
	}

	/**
	 * The cell range of a layer of the primary group: 0 its categories (the primary layer), 1
	 * its values (the base layer), 2 its series (the overlay layer).
	 */
	public SeriesRange getSeriesRange(int index) {
		ChartSeriesGroup group = getGroup(0);
		switch (index) {
		case 0:
			return new SeriesRange(group.getPrimaryRange());
		case 1:
			return new SeriesRange(group.getBaseRange());
		default:
			return new SeriesRange(group.getOverlayRange());
		}
	}

	public PrimaryLayer getPrimaryLayer(int index) {
		return getGroup(index).getPrimaryLayer();
	}

	public EmptyLayout getOverlayLayer(int index) {
		return getGroup(index).getOverlayLayer();
	}

	/**
	 * The chart type settings of every group, those of the primary group first; withEmpty false
	 * leaves out settings that draw no series.
	 */
	public MutableArray getChartGroups(boolean withEmpty) {
		MutableArray result = new MutableArray(ChartSettings.class);
		for (int g = 0; g < getGroupCount(); g++) {
			ChartSeriesGroup group = getGroup(g);
			for (int i = 0; i < group.getSeriesCount(); i++) {
				ChartSettings settings = group.getSeries(i);
				if (withEmpty || !settings.hasNoData())
					result.add((Object) settings);
			}
		}
		return result;
	}

	/**
	 * The settings of the first chart type of the primary group, or null when it has none.
	 */
	public ChartSettings getSettings() {
		ChartSeriesGroup group = getGroup(0);
		return group.hasNoSeries() ? null : group.getFirstSeries();
	}

	/**
	 * Whether the plot takes part in the chart: it has a series.
	 */
	public boolean isActive() {
		return getSeriesCount() > 0;
	}

	/**
	 * The category position at which the points of the plot begin (first true) or end (first
	 * false): the lowest or highest point position over the chart types of its groups, 0 when
	 * the plot has no points.
	 */
	public int getIndex(boolean first) {
		double total = FormatUtil.initialLimit(first);
		MutableArray settings = getChartGroups(false);
		for (int i = 0; i < settings.size(); i++) {
			double value = ((ChartSettings) settings.get(i)).getCategoryLimit(first);
			total = first ? Math.min(value, total) : Math.max(value, total);
		}
		total = FormatUtil.finalLimit(total);
		return (int) (first ? Math.floor(total) : Math.ceil(total));
	}

	/**
	 * True when any chart type of the plot is drawn in 3D.
	 */
	public boolean is3D() {
		MutableArray settings = getChartGroups(false);
		for (int i = 0; i < settings.size(); i++) {
			if (((ChartSettings) settings.get(i)).is3D())
				return true;
		}
		return false;
	}

	public PlotAreaOptions getView3D() {
		return view3D;
	}

	public ChartFormat getFloor() {
		return floor;
	}

	public ChartFormat getWalls() {
		return walls;
	}

	/**
	 * The fill and frame of the plot area.
	 */
	public ChartFormat getFormat() {
		return plotAreaFormat;
	}

	public PageLayout getLayout() {
		return layout;
	}

	/**
	 * True while the plot is placed by the chart itself.
	 */
	public boolean isAutoPosition() {
		return layout.isLayoutValid();
	}

	/**
	 * The box of the plot inside its axes and labels.
	 */
	public Box getInnerBounds() {
		return innerBounds;
	}

	/**
	 * The box of the plot area of the primary (0) or secondary (1) axes, in pixels of the chart,
	 * as the last layout of the series left it.
	 */
	public Box getPlotArea(int index) {
		return plotAreas[index];
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public void setScale(double scaleX, double scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	/**
	 * Whether the data labels of the series are shown.
	 */
	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
		dirty = true;
	}

	/**
	 * Whether lines join the data labels that were moved to their points.
	 */
	public boolean hasLeaderLines() {
		return leaderLines;
	}

	public void setLeaderLines(boolean leaderLines) {
		this.leaderLines = leaderLines;
		dirty = true;
	}

	/**
	 * How empty cells are plotted: 0 as gaps, 1 as zero, 2 spanned by the line.
	 */
	public short getDisplayBlanksAs() {
		return displayBlanksAs;
	}

	public void setDisplayBlanksAs(short mode) {
		this.displayBlanksAs = mode;
		dirty = true;
	}

	public ChartLine getLeaderFormat() {
		return leaderFormat;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Called once the chart is read: the chart types take their series and the labels are laid
	 * out again.
	 */
	public void finishLoading() {
		for (int g = 0; g < getGroupCount(); g++) {
			ChartSeriesGroup group = getGroup(g);
			for (int i = 0; i < group.getSeriesCount(); i++) {
				group.getSeries(i).finishLoading();
			}
		}
		dirty = true;
	}
}
