package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.Canvas;
import com.selnotia.format.Size;
import com.selnotia.style.Point;
import com.selnotia.util.TextBuffer;

/**
 * A text box of a chart layout drawn on a Canvas, such as the title of an axis. Its position is
 * u, v and its size x across by w down, as Bounds keeps them; baseX and baseY hold the position
 * the layout gave it, so that a move by hand is kept in its layout as an offset from there. While
 * clip holds a size, the text is drawn cut to that width and height; -1, -1 draws it whole.
 */
public abstract class Viewport extends Bounds
{
	protected ChartContext context;

	public int baseX;

	public int baseY;

	protected final Size clip = new Size(-1, -1);

	public Viewport(ChartContext context)
	{
		this.context = context;
	}

	/**
	 * The size the box asks for: width into dest.x, height into dest.y.
	 */
	public abstract void computeSize(Canvas gfx, Point dest);

	public abstract boolean isHidden();

	/**
	 * The text state the box is drawn in.
	 */
	public abstract LayoutState getParent();

	public abstract boolean isVisible();

	/**
	 * Moves the box by the offset its layout keeps.
	 */
	public abstract void moveBy(PageLayout state);

	/**
	 * Keeps the movement of the box since its base position in its layout.
	 */
	public abstract void resizeBy(PageLayout state);

	/**
	 * Places the box; its size is known.
	 */
	abstract void drawText(Canvas gfx);

	/**
	 * Where the box lies in the model; null when it keeps no position.
	 */
	protected PageLayout getLayout()
	{
		return null;
	}

	/**
	 * The text of the box, in the renderer's shared buffer; empty when it has none.
	 */
	TextBuffer getText()
	{
		return context.getTextBuffer();
	}

	/**
	 * The settings the box is drawn with.
	 */
	ChartContext.Layout getView()
	{
		return context.getLayout();
	}

	/**
	 * Space kept between the box and the labels beside it, across and down.
	 */
	int getGapWidth()
	{
		return context.compactGap;
	}

	int getGapHeight()
	{
		return context.normalGap;
	}

	/**
	 * Half the size of the box, so that a box placed at a point minus these is centred on it.
	 */
	int getHorizontalPad()
	{
		return x / 2;
	}

	int getVerticalPad()
	{
		return w / 2;
	}

	/**
	 * Sizes the box to what it asks for.
	 */
	void prepareLabel(Canvas gfx)
	{
		Point size = context.borrowPoint();
		size.x = 0;
		size.y = 0;
		computeSize(gfx, size);
		x = size.x;
		w = size.y;
		context.releasePoints(1);
	}

	/**
	 * Takes the box as placed, at u, v with size x by w.
	 */
	void alignHorizontal()
	{
		setBounds(u, v, x, w);
	}

	/**
	 * Takes the box as placed, moved back inside the chart where it runs past its edges.
	 */
	void alignVertical()
	{
		u = Math.max(0, Math.min(u, context.width - x));
		v = Math.max(0, Math.min(v, context.height - w));
		setBounds(u, v, x, w);
	}

	/**
	 * Draws the text of the box in the font of its text state, cut to clip while it is set.
	 */
	void renderLabel(Canvas gfx)
	{
		if (gfx == null)
			return;
		Bounds area = new Bounds();
		if (clip.width >= 0 && clip.height >= 0)
			area.setBounds(u, v, clip.width, clip.height);
		else
			area.setBounds(u, v, x, w);
		LayoutState state = getParent();
		context.applyLayout(gfx, state);
		gfx.drawText(getText(), area, state == null ? null : state.getDefaultFormat());
	}

	/**
	 * Widens the bounds to cover the box while it is shown.
	 */
	public void place(Bounds bounds)
	{
		if (isVisible() && !isHidden())
		{
			setBounds(u, v, x, w);
			bounds.include(this);
		}
	}

	/**
	 * Sizes and places the box, then moves it by the offset its layout keeps.
	 */
	public void layout(Canvas gfx)
	{
		if (isVisible())
		{
			context.applyLayout(gfx, getParent());
			prepareLabel(gfx);
			drawText(gfx);
			PageLayout state = getLayout();
			if (state != null)
			{
				moveBy(state);
				setBounds(u, v, x, w);
			}
		}
	}

	/**
	 * Draws the box while it is shown.
	 */
	public void draw(Canvas gfx)
	{
		if (isVisible() && !isHidden())
			renderLabel(gfx);
	}
}
