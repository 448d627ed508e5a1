/*
 * Draws decorations at the two ends of a line: a filled arrow, a notched arrow, a diamond, an
 * ellipse or an open arrow. Each is built around the +x axis at an end point and drawn under a
 * rotation toward the line's direction. Sizes come from the style's line width and size codes,
 * scaled to the canvas by resolution and zoom. Each shape is drawn between beginRotatedDraw and
 * endDraw, which swap the canvas transform and then restore it. The arrow shapes also store how
 * far their back reaches from the end, rotated, in outline for the head and in fill for the tail.
 */
package com.selnotia.drawing;

import com.selnotia.style.DrawingEffect;
import com.selnotia.style.Point;
import com.selnotia.style.PointList;
import com.selnotia.math.Angles;
import com.selnotia.math.ByteConverter;
import com.selnotia.h.Workbook;
import com.selnotia.util.AbstractValue;

public class LineEndDrawer
  extends AbstractValue
{
  /**
   * Reused scratch polygon; each draw resets count to 0 before adding points.
   */
  private PointList path = new PointList();
  private Point outline = new Point();
  private Point fill = new Point();
  private ShapeStyle marker = new ShapeStyle();
  /**
   * transform and overlay are created once from the canvas workbook; savedGraphics holds the
   * canvas transform while a rotated draw is active.
   */
  private DrawingEffect transform, overlay, savedGraphics;
  
  public LineEndDrawer() {}
  
  public Point getOutline()
  {
    return outline;
  }
  
  public Point getFill()
  {
    return fill;
  }
  
  /**
   * Draws the head decoration at (startX, startY), pointing away from (endX,
   * endY). It then draws the tail decoration at the other end with the endpoints swapped.
   * Style values 1 to 5 pick a shape, and any other value draws nothing at that end.
   */
  public void drawLineEnd(Canvas canvas, ShapeStyle style, int startX, int startY, int endX, int endY)
  {
    // Reset so that an end with no arrow, or with a diamond or ellipse, reports a zero offset.
    outline.setXY(0, 0);
    fill.setXY(0, 0);
    switch (style.getDashStyle())
    {
    case 1: 
      drawArrowHead(canvas, style, startX, startY, endX, endY, true, false);
      break;
    case 2: 
      drawArrowHead(canvas, style, startX, startY, endX, endY, true, true);
      break;
    case 3: 
      drawDiamond(canvas, style, startX, startY, endX, endY, true);
      break;
    case 4: 
      drawEllipse(canvas, style, startX, startY, endX, endY, true);
      break;
    case 5: 
      drawOpenArrow(canvas, style, startX, startY, endX, endY, true);
      break;
    }
    switch (style.getCapType())
    {
    case 1: 
      drawArrowHead(canvas, style, endX, endY, startX, startY, false, false);
      break;
    case 2: 
      drawArrowHead(canvas, style, endX, endY, startX, startY, false, true);
      break;
    case 3: 
      drawDiamond(canvas, style, endX, endY, startX, startY, false);
      break;
    case 4: 
      drawEllipse(canvas, style, endX, endY, startX, startY, false);
      break;
    case 5: 
      drawOpenArrow(canvas, style, endX, endY, startX, startY, false);
      break;
    }
  }
  
  /**
   * Builds the arrow pointing along +x with its tip at the point, then rotates it about the tip.
   * When notched is true, the back point is pulled in to half the length plus one, which
   * gives a notched head: length 10 puts it at 6 instead of 10.
   */
  private void drawArrowHead(Canvas canvas, ShapeStyle style, int x, int y, int otherX, int otherY, boolean isHead, boolean notched)
  {
    int i = measureLength(canvas, style, isHead, true);
    int j = measureWidth(canvas, style, isHead, true);
    // Angle from Angles.angle, taken as degrees because rotateAbout converts it to radians.
    double d = Angles.angle(otherX, otherY, x, y);
    int k = (i / 2);
    int m = (j / 2);
    int i1 = notched ? k + 1 : i;
    path.count = 0;
    // The tip is at the end point, the back corners are at length i and half-width m on either
    // side, and the back middle is at i1.
    path.addPoint(x, y);
    path.addPoint(x + i, y - m);
    path.addPoint(x + i1, y);
    path.addPoint(x + i, y + m);
    beginRotatedDraw(canvas, d, x, y);
    canvas.setLineColor(style.getColorFormat());
    canvas.setFillColor(style.getColorFormat());
    canvas.fillPolygon(path);
    endDraw(canvas);
    // Records i1, the distance from the tip to the back middle, rotated to the line's angle.
    drawStroke(canvas, d, i1, isHead);
  }
  
  private void drawOpenArrow(Canvas canvas, ShapeStyle style, int x, int y, int otherX, int otherY, boolean isHead)
  {
    int i = measureLength(canvas, style, isHead, false);
    int j = measureWidth(canvas, style, isHead, false);
    double d = Angles.angle(otherX, otherY, x, y);
    int k = (j / 2);
    int m = x + i;
    int n = y - k;
    int i1 = y + k;
    int i2 = 0;
    int i3 = (int)toPoints(canvas, style.getLineWidth());
    if (i3 > 1) {
      // With a stroke wider than one unit, the apex moves back along the axis by half the stroke
      // width divided by sinDegrees of the arm's angle, rounded; if sinDegrees returns 0.5, width
      // 4 gives 4 / 0.5 / 2 + 0.5, truncated to 4.
      i2 = (int)(i3 / ByteConverter.sinDegrees(Angles.angle(x, y, m, n)) / 2.0D + 0.5D);
    }
    int i4 = x + i2;
    int i5 = i4 + i;
    path.count = 0;
    path.addPoint(i5, n);
    path.addPoint(i4, y);
    path.addPoint(i5, i1);
    // i4 - i2 equals x, so the rotation is about the original end point, not the shifted
    // apex.
    beginRotatedDraw(canvas, d, i4 - i2, y);
    // A copy of style, with head and tail types cleared and tailWidth 1, sets the stroke, so style
    // itself stays unchanged.
    marker.copyFrom(style);
    marker.headType = 0;
    marker.tailType = 0;
    marker.tailWidth = 1;
    canvas.setLineStyle(marker);
    canvas.drawPolyline(path.xs, path.ys, path.count);
    endDraw(canvas);
    // Records the apex shift rather than the arrow length, so the offset is zero for strokes of
    // width 1 or less.
    drawStroke(canvas, d, i2, isHead);
  }
  
  private void drawEllipse(Canvas canvas, ShapeStyle style, int x, int y, int otherX, int otherY, boolean isHead)
  {
    // OR 1 makes the sizes odd so the box is centred on the end point: length 12 becomes 13 and k
    // is 6, so the box starts at x - 6 with width 13.
    int i = measureLength(canvas, style, isHead, true) | 0x1;
    int j = measureWidth(canvas, style, isHead, true) | 0x1;
    double d = Angles.angle(otherX, otherY, x, y);
    int k = (i / 2);
    int m = (j / 2);
    beginRotatedDraw(canvas, d, x, y);
    canvas.setLineColor(style.getColorFormat());
    canvas.setFillColor(style.getColorFormat());
    canvas.fillArc(x - k, y - m, i, j, 0, 360);
    endDraw(canvas);
  }
  
  private void drawDiamond(Canvas canvas, ShapeStyle style, int x, int y, int otherX, int otherY, boolean isHead)
  {
    // Uses the same odd rounding as drawEllipse; the four points sit k and m from the end point,
    // which is the diamond's centre, and no offset is stored.
    int i = measureLength(canvas, style, isHead, true) | 0x1;
    int j = measureWidth(canvas, style, isHead, true) | 0x1;
    double d = Angles.angle(otherX, otherY, x, y);
    int k = (i / 2);
    int m = (j / 2);
    path.count = 0;
    path.addPoint(x - k, y);
    path.addPoint(x, y - m);
    path.addPoint(x + k, y);
    path.addPoint(x, y + m);
    beginRotatedDraw(canvas, d, x, y);
    canvas.setLineColor(style.getColorFormat());
    canvas.setFillColor(style.getColorFormat());
    canvas.fillPolygon(path);
    endDraw(canvas);
  }
  
  private void drawStroke(Canvas canvas, double angle, int distance, boolean isHead)
  {
    // A zero distance leaves the offset at the (0, 0) set by drawLineEnd.
    if (distance > 0)
    {
      Point offset = isHead ? outline : fill;
      offset.setXY(distance, 0);
      // Rotates about the origin, so the offset is turned into the line's direction without being
      // moved.
      rotateAbout(canvas, angle, 0, 0);
      transform.apply(offset);
    }
  }
  
  private void ensureResources(Canvas canvas)
  {
    // Both states are created together, so testing overlay alone is enough.
    if (overlay == null)
    {
      Workbook workbook = canvas.getWorkbook();
      overlay = workbook.createState();
      transform = workbook.createState();
    }
  }
  
  private void beginRotatedDraw(Canvas canvas, double angle, int pivotX, int pivotY)
  {
    ensureResources(canvas);
    // Kept so that endDraw can put the caller's transform back; every draw method pairs this call
    // with endDraw.
    savedGraphics = canvas.getTransform();
    rotateAbout(canvas, angle, pivotX, pivotY);
    overlay.blend(savedGraphics);
    overlay.assign(transform);
    canvas.setTransform(overlay);
  }
  
  private void endDraw(Canvas canvas)
  {
    if (savedGraphics != null)
    {
      canvas.setTransform(savedGraphics);
      // Cleared so that a repeated endDraw leaves the canvas alone.
      savedGraphics = null;
    }
  }
  
  private void rotateAbout(Canvas canvas, double angle, int pivotX, int pivotY)
  {
    ensureResources(canvas);
    // Converts degrees to radians before calling scaleTo with the pivot.
    transform.scaleTo(angle * Math.PI / 180.0D, pivotX, pivotY);
  }
  
  public int measureLength(Canvas canvas, ShapeStyle style, boolean isHead, boolean filled)
  {
    int i = style.getLineWidth();
    // The size code is alignment for the head and end type for the tail: 0 shrinks the base to 50%
    // (filled) or 80%, 2 grows it to 175%, and 1 or any other code keeps it.
    int j = isHead ? style.getAlignment() : style.getEndType();
    int k = filled ? lengthFor(i) : widthFor(i);
    switch (j)
    {
    case 0: 
      k = k * (filled ? 50 : 80) / 100;
      break;
    case 1: 
      break;
    case 2: 
      k = k * 175 / 100;
    }
    // Scaled to the canvas, rounded and held to at least 4: when resolution times zoom is 14400,
    // base 112 gives 11.2 + 0.5, which truncates to 11.
    k = ByteConverter.max(4, (int)(toPoints(canvas, k) + 0.5D));
    return k;
  }
  
  private int measureWidth(Canvas canvas, ShapeStyle style, boolean isHead, boolean filled)
  {
    int i = style.getLineWidth();
    // The size code is compound type for the head and join type for the tail: 0 gives 50% or 100%,
    // 2 gives 175%, and any other code gives 100% or 120%.
    int j = isHead ? style.getCompoundType() : style.getJoinType();
    int k = filled ? lengthFor(i) : widthFor(i);
    switch (j)
    {
    case 0: 
      k = k * (filled ? 50 : 100) / 100;
      break;
    default: 
      k = k * (filled ? 100 : 120) / 100;
      break;
    case 2: 
      k = k * 175 / 100;
    }
    k = ByteConverter.max(4, (int)(toPoints(canvas, k) + 0.5D));
    return k;
  }
  
  private int lengthFor(int lineWidth)
  {
    // 2.8 times the line width, never below 112: line width 50 gives 140, and line width 30 gives
    // 112 because 84 is under the floor.
    return ByteConverter.max(lineWidth * 280 / 100, 112);
  }
  
  private int widthFor(int lineWidth)
  {
    // Same ratio with a floor of 60; it is used when filled is false, as for the open arrow.
    return ByteConverter.max(lineWidth * 280 / 100, 60);
  }
  
  private double toPoints(Canvas canvas, int size)
  {
    return (double)size * canvas.getResolution() * canvas.getZoom() / 144000.0D;
  }
}
