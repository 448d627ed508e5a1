/*
 * Draws a band series as one filled outline. For each category, value1 gives x through the value
 * axis, and value0 and value2 give two y values through the category axis. The first y values fill
 * the point array forward from index 0 and the second ones backward from the end, so walking the
 * array goes out along one edge and back along the other. ConvexHull.buildHull then resolves
 * crossing edges and updateBounds computes the box. renderLayers hands the points and bounds to
 * the RadarSeries layer for drawing.
 */
package com.selnotia.chart.hull;

import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ColorSource;
import com.selnotia.chart.LabelVector;
import com.selnotia.chart.LabelVectorList;
import com.selnotia.chart.PageSetup;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.hull.render.RadarOptions;
import com.selnotia.chart.hull.render.RadarSeries;
import com.selnotia.chart.render.shape.ShapeBuilder;
import com.selnotia.chart.render.shape.ShapeListener;
import com.selnotia.chart.render.shape.Vertex;

class RadarRenderer extends SeriesRenderer {

	// --------------------------------------------------------------------------
	RadarRenderer(PlotRenderer series) {
		super(series);
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean acceptsSeries(SeriesData series) {
		return series.getType() == 2;
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean hasEnoughPoints() {
		// Two points per category means at least two categories are needed: one category gives 2
		// points and fails the test.
		return getPointCount() * getPointsPerCategory() > 2;
	}

	// --------------------------------------------------------------------------
	@Override
	public void render(ShapeBuilder rs) {
		AxisLabelRenderer valueAxis = this.getValueAxis();
		AxisLabelRenderer categoryAxis = getCategoryAxis();
		LabelVectorList vlist = getLabelVectors();

		// Allocate an array big enough for a hull which is composed of all the
		// points for this plot:
		ConvexHull ch = getHullHost().getHull();
		// The reset also empties the hull and crossing arrays left from an earlier render.
		ch.setVertex(getPointCount() * getPointsPerCategory(), true);

		Vertex limits = ch.getLimits();
		// updateBounds reads these limits as the z range of the bounding box.
		fillLimits(limits);

		boolean plottedAny = false;

		// The first values run forward and the second values backward, so the
		// points form one closed outline.
		for (int j = 0, k = getPointCount() * 2 - 1;
			 j < getPointCount();
			 j++, k--) {

			LabelVector labelVector = vlist.getVector(j);

			float baseX = valueAxis.scaleWithFlag(labelVector.getValue1(), false);
			float topY1 = categoryAxis.scaleWithFlag(labelVector.getValue0(), false);
			float topY2 = categoryAxis.scaleWithFlag(labelVector.getValue2(), false);

			if (topY2 == topY1)
				topY1 += 1e-7F;
			// Multiplying by 50/100 halves the sum, so y values 10 and 30 give a midpoint of 20.
			float midY = (topY1 + topY2) * 50f / 100f;

			ch.setCoords(j, baseX, topY1);
			ch.setCoords(k, baseX, topY2);

			// The non-short-circuit |= calls renderPoint for every category, even after one has
			// already reported a plotted point.
			plottedAny |= renderPoint(rs, limits, baseX, midY, j);
		}

		// The hull must be built before updateBounds, which may rotate the rebuilt points, and
		// both must finish before renderLayers reads the points and bounds.
		ch.buildHull(true);
		ch.updateBounds(true);
		renderLayers(rs, ch, plottedAny);
	}

	// --------------------------------------------------------------------------
	void renderLayers(ShapeBuilder rs, ConvexHull ch, boolean plottedAny) {
		RadarSeries fillStyle = getFillStyle();
		boolean isStacked = getOptions().isStacked();
		// In a stacked plot, every series but the first is clipped at its start and every series
		// but the last at its end.
		boolean clipStart = isStacked && !isFirstSeries();
		boolean clipEnd = isStacked && !isLastSeries();
		fillStyle.drawSeries(rs,
				ch.getPoints(),
				ch.getBounds(),
				isStacked,
				clipStart,
				clipEnd);
		fillStyle.drawMarkers(rs, (short) 0);
		getHullHost().attach(fillStyle);
		applyStyle(fillStyle, plottedAny);
	}

	// --------------------------------------------------------------------------
	@Override
	RadarOptions newOptions() {
		return new RadarSeries();
	}

	// --------------------------------------------------------------------------
	@Override
	int getSeriesType() {
		return 1;
	}

	// --------------------------------------------------------------------------
	short getPointsPerCategory() {
		// Matches the two y values written per category in render, and sizes both the hull and the
		// hasEnoughPoints test.
		return 2;
	}

	// --------------------------------------------------------------------------
	@Override
	void applyOptions() {
		// The color is picked from the format's fill by the owner's index, and the fill comes from
		// the format's frame.
		ShapeListener plotStyle = getFillStyle().getStyle();

		ChartFormat format = owner.getFormat();
		ColorSource chartFrame = format.getFill();
		PageSetup borderStyle = format.getFrame();

		plotStyle.setColor(chartFrame.getColor(owner.getIndex()));
		plotStyle.setFill(borderStyle);
	}

	// --------------------------------------------------------------------------
	RadarSeries getFillStyle() {
		return ((RadarSeries) getLayer(0));
	}
}
