/*
 * Places an axis of a radar plot in 3D space and projects its label and tick positions into window
 * points. The axis keeps its extent as a Segment. fillBox fills that segment from the chart's
 * origin and corner vertices and projects it. Each placement method then works the same way: it
 * takes a vertex from the chart, lets a subclass set the axis coordinate (setCoord, with steps
 * from getStep, toPixels or getOffset), and projects the vertex through chart.toPoint.
 * computeAngle sets the primary flag, which sizeOf and paintLeftAndRight read, so it has to run
 * before them.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.Border;
import com.selnotia.chart.LayoutNode;
import com.selnotia.chart.hull.render.Gradient;
import com.selnotia.chart.render.shape.Face;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.hull.render.Segment;
import com.selnotia.chart.render.shape.Vertex;
import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.math.Geometry;

public abstract class AxisLabelRenderer extends LayoutNode {
	/**
	 * The owning plot: the source of vertices, anchors, scales, label alignment and the projection
	 * to window coordinates.
	 */
	RadarPlot chart;

	/**
	 * Set while the axis runs at an angle that makes its labels primary; see computeAngle.
	 */
	boolean primary;

	/**
	 * The labels turn to the left and to the right of the axis.
	 */
	boolean leftFlag;

	boolean rightFlag;

	// --------------------------------------------------------------------------
	AxisLabelRenderer(RadarPlot chart) {
		// The node hangs under the plot's parent rather than under the plot itself.
		super(chart.parent);
		this.chart = chart;
	}

	// --------------------------------------------------------------------------
	abstract float getOffset(int i, int area);

	// --------------------------------------------------------------------------
	abstract void setCoord(Vertex vertex, float scale);

	// --------------------------------------------------------------------------
	@Override
	public CornerRect createBounds() {
		// getRange2 casts bounds to Segment, so this must keep returning a Segment or fillBox,
		// getStart and getEnd will fail.
		return new Segment();
	}

	// --------------------------------------------------------------------------
	abstract void setDirection(boolean positive);

	// --------------------------------------------------------------------------
	@Override
	public Border createBorder() {
		return new Border(this);
	}

	// --------------------------------------------------------------------------
	abstract void prepareSettings(ShapeBuilder rs);

	// --------------------------------------------------------------------------
	@Override
	public void placeDouble(Point a, Point b, double lineWidth, boolean isRightOrBottom) {
		// Converts a line width in chart units to pixels through the subclass, then draws like
		// placeInt.
		drawAt(a, b, toPixels(lineWidth), isRightOrBottom);
	}

	// --------------------------------------------------------------------------
	abstract float toPixels(double value);

	// --------------------------------------------------------------------------
	@Override
	public void placeInt(Point a, Point b, int oldMode, boolean isRightOrBottom, boolean secondary) {
		drawAt(a, b, getStep(oldMode, secondary), isRightOrBottom);
	}

	abstract float getStep(int oldMode, boolean secondary);

	// --------------------------------------------------------------------------

	private void drawAt(Point a, Point b, float lineWidth, boolean isRightOrBottom) {
		Vertex start = chart.createVertex();
		// Right or bottom lines start from the positive scale's forward gradient, and the others
		// from the negative scale's backward gradient.
		Gradient gradient = isRightOrBottom ? this.getPositiveRef().getForward() : getNegativeRef().getBackward();
		start.setLocation(gradient.getOrigin());
		// One vertex is reused for both ends: a is projected from it here, before the vertex moves
		// to the far end and b is projected from it.
		positionAt(start, a, lineWidth);
		start.setLocation(locate(gradient, isRightOrBottom));
		positionAt(start, b, lineWidth);
	}

	// --------------------------------------------------------------------------
	abstract Vertex locate(Face gradient, boolean isRightOrBottom);

	// --------------------------------------------------------------------------
	@Override
	public void placeCoords(Point p, int w, int n) {
		// The offset is the subclass's position for item w of n.
		float offset = getOffset(w, n);

		Vertex vertex = newAnchor();
		// With a single cell, the anchor is pinned to the chart origin across the axis, so the
		// lone label sits on the axis line.
		if (getCellCount() == 1)
			alignTo(vertex);
		positionAt(vertex, p, offset);
	}

	// --------------------------------------------------------------------------
	public int getExtent(RenderContext c) {
		// The larger top/bottom padding plus the left/right share of the content size.
		return paintTopAndBottom(c) + paintLeftAndRight(c);
	}

	// --------------------------------------------------------------------------
	@Override
	public void adjustPoint(Point p) {
		// Borrows a pooled point for the projection, and the releasePoints(1) below returns it.
		// Only one component of p is replaced: x when flipped, y otherwise. This snaps p onto the
		// axis line and keeps its position along the axis.
		Point projected = context.borrowPoint();
		Vertex vertex = newAnchor();
		alignTo(vertex);
		toPoint(vertex, projected);
		if (flipped) {
			p.x = projected.x;
		} else {
			p.y = projected.y;
		}
		context.releasePoints(1);
	}

	// --------------------------------------------------------------------------
	@Override
	public void placeSpan(Point a, Point b, int oldMode, int newMode, short priority, boolean secondary) {
		// a is written from the anchor at the step for oldMode before placeSpanBase receives both
		// points.
		positionAt(newAnchor(), a, getStep(oldMode, secondary));
		placeSpanBase(a, b, oldMode, newMode, priority);
	}

	// --------------------------------------------------------------------------
	@Override
	public int getPaddingFor(RenderContext c, boolean horizontal) {
		// The same scaled height is returned for both directions, so horizontal does not change
		// the result here.
		return c.scaleHeight(50, false);
	}

	// --------------------------------------------------------------------------
	@Override
	public void sizeOf(RenderContext c, Point p) {
		// The rect and box come from the context's pools and are released at the end of the
		// method, so no return may be placed between obtaining and releasing them.
		IntRect valueBounds = context.obtainRect();
		Box plotArea = context.obtainBox();

		super.measureSize(c, valueBounds);

		// Adapt to the dimensions of the base plot.
		this.chart.fillPlotArea(plotArea);

		int padding = getPadding(c);

		// A primary axis puts p left of the plot area, or right of it when reversed, at the
		// vertical middle of the bounds. Otherwise p goes below the plot area, or above it when
		// reversed, at the horizontal middle. For example, with originX 100, padding 10 and
		// valueBounds.left 5, an unreversed primary axis gives p.x = 85.
		if (primary) {
			p.x = reversed ? plotArea.getRight() + padding + valueBounds.right : plotArea.originX - padding - valueBounds.left;
			p.y = (bounds.y1 + bounds.y2) / 2;
		} else {
			p.x = (bounds.x1 + bounds.x2) / 2;
			p.y = reversed ? plotArea.originY - padding - valueBounds.top : plotArea.getBottom() + padding + valueBounds.bottom;
		}

		context.releaseRect();
		context.releaseBox();
	}

	// --------------------------------------------------------------------------
	public int getLength() {
		// The absolute value keeps the length positive when the span runs backwards.
		return Math.abs(super.getSpan());
	}

	// --------------------------------------------------------------------------
	public int getAxisType() {
		return 2;
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean isAutoSpan() {
		return !owner.getPageSetup().isNone();
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean isEdge() {
		return chart.isCrossing(this);
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean isOwnerEnabled() {
		return owner.getPageSetup().isAutomatic();
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean isOuter() {
		return chart.isOpposite(this);
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean hasData() {
		return !owner.isPlotted();
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean hasSeries() {
		return owner.isConfigured();
	}

	// --------------------------------------------------------------------------
	// The axes of a plot form a single group, so each is an edge item of it.
	@Override
	public boolean isEdgeItem() {
		return true;
	}

	// --------------------------------------------------------------------------
	// Labels count as primary when the axis runs at an angle between 33 and
	// 147 degrees.
	boolean computeAngle() {
		// The angle is taken from end to start, shifted by 0.5 and made absolute before
		// truncation, and both limits are exclusive. For example, 45.6 becomes 46 and is primary,
		// while 33.4 becomes 33 and is not.
		int angle = (int) Math.abs(Geometry.angle(bounds.x2, bounds.y2, bounds.x1, bounds.y1) + 0.5);
		primary = angle > 33 && angle < 147;
		return primary;
	}

	// --------------------------------------------------------------------------
	int getFontSize() {
		return chart.getFontSize();
	}

	// --------------------------------------------------------------------------
	int paintLeftAndRight(RenderContext c) {
		int size = getContentSize();
		// Integer arithmetic truncates before the device conversion. Content size 250 gives 50 for
		// a primary axis and 75 otherwise, and size 7 gives 1 and 2.
		return c.toDeviceX(primary ? size * 20 / 100 : size * 30 / 100);
	}

	// --------------------------------------------------------------------------
	abstract float scaleWithFlag(double value, boolean end);

	// --------------------------------------------------------------------------
	abstract float scaleFloat(double coordinate);

	// --------------------------------------------------------------------------
	abstract float getStartValue();

	// --------------------------------------------------------------------------
	abstract float getEndValue();

	// --------------------------------------------------------------------------
	abstract float scaleOffset(double value);

	// --------------------------------------------------------------------------
	float getRange() {
		// The absolute value makes the result independent of the order of the start and end
		// values.
		return Math.abs(this.getEndValue() - this.getStartValue());
	}

	// --------------------------------------------------------------------------
	int paintTopAndBottom(RenderContext c) {
		// The result is 0 when neither side shows labels; otherwise it is the larger padding of
		// the visible sides.
		return Math.max(isLabelVisible(true) ? getPaddingFor(c, true) : 0, isLabelVisible(false) ? getPaddingFor(c, false) : 0);
	}

	// --------------------------------------------------------------------------
	Vertex getStart() {
		// Reads the segment that fillBox filled, so the value is only meaningful after fillBox has
		// run.
		return getRange2().start();
	}

	// --------------------------------------------------------------------------
	Vertex getEnd() {
		return getRange2().end();
	}

	// --------------------------------------------------------------------------
	ScaleSource getPositiveRef() {
		return chart.getPositiveScale(this);
	}

	// --------------------------------------------------------------------------
	short getLabelAlign(boolean b) {
		return chart.getLabelAlign(b);
	}

	// --------------------------------------------------------------------------
	ScaleSource getNegativeRef() {
		return chart.getNegativeScale(this);
	}

	// --------------------------------------------------------------------------
	Segment getRange2() {
		return (Segment) bounds;
	}

	// --------------------------------------------------------------------------
	boolean isPrimary() {
		return chart.isPrimary();
	}

	// --------------------------------------------------------------------------
	void fillBox(ShapeBuilder rs, boolean isPhantom) {
		// Builds the axis segment between the chart origin (saved) and its corner (box). A series
		// axis runs along z and is a single point in x and y. An axis that is itself flipped runs
		// along y, with x and z chosen by the label alignment. Any other axis runs along x at the
		// origin's y. The segment is then projected with rs and the direction handed to the
		// subclass.
		Vertex saved = chart.getOrigin();
		Vertex box = chart.getCorner();
		float cx1, cx2, cy1, cy2, cz1, cz2;

		short labelAlign = getLabelAlign(true);

		if (chart.isSeriesAxis(this)) {
			// Here the chart's flipped flag decides, not the axis's own flag, which the next
			// branch tests.
			if (chart.flipped) {
				cx1 = cx2 = labelAlign <= 4 ? box.x : saved.x;
				cy1 = cy2 = saved.y;
			} else {
				cx1 = cx2 = saved.x;
				cy1 = cy2 = saved.y;
			}
			cz1 = saved.z;
			cz2 = box.z;
		} else if (flipped) {
			cy1 = saved.y;
			cy2 = box.y;
			// Alignments 1 and 6 use the origin's x and the corner's z, 2 and 5 the reverse, 3 and
			// 8 both corner values, and any other value both origin values.
			switch (labelAlign) {
				case 1:
				case 6:
					cx1 = cx2 = saved.x;
					cz1 = cz2 = box.z;
					break;
				case 2:
				case 5:
					cx1 = cx2 = box.x;
					cz1 = cz2 = saved.z;
					break;
				case 3:
				case 8:
					cx1 = cx2 = box.x;
					cz1 = cz2 = box.z;
					break;
				default:
					cx1 = cx2 = saved.x;
					cz1 = cz2 = saved.z;
					break;
			}
		} else {
			cx1 = saved.x;
			cx2 = box.x;
			cy1 = cy2 = saved.y;
			// Alignments 3 through 6 keep the axis at the origin's depth, and all others move it
			// to the corner's depth.
			cz1 = cz2 = labelAlign >= 3 && labelAlign <= 6 ? saved.z : box.z;
		}

		Segment range = getRange2();
		// The coordinates are set before projecting, so the projection works on this call's
		// values.
		range.setCoords(cx1, cy1, cz1, cx2, cy2, cz2);
		range.project(rs);
		setDirection(isPhantom);
	}

	// --------------------------------------------------------------------------
	abstract float getSpan2();

	// --------------------------------------------------------------------------
	private void alignTo(Vertex v) {
		// Copies only the cross-axis coordinate of the origin (x when flipped, y otherwise) and
		// leaves the coordinate along the axis unchanged.
		Vertex origin = chart.getOrigin();
		if (flipped) {
			v.x = origin.x;
		} else {
			v.y = origin.y;
		}
	}

	// --------------------------------------------------------------------------
	private void positionAt(Vertex v, Point p, float n) {
		// The coordinate must be set before the projection, because toPoint reads the vertex as it
		// stands.
		setCoord(v, n);
		toPoint(v, p);
	}

	// --------------------------------------------------------------------------
	// Allocates an anchor location in the world for positioning labels relative
	// to the plot area.
	// --------------------------------------------------------------------------
	private Vertex newAnchor() {
		// The anchor is derived from the segment's start, so it depends on fillBox having set the
		// segment.
		return chart.createAnchor(getStart());
	}

	// --------------------------------------------------------------------------
	// Assigns the specified vertex location in windows coordinates.
	private void toPoint(Vertex v, Point p) {
		chart.toPoint(v, p);
	}
}
