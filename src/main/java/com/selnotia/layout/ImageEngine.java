package com.selnotia.layout;

import com.selnotia.ViewPeer;
import com.selnotia.util.FormatEnv;

/**
 * The engine of an image view: it shows a sheet source through an edit host. The format
 * environment and the peer of the view are those the source paints with.
 */
public class ImageEngine
{
	private final SheetSource source;
	private final EditHost editHost;

	public ImageEngine(SheetSource source, FormatEnv env, ViewPeer peer)
	{
		this.source = source;
		this.editHost = new EditHost(source);
	}

	public EditHost getEditHost()
	{
		return editHost;
	}

	/**
	 * The source that the images are rendered from.
	 */
	public SheetSource getRenderSource()
	{
		return source;
	}

	public void setGridLinesVisible(boolean visible)
	{
		editHost.setGridLinesVisible(visible);
	}

	public void setHeadingsVisible(boolean visible)
	{
		editHost.setHeadingsVisible(visible);
	}
}
