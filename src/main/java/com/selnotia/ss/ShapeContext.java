package com.selnotia.ss;

import com.selnotia.view.Environment;

/**
 * The context of a shape shown in a sheet view.
 */
public class ShapeContext extends ContextBase
{
	public ShapeContext(SheetModel model, Environment env)
	{
		super(model, env);
	}
}
