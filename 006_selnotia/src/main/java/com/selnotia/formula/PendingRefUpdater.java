package com.selnotia.formula;

import com.selnotia.ss.filter.FilterBase;
import com.selnotia.util.FormatEnv;

/**
 * on reset, stores this object's pending sheet state into the references of the current sheet state.
 */
class PendingRefUpdater extends CriteriaState
{
	private SheetState pendingRef = null;
	
	PendingRefUpdater(FilterBase filter, FormatEnv env)
	{ super(filter,env); }
	
	@Override
	protected void reset()
	{
	SheetState wantedRefs;
	
		// Nothing is stored when the current sheet state has no references.
		if ((wantedRefs = (SheetState) getSheet()).refs != null) wantedRefs.refs.pendingRef = pendingRef;
	}
}
