package com.selnotia.layer;

import com.selnotia.ss.Workbook;
import com.selnotia.style.IndexedPalette;
import com.selnotia.view.BaseView;
import com.selnotia.view.ViewState;

/**
 * A layer that a sheet view shows in one of its child slots and paints over its panes. The layer
 * shows the view's workbook on the view's surface; the view lays out and batches the sheet, so the
 * layer has no layout or batch of its own.
 */
public class SheetLayer extends BaseView
{
	protected SheetLayer(Workbook workbook, com.selnotia.h.Workbook host)
	{
		super(workbook, host);
	}

	@Override
	public void layout()
	{
	}

	/**
	 * A layer keeps no view settings of its own, so it shows the default view.
	 */
	@Override
	public boolean isDefaultView()
	{
		return true;
	}

	@Override
	public void startBatch()
	{
	}

	@Override
	public void endBatch()
	{
	}

	/**
	 * The palette of the workbook the layer shows.
	 */
	@Override
	public IndexedPalette getPalette()
	{
		return ((Workbook) getModel()).getPalette();
	}

	@Override
	public void activate()
	{
	}

	@Override
	protected ViewState createViewState()
	{
		return new ViewState();
	}
}
