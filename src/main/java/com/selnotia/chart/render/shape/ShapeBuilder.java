/*
 * Draws shape faces onto a RenderContext, optionally darkening each enabled face's colours by how
 * a shading model's lights fall on its normal. Three scratch vertices are reused for point input.
 * Slot 0 is shared by addPoint and the shade lookups, so the next such call overwrites a returned
 * vertex. setGraphics must come before any drawing or line-style call, and setObserver before
 * applyShading when shading is enabled.
 */
package com.selnotia.chart.render.shape;

import com.selnotia.math.ByteConverter;
import com.selnotia.style.BaseFlags;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;
import com.selnotia.util.MutableArray;

/**
 * Utility class to render shapes to a RenderContext.
 *
 */
public class ShapeBuilder {

  private Settings settings;
  private ShapeListener observer;
  private RenderContext graphics;
  private MutableArray vertices;
  private Shading shading;
  /**
   * Reused two-point buffers for drawSegment, so each segment call overwrites the previous
   * coordinates.
   */
  private int[] xCoords = new int[2];
  private int[] yCoords = new int[2];

  public ShapeBuilder() {
    settings = new Settings();
    vertices = new MutableArray(Vertex.class);
    // The three vertex slots are created up front, and getPoint returns the same object for an
    // index on every call.
    vertices.reallocate(3, true);
    for (int i = 0; i < 3; i++)
      vertices.putElement(i, new Vertex());
  }

  public RenderContext getGraphics() {
    return graphics;
  }

  public Vertex getPoint(int index) {
    return (Vertex) vertices.getOrNull(index);
  }

  public Vertex setPoint(int index, Vertex vertex) {
    Vertex current = getPoint(index);
    current.copyFrom(vertex);
    return current;
  }

  public Vertex setPointCoords(int index, float x, float y, float z) {
    Vertex current = getPoint(index);
    current.set(x, y, z);
    return current;
  }

  public Settings getSettings() {
    return settings;
  }

  public boolean hasGraphics() {
    return graphics != null;
  }

  public void setGraphics(RenderContext dc3000) {
    graphics = dc3000;
  }

  public void setShading(Shading shading) {
    this.shading = shading;
  }

  public Vertex addPoint(Vertex vertex) {
    Vertex current = setPoint(0, vertex);
    settings.add(current);
    return current;
  }

  public Vertex addPointCoords(float x, float y, float z) {
    Vertex current = setPointCoords(0, x, y, z);
    settings.add(current);
    return current;
  }

  public float getShadeAt(Vertex vertex) {
    return getShadeAtCoords(vertex.x, vertex.y, vertex.z);
  }

  public float getShadeAtCoords(float x, float y, float z) {
    Vertex vertex = setPointCoords(0, x, y, z);
    return settings.weigh(vertex);
  }

  void applyShading(Face face) {
    if (face.isEnabled()) {
      // Disabled faces draw nothing; enabled faces are shaded only when shading is enabled and the
      // current observer is active, and are drawn either way.
      if (isShadingEnabled() && observer.isActive())
        shadeFace(face);
      drawMesh(face.getPoints());
    }
  }

  short getGraphicsType() {
    return graphics.getLineStyle();
  }

  void drawMesh(PointList pl) {
    graphics.drawBlockChecked(pl);
  }

  /**
   * Edges by point index: A joins 0-1, B joins 0-3, C joins 1-2 and D joins 3-2.
   */
  void drawSideA(PointList triangle) {
    drawSegment(triangle, 0, 1);
  }

  void drawSideB(PointList triangle) {
    drawSegment(triangle, 0, 3);
  }

  void drawSideC(PointList triangle) {
    drawSegment(triangle, 1, 2);
  }

  void drawSideD(PointList triangle) {
    drawSegment(triangle, 3, 2);
  }

  private void drawSegment(PointList triangle, int index1, int index2) {
    xCoords[0] = triangle.xs[index1];
    yCoords[0] = triangle.ys[index1];
    xCoords[1] = triangle.xs[index2];
    yCoords[1] = triangle.ys[index2];

    graphics.drawPolyPoints(xCoords, yCoords, 2);
  }

  void setMode(short mode) {
    graphics.setLineStyle(mode);
  }

  void beginPath() {
    graphics.beginGroup();
  }

  void endPath() {
    graphics.endGroup();
  }

  void setObserver(ShapeListener observer) {
    // The observer prepares the builder before attaching to it; shadeFace prepares it again before
    // each colour scaling.
    this.observer = observer;
    observer.prepare(this);
    observer.attach(this);
  }

  private IndexedPalette getPalette() {
    return graphics.getDocument();
  }

  /**
   * Scales the face's foreground and background colours by the light weight of its normal.
   *
   * @param face a face.
   */
  private void shadeFace(Face face) {
    Vertex normalVector = face.computeVertex(this, true);
    float weight = computeShade(normalVector);
    // Preparation runs before the target's colours are read, so scaling starts from the state it
    // leaves.
    observer.prepare(this);
    BaseFlags flags = graphics.getTarget();
    flags.setForeground(scaleColor(flags.getForeground(), weight));
    flags.setBackground(scaleColor(flags.getBackground(), weight));
  }

  private boolean isShadingEnabled() {
    return shading != null && shading.isEnabled();
  }

  /**
   * Sums the base shade and the positive weighted contribution of each light layer, clamped to [0, 1].
   *
   * @param normalVector a face or vertex normal vector.
   * @return a weight scalar for the vertex.
   */
  private float computeShade(Vertex normalVector) {
    float shade = shading.getBase();
    int layerCount = shading.getLayerCount();
    for (int i = 0; i < layerCount; i++) {
      ShadingLayer light = shading.getLayer(i);
      float weight = light.getVertexWeight().weigh(normalVector);
      // Example: base 0.3 plus one layer of weight 0.8 whose normal weight is 0.5 gives 0.7; a
      // layer whose weight is zero or below adds nothing, and totals above 1 are clamped.
      if (weight > 0)
        shade += weight * light.getWeight();
    }
    return  (float) ByteConverter.clamp(0.0, shade, 1.0);
  }

  private int scaleColor(int color, float weight) {
    IndexedPalette palette = getPalette();
    int prgbColor = palette.getColor(color);
    // Each channel is scaled and truncated, so weight 0.5 turns a red of 255 into 127; weight 1
    // keeps the colour, and weight 0 gives all-zero channels.
    return IndexedPalette.rgb((int) (weight * IndexedPalette.getRed(prgbColor)),
                              (int) (weight * IndexedPalette.getGreen(prgbColor)),
                              (int) (weight * IndexedPalette.getBlue(prgbColor)));
  }
  
}
