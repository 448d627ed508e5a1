package com.selnotia.chart;

import com.selnotia.format.FontSpec;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;

/**
 * Render state for a plot layer: kind 1, font and sub kind taken from the anchor's record, and no
 * base state.
 */
public class PlotSeriesLayer extends RenderState
{
	PlotSeriesLayer(Anchor anchor)
	{
		super(anchor);
	}

	@Override
	public Mutable newInstance(Pooled supplier)
	{
		// Cannot be created through a pool supplier.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const spec, Pooled supplier)
	{
		super.copy(spec, supplier);
	}

	@Override
	public FontSpec getFontSpec()
	{
		return this.toFontSpec(this.resolveFont(this.anchor.record.getFontKey()));
	}

	// Returns the sub kind of the anchored record.
	@Override
	int getSubKind()
	{
		return this.anchor.record.getSubKind();
	}

	// Marks this class as a plot-layer implementation.
	@Override
	short getKind()
	{
		return 1;
	}

	// Forwards the update to this layer.
	@Override
	void onUpdate(Update update)
	{
		this.applyUpdate(update);
	}

	@Override
	RenderState getBase()
	{
		// No base; lookups stop at this layer.
		return null;
	}

	@Override
	void onUpdateAll(Update update)
	{
		this.applyUpdateAll(update);
	}
}
