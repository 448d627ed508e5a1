package com.selnotia.chart;

import com.selnotia.chart.hull.HullPlot;
import com.selnotia.style.Box;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.util.TypedList;

import java.util.ArrayList;

/**
 * Keeps one SeriesEntry per model series, except model series 1, which is bound to no entry of its
 * own.
 */
class SeriesLayout2 extends AbstractLabelGroup {
  private TypedList labelCache;

  /**
   * Whether the categories run up the plot: the bars of a series lie across it (type 4).
   */
  boolean transposed;

  /**
   * The drop lines, high-low lines and up-down bars of the line series, over the category axis of
   * the first entry.
   */
  private BarLayoutHelper lines;

  /**
   * The plot of the series drawn as closed outlines.
   */
  private final HullPlot outlines;

  private final ArrayList<SeriesData> outlined = new ArrayList<SeriesData>();

  SeriesLayout2(PlotRenderer parent) {
    super(parent);
    labelCache = new TypedList(SeriesEntry.class);
    outlines = new HullPlot(parent);
  }

  @Override
  public void applyBounds(Box cover) {
    super.applyBounds(cover);
    for (int i = updateDataLabels(); i-- > 0;)
      getSeries2(i).unionBounds(cover);
  }

  /**
   * Only these chart types are accepted, and only while no group is active.
   */
  @Override
  public boolean isSeriesVisible(short type) {
    return (type == 0
            || type == 1
            || type == 2
            || type == 3
            || type == 4
            || type == 5
            || type == 8
            || type == 9)
      && !isGroupActive();
  }

  /**
   * Areas (2), and types without a layout of their own, get the base layout, which places the
   * labels of their points; the pies and doughnuts (6, 7) and the pie of pie (10) are drawn by
   * theirs.
   */
  @Override
  public LabelSeries createSeries(short type) {
    switch (type) {
      case 0:
      case 4:
        return new BarLayout(sheet);
      case 1:
      case 8:
        return new SeriesView(sheet);
      case 2:
        return new LabelLayout(sheet, type);
      case 3:
        return new DropLineRenderer(sheet);
      case 9:
        return new PieLayout(sheet);
      case 6:
      case 7:
        return new SeriesPlot(sheet);
      case 10:
        return new PieSeries(sheet);
      default:
        return new LabelLayout(sheet, type);
    }
  }

  /**
   * Stacked types (1, 8, 9) paint their series right after the first phase, before borders and
   * fills. Other types paint them after the second phase.
   */
  @Override
  public void layoutSeries(RenderContext gfx) {
    boolean stacked = isStackedType();
    prepareAll(gfx);
    paintPhase(gfx, true);
    if (stacked)
      paintAll(gfx);
    applyFormat(gfx);
    drawLeaders(gfx);
    paintPhase(gfx, false);
    if (!stacked)
      paintAll(gfx);
    paintBars(gfx);
    measureAll(gfx);
    drawMarkers(gfx);
    paintLines(gfx);
    drawLines(gfx);
    drawLabels(gfx);
    paintOverlays(gfx);
  }

  @Override // one entry per series, the second series shares the first entry
  public void syncSeries() {
    super.syncSeries();
    ChartTemplate s = getData();
    int m, size = s.getGroupCount();
    // Entry count: 0 series give 0 entries, 1 gives 1, n > 1 give n - 1. Example: 3 series give
    // entries bound to model series 0 and 2.
    m = size <= 1 ? size : size - 1;
    int n = updateDataLabels();
    if (n != m) {
      labelCache.resize(m, true);
      for (int i = n; i < m; ++i)
        labelCache.set(i, new SeriesEntry(sheet));
    }
    if (lines == null && m > 0)
      lines = new BarLayoutHelper(firstSeries().mainAxis);
    // The first entry is shown only when the model has more than one series.
    if (m > 0)
      firstSeries().setVisible(size > 1);
    for (int i = 0; i < m; ++i)
      getSeries2(i).bind(
        s.getGroup(i == 0 ? 0 : i + 1));
  }

  @Override // true if labels ready
  public boolean isLabelVisible() {
    for (int i = 0, limit = updateDataLabels(); i < limit; ++i)
      if (!getSeries2(i).isReady())
        return false;
    return true;
  }

  @Override
  public void paintSeries(RenderContext gfx) {
    // Series are always placed. Strokes, frames and buffered lists follow only once every entry is
    // ready.
    placeEntries(gfx);
    if (isLabelVisible()) {
      paintPoints(gfx);
      layoutBars(gfx);
      layoutLines(gfx);
      int limit = updateDataLabels();
      for (int i = 0; i < limit; ++i)
        getSeries2(i).setupFrame(gfx);
      if (sheet.isBuffered()) {
        // Both lists are filled from every entry before one flush. releaseLists(2) matches the two
        // acquireList calls.
        TypedList vertical = sheet.acquireList();
        TypedList horizontal = sheet.acquireList();
        for (int i = 0; i < limit; ++i) {
          SeriesEntry entry = getSeries2(i);
          entry.collect(vertical, true);
          entry.collect(horizontal, false);
        }
        sheet.flushLists(gfx, vertical, horizontal);
        sheet.releaseLists(2);
      }
    }
  }

  @Override
  public void paintOverlay(RenderContext gfx) {
    // Each entry adds its padding to pads before the extents are applied and the frame is ended.
    refreshIfDirty();
    IntRect pads = sheet.obtainRect();
    int limit = updateDataLabels();
    for (int i = 0; i < limit; i++)
      getSeries2(i).layoutInto(gfx, pads);
    deflateBy(pads);
    sheet.releaseRect();
  }

  SeriesEntry getSeries2(int index) {
    return (SeriesEntry)labelCache
      .getOrNull(index);
  }

  int updateDataLabels() {
    return labelCache.size();
  }

  int indexOf(SeriesEntry box) {
    return labelCache.indexOf(box);
  }

  /**
   * A series of axis group n > 1 maps to entry n - 1, otherwise to the first entry. Example: group
   * 3 maps to entry 2.
   */
  SeriesEntry getSeriesFor(SeriesData series) {
    int n = series.getGroupIndex();
    return n > 1 ? getSeries2(n - 1) : firstSeries();
  }

  GroupLayout getFirstAxis(SeriesData series) {
    return getSeriesFor(series).getFirstAxis();
  }

  /**
   * multiAxis is used unless the series lies in the secondary group (1), in which case singleAxis
   * is used.
   */
  GroupLayout getSecondAxis(SeriesData series) {
    SeriesEntry box = getSeriesFor(series);
    return series.getGroupIndex() != 1
      ? box.multiAxis : box.singleAxis;
  }

  SeriesRenderer getRenderer(int index) {
    return (SeriesRenderer)labelSeries
      .get(index);
  }

  SeriesEntry firstSeries() {
    return getSeries2(0);
  }

  /**
   * With exactly one entry, that entry's bounds stand for the group.
   */
  @Override
  Box getBounds() {
    return updateDataLabels() != 1
      ? this : firstSeries().bounds;
  }

  @Override
  Box boundsFor(SeriesData series) {
    return (series != null
      ? getSeriesFor(series)
      : firstSeries()).bounds;
  }

  /**
   * Whether the series can be laid out and drawn: it is shown, is not drawn as an outline and,
   * unless it is a pie, has the two axes its points are placed against.
   */
  boolean isPlaced(LabelSeries series) {
    return series.isShown() && !outlined.contains(series.seriesData) && (!hasAxes(series.seriesData.getType()) || series.getFirst() != null && series.getSecond() != null);
  }

  /**
   * Lays out the plot of the outlined series over the first entry, then gives every series that
   * is placed the box of its entry and lays out its points and labels.
   */
  @Override
  void paintPoints(RenderContext target) {
    outlined.clear();
    for (int i = 0, n = getSeriesCount(); i < n; i++) {
      SeriesData data = getSeries(i).seriesData;
      if (getSeries(i).isShown() && isOutlined(data))
        outlined.add(data);
    }
    SeriesEntry entry = firstSeries();
    outlines.bind(outlined);
    outlines.layout(entry.bounds, entry.mainAxis.getCount(), entry.multiAxis.getMin(), entry.multiAxis.getMax(), entry.multiAxis.getUnit());
    for (int i = 0, count = getSeriesCount(); i < count; i++) {
      LabelSeries series = getSeries(i);
      if (isPlaced(series)) {
        series.applyLayout(boundsFor(series.seriesData));
        series.paintPoints(target);
      }
    }
  }

  /**
   * Draws the outlined series, then the shapes of the series that are placed.
   */
  @Override
  void applyFormat(RenderContext target) {
    if (target != null)
      outlines.paint(target);
    for (int i = 0, count = getSeriesCount(); i < count; i++) {
      LabelSeries series = getSeries(i);
      if (isPlaced(series))
        series.format(target);
    }
  }

  @Override
  void drawMarkers(RenderContext target) {
    if (target == null)
      return;
    for (int i = 0, count = getSeriesCount(); i < count; i++) {
      LabelSeries series = getSeries(i);
      if (isPlaced(series))
        series.drawMarkers(target);
    }
    if (firstSeries().mainAxis.layer != null) {
      lines.refreshState();
      lines.renderBars(target);
      lines.render(target);
    }
  }

  @Override
  void drawLeaders(RenderContext target) {
    if (target == null)
      return;
    for (int i = 0, count = getSeriesCount(); i < count; i++) {
      LabelSeries series = getSeries(i);
      if (isPlaced(series)) {
        series.prepare(target);
        series.render(target);
        series.finish(target);
      }
    }
  }

  @Override
  void drawLabels(RenderContext target) {
    if (target == null)
      return;
    for (int i = 0, count = getSeriesCount(); i < count; i++) {
      LabelSeries series = getSeries(i);
      if (isPlaced(series)) {
        for (int j = 0, labels = series.getLabelCount(); j < labels; j++)
          series.getLabel(j).paint(target);
      }
    }
  }

  /**
   * Whether series of the chart type are placed against a category axis and a value axis: all
   * but the pies and doughnuts (6, 7, 10).
   */
  static boolean hasAxes(short type) {
    return type != 6 && type != 7 && type != 10;
  }

  /**
   * Whether series of the chart type are drawn by a layout of their own: all types up to 10 but
   * 2 and 5.
   */
  static boolean hasLayout(short type) {
    return type >= 0 && type <= 10 && type != 2 && type != 5;
  }

  /**
   * Whether the series is drawn as a closed outline by the HullPlot: it draws series of its
   * type, and the chart is three-dimensional or has no layout of its own for the type.
   */
  boolean isOutlined(SeriesData data) {
    return outlines.accepts(data) && (data.getSettings().is3D() || !hasLayout(data.getType()));
  }

  /*
   * Helpers
   */
  private void paintAll(RenderContext gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).paint(gfx);
  }

  private void paintOverlays(RenderContext gfx) {
    for (int i = 0, limit = updateDataLabels(); i < limit; i++)
      getSeries2(i).paintOverlay(gfx);
  }

  private void paintPhase(RenderContext gfx, boolean first) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).setPhase(gfx, first);
  }

  private void prepareAll(RenderContext gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).prepare(gfx);
  }

  /**
   * Renderer loops run over getSeriesCount() groups, not over the entries.
   */
  private void paintBars(RenderContext gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).paintErrorBars(gfx);
  }

  private void measureAll(RenderContext gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).measure(gfx);
  }

  private void paintLines(RenderContext gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).paintLines(gfx);
  }

  private void layoutBars(RenderContext gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).computeBars(gfx);
  }

  private void layoutLines(RenderContext gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).computeLines(gfx);
  }

  private boolean isStackedType() {
    short type = getChartType();
    return type == 1
      || type == 8
      || type == 9;
  }

  /**
   * Each entry gets a share of the plot in proportion to its length, rounded to nearest. Example:
   * w 300, length 2, total 6 gives (600 + 3) / 6 = 100. Transposed, entries advance from v.
   * Otherwise they step back from the plot width.
   */
  private void placeEntries(RenderContext gfx) {
    transposed = false;
    for (int i = 0, n = getSeriesCount(); i < n; i++)
      transposed |= getSeries(i).isShown() && getSeries(i).seriesData.getType() == 4;
    int total = totalSeriesLength();
    int lastLimit, depth;
    int limit = updateDataLabels();
    Point size = sheet.borrowPoint();
    size.x = transposed ? originX : originY;
    size.y = transposed ? getRight() : getBottom();
    int offset = transposed ? originY : getRight();
    // share the plot area in proportion to each series length
    for (int i = 0; i < limit; i++) {
      SeriesEntry series = getSeries2(i);
      lastLimit = series.getLength();
      if (transposed) {
        depth = (height * lastLimit + (total / 2)) / total;
        series.place(originX, offset, width, depth);
        offset += depth;
      } else {
        depth = (width * lastLimit + (total / 2)) / total;
        offset -= depth;
        series.place(offset, originY, depth, height);
      }
      series.layoutAt(gfx, size);
    }
    // Alignment runs only after every entry has been placed.
    for (int i = 0; i < limit; i++)
      getSeries2(i).alignTo(gfx, size);
    sheet.releasePoints(1);
  }

  /**
   * Model series 1 is skipped, matching the entries built in syncSeries.
   */
  private int totalSeriesLength() {
    ChartTemplate s = getData();
    int i, total = 0;
    for (i = s.getGroupCount(); i-- > 0;)
      if (i != 1)
        total += s.getGroup(i).getLength();
    return total;
  }

  /**
   * The layout of a series type without shapes of its own: the labels at the point positions.
   */
  static final class LabelLayout extends SeriesRenderer {
    private final short type;

    LabelLayout(PlotRenderer sheet, short type) {
      super(sheet);
      this.type = type;
    }

    @Override
    public boolean accepts(SeriesData series) {
      return series.getType() == type;
    }
  }
}
