package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * Spec tied to one chart model; any change marks that model dirty.
 */
public class ChartOwnedItem extends ValidationException
{
	private ChartTemplate model;

	ChartOwnedItem(ChartTemplate model)
	{
		this.model = model;
	}

	protected ChartOwnedItem(ChartOwnedItem spec, CopyInfo lookup)
	{
		super(spec, lookup);
	}

	@Override
	public Mutable newInstance(CopyInfo lookup)
	{
		return new ChartOwnedItem(this, lookup);
	}

	@Override
	public void copy(Const spec, CopyInfo lookup)
	{
		ChartOwnedItem otherSpec = (ChartOwnedItem) spec;
		super.copy(spec, lookup);
		// The model is copied through the shared copier with the same lookup, so copies made
		// through one lookup share the model.
		this.model = (ChartTemplate) ObjectCopier.copyShared((SharedConst) otherSpec.model, lookup);
	}

	// Returns the chart sheet defining this item's layout context.
	@Override
	ChartSheet getChartSheet()
	{
		return this.model.chart;
	}

	// Marks the owning chart dirty.
	@Override
	void changed()
	{
		this.model.setDirty(true);
	}
}
