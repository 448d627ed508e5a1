package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.TextRunBuilder;

/**
 * An element of a drawn chart: a box in device pixels on the chart's renderer, with a frame and a
 * fill taken from its appearance, an optional text in its draw style, and a position kept in a
 * page layout. zOrder is the scale its text is drawn at, in percent of the font size.
 */
public abstract class SheetObject extends Box
{
	/**
	 * The scale text is drawn at before any fitting.
	 */
	static final int DEFAULT_SCALE = 100;

	protected PlotRenderer sheet;

	public int zOrder = DEFAULT_SCALE;

	private boolean flagged;

	private boolean selected;

	public SheetObject(PlotRenderer sheet)
	{
		this.sheet = sheet;
	}

	public int getZOrder()
	{
		return zOrder;
	}

	public void setZOrder(int zOrder)
	{
		this.zOrder = zOrder;
	}

	/**
	 * Sets the text scale back to the scale the chart draws its text at.
	 */
	public void syncZOrder()
	{
		zOrder = DEFAULT_SCALE;
	}

	/**
	 * The text state of the element: its font and text style; null when it has no text.
	 */
	protected ContentState getDrawStyle()
	{
		return null;
	}

	/**
	 * The frame and fill of the element.
	 */
	protected FormatBase getAppearance()
	{
		return getDrawStyle();
	}

	/**
	 * Where the element lies in the model; null when it keeps no position.
	 */
	protected PageLayout getLayout()
	{
		return null;
	}

	/**
	 * The text of the element, in the renderer's shared buffer; empty when it has none.
	 */
	TextRunBuilder getTextMetrics()
	{
		return sheet.getTextBuffer();
	}

	public boolean isShown()
	{
		return true;
	}

	/**
	 * True when the size of the element does not follow the size of the chart.
	 */
	boolean isFixedBounds()
	{
		return true;
	}

	/**
	 * True when the element is placed against a point of the plot rather than in the chart.
	 */
	public boolean isAnchored()
	{
		return false;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public boolean isSelected()
	{
		return selected;
	}

	void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Marks the element as still overlapping its neighbours (true) or as settled (false); a
	 * settled element records its position.
	 */
	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
		if (!flagged)
			redraw();
	}

	/**
	 * True when the other element lies on this one or touches its edge.
	 */
	public boolean touches(Box other)
	{
		return other != null && other != this && originX <= other.getRight() && other.originX <= getRight()
			&& originY <= other.getBottom() && other.originY <= getBottom();
	}

	/**
	 * Measures the text of the element at the given scale and sizes the box to it: padding is a
	 * margin in percent of the line height on each side, maxWidth the widest the text may run in
	 * percent of the chart width before it wraps (with wrap set). With measure cleared the box
	 * keeps its size.
	 */
	void drawTextElement(RenderContext rc, int padding, int maxWidth, int scale, boolean measure, boolean wrap)
	{
		if (rc == null)
			return;
		applyFont(rc, scale);
		if (!measure)
			return;
		TextRunBuilder text = getTextMetrics();
		int limit = wrap && sheet != null && sheet.width > 0 ? sheet.width * maxWidth / 100 : Integer.MAX_VALUE;
		int lineHeight = rc.getHeight();
		int textWidth = 0;
		int lines = 0;
		int start = 0;
		for (int i = 0; i <= text.length; i++)
		{
			if (i == text.length || text.chars[i] == '\n')
			{
				int end = i > start && text.chars[i - 1] == '\r' ? i - 1 : i;
				int lineWidth = rc.measureTextRange(text, start, end - start);
				if (lineWidth > limit)
				{
					lines += (lineWidth + limit - 1) / limit;
					lineWidth = limit;
				}
				else
					lines++;
				textWidth = Math.max(textWidth, lineWidth);
				start = i + 1;
			}
		}
		int margin = lineHeight * padding / 100;
		width = textWidth + 2 * margin;
		height = lines * lineHeight + 2 * margin;
	}

	/**
	 * Sets the font of the element's text on the context at the given scale.
	 */
	void applyFont(RenderContext rc, int scale)
	{
		ContentState state = getDrawStyle();
		if (state != null)
			state.applyTo(rc, scale);
		else if (sheet != null)
			sheet.drawCellAt(rc, null);
	}

	public void paint(RenderContext rc)
	{
		paint(rc, zOrder);
	}

	/**
	 * Draws the frame and fill of the element, then its text line by line, centred in the box.
	 */
	public void paint(RenderContext rc, int scale)
	{
		if (rc == null || !isShown() || isEmpty())
			return;
		drawShape(rc, this);
		TextRunBuilder text = getTextMetrics();
		if (text.length == 0)
			return;
		applyFont(rc, scale);
		int lineHeight = rc.getHeight();
		int lines = 1;
		for (int i = 0; i < text.length; i++)
			if (text.chars[i] == '\n')
				lines++;
		int y = getCenterY() - lines * lineHeight / 2 + rc.getAscent();
		int start = 0;
		for (int i = 0; i <= text.length; i++)
		{
			if (i == text.length || text.chars[i] == '\n')
			{
				int end = i > start && text.chars[i - 1] == '\r' ? i - 1 : i;
				int lineWidth = rc.measureTextRange(text, start, end - start);
				rc.drawTextAt(text, start, end - start, getCenterX() - lineWidth / 2, y);
				y += lineHeight;
				start = i + 1;
			}
		}
	}

	/**
	 * Fills the box with the fill of the element's appearance and draws its frame line.
	 */
	void drawShape(RenderContext rc, Box box)
	{
		FormatBase format = getAppearance();
		if (rc == null || format == null)
			return;
		PageSetup fill = format.getFill();
		if (fill != null && !fill.isNone() && !fill.isAutomatic())
		{
			PlotRenderer.applyFill(rc, fill);
			rc.fillRect(box.originX, box.originY, box.width, box.height);
		}
		PageSetup frame = format.getFrame();
		if (frame != null && !frame.isNone() && !frame.isAutomatic())
		{
			PlotRenderer.applyLine(rc, frame);
			rc.drawRect(box.originX, box.originY, box.width, box.height);
		}
	}

	/**
	 * Records the position and size of the element in its layout.
	 */
	public void redraw()
	{
		PageLayout layout = getLayout();
		if (layout != null)
		{
			applyScaleToOrigin(layout);
			applyScaleToSize(layout);
		}
	}

	/**
	 * Places the element where its layout keeps it.
	 */
	public void updateLayout()
	{
		PageLayout layout = getLayout();
		if (layout != null)
			translate(layout);
	}

	/**
	 * Moves the element to the position set by hand in its layout: its corner at fractions of the
	 * chart's width and height, or, where only an offset was set, moved from its own place by
	 * those fractions.
	 */
	public void translate(PageLayout layout)
	{
		if (layout.isLayoutValid())
			return;
		ManualLayout manual = layout.getManualLayout();
		if (manual.isOffsetOnly())
			translate((int) (manual.getOffsetX() * sheet.width), (int) (manual.getOffsetY() * sheet.height));
		else
			setOrigin(sheet.originX + (int) (manual.getX() * sheet.width), sheet.originY + (int) (manual.getY() * sheet.height));
	}

	/**
	 * Keeps the position of the element in its layout.
	 */
	public void untranslate(PageLayout layout)
	{
		layout.left = originX;
		layout.top = originY;
	}

	protected void applyScaleToOrigin(PageLayout layout)
	{
		layout.left = originX;
		layout.top = originY;
	}

	protected void applyScaleToSize(PageLayout layout)
	{
		layout.width = width;
		layout.height = height;
	}

	/**
	 * Lays out what the element holds on the context and sizes it: its parts are measured, cut to
	 * the room when they run over it, and a size set by hand in its layout then applies.
	 */
	void measureChildrenAndPlace(RenderContext rc)
	{
		layoutChildren(rc);
		if (isOverflowing(rc))
			reflowChildren(rc);
		PageLayout layout = getLayout();
		if (layout != null)
			applyLayout(layout, sheet.width, sheet.height);
	}

	/**
	 * Measures the parts of the element; nothing here.
	 */
	public void layoutChildren(RenderContext rc)
	{
	}

	/**
	 * True when the parts of the element take more room than it has.
	 */
	public boolean isOverflowing(RenderContext rc)
	{
		return false;
	}

	/**
	 * Cuts the parts of the element to the room it has; nothing here.
	 */
	public void reflowChildren(RenderContext rc)
	{
	}

	/**
	 * Sizes the element to the size set by hand in its layout, in fractions of the chart's width
	 * and height; an element the chart sizes keeps its size.
	 */
	public void applyLayout(PageLayout layout, int chartWidth, int chartHeight)
	{
		if (!layout.isAutoSize())
		{
			ManualLayout manual = layout.getManualLayout();
			setSize((int) (manual.getWidth() * chartWidth), (int) (manual.getHeight() * chartHeight));
		}
	}

	/**
	 * Puts the box of the element into bounds and returns them.
	 */
	Box fillBounds(Box bounds)
	{
		bounds.setBoundsFrom(this);
		return bounds;
	}

	/**
	 * Widens bounds by the parts the element draws outside its box; nothing here.
	 */
	public void applyBounds(Box bounds)
	{
	}
}
