package com.selnotia.pool;

import com.selnotia.view.Flow;

/**
 * What a sheet renderer is made for: the flow the sheet is shown in.
 */
public class SheetEnv
{
	private final Flow flow;

	public SheetEnv(Flow flow)
	{
		this.flow = flow;
	}

	public Flow getFlow()
	{
		return flow;
	}
}
