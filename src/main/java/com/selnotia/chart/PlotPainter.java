/*
 * Highlights its data layer's page setup with that layer's column and row counts. setLayer must
 * supply the layer before paintTo runs.
 */
package com.selnotia.chart;

import com.selnotia.format.Canvas;

public class PlotPainter extends Highlighter {
  DataLayer target;

  PlotPainter(ItemLayout parent) {
    super(parent.sheet);
  }

  @Override
  public void paintTo(Canvas gfx) {
    painter.highlight(gfx,
      target.getPageSetup(),
      target.getColumnCount(),
      target.getRowCount());
  }

  @Override
  ValidationException getLayer() {
    return target;
  }

  void setLayer(DataLayer value) {
    target = value;
  }
}
