/*
 * Extrudes a closed polygon into a prism between two depths. Faces 0 and 1 are the end polygons at
 * the start and end depth, and face k+2 is the side quad from outline vertex k to the next one,
 * wrapping to vertex 0. The side faces split into a lower range, an upper range and the two faces
 * between them. The draw order of these ranges depends on the reversed flag, the builder's
 * direction and its point count. Top and back faces come from an inner SurfaceBase, and hiding
 * them also disables the matching side range and drops the caps built from them.
 */
package com.selnotia.chart.render.shape;

import com.selnotia.style.PointList;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A prism shape extruded from a polygon outline.
 */
public class RingShape extends ShapeBase {
  
  private SurfaceBase baseShape = new SurfaceBase();

  private PointList leftCap, rightCap;

  /**
   * When set, draw shades only the lower side range.
   */
  private boolean reversed;

  @Override
  public Mutable newInstance(CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const src, CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void prepare(ShapeBuilder dv, short stage) {
    baseShape.prepare(dv, stage);
    this.observer = baseShape.observer;
  }

  @Override
  public void draw(ShapeBuilder dv) {
    dv.setObserver(listener);
    if (reversed)
      drawLower(dv);
    else {
      // A negative direction draws the lower range first, so the upper range is drawn over it.
      if (dv.getSettings().getDirection() < 0) {
        drawLower(dv);
        drawUpper(dv);
      } else {
        drawUpper(dv);
        drawLower(dv);
      }
      drawEnds(dv);
    }
  }

  @Override
  public void drawAll(ShapeBuilder dv) {
    dv.setObserver(listener);
    drawUpper(dv);
    drawEnds(dv);
  }

  @Override
  public Face getSecondFace() {
    return getFace(1);
  }

  @Override
  public PointList getCap(boolean front) {
    if (rightCap != null)
      return rightCap;
    return baseShape.getCap(front);
  }

  @Override
  public Face getBackFace() {
    return baseShape.getBackFace();
  }

  public int getFirstCapIndex() {
    return getSideEnd() + 1;
  }

  public int getLastCapIndex() {
    return getFaceCount() - 1;
  }

  @Override
  public Face getFirstFace() {
    return getFace(0);
  }

  @Override
  public Face getFaceAtSideStart() {
    return getFace(getSideStart());
  }

  public int getSideStart() {
    return 2;
  }

  @Override
  public Face getFaceAtSideEnd() {
    return getFace(getSideEnd());
  }

  public int getSideEnd() {
    int count = getFaceCount() - 4;
    // With 8 outline points there are 10 faces, so the side start is 2 and the side end is 2 + 3 +
    // 1 = 6; the lower range is then 3 to 5 and the upper range 7 to 9.
    return getSideStart() + count / 2 + 1;
  }

  @Override
  public PointList getLeftCap(boolean front) {
    if (leftCap != null)
      return leftCap;
    else
      return baseShape.getLeftCap(front);
  }

  @Override
  public Face getTopFace() {
    return baseShape.getTopFace();
  }

  public int getLowerStart() {
    return getSideStart() + 1;
  }

  public int getUpperEnd() {
    return getSideEnd() - 1;
  }

  @Override
  public short getKind() {
    return 0;
  }

  public void buildShape(ShapeBuilder dv, ObjectArray shape, Bounds bounds, boolean reversed, boolean topHidden, boolean sideHidden) {
    this.reversed = reversed;
    int shapeCount = shape.size();
    // Two faces for the end polygons, plus one side face per outline vertex.
    resize(shapeCount + 2);

    Face topFace = getFirstFace();
    topFace.setPointCount(shapeCount);

    Face bottomFace = getSecondFace();
    bottomFace.setPointCount(shapeCount);

    float depth1 = bounds.getStart().z;
    float depth2 = bounds.getEnd().z;

    for (int k = 0; k < shapeCount; k++) {
      Vertex vertex2 = getVertex(shape, k);
      // The last vertex pairs with vertex 0 so the final side face closes the ring.
      Vertex vertex3 = getVertex(shape, k >= shapeCount - 1 ? 0 : k + 1);
      float x1 = vertex2.x;
      float y1 = vertex2.y;
      float x2 = vertex3.x;
      float y2 = vertex3.y;
      topFace.setPoint(k, x1, y1, depth1);
      bottomFace.setPoint(k, x1, y1, depth2);

      Face sideFace = getFace(k + 2);
      sideFace.setPoint(0, x1, y1, depth1);
      sideFace.setPoint(1, x2, y2, depth1);
      sideFace.setPoint(2, x2, y2, depth2);
      sideFace.setPoint(3, x1, y1, depth2);
    }

    // Bounds go to the inner surface before sections are disabled and caps built, so updateCaps
    // sees the final enabled state of the top and back faces.
    baseShape.applyBounds(dv, bounds);
    drawSections(dv, topHidden, sideHidden);
    updateCaps();
  }

  @Override
  Face mapFace(Face face) {
    if (face == getFirstFace())
      return baseShape.getFirstFace();
    else if (face == getSecondFace())
      return baseShape.getSecondFace();
    return super.mapFace(face);
  }

  private void updateCaps() {
    PointList topCap = getOuterCap(true), bottomCap = getInnerCap(true);

    // leftCap joins points 1 and 2 of the outer cap with points 3 and 0 of the inner cap; rightCap
    // below uses the other corners, 0 and 3 with 2 and 1.
    if (getTopFace().isEnabled()) {
      if (leftCap == null)
        leftCap = new PointList();
      leftCap.count = 0;
      leftCap.addPoint(topCap.xs[1], topCap.ys[1]);
      leftCap.addPoint(topCap.xs[2], topCap.ys[2]);
      leftCap.addPoint(bottomCap.xs[3], bottomCap.ys[3]);
      leftCap.addPoint(bottomCap.xs[0], bottomCap.ys[0]);
    } else {
      leftCap = null;
    }

    if (getBackFace().isEnabled()) {
      if (rightCap == null)
        rightCap = new PointList();
      rightCap.count = 0;
      rightCap.addPoint(topCap.xs[0], topCap.ys[0]);
      rightCap.addPoint(topCap.xs[3], topCap.ys[3]);
      rightCap.addPoint(bottomCap.xs[2], bottomCap.ys[2]);
      rightCap.addPoint(bottomCap.xs[1], bottomCap.ys[1]);
    } else {
      rightCap = null;
    }
  }

  private void drawUpper(ShapeBuilder dv) {
    drawRange(dv, getLastCapIndex(), getFirstCapIndex());
  }

  private void drawEnds(ShapeBuilder dv) {
    dv.applyShading(getFaceAtSideStart());
    dv.applyShading(getFaceAtSideEnd());
    dv.applyShading(getSecondFace());
    dv.applyShading(getFirstFace());
  }

  private void drawLower(ShapeBuilder dv) {
    drawRange(dv, getLowerStart(), getUpperEnd());
  }

  private void drawRange(ShapeBuilder dv, int fromIndex, int toIndex) {
    // More than four points in the builder's settings flips the range; in the eight-vertex example
    // the upper range then runs 7 to 9 instead of 9 to 7.
    if (dv.getSettings().getCount(true) > 4) {
      int tmp = fromIndex;
      fromIndex = toIndex;
      toIndex = tmp;
    }

    if (fromIndex > toIndex)
      for (int i = fromIndex; i >= toIndex; --i)
        dv.applyShading(getFace(i));
    else
      for (int i = fromIndex; i <= toIndex; ++i)
        dv.applyShading(getFace(i));
  }

  private Vertex getVertex(ObjectArray shape, int index) {
    return (Vertex) shape.getOrNull(index);
  }

  private void drawSections(ShapeBuilder dv, boolean topHidden, boolean sideHidden) {
    super.drawBase(dv);
    int first, last, i;
    if (topHidden) {
      // Hiding the top disables the lower side range and the inner top face; hiding the side
      // disables the upper range and the inner back face.
      first = getLowerStart();
      last = getUpperEnd();
      for (i = first; i <= last; i++)
        getFace(i).setEnabled(false);
      getTopFace().setEnabled(false);
    }
    if (sideHidden) {
      first = getFirstCapIndex();
      last = getLastCapIndex();
      for (i = first; i <= last; i++)
        getFace(i).setEnabled(false);
      getBackFace().setEnabled(false);
    }
  }
  
}
