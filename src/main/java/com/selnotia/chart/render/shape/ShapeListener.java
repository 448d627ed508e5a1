package com.selnotia.chart.render.shape;

import com.selnotia.chart.PageSetup;
import com.selnotia.style.BaseFlags;
import com.selnotia.style.CanvasTarget;

/**
 * The fill and border that one shape of a 3-D chart is drawn with. prepare and attach hand its
 * fill to the builder's graphics before faces are drawn.
 */
public class ShapeListener
{
	private final CanvasTarget target = new CanvasTarget();
	private PageSetup fill;
	private boolean active = true;
	private boolean highlighted;

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Sets whether the shape is drawn.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	public CanvasTarget getTarget()
	{
		return target;
	}

	public PageSetup getFill()
	{
		return fill;
	}

	public void setFill(PageSetup fill)
	{
		this.fill = fill;
	}

	/**
	 * Takes over the fill of the colour flags.
	 */
	public void setColor(BaseFlags flags)
	{
		if (flags instanceof CanvasTarget)
			target.assign((CanvasTarget) flags);
		else if (flags != null)
			target.apply(flags.isVisible() ? 1 : 0, flags.getForeground(), flags.getBackground(), flags.isFixed());
	}

	/**
	 * Takes over the fill of the colour flags with the given foreground, and whether the shape is
	 * highlighted and drawn at all.
	 */
	public void update(BaseFlags flags, boolean highlighted, boolean visible, int foreground)
	{
		setColor(flags);
		target.setForeground(foreground);
		this.highlighted = highlighted;
		this.active = visible;
	}

	/**
	 * Sets the builder's graphics to draw with this fill.
	 */
	public void prepare(ShapeBuilder builder)
	{
		attach(builder);
	}

	public void attach(ShapeBuilder builder)
	{
		if (builder.hasGraphics())
			builder.getGraphics().setTarget(target);
	}
}
