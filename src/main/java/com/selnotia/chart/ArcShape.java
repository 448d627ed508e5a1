/*
 * Places one point label around a circular plot and hands its leader-line geometry to a
 * LeaderRouter, which also holds the label's angle. drawArc is the main entry: from a frame and an
 * angle it finds the point on the circle, offsets the label there, lays out the leader, moves the
 * shape and stores the angle. drawArc stores drawX and drawY, which onResize, onSelectionChanged
 * and onUpdate then reuse. translate, untranslate and moveTo hand the router the plot area's
 * centre and width as the circle.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.PointList;
import com.selnotia.style.PointQuad;
import com.selnotia.style.RenderContext;

public class ArcShape extends ChartShape {

	// geometry helper
	private LeaderRouter arcGeometry = new LeaderRouter(this);

	/**
	 * Point on the circle computed by drawArc; it is also returned as the shape's offset.
	 */
	int drawX;
	int drawY;

	// in case use fixed positions
	boolean fixed = false;

	public ArcShape(PlotRenderer c, PointEntry owner) {
		super(c, owner);
	}

	@Override
	public double getRotation() {
		return arcGeometry.angle;
	}

	/**
	 * Returns a height, and only for chart type 10 (the type PieSeries accepts) with labels
	 * enabled; otherwise 0. It falls back to the ascent plus descent when the context height is
	 * below them.
	 */
	public int measureWidth(RenderContext rc) {
		int height = 0;
		if (isArcSeries()) {
			this.getDrawStyle().applyTo(rc, zOrder);
			height = rc.getHeight();
			if (height < rc.getAscent() + rc.getDescent())
				height = rc.getAscent() + rc.getDescent();
		}
		return height;
	}

	@Override
	public int getOffsetX() {
		return drawX;
	}

	@Override
	public int getOffsetY() {
		return drawY;
	}

	@Override
	public void translate(PageLayout map) {
		Box b = getArcBounds();
		arcGeometry.applyTrack(map, b.getCenterX(), b.getCenterY(), b.width);
	}

	@Override
	public void untranslate(PageLayout map) {
		Box b = getArcBounds();
		arcGeometry.trackAngle(map, b.getCenterX(), b.getCenterY(), b.width);
	}

	@Override
	public void applyFormat(Box bar, boolean shade) {
		// The radius is half the bar width plus a fifteenth of the width, so the label sits just
		// outside the circle; for width 150 that is 75 + 10 = 85.
		if (!fixed) {
			int c = bar.getHalfWidth();
			c = c + bar.width / 15;
			this.originX = (int) (bar.getCenterX()
					+ LabelGeometry.polarX(c, arcGeometry.angle) + 0.5);
			// Subtracting half the height centres the label vertically on the polar point.
			this.originY = (int) (bar.getCenterY()
					+ LabelGeometry.polarY(c, arcGeometry.angle) + 0.5) - this.getHalfHeight();
			// With shade false the label is shifted left by its full width, so its right edge
			// meets the point.
			if (!shade) {
				this.originX -= this.width;
			}
			this.redraw();
		}
	}

	@Override
	public void onResize(Box area) {
		int c = area.getHalfWidth();
		int ox = area.getCenterX();
		int oy = area.getCenterY();
		// Reuses drawX and drawY from the last drawArc call, so the label keeps its point while
		// the frame size changes.
		LabelGeometry.offsetLabelAngled(this, drawX, drawY, ox, oy, c,
				arcGeometry.angle);
		if (isVisible()) {
			arcGeometry.layoutByStyle(this.getFillColor(), ox, oy, drawX,
					drawY);
			this.redraw();
		} else {
			this.updateLayout();
		}
		this.moveTo(drawX, drawY);
	}

	public void drawArc(RenderContext target, Box frame, double angle) {
		if (isPrintable()) {
			int c = frame.getHalfWidth();
			int ox = frame.getCenterX();
			int oy = frame.getCenterY();
			drawX = (int) (ox + LabelGeometry
					.polarX(c, angle) + 0.5);
			drawY = (int) (oy + LabelGeometry.polarY(c, angle) + 0.5);
			LabelGeometry.offsetLabelAngled(this, drawX, drawY, ox, oy, c, angle);
			this.anchorX = this.getCenterX();
			this.anchorY = this.getCenterY();
			if (isVisible()) {
				arcGeometry.layoutByStyle(this.getFillColor(), ox, oy, drawX,
						drawY);
				this.redraw();
			} else {
				this.updateLayout();
			}
			this.moveTo(drawX, drawY);
			// The angle is kept in the range below 270 by wrapping larger values down: 300 is
			// stored as -60, while 269 stays as is.
			arcGeometry.angle = angle < 270.0D ? angle : angle - 360D;
		}
	}

	@Override
	public boolean isAnchored() {
		return true;
	}

	void drawPolygon(RenderContext target, PointList pol) {
		if (isPrintable()) {
			drawInitial(target);

			// Takes the outline vertices at 75% and 25% of the vertex count and centres the label
			// on their midpoint; with 8 vertices these are indices 6 and 2.
			int x1 = pol.xs[(pol.count * 75) / 100];
			int y1 = pol.ys[(pol.count * 75) / 100];
			int x2 = pol.xs[(pol.count * 25) / 100];
			int y2 = pol.ys[(pol.count * 25) / 100];
			int cx = (x1 + x2) * 50 / 100;
			int cy = (y1 + y2) * 50 / 100;
			this.originX = cx - this.getHalfWidth();
			this.originY = cy - this.getHalfHeight();
			this.anchorX = this.getCenterX();
			this.anchorY = this.getCenterY();
			if (isVisible()) {
				this.redraw();
			} else {
				this.updateLayout();
			}
			this.moveTo(cx, cy);
		}
	}

	@Override
	public void onSelectionChanged(boolean delta) {
		arcGeometry.moveEndpoint(drawX, drawY, delta);
	}

	@Override
	public void onUpdate(boolean point, int x, int y, PointQuad qi) {
		arcGeometry.routeSegment(drawX, drawY, point, x, y,
				((SeriesPlot) owner.series).plotArea, qi);
	}

	@Override
	public void moveTo(int x, int y) {
		super.moveTo(x, y);
		if (fixed) {
			// In fixed mode the drawable collapses to the single point (x, y), but only when the
			// label's centre lies left of x or the label is visible.
			if (isHasDrawable()) {
				if (this.getCenterX() < x || isVisible())
					drawable.setRect(x, y, x, y);
			}
		} else {
			// Otherwise the router follows the move, using the plot area box's centre and its
			// width as both size arguments.
			Box b = getArcBounds();
			arcGeometry.moveToward(x, y, b.getCenterX(),
					b.getCenterY(), b.width, b.width);
		}
	}

	private Box getArcBounds() {
		return ((SeriesPlot) getParentChart())
				.plotArea.box;
	}

	private boolean isArcSeries() {
		return getParentChart().getSettings().getChartType() == 10
				&& getParentChart().getSettings().isLabelEnabled();
	}
}
