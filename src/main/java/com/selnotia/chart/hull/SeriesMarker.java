/*
 * Acts as a series marker surface that draws its upper part and ends only when the builder has a
 * graphics context, and takes its colour and fill from a chart format.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ColorSource;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.ShapeListener;
import com.selnotia.chart.render.shape.SurfaceBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

class SeriesMarker extends SurfaceBase {

  private PlotRenderer context;
  private ChartFormat dataSource;
  private short seriesType;

  SeriesMarker(PlotRenderer context, short seriesType) {
    this.context = context;
    this.seriesType = seriesType;
  }

  @Override
  public Mutable newInstance(CopyInfo info) {
    // Copying through the Mutable protocol is not supported for this shape.
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const src, CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void drawUpper(ShapeBuilder dv) {
    if (dv.hasGraphics())
      super.drawUpper(dv);
  }

  @Override
  public void drawEnds(ShapeBuilder dv) {
    if (dv.hasGraphics())
      super.drawEnds(dv);
  }

  void updateData(ChartFormat format) {
    dataSource = format;
    ShapeListener listener = getListener();
    ColorSource colors = dataSource.getFrame();
    // Series type 20 picks colour index 23 from the format's frame; every other type uses index 1.
    byte type = (byte) (isHighlighted() ? 23 : 1);
    listener.setColor(colors.getColor(type));
    listener.setFill(dataSource.getFill());
  }

  private boolean isHighlighted() {
    return seriesType == 20;
  }
}
