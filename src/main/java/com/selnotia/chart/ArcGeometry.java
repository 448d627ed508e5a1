package com.selnotia.chart;

import com.selnotia.style.Point;
import com.selnotia.style.PointQuad;

/**
 * Where the label of a slice stands against its circle: the angle of the middle of the slice, the
 * point of the arc the label belongs to, and the leader line from the label to that point. A
 * label moved by hand keeps its move in thousandths of the width of the circle.
 */
class ArcGeometry
{
	private final ArcShape shape;

	/**
	 * The angle of the middle of the slice, in degrees clockwise from the right of the circle.
	 */
	double angle;

	private int arcX;

	private int arcY;

	ArcGeometry(ArcShape shape)
	{
		this.shape = shape;
	}

	/**
	 * Moves the label by the offset its layout keeps.
	 */
	void translate(PageLayout layout, int centerX, int centerY, int width)
	{
		Point offset = layout.getOffset();
		if (width > 0 && (offset.x != 0 || offset.y != 0))
			shape.translate(offset.x * width / 1000, offset.y * width / 1000);
	}

	/**
	 * Keeps the move of the label from where it was placed in its layout.
	 */
	void untranslate(PageLayout layout, int centerX, int centerY, int width)
	{
		if (width <= 0 || layout.isLayoutValid())
			layout.setOffset(0, 0);
		else
			layout.setOffset((shape.originX - shape.anchorX) * 1000 / width, (shape.originY - shape.anchorY) * 1000 / width);
	}

	/**
	 * Takes the point of the arc the label belongs to.
	 */
	void update(short position, int centerX, int centerY, int x, int y)
	{
		arcX = x;
		arcY = y;
	}

	void setSelected(int x, int y, boolean selected)
	{
		shape.setFlagged(selected);
	}

	/**
	 * Puts the leader line from the point (x, y) of the label to the point of the arc into the
	 * quad.
	 */
	void updateQuad(int x, int y, boolean toPoint, int pointX, int pointY, Pattern ring, PointQuad quad)
	{
		if (toPoint)
			quad.setRect(x, y, pointX, pointY);
		else
			quad.setRect(x, y, arcX, arcY);
	}

	/**
	 * Points the leader line of the label at the point of the arc, from the side of the label
	 * that faces the centre of the circle.
	 */
	void moveTo(int x, int y, int centerX, int centerY, int width, int height)
	{
		if (!shape.isHasDrawable())
			return;
		int fromX = arcX < shape.originX ? shape.originX : arcX > shape.getRight() ? shape.getRight() : arcX;
		int fromY = arcY < shape.originY ? shape.originY : arcY > shape.getBottom() ? shape.getBottom() : arcY;
		shape.drawable.setRect(fromX, fromY, arcX, arcY);
	}
}
