/*
 * Draws a pie series along with a second plot, the BarSeriesPainter in labels, which is bound to
 * the same series. It can also draw two leader lines between them. Layout and drawing calls go to
 * both plots. Point indices first cover this pie's slices and then the second plot's. drawLabels
 * draws the pie, then the second plot, then fits the leader lines between the pie's last slice and
 * the second plot's area. That box and total must therefore be current before the lines are
 * placed. attachSeries creates, reuses or drops the leader lines to match the series-lines
 * setting.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

/**
 * Pie series implementation. 
 *
 */
class PieSeries extends SeriesPlot {

	/**
	 * Secondary plot
	 */
	private BarSeriesPainter labels;

	/**
	 * Lines connecting the plots, or null
	 */
	private LineSegment leaderLines;

	/**
	 * Pie series implementation.
	 */
	PieSeries(PlotRenderer r) {
		super(r);
		labels = new BarSeriesPainter(r, this);
	}

	/**
	 * Updates the layout rectangle
	 */
	@Override
	public void applyLayout(Box area) {
		super.applyLayout(area);
		labels.applyLayout(area);
	}

	@Override
	public boolean acceptsSeries(SeriesData series) {
		return series.getChartType() == 10;
	}

	public BarSeriesPainter getLabels() {
		return labels;
	}

	/**
	 * Renders segments
	 */
	@Override
	public void applyDrawing(RenderContext target) {
		super.applyDrawing(target);
		labels.applyDrawing(target);
	}

	@Override
	public int getPointCount() {
		// The count covers both plots, matching the index split used by getPoint.
		return getSliceCount() + labels.getSliceCount();
	}

	public PointEntry getPoint(int index) {
		// With 5 pie slices, index 3 is this pie's fourth entry and index 6 is the second plot's
		// entry 1.
		return index < getSliceCount() ? getPointEntry(index) : labels.getPointEntry(index
				- getSliceCount());
	}

	/**
	 * Gets the label shape of the point at index
	 */
	@Override
	public ChartShape getPointLabel(int pointIndex) {
		PointEntry p = getPoint(pointIndex);
		return p != null ? p.label : null;
	}

	/**
	 * Gets the startAngle for the series
	 * 
	 * @return int
	 */
	@Override
	public int getStartAngle() {
		// Returns half the sweep of the last point. A value of 25 out of a total of 100 sweeps 90
		// degrees, giving 45. A zero or negative total gives 180, and a blank point gives 0. The
		// cast truncates before halving, so 91.8 becomes 91 and then 45.
		DataPoint p = getLastPoint();
		double min = 0.0D;
		if (!p.isBlank()) {
			if (this.plotArea.total > 0.0D) {
				min = 360D * (p.getValue() / this.plotArea.total);
			} else {
				min = 360D;
			}
		}
		return (int) min / 2;
	}

	@Override
	int countVisiblePoints() {
		int count = 0;
		// Counts printable labels in both plots, walking each from its last slice down to index 0.
		for (int i = getSliceCount(); i-- > 0;) {
			ChartShape leaderLine = getPointLabel(i);
			if (leaderLine.isPrintable()) {
				count++;
			}
		}
		for (int j = labels.getSliceCount(); j-- > 0;) {
			ChartShape leaderLine = labels.getPointLabel(j);
			if (leaderLine.isPrintable()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Attaches a series to the panel
	 */
	@Override
	public void attachSeries(SeriesData series) {
		super.attachSeries(series);
		labels.bindSeries(series, false);
		// leader lines
		ValidationException val = getSettings().getSeriesLines();
		// An existing LineSegment is reused. setCount(2) reserves the two segments, indices 0 and
		// 1, which drawLabelLines fills.
		if (val.isEnabled()) {
			if (!hasLeaderLines()) {
				this.leaderLines = new LineSegment(renderer);
			}
			this.leaderLines.setValidation(val);
			this.leaderLines.setCount(2);
		} else {
			if (hasLeaderLines()) {
				this.leaderLines.clear();
				this.leaderLines = null;
			}
		}
	}

	/**
	 * Draws the slices and the secondary plot, and places the leader lines
	 */
	@Override
	public void drawLabels(RenderContext target) {

		AbstractLabelGroup ts = getLabelGroup();
		// An empty label group stops here, so neither plot is drawn and the leader lines keep
		// their previous positions.
		if (ts.width <= 0 || ts.height <= 0) {
			return;
		}

		// Draw the segments
		drawSlices(target);
		labels.drawLabels(target);
		drawLabelLines();

	}

	/**
	 * Draws leader lines
	 */
	@Override
	void drawLeaderLines(RenderContext target) {
		if (isDrawable() && hasLeaderLines()) {
			// The lines are drawn between beginPaint and endPaint on the same target.
			beginPaint(target);
			leaderLines.draw(target);
			endPaint(target);
		}
	}

	private Pattern getOwnerLayer() {
		return labels.plotArea;
	}

	private DataPoint getLastPoint() {
		return points.get(points.size() - 1);
	}

	private boolean hasLeaderLines() {
		return leaderLines != null;
	}

	// Render pie shape and update layout rectangle
	private void drawSlices(RenderContext r) {
		plotArea.prepare(r);
		getLayout().arrange(plotArea, r);
		Box b = plotArea.box;

		// Scale the shape fit the frame, and center it in the frame
		int hscale = getSettings().getSecondPieSize();
		// The shape becomes a square on the shorter side, shrunk when pieSize is over 100, and
		// centered along both axes. Example: height 200 with pieSize 150 gives a side of 133
		// and moves originY by 33.
		boolean horz = b.height < b.width;
		int halfWidth = horz ? b.height : b.width;
		if (hscale > 100) {
			halfWidth = (halfWidth * 100) / hscale;
		}
		if (horz) {
			b.setBounds(b.originX - (halfWidth - b.width) / 2, b.originY - (halfWidth - b.height) / 2, halfWidth, halfWidth);
		} else {
			b.setBounds(b.originX - (halfWidth - b.width) / 2, b.originY - (halfWidth - b.height) / 2, halfWidth, halfWidth);
		}

		// After all slices are painted, the final slice, the one the leader lines start from, is
		// painted again with a last argument of 0.0. This only happens when the second plot has a
		// positive total.
		paintSlices(r, true);
		if (getOwnerLayer().total > 0.0) {
			paintSlice(r, this.getSliceShape(getSliceCount() - 1), getSliceOutline(getSliceCount() - 1), 0.0D);
		}
	}

	// Positions the two leader lines between the plots
	private void drawLabelLines() {
		if (hasLeaderLines()) {
			Box b = plotArea.box;
			SliceOutline leaderLine = getSliceOutline(getSliceCount() - 1);
			Pattern ownerLayer = getOwnerLayer();
			// When the second plot has no positive total, or the last slice lies horizontally
			// within the second plot's box, both lines collapse to the pie centre at zero length.
			// This return comes before any points are borrowed, so there is nothing to release.
			if (!(getOwnerLayer().total > 0.0D)
					|| (leaderLine.getBounds().originX >= ownerLayer.box.originX && leaderLine
							.getBounds().getRight() <= ownerLayer.box.getRight())) {
				int leadX = b.getCenterX();
				int leadY = b.getCenterY();
				leaderLines.setRect(0, leadX, leadY, leadX, leadY);
				leaderLines.setRect(1, leadX, leadY, leadX, leadY);
				return;
			}
			// Four pooled points are borrowed here and handed back together by releasePoints(4) at
			// the end.
			Point p1 = renderer.borrowPoint();
			Point p2 = renderer.borrowPoint();
			Point p3 = renderer.borrowPoint();
			Point p4 = renderer.borrowPoint();
			// The outline's second and last vertices are the default start points. They are saved
			// so they can be restored when a computed start falls outside the slice.
			int savedX1 = leaderLine.xs[1];
			int savedX2 = leaderLine.xs[leaderLine.count - 1];
			int savedY1 = leaderLine.ys[1];
			int savedY2 = leaderLine.ys[leaderLine.count - 1];
			// True when the slice begins left of the second plot. This picks which side each line
			// attaches to.
			boolean anchoredLeft = leaderLine.getBounds().originX < ownerLayer.box.originX;

			p1.x = savedX1;
			p3.x = savedX2;
			p1.y = savedY1;
			p3.y = savedY2;

			// In bar style the ends go to the second plot's near edge, left when anchoredLeft and
			// right otherwise, at its top (p2) and bottom (p4). Otherwise p2 targets the box
			// centre and p4 the bottom.
			p2.x = p4.x = isBarStyle() ? (anchoredLeft ? ownerLayer.box.originX : ownerLayer.box.getRight())
					: ownerLayer.box.getCenterX();
			p2.y = isBarStyle() ? ownerLayer.box.originY : ownerLayer.box.getCenterY();
			p4.y = ownerLayer.box.getBottom();

			BarSeriesPainter bars = getLabels();
			int ratio = bars.getFormat().getHoleSize();
			int p1X = leaderLine.xs[0];
			int p1Y = leaderLine.ys[0];

			// A positive hole ratio shrinks the pie radius by ratio/(ratio + 100) of the half
			// width; for half width 100 and ratio 50 that is 100 - 5000/150 = 67.
			int outerRadius = ratio <= 0 ? b.getHalfWidth() : b.getHalfWidth() - (ratio * b.getHalfWidth()) / (ratio + 100);
			if (isBarStyle()) {
				// When vertex 0 lies outside the second plot horizontally, both lines are
				// recomputed from it. Otherwise all four points collapse to the pie centre.
				if (!(leaderLine.xs[0] >= ownerLayer.box.originX && leaderLine.xs[0] <= ownerLayer.box
						.getRight())) {
					//note for simplicity, p2 and p4 just move to the center but still connect original p1 and p3
					LabelGeometry.computeLinePoints(p1X, p1Y, p2.x, p2.y, outerRadius, 0, anchoredLeft, p1, p2);
					LabelGeometry.computeLinePoints(p1X, p1Y, p4.x, p4.y, outerRadius, 0, !anchoredLeft, p3, p4);
					// restore if not inside
					if (!leaderLine.getBounds().containsPoint(p1.x, p1.y) 
							|| !leaderLine.getBounds().containsPoint(p3.x, p3.y)) {
						p1.x = savedX1;
						p3.x = savedX2;
						p1.y = savedY1;
						p3.y = savedY2;
					}
				}else{
					int leadX = b.getCenterX();
					int leadY = b.getCenterY();
					p4.x = leadX;
					p2.x = leadX;
					p3.x = leadX;
					p1.x = leadX;
					p4.y = leadY;
					p2.y = leadY;
					p3.y = leadY;
					p1.y = leadY;
				}
			} else {

				int leadX = ownerLayer.box.getCenterX();
				int leadY = ownerLayer.box.getCenterY();
				int innerRadius = ratio <= 0 ? ownerLayer.box.getHalfWidth() : ownerLayer.box
						.getHalfWidth()
						- (ratio * ownerLayer.box.getHalfWidth()) / (ratio + 100);
				// A slice reaching past the second plot's right edge keeps its saved start
				// vertices and only aims them at the inner radius.
				if (leaderLine.getBounds().getRight() > ownerLayer.box.getRight()) {
					//note for simplicity, p2 and p4 just move to the origin center but still connect original p1 and p3
					LabelGeometry.computeLinePoints(p1.x, p1.y, leadX, leadY, 0, innerRadius, anchoredLeft, p1, p2);
					LabelGeometry.computeLinePoints(p3.x, p3.y, leadX, leadY, 0, innerRadius, !anchoredLeft, p3, p4);
				}else{
					LabelGeometry.computeLinePoints(p1X, p1Y, leadX, leadY, outerRadius, innerRadius,anchoredLeft, p1, p2);
					LabelGeometry.computeLinePoints(p1X, p1Y, leadX, leadY, outerRadius, innerRadius,!anchoredLeft, p3, p4);
					// restore if not inside
					if (!leaderLine.getBounds().containsPoint(p1.x, p1.y) 
							|| !leaderLine.getBounds().containsPoint(p3.x, p3.y)) {
						p1.x = savedX1;
						p3.x = savedX2;
						p1.y = savedY1;
						p3.y = savedY2;
						//then start point also from inner 
						LabelGeometry.computeLinePoints(p1.x, p1.y, leadX, leadY, 0, innerRadius, anchoredLeft, p1, p2);
						LabelGeometry.computeLinePoints(p3.x, p3.y, leadX, leadY, 0, innerRadius, !anchoredLeft, p3, p4);
					}
				}
				
				// angle1 gets 360 added while angle2 does not. The loop sums each slice's sweep
				// from the start angle; the earlier return guarantees a positive total here. A
				// range crossing 360 is shifted down, so start 350 with a sweep of 20 becomes -10
				// to 10.
				if (getFormat().isSliceAligned()) {
					double angle1 = LabelGeometry.computeAngle(p2.x, p2.y, leadX, leadY)
							+ 360.0D;
					double angle2 = LabelGeometry.computeAngle(p4.x, p4.y, leadX, leadY);
					double startAngle = bars.getStartAngle();
					SliceValues offsets = bars.getOffsets(false);
					for (int i = 0; i < bars.getSliceCount(); i++) {
						double sweep = 360.0D * (offsets.get(i).getAmount() / ownerLayer.total);
						double sliceAngle = startAngle;
						double extentAngle = startAngle + sweep;
						if (sliceAngle >= 360.0D) {
							sliceAngle %= 360.0D;
							extentAngle %= 360.0D;
						}
						if (extentAngle >= 360.0D) {
							sliceAngle -= 360.0D;
							extentAngle %= 360.0D;
						}
						// Snapping only happens for a hole or an exploded slice. It aims the ends
						// at the matching slice's vertex 0 and falls back to that slice's outline
						// vertices when the end lies outside the slice bounds.
						if (ratio > 0 || bars.getPointAt(i).getExplosion() > 0) {
							boolean inRange1 = false;
							if (angle1 >= sliceAngle && angle1 <= extentAngle) {
								SliceOutline slice = bars.getSliceOutline(i);
								//now set to slice point
								LabelGeometry.computeLinePoints(p1.x, p1.y, slice.xs[0], slice.ys[0],0,innerRadius, anchoredLeft,p1, p2);
								inRange1 = true;
								if (!slice.getBounds().containsPoint(p2.x,p2.y)) {
									p2.x = anchoredLeft ? slice.xs[1] : slice.xs[slice.count - 1];
									p2.y = anchoredLeft ? slice.ys[1] : slice.ys[slice.count - 1];
								}
							}
							if (angle2 >= sliceAngle && angle2 <= extentAngle) {
								SliceOutline slice = bars.getSliceOutline(i);
								//now set to slice point
								LabelGeometry.computeLinePoints(p3.x, p3.y, slice.xs[0], slice.ys[0],0, innerRadius,!anchoredLeft, p3, p4);
								if (!slice.getBounds().containsPoint(p4.x,p4.y)) {
									p4.x = anchoredLeft && !inRange1 ? 
											slice.xs[slice.count - 1] : slice.xs[1];
									p4.y = anchoredLeft && !inRange1? 
											slice.ys[slice.count - 1] : slice.ys[1];
								}
							}
						}
						startAngle += sweep;
					}
				}
			}
			leaderLines.setRect(0, p1.x, p1.y, p2.x, p2.y);
			leaderLines.setRect(1, p3.x, p3.y, p4.x, p4.y);
			renderer.releasePoints(4);
		}
	}

}
