package com.selnotia.drawing;

import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.PathBuilder;
import com.selnotia.graphics.Transform;
import com.selnotia.render.DrawContext;

/**
 * A canvas that shapes and printed pages are drawn on: colors as 0xRRGGBB, a line style, a
 * transform, and the zoom (in percent) and resolution (dots an inch) that turn twips into
 * device units. The device that draws hands it in.
 */
public interface Graphics extends Canvas {

	DrawContext getContext();

	Transform getTransform();

	int getZoom();

	int getDpi();

	void setLineColor(int rgb);

	void setFillColor(int rgb);

	void setLineStyle(LineStyle style);

	/**
	 * Fills the closed path with the fill color and outlines it with the line color.
	 */
	void drawPolygon(PathBuilder path);

	void drawPolyline(int[] xPoints, int[] yPoints, int count);

	/**
	 * Fills and outlines the arc of the ellipse in the box, angles in degrees.
	 */
	void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
}
