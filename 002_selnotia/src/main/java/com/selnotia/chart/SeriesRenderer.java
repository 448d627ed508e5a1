package com.selnotia.chart;

import com.selnotia.format.Canvas;
import com.selnotia.math.NumberHelper;
import com.selnotia.util.TypedList;

/**
 * Holds one BarItem per series item and one PointItem per line of the item list. Each list is
 * dropped to null when its source is empty.
 */
abstract class SeriesRenderer extends SeriesBase {
  private TypedList bars;
  private TypedList points;

  SeriesRenderer(ChartContext parent) {
    super(parent);
  }

  /**
   * Scans downward from min(size, value + 1) - 1 and returns the index whose range value equals
   * value. The scan stops with -1 at the first smaller value. Example: value 3 and size 10 start
   * the scan at index 3.
   */
  public int findValueIndex(int value) {
    for (int i = NumberHelper.min(
      getSize(), value + 1); i-- > 0;) {
      double r = getItem(i).range.getRange().getValue();
      if (r == value)
        return i;
      if (r < value)
        return -1;
    }
    return -1;
  }

  @Override
  public void layoutRange(SeriesCollection source) {
    super.layoutRange(source);
    int i, size;
    if ((size = series.getItemCount()) > 0) {
      if (bars == null)
        bars = new TypedList(BarItem.class);
      int n = barCount();
      // Resizing keeps existing items. Only new slots are filled, and every item is rebound on
      // each pass.
      if (n != size) {
        bars.resize(size, true);
        for (i = n; i < size; i++)
          bars.set(i, new BarItem(this));
      }
      for (i = 0; i < size; i++)
        getBar(i).setData(series.getItemAt(i));
    } else if (bars != null) {
      bars.clear();
      bars = null;
    }

    TypedList values = series.getItemList();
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
        SeriesLine line = (SeriesLine)values.getOrNull(i);
        getPoint(i).setSeries(line);
      }
    } else if (points != null) {
      points.clear();
      points = null;
    }
  }

  /*
   * Buffered rendering
   */
  void paintBars(Canvas gfx) {
    if (isActive()) {
      int size = pointCount();
      if (size > 0) {
        begin(gfx);
        for (int i = 0; i < size; i++)
          getPoint(i).paint(gfx);
        end(gfx);
      }
    }
  }

  /**
   * Paints the bar items, one per series item.
   */
  void paintLines(Canvas gfx) {
    if (isActive()) {
      int size = barCount();
      if (size > 0) {
        begin(gfx);
        for (int i = 0; i < size; i++)
          getBar(i).paint(gfx);
        end(gfx);
      }
    }
  }

  /*
   * Layout
   */
  void computeBars(Canvas gfx) {
    if (isActive()) {
      int size = pointCount();
      if (size > 0) {
        SeriesLayout2 owner = parentLayout();
        AxisLayout base, axis;
        base = owner.getFirstAxis(series);
        axis = owner.getSecondAxis(series);
        boolean row = owner.transposed;
        for (int i = 0; i < size; i++) {
          PointItem graph = getPoint(i);
          SeriesLine line = graph.seriesLine;
          boolean horizontal = line.isHorizontal();
          boolean errorBars = line.hasError();
          // Half the line width, scaled, is the half-length of the error cap drawn across the bar
          // end.
          int exceed = errorBars
            ? gfx.scale(line.getWidth() / 2) : 0;
          PointList pts = line.getPoints();
          int j, limit = pts.getCount();
          graph.setCount(limit);
          for (j = 0; j < limit; j++) {
            DoubleTriple pt = pts.getPoint(j);
            int pos = positionOf(base, pt, j);
            int sub = axis.positionOf(pt.getX(), false);
            // A horizontal line runs along the base axis from pos to pos2. A vertical one runs
            // along the second axis. transposed swaps the coordinate order. The cap always crosses
            // the bar at its pos2 end.
            if (horizontal) {
              int pos2 = base.positionOf(pt.getZ(), false);
              if (row) {
                graph.setBar(j, pos, sub, pos2, sub);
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
              int pos2 = axis.positionOf(pt.getZ(), false);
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

  /**
   * Computes geometry for the bar items.
   */
  void computeLines(Canvas gfx) {
    if (isActive()) {
      int size = barCount();
      if (size > 0) {
        SeriesLayout2 owner = parentLayout();
        AxisLayout base, axis;
        base = owner.getFirstAxis(series);
        axis = owner.getSecondAxis(series);
        boolean row = owner.transposed;
        int radius = NumberHelper.clamp(2, base.getLength(), 20);
        for (int i = 0; i < size; i++) {
          BarItem slice = getBar(i);
          BarSeries series = slice.barSeries;
          // Stacked series request radius points, others a single point.
          int count = series.isStacked() ? radius : 1;
          PointList pts = series.getPoints(count);
          if (pts != null) {
            DoubleTriple pt;
            int j, limit = pts.getCount();
            // limit points give limit - 1 segments, each joining the previous point to the current
            // one. Example: 4 points give 3 segments.
            slice.setCount(limit - 1, count);
            int a, b, position = 0, sub = 0;
            for (j = 0; j < limit; j++) {
              pt = pts.getPoint(j);
              a = base.positionOf(pt.getY(), false);
              b = axis.positionOf(pt.getX(), false);
              // Unless transposed, a and b are swapped so the second-axis value comes first.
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
            // A null point list leaves the slice with no segments.
            slice.setCount(0, 0);
          }
        }
      }
    }
  }

  SeriesLayout2 parentLayout() {
    return (SeriesLayout2)getOwner();
  }

  PointItem getPoint(int index) {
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

  /**
   * Only the Y value is used; index is ignored here.
   */
  int positionOf(AxisLayout axis, DoubleTriple pt, int index) {
    double value = pt.getY();
    return axis.positionOf(value, false);
  }

  AxisLayout getFirstAxisOfSeries() {
    return parentLayout().getFirstAxis(series);
  }

  AxisLayout getSecondAxisOfSeries() {
    return parentLayout().getSecondAxis(series);
  }
}
