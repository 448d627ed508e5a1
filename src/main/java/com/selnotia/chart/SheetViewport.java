/*
 * Positions points inside a sheet frame supplied by a SheetOwner, using the zoom value and
 * LabelGeometry's polar offsets. updateZoom sets bounds from the frame origin and extent, so it
 * needs to run before placement, which offsets from those bounds and clamps to them. Each
 * placement turns a value into a scaled distance along the frame extent. placeDouble and placeInt
 * also place a second point through the owner's other viewport. paintBackground widens the
 * background by the last right item plus the context insets.
 */
package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

class SheetViewport extends LayoutNode
{
	private SheetOwner owner4;

	/**
	 * Set by updateZoom and passed to every LabelGeometry call here, including the extension in
	 * placeSpan.
	 */
	double zoom;

	SheetViewport(SheetOwner sp)
	{
		super(sp.model);
		owner4 = sp;
	}

	@Override
	public void paintBackground(Box bg)
	{
		super.paintBackground(bg);
		
		if (visible)
		{
			// Despite its name, hasRenderer returns the last right item, or null when there are
			// none.
			CornerRect last = hasRenderer();
			if (last != null)
			{
				// The box is borrowed from the context and handed back by releaseBox once it has
				// been merged into bg.
				Box dst = context.obtainBox();
				last.toBox(dst);
				dst.inflate(context.insetX, context.insetY);
	
				bg.unionWith(dst);
	
				context.releaseBox();
			}
		}
	}

	@Override
	public boolean isEnabled(short opt)
	{
		// Only option 1 counts as enabled.
		return opt == 1;
	}

	@Override
	public LayoutRenderer createRenderer()
	{
		return new AxisLayout(this);
	}

	@Override
	public CornerRect createBounds()
	{
		return new CornerRect();
	}

	@Override
	public Border createBorder()
	{
		return null;
	}

	@Override
	public void placeDouble(Point dst, Point out, double zoomFactor, boolean setCellSize)
	{
		setCellSize(dst, zoomFactor, true);

		// The second point uses the same zoom factor but is computed against the other viewport's
		// own bounds and zoom.
		SheetViewport rightNode = owner4.getOtherViewport(this);
		rightNode.setCellSize(out, zoomFactor, true);
	}

	@Override
	public void placeInt(Point dst, Point out, int newMinSize, boolean useDefault, boolean isRightNode)
	{
		setCellAt(dst, newMinSize, isRightNode);

		SheetViewport rightNode = owner4.getOtherViewport(this);
		rightNode.setCellAt(out, newMinSize, isRightNode);
	}

	@Override
	public void placeCoords(Point cellXY, int index, int goalLen)
	{
		setCellAt(cellXY, index, true);
	}

	@Override
	public int getPadding(RenderContext ctx)
	{
		return getPaddingFor(ctx, true) + context.insetX;
	}

	@Override
	public int getSpan()
	{
		return owner4.frame.getExtent();
	}

	@Override
	public void placeSpan(Point src, Point out, int zoomue, int additionalCells, short heur, boolean setCellSize)
	{
		setCellAt(src, zoomue, setCellSize);

		// Extension happens only for a positive count with a nonzero heur; otherwise out just
		// mirrors src.
		if ((zoomue > 0) && (heur != 0))
		{
			LabelGeometry.extend(src.x, src.y, additionalCells, zoom, src, out);
		}
		else
		{
			out.setXY(src.x, src.y);
		}
	}

	@Override
	public void sizeOf(RenderContext ctxt, Point offset)
	{
	}

	@Override
	public boolean hasData()
	{
		return false;
	}

	@Override
	public boolean isEdge()
	{
		return isEdgeItem();
	}

	@Override
	public boolean hasLines()
	{
		return super.hasLines() && owner4.showsLines(this);
	}

	@Override
	public boolean isOuter()
	{
		return false;
	}

	@Override
	public boolean isLabelVisible(boolean isLeft)
	{
		// Reads formats from the inherited owner, not owner4; left uses the primary format, right
		// the secondary.
		ValidationException validCond = isLeft ? owner.getPrimaryFormat() : owner.getSecondaryFormat();

		return super.isLabelVisible(isLeft) && validCond.isVisible() ;
	}
	
	@Override
	public boolean isEdgeItem()
	{
		return !owner4.isLocked();
	}	

	@Override
	public boolean isOwnerEnabled()
	{
		return false;
	}

	@Override
	public boolean isOwnerActive()
	{
		return true;
	}

	@Override
	public boolean isAutoSpan()
	{
		return true;
	}

	@Override
	public boolean hasSeries()
	{
		return sheet.isSelectedFlag();
	}

	CornerRect hasRenderer()
	{
		int rightCount = getRightCount();
		if (rightCount > 0)
		{
			return getRightItem(rightCount - 1);
		}
		return null;
	}
	
	void setCellSize(Point dst, double zoomFactor, boolean setCellSize)
	{
		// Rounds half up for non-negative results, e.g. a scaled value of 0.25 and a span of 202
		// give 50.5 + 0.5, which becomes 51.
		int dim = (int) (sheet.getScaled(zoomFactor, setCellSize) * getSpan() + 0.5);
		int gOrX = computeX(dim);
		int gOrY = computeY(dim);

		// Every call inside this class passes true, so results here are always clamped to bounds.
		if (setCellSize)
		{
			gOrX = ByteConverter.clamp(bounds.getMinX(), gOrX, bounds.getMaxX());
			gOrY = ByteConverter.clamp(bounds.getMinY(), gOrY, bounds.getMaxY());
		}

		dst.x = gOrX;
		dst.y = gOrY;
	}

	void updateZoom(double zoomNumberDenominator)
	{
		zoom = zoomNumberDenominator;

		Box cellSize = owner4.frame;

		int span = cellSize.getExtent();

		// Left and top must be set before right and bottom, because computeX and computeY read
		// bounds.x1 and bounds.y1.
		bounds.x1 = cellSize.originX;
		bounds.y1 = cellSize.originY;

		bounds.x2 = computeX(span);
		bounds.y2 = computeY(span);
	}

	@Override
	boolean isAllowed()
	{
		return false;
	}

	private void setCellAt(Point dst, int dim, boolean setCellSize)
	{
		// When the flag is true, the value comes from the sheet cell at column 0 and index dim;
		// otherwise dim indexes the sheet's value list. The result is clamped either way.
		setCellSize(dst, setCellSize ? sheet.getCellFor(0, dim).getDouble() : sheet.getValues().get(dim), true);
	}

	private int computeX(int span)
	{
		return(int) (bounds.x1 + LabelGeometry.polarX(span, zoom) + 0.5);
	}

	private int computeY(int span)
	{
		return(int) (bounds.y1 + LabelGeometry.polarY(span, zoom) + 0.5);
	}
}
