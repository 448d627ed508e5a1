/*
 * Maps category values onto one screen coordinate of an axis, using y when the axis is horizontal
 * and x otherwise. Scaled positions are measured from the start vertex, or back from the end
 * vertex when the axis is reversed, and are then clamped between the two.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.LayoutRenderer;
import com.selnotia.chart.AxisLayout;
import com.selnotia.chart.render.shape.Face;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.math.ByteConverter;

class LineRenderer extends AxisLabelRenderer {
  LineRenderer(RadarPlot chartRoot) {
    super(chartRoot);
  }

  @Override
  public boolean isEnabled(short kind) {
    return kind == 1;
  }

  @Override
  public LayoutRenderer createRenderer() {
    return new AxisLayout(this);
  }

  @Override
  public short getOrientation() {
    short type = super.getOrientation();
    // Orientation 0 passes through; any other value becomes 3.
    return type == 0 ? type : (short) 3;
  }

  @Override
  public boolean hasSeries() {
    return hasChildren;
  }

  @Override
  public boolean isOwnerActive() {
    return owner.isEnabled();
  }

  @Override
  void setCoord(Vertex vertex, float value) {
    if (horizontal)
      vertex.y = value;
    else
      vertex.x = value;
  }


  @Override
  void setDirection(boolean selected) {
    // Only a selected primary axis whose computeAngle() is false updates the flags, setting both
    // to whether the font size is negative.
    if (selected && isPrimary() && !computeAngle())
      leftFlag = rightFlag = getFontSize() < 0;
  }

  @Override
  void prepareSettings(ShapeBuilder shapes) {
  }

  @Override
  Vertex locate(Face face, boolean upper) {
    return upper || !horizontal ? face.vertexAt(3) : face.vertexAt(1);
  }


  @Override
  float scaleFloat(double value) {
    return 0;
  }

  @Override
  float getStartValue() {
    Vertex start = getStart();
    return horizontal ? start.y : start.x;
  }

  @Override
  float getEndValue() {
    Vertex end = getEnd();
    return horizontal ? end.y : end.x;
  }

  @Override
  float scaleOffset(double value) {
    // The value is truncated to an int and used as an index into series 0, so 2.7 reads the value
    // of item 2.
    return getStep((int) value, true);
  }

  @Override
  float getSpan2() {
    return getStep(chart.toPixelsBase(), true);
  }

  @Override
  float getOffset(int index, int index1) {
    return getStep(index, true);
  }

  @Override
  float getStep(int index, boolean minor) {
    // Minor steps read the first series' value at the index; major steps read the chart's negative
    // range at that index.
    double value = minor ? chart.getSeries(0, index).getValue() : chart.getNegativeRange().get(index);
    return scaleWithFlag(value, true);
  }

  @Override
  float toPixels(double value) {
    return scaleWithFlag(value, true);
  }

  @Override
  float scaleWithFlag(double value, boolean applyValid) {
    // the flag is ignored: values are always clamped to the axis range
    boolean valid = true;
    float val = (float) (chart.scaleOffset(value, valid) * getRange());
    float a = getStartValue();
    float b = getEndValue();
    // Example: with start 10, end 110 and a scaled product of 25, the result is 35, or 85 when
    // reversed; a product of 150 gives 160, which is clamped to 110.
    val = reversed ? b - val : a + val;
    if (valid)
      val = (float) ByteConverter.clamp(a, val, b);
    return val;
  }

}
