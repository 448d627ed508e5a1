/*
 * Builds a column from a ring of outline points. Face 0 is the back end, face 1 the top end, and
 * each later face is a side quad joining neighbouring outline points. buildCylinder places all
 * points, disables hidden ends, collects the enabled, non-empty side faces for drawing and derives
 * the cap outlines that getCap and getLeftCap hand out. draw then shades the visible sides,
 * outlines their exposed rims and finally shades the back and top ends. Preparation and the
 * bounding box are delegated to an inner SurfaceBase.
 */
package com.selnotia.chart.render.shape;

import com.selnotia.style.PointList;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;

/**
 * A cylinder shape built around an elliptical outline.
 */
public class ColumnShape extends ShapeBase {

  private SurfaceBase baseShape;
  /**
   * topCap holds the two silhouette edges of the visible side run; bottomCap and frontCap are
   * four-point samples of the top and back end outlines, or null when not built.
   */
  private PointList topCap, bottomCap, frontCap;
  private MutableArray faces = new MutableArray(Face.class);

  public ColumnShape() {
    baseShape = new SurfaceBase();
  }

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
    // Adopts the inner surface's observer once that surface is prepared.
    this.observer = baseShape.observer;
  }

  @Override
  public void draw(ShapeBuilder dv) {
    dv.setObserver(listener);
    drawFaces(dv);

    Face backFace = getBackFace();
    dv.applyShading(backFace);
    // The ends are shaded after the sides so they are drawn over them; applyShading skips a
    // disabled end.
    dv.applyShading(getTopFace());
  }

  @Override
  public Face getBackFace() {
    return getFace(0);
  }

  @Override
  public PointList getCap(boolean front) {
    return front ?
        (frontCap != null ? frontCap : super.getCap(front)) :
        baseShape.getCap(front);
  }

  public SurfaceBase getBaseShape() {
    return baseShape;
  }

  @Override
  public Face getTopFace() {
    return getFace(1);
  }

  @Override
  public PointList getLeftCap(boolean front) {
    return front ?
        (bottomCap != null ? bottomCap : super.getLeftCap(front)) :
        baseShape.getLeftCap(front);
  }

  @Override
  public short getKind() {
    return 2;
  }

  @Override
  public void buildCylinder(ShapeBuilder dv, float x1, float x2, float y1, float y2, float z1, float z2,
      float startScale, float endScale, boolean vertical, boolean topHidden, boolean sideHidden) {
    baseShape.setBox(dv, x1, x2, y1, y2, z1, z2);
    float centerX = (x1 + x2) / 2.0F;
    float centerY = (y1 + y2) / 2.0F;
    float centerZ = (z1 + z2) / 2.0F;
    // With these radii negated, angle 0 offsets y toward its smaller bound, and a quarter turn
    // offsets z toward its smaller bound.
    float radiusX = Math.abs(x2 - x1) / 2.0F;
    float radiusY = -Math.abs(y2 - y1) / 2.0F;
    float radiusZ = -Math.abs(z2 - z1) / 2.0F;
    Face topFace = getTopFace();
    Face backFace = getBackFace();
    int pointCount = topFace.getPointCount();
    // One full turn is split into as many steps as the top face has points; with 4 points the
    // angles are 0, π/2, π and 3π/2.
    double step = Math.PI / pointCount * 2.0;
    for (int i = 0; i < pointCount; i++) {
      double angle = i * step;
      float dz = (float) Math.sin(angle) * radiusZ;
      float startZ = centerZ + dz * startScale;
      float endZ = centerZ + dz * endScale;
      // The back face uses the z offset mirrored about the centre, while the side faces keep the
      // unmirrored endZ.
      float mirroredEndZ = centerZ - dz * endScale;
      float startX;
      float startY;
      float endX;
      float endY;
      if (vertical) {
        float dx = (float) Math.cos(angle) * radiusX;
        startX = centerX + dx * startScale;
        startY = y2;
        endX = centerX + dx * endScale;
        endY = y1;
      } else {
        float dy = (float) Math.cos(angle) * radiusY;
        startX = x2;
        startY = centerY + dy * startScale;
        endX = x1;
        endY = centerY + dy * endScale;
      }
      topFace.setPoint(i, startX, startY, startZ);
      backFace.setPoint(i, endX, endY, mirroredEndZ);
      // Points 0 and 3 of face i+2 lie at this angle, and its points 1 and 2 are filled at the
      // next angle; with 4 outline points and 6 faces, i=0 fills points 0 and 3 of face 2 and
      // points 1 and 2 of face 5.
      Face sideFace = getFace(i + 2);
      sideFace.setPoint(0, endX, endY, endZ);
      sideFace.setPoint(3, startX, startY, startZ);
      // the previous side face shares this edge; the first point wraps to the last face
      Face previousFace = getFace(i != 0 ? i + 1 : getFaceCount() - 1);
      previousFace.setPoint(1, endX, endY, endZ);
      previousFace.setPoint(2, startX, startY, startZ);
    }
    drawSections(dv, topHidden, sideHidden);
    updateFaces();
    updateFaceCaps(topFace);
    updateFaceCaps(backFace);
  }

  private void updateFaceCaps(Face face) {
    boolean top = face == getTopFace();
    // A disabled end, or one with 8 points or fewer, gets no cap; otherwise the cap samples
    // outline points 0, 12, 24 and 36.
    if (!face.isEnabled() || face.getPointCount() <= 8) {
      if (top)
        bottomCap = null;
      else
        frontCap = null;
    } else {
      PointList pointList = face.getPoints();
      PointList target;
      if (top) {
        if (bottomCap == null)
          bottomCap = new PointList();
        target = bottomCap;
      } else {
        if (frontCap == null)
          frontCap = new PointList();
        target = frontCap;
      }
      target.count = 0;
      target.addPoint(pointList.xs[0], pointList.ys[0]);
      target.addPoint(pointList.xs[12], pointList.ys[12]);
      target.addPoint(pointList.xs[24], pointList.ys[24]);
      target.addPoint(pointList.xs[36], pointList.ys[36]);
    }
  }

  private void updateFaces() {
    PointList pointList0 = null, pointList1 = null, pointList2 = null;

    // The visible list is rebuilt on each call, with room for 24 faces.
    int maxSize = 24;
    faces.allocateEmpty(maxSize);
    for (int i = getBaseStart(); i < getFaceCount(); i++) {
      Face face = getFace(i);
      // A disabled face ends the current run of enabled faces: pointList2 keeps the last face of
      // that run, and pointList0 becomes the first face of the next run.
      if (!face.isEnabled()) {
        if (pointList1 != null)
          pointList2 = pointList1;
        pointList1 = null;
      } else {
        PointList pointList3 = face.getPoints();
        if (pointList1 == null)
          pointList0 = pointList3;
        pointList1 = pointList3;
        if (!pointList3.getBounds().isEmpty()) {
          faces.append((Object) face);
        }
      }
    }
    // With at least one enabled side face, topCap takes points 0 and 3 of pointList0 and points 1
    // and 2 of pointList2, which drawSideB and drawSideC then draw as the 0-3 and 1-2 edges.
    if (pointList0 != null) {
      if (pointList2 == null)
        pointList2 = pointList1;
      if (topCap == null) {
        topCap = new PointList();
      }
      topCap.count = 0;
      topCap.addPoint(pointList0.xs[0], pointList0.ys[0]);
      topCap.addPoint(pointList2.xs[1], pointList2.ys[1]);
      topCap.addPoint(pointList2.xs[2], pointList2.ys[2]);
      topCap.addPoint(pointList0.xs[3], pointList0.ys[3]);
    } else
      topCap = null;
  }

  private void drawFaces(ShapeBuilder dv) {
    short prevMode = dv.getGraphicsType();
    dv.setMode((short) 0);
    // With a non-fixed target, the sides are shaded as one group and then outlined. When the top
    // is disabled, each side's 3-2 edge, the top rim, is drawn; when the back is disabled, its 0-1
    // edge is drawn.
    if (!listener.getTarget().isFixed()) {
      dv.endPath();
      int count = getVisibleFaceCount();
      for (int i = 0; i < count; i++)
        dv.applyShading(getVisibleFace(i));
      listener.attach(dv);

      boolean drawTop = !getTopFace().isEnabled();
      boolean drawBack = !getBackFace().isEnabled();
      for (int i = 0; i < count; ++i) {
        PointList pointList = getVisibleFace(i).getPoints();
        if (drawTop)
          dv.drawSideD(pointList);
        if (drawBack)
          dv.drawSideA(pointList);
      }
      // The saved line style is restored before the silhouette edges, so those edges use the
      // caller's style.
      dv.setMode(prevMode);
      if (topCap != null) {
        dv.drawSideB(topCap);
        dv.drawSideC(topCap);
      }
    } else {
      int count = faces.size();
      for (int i = 0; i < count; i++)
        dv.applyShading(getVisibleFace(i));
      dv.setMode(prevMode);
    }
  }

  private int getBaseStart() {
    return 2;
  }

  private int getVisibleFaceCount() {
    return faces.size();
  }

  private Face getVisibleFace(int i) {
    return (Face) faces.getOrNull(i);
  }

  private void drawSections(ShapeBuilder dv, boolean topHidden, boolean sideHidden) {
    // Hidden ends are disabled after the base draw, so updateFaceCaps drops their caps and
    // applyShading skips them.
    super.drawBase(dv);

    if (topHidden)
      getTopFace().setEnabled(false);

    if (sideHidden)
      getBackFace().setEnabled(false);
  }

}
