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
   * Scratch point list, reused for every polygon and polyline drawn here.
   */
  private PointList path = new PointList();
  private Point outline = new Point();
  private Point fill = new Point();
  private ShapeStyle marker = new ShapeStyle();
  /**
   * savedGraphics holds one saved transform, so rotated draws cannot nest.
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
   * Draws the head decoration at (paramInt1, paramInt2), pointing away from (paramInt3,
   * paramInt4). It then draws the tail decoration at the other end with the endpoints swapped.
   * Style values 1 to 5 pick a shape, and any other value draws nothing at that end.
   */
  public void drawLineEnd(Canvas paramCanvas, ShapeStyle paramShapeStyle, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Cleared first, so an end without a stroke offset reports (0, 0) through getOutline/getFill.
    outline.setXY(0, 0);
    fill.setXY(0, 0);
    switch (paramShapeStyle.getDashStyle())
    {
    case 1: 
      drawArrowHead(paramCanvas, paramShapeStyle, paramInt1, paramInt2, paramInt3, paramInt4, true, false);
      break;
    case 2: 
      drawArrowHead(paramCanvas, paramShapeStyle, paramInt1, paramInt2, paramInt3, paramInt4, true, true);
      break;
    case 3: 
      drawDiamond(paramCanvas, paramShapeStyle, paramInt1, paramInt2, paramInt3, paramInt4, true);
      break;
    case 4: 
      drawEllipse(paramCanvas, paramShapeStyle, paramInt1, paramInt2, paramInt3, paramInt4, true);
      break;
    case 5: 
      drawOpenArrow(paramCanvas, paramShapeStyle, paramInt1, paramInt2, paramInt3, paramInt4, true);
      break;
    }
    switch (paramShapeStyle.getCapType())
    {
    case 1: 
      drawArrowHead(paramCanvas, paramShapeStyle, paramInt3, paramInt4, paramInt1, paramInt2, false, false);
      break;
    case 2: 
      drawArrowHead(paramCanvas, paramShapeStyle, paramInt3, paramInt4, paramInt1, paramInt2, false, true);
      break;
    case 3: 
      drawDiamond(paramCanvas, paramShapeStyle, paramInt3, paramInt4, paramInt1, paramInt2, false);
      break;
    case 4: 
      drawEllipse(paramCanvas, paramShapeStyle, paramInt3, paramInt4, paramInt1, paramInt2, false);
      break;
    case 5: 
      drawOpenArrow(paramCanvas, paramShapeStyle, paramInt3, paramInt4, paramInt1, paramInt2, false);
      break;
    }
  }
  
  /**
   * Builds the arrow pointing along +x with its tip at the point, then rotates it about the tip.
   * When paramBoolean2 is true, the back point is pulled in to half the length plus one, which
   * gives a notched head: length 10 puts it at 6 instead of 10.
   */
  private void drawArrowHead(Canvas paramCanvas, ShapeStyle paramShapeStyle, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = measureLength(paramCanvas, paramShapeStyle, paramBoolean1, true);
    int j = measureWidth(paramCanvas, paramShapeStyle, paramBoolean1, true);
    double d = Angles.angle(paramInt3, paramInt4, paramInt1, paramInt2);
    int k = (i / 2);
    int m = (j / 2);
    int i1 = paramBoolean2 ? k + 1 : i;
    path.count = 0;
    path.addPoint(paramInt1, paramInt2);
    path.addPoint(paramInt1 + i, paramInt2 - m);
    path.addPoint(paramInt1 + i1, paramInt2);
    path.addPoint(paramInt1 + i, paramInt2 + m);
    beginRotatedDraw(paramCanvas, d, paramInt1, paramInt2);
    paramCanvas.setLineColor(paramShapeStyle.getColorFormat());
    paramCanvas.setFillColor(paramShapeStyle.getColorFormat());
    paramCanvas.fillPolygon(path);
    endDraw(paramCanvas);
    // Records the back point's distance from the tip, rotated, as this end's offset.
    drawStroke(paramCanvas, d, i1, paramBoolean1);
  }
  
  private void drawOpenArrow(Canvas paramCanvas, ShapeStyle paramShapeStyle, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    int i = measureLength(paramCanvas, paramShapeStyle, paramBoolean, false);
    int j = measureWidth(paramCanvas, paramShapeStyle, paramBoolean, false);
    double d = Angles.angle(paramInt3, paramInt4, paramInt1, paramInt2);
    int k = (j / 2);
    int m = paramInt1 + i;
    int n = paramInt2 - k;
    int i1 = paramInt2 + k;
    int i2 = 0;
    // The line width is converted with the same scale as the arrow size.
    int i3 = (int)toPoints(paramCanvas, paramShapeStyle.getLineWidth());
    if (i3 > 1) {
      // Half the stroke width divided by the sine of the arm's angle, rounded. This moves the apex
      // in so the outer edge of the stroke meets the point. Example: width 4 and sine 0.5 give 4 /
      // 0.5 / 2 + 0.5, which is 4.
      i2 = (int)(i3 / ByteConverter.sinDegrees(Angles.angle(paramInt1, paramInt2, m, n)) / 2.0D + 0.5D);
    }
    int i4 = paramInt1 + i2;
    int i5 = i4 + i;
    path.count = 0;
    path.addPoint(i5, n);
    path.addPoint(i4, paramInt2);
    path.addPoint(i5, i1);
    // i4 - i2 equals paramInt1, so the rotation is about the original end point, not the shifted
    // apex.
    beginRotatedDraw(paramCanvas, d, i4 - i2, paramInt2);
    // The copied style has its head and tail types cleared, so the polyline carries no line-end
    // settings of its own.
    marker.copyFrom(paramShapeStyle);
    marker.headType = 0;
    marker.tailType = 0;
    marker.tailWidth = 1;
    paramCanvas.setLineStyle(marker);
    paramCanvas.drawPolyline(path.xs, path.ys, path.count);
    endDraw(paramCanvas);
    drawStroke(paramCanvas, d, i2, paramBoolean);
  }
  
  private void drawEllipse(Canvas paramCanvas, ShapeStyle paramShapeStyle, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    // OR with 1 forces odd sizes so the shape centres exactly on the point. Length 10 becomes 11
    // with half 5, spanning x-5 to x+5.
    int i = measureLength(paramCanvas, paramShapeStyle, paramBoolean, true) | 0x1;
    int j = measureWidth(paramCanvas, paramShapeStyle, paramBoolean, true) | 0x1;
    double d = Angles.angle(paramInt3, paramInt4, paramInt1, paramInt2);
    int k = (i / 2);
    int m = (j / 2);
    beginRotatedDraw(paramCanvas, d, paramInt1, paramInt2);
    paramCanvas.setLineColor(paramShapeStyle.getColorFormat());
    paramCanvas.setFillColor(paramShapeStyle.getColorFormat());
    paramCanvas.fillArc(paramInt1 - k, paramInt2 - m, i, j, 0, 360);
    endDraw(paramCanvas);
  }
  
  private void drawDiamond(Canvas paramCanvas, ShapeStyle paramShapeStyle, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    int i = measureLength(paramCanvas, paramShapeStyle, paramBoolean, true) | 0x1;
    int j = measureWidth(paramCanvas, paramShapeStyle, paramBoolean, true) | 0x1;
    double d = Angles.angle(paramInt3, paramInt4, paramInt1, paramInt2);
    int k = (i / 2);
    int m = (j / 2);
    path.count = 0;
    path.addPoint(paramInt1 - k, paramInt2);
    path.addPoint(paramInt1, paramInt2 - m);
    path.addPoint(paramInt1 + k, paramInt2);
    path.addPoint(paramInt1, paramInt2 + m);
    beginRotatedDraw(paramCanvas, d, paramInt1, paramInt2);
    paramCanvas.setLineColor(paramShapeStyle.getColorFormat());
    paramCanvas.setFillColor(paramShapeStyle.getColorFormat());
    paramCanvas.fillPolygon(path);
    endDraw(paramCanvas);
  }
  
  /**
   * Only a positive offset is recorded. It is rotated about the origin, so it is a displacement,
   * and it goes to outline for the head and to fill for the tail.
   */
  private void drawStroke(Canvas paramCanvas, double paramDouble, int paramInt, boolean paramBoolean)
  {
    if (paramInt > 0)
    {
      Point localPoint = paramBoolean ? outline : fill;
      localPoint.setXY(paramInt, 0);
      rotateAbout(paramCanvas, paramDouble, 0, 0);
      transform.apply(localPoint);
    }
  }
  
  /**
   * Both effects are created together, once, on first use. overlay being null is the signal.
   */
  private void ensureResources(Canvas paramCanvas)
  {
    if (overlay == null)
    {
      Workbook localWorkbook = paramCanvas.getWorkbook();
      overlay = localWorkbook.createState();
      transform = localWorkbook.createState();
    }
  }
  
  /**
   * Must be paired with endDraw, which restores the transform saved here.
   */
  private void beginRotatedDraw(Canvas paramCanvas, double paramDouble, int paramInt1, int paramInt2)
  {
    ensureResources(paramCanvas);
    savedGraphics = paramCanvas.getTransform();
    rotateAbout(paramCanvas, paramDouble, paramInt1, paramInt2);
    overlay.blend(savedGraphics);
    overlay.assign(transform);
    paramCanvas.setTransform(overlay);
  }
  
  private void endDraw(Canvas paramCanvas)
  {
    if (savedGraphics != null)
    {
      paramCanvas.setTransform(savedGraphics);
      savedGraphics = null;
    }
  }
  
  private void rotateAbout(Canvas paramCanvas, double paramDouble, int paramInt1, int paramInt2)
  {
    ensureResources(paramCanvas);
    // The angle arrives in degrees and is converted to radians.
    transform.scaleTo(paramDouble * 3.141592653589793D / 180.0D, paramInt1, paramInt2);
  }
  
  /**
   * The base size comes from the line width and is then scaled by the size selector. 0 gives 50%
   * (80% for the open arrow), 2 gives 175%, and other values leave it unchanged. The result is
   * converted to device units and never drops below 4.
   */
  public int measureLength(Canvas paramCanvas, ShapeStyle paramShapeStyle, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = paramShapeStyle.getLineWidth();
    int j = paramBoolean1 ? paramShapeStyle.getAlignment() : paramShapeStyle.getEndType();
    int k = paramBoolean2 ? lengthFor(i) : widthFor(i);
    switch (j)
    {
    case 0: 
      k = k * (paramBoolean2 ? 50 : 80) / 100;
      break;
    case 1: 
      break;
    case 2: 
      k = k * 175 / 100;
    }
    k = ByteConverter.max(4, (int)(toPoints(paramCanvas, k) + 0.5D));
    return k;
  }
  
  private int measureWidth(Canvas paramCanvas, ShapeStyle paramShapeStyle, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = paramShapeStyle.getLineWidth();
    int j = paramBoolean1 ? paramShapeStyle.getCompoundType() : paramShapeStyle.getJoinType();
    int k = paramBoolean2 ? lengthFor(i) : widthFor(i);
    switch (j)
    {
    case 0: 
      k = k * (paramBoolean2 ? 50 : 100) / 100;
      break;
    // Covers every selector except 0 and 2. Its place before case 2 does not change which branch
    // runs.
    default: 
      k = k * (paramBoolean2 ? 100 : 120) / 100;
      break;
    case 2: 
      k = k * 175 / 100;
    }
    k = ByteConverter.max(4, (int)(toPoints(paramCanvas, k) + 0.5D));
    return k;
  }
  
  /**
   * 2.8 times the line width, at least 112: width 20 gives 56, so 112 is used; width 100 gives
   * 280.
   */
  private int lengthFor(int paramInt)
  {
    return ByteConverter.max(paramInt * 280 / 100, 112);
  }
  
  private int widthFor(int paramInt)
  {
    return ByteConverter.max(paramInt * 280 / 100, 60);
  }
  
  /**
   * Example: 1500 units at resolution 96 and zoom 1 gives 1500 * 96 / 144000 = 1.0.
   */
  private double toPoints(Canvas paramCanvas, int paramInt)
  {
    return (double)paramInt * paramCanvas.getResolution() * paramCanvas.getZoom() / 144000.0D;
  }
}
