package com.selnotia.formula;

import com.selnotia.ss.filter.RangePaster;
import com.selnotia.util.FormatEnv;

/**
 * on reset, stores this object's pending sheet state into the references of the current sheet state.
 */
class PendingRefUpdater extends CriteriaState
{
	private StatAccumulator pendingRef = null;
	
	PendingRefUpdater(RangePaster filter, FormatEnv env)
	{ super(filter,env); }
	
	@Override
	protected void reset()
	{
	StatAccumulator wantedRefs;
	
		// Nothing is stored when the current sheet state has no references.
		if ((wantedRefs = (StatAccumulator) getSheet()).owner != null) wantedRefs.owner.linkedStats = pendingRef;
	}
}
