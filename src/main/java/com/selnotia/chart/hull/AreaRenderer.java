/*
 * Builds a closed area outline for series of kind 3 by writing four hull vertices per item. Two go
 * along the top edge, filled forwards from the start, and two along the bottom edge, filled
 * backwards from the end, so the hull traces every band in one loop. Each item's value span starts
 * where the previous one ended. A point marker is drawn at the centre of each band before the
 * layers are rendered.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.chart.LabelVectorList;
import com.selnotia.chart.LabelVector;

/**
 * Area layout.
 */
class AreaRenderer extends RadarRenderer {
  AreaRenderer(PlotRenderer chart2d) {
    super(chart2d);
  }

  @Override
  public boolean acceptsSeries(SeriesData series) {
    return series.getKind() == 3;
  }

  @Override
  public void render(ShapeBuilder dv) {
    AxisLabelRenderer value = getValueAxis(), category = getCategoryAxis();
    LabelVectorList data = getLabelVectors();
    ConvexHull hull = getHullHost().getHull();
    hull.setVertex(getItemTotal() * getPointsPerCategory(), true);
    Vertex center = hull.getLimits();
    fillLimits(center);

    boolean hasInvalid = false;
    boolean negativeValAxis = value.owner.isFlipped();
    int count = getItemTotal() * 2;
    // With N items, count is 2N and bottomIndex starts at 4N-1, the last of the 4N vertices set
    // above; for N=2 the top pairs are 0,1 and 2,3 and the bottom pairs are 7,6 and 5,4.
    int topIndex = 0, bottomIndex = count * 2 - 1;
    float lvalue = 0;
    for (int j = 0; j < count; j += 2, bottomIndex -= 2, topIndex++) {
      LabelVector point = data.getVector(topIndex);
      double value1 = point.getValue1();
      float va, vb;
      if (negativeValAxis) { //from 0
        // Only the first item starts at the axis offset; every later item starts at the previous
        // item's end, so the bands abut.
        va = topIndex == 0 ? value.scaleOffset(0.0) : lvalue;
        vb = value.scaleWithFlag(value1, false);
      }
      else {
        va = topIndex == 0 ? value.scaleOffset(value1) : lvalue;
        vb = value.scaleOffset(value1 + 1.0);
      }

      float xa = (va + vb) * 50 / 100;

      float ya = category.scaleWithFlag(point.getValue2(), false);
      float yb = category.scaleWithFlag(point.getValue0(), false);
      // Orders the pair so ya is the larger; equal values are nudged apart so the top and bottom
      // edges never coincide.
      if (yb > ya){
        float tmp = ya;
        ya = yb;
        yb = tmp;
      }else if (yb == ya)
        ya = yb + 0.0000001f;//force on top endpoint
      float yy = (ya + yb) * 50 / 100;

      hull.setCoords(j, va, ya);
      hull.setCoords(j + 1, vb, ya);
      hull.setCoords(bottomIndex, va, yb);
      hull.setCoords(bottomIndex - 1, vb, yb);
      hasInvalid |= renderPoint(dv, center, xa, yy, topIndex);
      lvalue = vb;
    }
    if (value.reversed)
      hull.buildHull(false);
    hull.updateBounds(true);
    renderLayers(dv, hull, hasInvalid);
  }

  @Override
  short getPointsPerCategory() {
    return 4;
  }
}
