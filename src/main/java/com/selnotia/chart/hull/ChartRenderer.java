/*
 * Keeps one shape model per item in step with the bound series data, and pushes each item's
 * colours and frame into that model's listener. Binding data lets the superclass store it first.
 * It then grows the shape array to the item total, creating models through the subclass's
 * createModel. Only after that are listeners updated, since updateShapes reads the shapes by index
 * and would find no model for new items otherwise.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartSeriesBase;
import com.selnotia.chart.ColorSource;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.PageSetup;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.SeriesSource;
import com.selnotia.chart.ChartShape;
import com.selnotia.chart.render.shape.ShapeBase;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.ShapeListener;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.BaseFlags;
import com.selnotia.util.MutableArray;

/**
 * Base class for series renderers that keep one shape model per item.
 */
abstract class ChartRenderer extends ChartSeriesBase {

  /**
   * Indexed like the items; syncShapes fills it and keeps existing models across rebinds.
   */
  private MutableArray shapes = new MutableArray(ShapeBase.class);

  ChartRenderer(PlotRenderer context) {
    super(context);
  }

  @Override
  public ChartShape createShape(SeriesSource source) {
    return new SeriesView(view, source);
  }

  @Override
  public void bindData(SeriesData data) {
    super.bindData(data);
    syncShapes();
    updateShapes();
  }

  /**
   * Draws nothing by default; subclasses supply the drawing.
   */
  public void render(ShapeBuilder builder) {
  }

  abstract ShapeBase createModel();

  int getItemCount() {
    return getSettings().getMinorStyle();
  }

  int getPointCount() {
    return getItemTotal();
  }

  ShapeListener getPainter(int index) {
    return getShape(index).getListener();
  }

  int getSeriesCount() {
    return getShapeCount();
  }

  ChartOptions getSettings() {
    return (ChartOptions) getOptions();
  }

  SeriesSource getItem(int index) {
    return fetchItem(index);
  }

  SeriesView getSeries(int index) {
    return (SeriesView) super.lookupSeries(index);
  }

  short getKind(boolean flag) {
    return getSettings().kindFor(flag);
  }

  ShapeBase getShape(int index) {
    return (ShapeBase) shapes.getOrNull(index);
  }

  int getShapeCount() {
    return shapes.size();
  }

  ChartFormat getFormat() {
    return owner.getFormat();
  }

  Vertex getMajorStyle() {
    return getSettings().getMajor();
  }

  Vertex getMinorStyle() {
    return getSettings().getMinor();
  }

  void updateShapes() {
    int count = getSeriesCount();
    for (int i = 0; i < count; i++) {
      SeriesSource source = getItem(i);
      DataPoint point = source.point;
      ChartFormat format = point.getFormat();
      ColorSource colors = format.getFill();
      PageSetup page = format.getFrame();
      BaseFlags flags = colors.getColor(point.getIndex());
      boolean highlighted = point.isHighlighted();
      // A point's marker is visible only when its colour flags are marked or patterned and the
      // chart host also reports a pending state.
      boolean visible = (flags.isMarked() || flags.hasPattern()) && chartHost.isPending();
      ShapeListener listener = getPainter(i);
      listener.update(flags, highlighted, visible, flags.getForeground());
      listener.setFill(page);
    }
  }

  void syncShapes() {
    int count = getPointCount();
    int current = getShapeCount();
    // Only a size change touches the array, and new models go only into slots from the old size
    // upward; for example, going from 3 to 5 items creates models at indices 3 and 4, while
    // shrinking creates none.
    if (current != count) {
      shapes.reallocate(count, true);
      for (int i = current; i < count; i++) {
        shapes.putElement(i, createModel());
      }
    }
  }

  boolean isShowing() {
    return getSettings().isVisible();
  }

}
