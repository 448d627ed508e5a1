package com.selnotia.drawing;

import com.selnotia.h.Workbook;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.PointList;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;

/**
 * Render target that drawing shapes are painted on: it draws on a java.awt Graphics2D as
 * AwtRenderContext does, and has a resolution, a paint mode and a transform; the shape operations
 * below belong to the device that implements it.
 */
public abstract class Canvas extends com.selnotia.AwtRenderContext {

	private final int resolution;

	private short paintMode;

	private boolean paintSuspended;

	/**
	 * @param resolution pixels per inch of the device
	 */
	protected Canvas(int resolution) {
		this.resolution = resolution;
	}

	public int getResolution() {
		return resolution;
	}

	/**
	 * Zoom in percent.
	 */
	public int getZoom() {
		return getZoomPercent();
	}

	public Workbook getWorkbook() {
		return getSheet();
	}

	/**
	 * Sets the paint mode and returns the one it replaces, so that it can be put back.
	 */
	public short setPaintMode(short mode) {
		short previous = paintMode;
		paintMode = mode;
		return previous;
	}

	public short getPaintMode() {
		return paintMode;
	}

	public boolean isPaintSuspended() {
		return paintSuspended;
	}

	public void setPaintSuspended(boolean suspended) {
		paintSuspended = suspended;
	}

	public abstract DrawingEffect getTransform();

	public abstract void setTransform(DrawingEffect transform);

	public abstract void translate(int dx, int dy);

	public abstract void setFillColor(RgbColor color);

	public abstract void setLineColor(RgbColor color);

	public abstract void setLineStyle(ShapeStyle style);

	public abstract void drawPolyline(int[] xPoints, int[] yPoints, int count);

	public abstract void fillPolygon(PointList points);

	public abstract void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
}
