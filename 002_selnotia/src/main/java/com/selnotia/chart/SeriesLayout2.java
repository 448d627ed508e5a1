package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Extents;
import com.selnotia.format.Size;
import com.selnotia.util.TypedList;

/**
 * Keeps one SeriesEntry per model series, except model series 1, which is bound to no entry of its
 * own.
 */
class SeriesLayout2 extends SeriesGroup {
  private TypedList labelCache;

  SeriesLayout2(ChartContext parent) {
    super(parent);
    labelCache = new TypedList(SeriesEntry.class);
  }

  @Override
  public void unionBounds(Bounds cover) {
    super.unionBounds(cover);
    for (int i = updateDataLabels(); i-- > 0;)
      getSeries2(i).unionBounds(cover);
  }

  /**
   * Only these chart types are accepted, and only while no group is active.
   */
  @Override
  public boolean isSeriesEnabled(short type) {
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

  @Override
  public SeriesBase createSeries(short type) {
    switch (type) {
      case 0:
      case 4:
        return new BarChartLayout(context);
      case 1:
      case 8:
        return new ScatterChartLayout(context);
      case 2:
        return new LineChartLayout(context);
      case 3:
        return new AreaPainter(context);
      case 9:
        return new PieChartLayout(context);
      default:
        return null;
    }
  }

  /**
   * Stacked types (1, 8, 9) paint their series right after the first phase, before borders and
   * fills. Other types paint them after the second phase.
   */
  @Override
  public void applyFormat(Canvas gfx) {
    boolean stacked = isStackedType();
    prepareAll(gfx);
    paintPhase(gfx, true);
    if (stacked)
      paintAll(gfx);
    applyBorders(gfx);
    applyFills(gfx);
    paintPhase(gfx, false);
    if (!stacked)
      paintAll(gfx);
    paintBars(gfx);
    measureAll(gfx);
    applyMarkers(gfx);
    paintLines(gfx);
    paintDataLabelLines(gfx);
    updateSeriesItems(gfx);
    paintOverlays(gfx);
  }

  @Override // one entry per series, the second series shares the first entry
  public void syncSeries() {
    super.syncSeries();
    ChartModel s = getChartModel();
    int m, size = s.getCount();
    // Entry count: 0 series give 0 entries, 1 gives 1, n > 1 give n - 1. Example: 3 series give
    // entries bound to model series 0 and 2.
    m = size <= 1 ? size : size - 1;
    int n = updateDataLabels();
    if (n != m) {
      labelCache.resize(m, true);
      for (int i = n; i < m; ++i)
        labelCache.set(i, new SeriesEntry(context));
    }
    // The first entry is shown only when the model has more than one series.
    firstSeries().setVisible(size > 1);
    for (int i = 0; i < m; ++i)
      getSeries2(i).bind(
        s.getSeriesAt(i == 0 ? 0 : i + 1));
  }

  @Override // true if labels ready
  public boolean hasLabels() {
    for (int i = 0, limit = updateDataLabels(); i < limit; ++i)
      if (!getSeries2(i).isReady())
        return false;
    return true;
  }

  @Override
  public void setupLayer(Canvas gfx) {
    // Series are always placed. Strokes, frames and buffered lists follow only once every entry is
    // ready.
    layoutSeries(gfx);
    if (hasLabels()) {
      applyStrokes(gfx);
      layoutBars(gfx);
      layoutLines(gfx);
      int limit = updateDataLabels();
      for (int i = 0; i < limit; ++i)
        getSeries2(i).setupFrame(gfx);
      if (context.isBuffered()) {
        // Both lists are filled from every entry before one flush. releaseLists(2) matches the two
        // acquireList calls.
        TypedList vertical = context.acquireList();
        TypedList horizontal = context.acquireList();
        for (int i = 0; i < limit; ++i) {
          SeriesEntry entry = getSeries2(i);
          entry.collect(vertical, true);
          entry.collect(horizontal, false);
        }
        context.flushLists(gfx, vertical, horizontal);
        context.releaseLists(2);
      }
    }
  }

  @Override
  public void prepareRender(Canvas gfx) {
    // Each entry adds its padding to pads before the extents are applied and the frame is ended.
    refresh();
    Extents pads = context.getExtents();
    int limit = updateDataLabels();
    for (int i = 0; i < limit; i++)
      getSeries2(i).layoutInto(gfx, pads);
    applyExtents(pads);
    context.endFrame();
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
   * A collection of n > 1 series maps to entry n - 1, otherwise to the first entry. Example: 3
   * series map to entry 2.
   */
  SeriesEntry getSeriesFor(SeriesCollection series) {
    int n = series.getCount();
    return n > 1 ? getSeries2(n - 1) : firstSeries();
  }

  AxisLayout getFirstAxis(SeriesCollection series) {
    return getSeriesFor(series).mainAxis;
  }

  /**
   * multiAxis is used unless the collection holds exactly one series, in which case singleAxis is
   * used.
   */
  AxisLayout getSecondAxis(SeriesCollection series) {
    SeriesEntry box = getSeriesFor(series);
    return series.getCount() != 1
      ? box.multiAxis : box.singleAxis;
  }

  SeriesRenderer getRenderer(int index) {
    return (SeriesRenderer)groups
      .getOrNull(index);
  }

  SeriesEntry firstSeries() {
    return getSeries2(0);
  }

  /**
   * With exactly one entry, that entry's bounds stand for the group.
   */
  @Override
  Bounds asPoint() {
    return updateDataLabels() != 1
      ? this : firstSeries().bounds;
  }

  @Override
  Bounds getBoundsFor(SeriesCollection series) {
    return (series != null
      ? getSeriesFor(series)
      : firstSeries()).bounds;
  }

  /*
   * Helpers
   */
  private void paintAll(Canvas gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).paint(gfx);
  }

  private void paintOverlays(Canvas gfx) {
    for (int i = 0, limit = updateDataLabels(); i < limit; i++)
      getSeries2(i).paintOverlay(gfx);
  }

  private void paintPhase(Canvas gfx, boolean first) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).setPhase(gfx, first);
  }

  private void prepareAll(Canvas gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).prepare(gfx);
  }

  /**
   * Renderer loops run over getSeriesCount() groups, not over the entries.
   */
  private void paintBars(Canvas gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).paintBars(gfx);
  }

  private void measureAll(Canvas gfx) {
    for (int i = 0, size = updateDataLabels(); i < size; i++)
      getSeries2(i).measure(gfx);
  }

  private void paintLines(Canvas gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).paintLines(gfx);
  }

  private void layoutBars(Canvas gfx) {
    for (int i = 0, size = getSeriesCount(); i < size; i++)
      getRenderer(i).computeBars(gfx);
  }

  private void layoutLines(Canvas gfx) {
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
  private void layoutSeries(Canvas gfx) {
    int total = totalSeriesLength();
    int lastLimit, depth;
    int limit = updateDataLabels();
    Size size = context.tempSize();
    size.width = transposed ? u : v;
    size.height = transposed ? getPlotWidth() : getPlotHeight();
    int offset = transposed ? v : getPlotWidth();
    // share the plot area in proportion to each series length
    for (int i = 0; i < limit; i++) {
      SeriesEntry series = getSeries2(i);
      lastLimit = series.multiAxis.series.getLength();
      if (transposed) {
        depth = (w * lastLimit + (total / 2)) / total;
        series.place(u, offset, x, depth);
        offset += depth;
      } else {
        depth = (x * lastLimit + (total / 2)) / total;
        offset -= depth;
        series.place(offset, v, depth, w);
      }
      series.layoutAt(gfx, size);
    }
    // Alignment runs only after every entry has been placed.
    for (int i = 0; i < limit; i++)
      getSeries2(i).alignTo(gfx, size);
    context.freeSize();
  }

  /**
   * Model series 1 is skipped, matching the entries built in syncSeries.
   */
  private int totalSeriesLength() {
    ChartModel s = getChartModel();
    int i, total = 0;
    for (i = s.getCount(); i-- > 0;)
      if (i != 1)
        total += s.getSeriesAt(i).getLength();
    return total;
  }
}
