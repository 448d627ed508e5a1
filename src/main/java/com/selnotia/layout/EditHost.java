package com.selnotia.layout;

import com.selnotia.border.Graphics2;
import com.selnotia.view.HostView;

/**
 * The host that shows a sheet source at a zoom in a view of a given size, and renders it.
 */
public class EditHost extends HostView
{
	private final SheetSource source;
	private int zoom = 100;
	private int viewWidth;
	private int viewHeight;
	private boolean gridLinesVisible = true;
	private boolean headingsVisible = true;

	public EditHost(SheetSource source)
	{
		this.source = source;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}

	public void setViewSize(int width, int height)
	{
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setGridLinesVisible(boolean visible)
	{
		this.gridLinesVisible = visible;
	}

	public void setHeadingsVisible(boolean visible)
	{
		this.headingsVisible = visible;
	}

	/**
	 * Renders the source on a white background into the area of the given size.
	 */
	public void render(Graphics2 g2, int width, int height)
	{
		if (source != null)
			source.paint(g2, 0, 0, width, height, zoom, true, gridLinesVisible, headingsVisible);
	}
}
