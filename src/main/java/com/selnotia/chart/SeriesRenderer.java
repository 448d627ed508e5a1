/*
 * Keeps a series' trend lines and error bars in step with its loaded data, computes their
 * positions against the two axes given by the owning SeriesLayout2, and paints them. afterLoad
 * rebuilds the item lists, computeBars and computeLines fill in coordinates, and paintErrorBars
 * and paintLines draw them, each skipping series that are not shown. The first-axis coordinate
 * comes first only when the layout is transposed; otherwise the pair is swapped.
 */
package com.selnotia.chart;

import com.selnotia.math.MathUtil;
import com.selnotia.style.RenderContext;
import com.selnotia.util.TypedList;

/**
 * Holds one BarItem per trend line of the series and one PointItem per error bar of the series.
 * Each list is dropped to null when its source is empty.
 */
abstract class SeriesRenderer extends LabelSeries {
  private TypedList bars;
  private TypedList points;

  SeriesRenderer(PlotRenderer parent) {
    super(parent);
  }

  public int indexOf(int value) {
    // Scans backward over at most the first value + 1 points and needs their value1 to rise with
    // the index: an exact match returns its index, and the first smaller value ends the search
    // with -1. Example: values 0, 2, 3 and value 2 check index 2 (3), then index 1 (2), and return
    // 1. A negative value returns -1 at once.
    for (int i = MathUtil.min(
      getPoints().size(), value + 1); i-- > 0;) {
      double r = getPoints().getVector(i).getValue1();
      if (r == value)
        return i;
      if (r < value)
        return -1;
    }
    return -1;
  }

  @Override
  public void afterLoad(SeriesData source) {
    super.afterLoad(source);
    int i, size;
    if ((size = seriesData.getTrendlineCount()) > 0) {
      if (bars == null)
        bars = new TypedList(BarItem.class);
      int n = barCount();
      // Existing items are kept and rebound, and only slots past the old count get new BarItems.
      if (n != size) {
        bars.resize(size, true);
        for (i = n; i < size; i++)
          bars.set(i, new BarItem(this));
      }
      for (i = 0; i < size; i++)
        getBar(i).setData(seriesData.getTrendline(i));
    } else if (bars != null) {
      bars.clear();
      bars = null;
    }

    TypedList values = seriesData.getErrorBars();
    if ((size = values.size()) > 0) {
      if (points == null)
        points = new TypedList(PointItem.class);
      int n = pointCount();
      if (n != size) {
        points.resize(size, true);
        for (i = n; i < size; i++)
          points.set(i, new PointItem(this));
      }
      for (i = 0; i < size; i++) {
        ErrorBar line = (ErrorBar)values.getOrNull(i);
        getPointItem(i).setSeries(line);
      }
    } else if (points != null) {
      points.clear();
      points = null;
    }
  }

  /*
   * Buffered rendering
   */
  void paintErrorBars(RenderContext gfx) {
    if (isShown()) {
      int size = pointCount();
      if (size > 0) {
        // beginPaint and endPaint bracket the whole set of items, and nothing is begun when there
        // are none.
        beginPaint(gfx);
        for (int i = 0; i < size; i++)
          getPointItem(i).paint(gfx);
        endPaint(gfx);
      }
    }
  }

  void paintLines(RenderContext gfx) {
    if (isShown()) {
      int size = barCount();
      if (size > 0) {
        beginPaint(gfx);
        for (int i = 0; i < size; i++)
          getBar(i).paint(gfx);
        endPaint(gfx);
      }
    }
  }

  /*
   * Layout
   */
  void computeBars(RenderContext gfx) {
    if (isShown()) {
      int size = pointCount();
      if (size > 0) {
        SeriesLayout2 owner = parentLayout();
        GroupLayout base, axis;
        base = owner.getFirstAxis(seriesData);
        axis = owner.getSecondAxis(seriesData);
        boolean row = owner.transposed;
        for (int i = 0; i < size; i++) {
          PointItem graph = getPointItem(i);
          ErrorBar line = graph.seriesLine;
          boolean horizontal = line.isHorizontal();
          boolean errorBars = line.hasError();
          // The cap half-length is half the error bar's width scaled by the context, and it stays
          // 0 without error caps.
          int exceed = errorBars
            ? gfx.scaleX(line.getWidth() / 2) : 0;
          PointList pts = line.getPoints();
          int j, limit = pts.getCount();
          graph.setCount(limit);
          for (j = 0; j < limit; j++) {
            DoubleTriple pt = pts.getPoint(j);
            // pos and sub place the point on the first and second axes. The far end pos2 comes
            // from the point's Z on the first axis for horizontal bars, or on the second axis
            // otherwise.
            int pos = positionOf(base, pt, j);
            int sub = axis.toPosition(pt.getX(), false);
            if (horizontal) {
              int pos2 = base.toPosition(pt.getZ(), false);
              if (row) {
                graph.setBar(j, pos, sub, pos2, sub);
                // The cap crosses the bar's far end: with sub = 50 and exceed = 3 it runs from 47
                // to 53 at pos2.
                if (errorBars)
                  graph.setError(j,
                    pos2, sub - exceed, pos2, sub + exceed);
              } else {
                graph.setBar(j, sub, pos, sub, pos2);
                if (errorBars)
                  graph.setError(j,
                    sub - exceed, pos2, sub + exceed, pos2);
              }
            } else {
              int pos2 = axis.toPosition(pt.getZ(), false);
              if (row) {
                graph.setBar(j, pos, sub, pos, pos2);
                if (errorBars)
                  graph.setError(j,
                    pos - exceed, pos2, pos + exceed, pos2);
              } else {
                graph.setBar(j, sub, pos, pos2, pos);
                if (errorBars)
                  graph.setError(j,
                    pos2, pos - exceed, pos2, pos + exceed);
              }
            }
          }
        }
      }
    }
  }

  void computeLines(RenderContext gfx) {
    if (isShown()) {
      int size = barCount();
      if (size > 0) {
        SeriesLayout2 owner = parentLayout();
        GroupLayout base, axis;
        base = owner.getFirstAxis(seriesData);
        axis = owner.getSecondAxis(seriesData);
        boolean row = owner.transposed;
        int radius = MathUtil.clamp(2, base.getLength(), 20);
        for (int i = 0; i < size; i++) {
          BarItem slice = getBar(i);
          Trendline series = slice.barSeries;
          // Stacked trend lines pass radius, clamped from the first axis length, to getPoints and
          // setCount, while others pass 1.
          int count = series.isStacked() ? radius : 1;
          PointList pts = series.getPoints(count);
          if (pts != null) {
            DoubleTriple pt;
            int j, limit = pts.getCount();
            slice.setCount(limit - 1, count);
            int a, b, position = 0, sub = 0;
            // Each point after the first closes a segment from the previous point, so n points
            // give n - 1 segments. Three points make segment 0 (p0 to p1) and segment 1 (p1 to
            // p2).
            for (j = 0; j < limit; j++) {
              pt = pts.getPoint(j);
              a = base.toPosition(pt.getY(), false);
              b = axis.toPosition(pt.getX(), false);
              if (!row) {
                int temp = a;
                a = b;
                b = temp;
              }
              if (j > 0)
                slice.setSegment(j - 1, position, sub, a, b);
              position = a;
              sub = b;
            }
          } else {
            // A null point list leaves the item with no segments.
            slice.setCount(0, 0);
          }
        }
      }
    }
  }

  SeriesLayout2 parentLayout() {
    return (SeriesLayout2)getLabelGroup();
  }

  PointItem getPointItem(int index) {
    // The list is null when the series has no error bars, so callers check pointCount first.
    return (PointItem)points
      .getOrNull(index);
  }

  BarItem getBar(int index) {
    return (BarItem)bars
      .getOrNull(index);
  }

  int pointCount() {
    return points == null ? 0 : points.size();
  }

  int barCount() {
    return bars == null ? 0 : bars.size();
  }

  int positionOf(GroupLayout axis, DoubleTriple pt, int index) {
    double value = pt.getY();
    return axis.toPosition(value, false);
  }

  GroupLayout getFirstAxisOfSeries() {
    return parentLayout().getFirstAxis(seriesData);
  }

  GroupLayout getSecondAxisOfSeries() {
    return parentLayout().getSecondAxis(seriesData);
  }
}
