package com.selnotia.util;

/**
 * A context slot that holds one shared object per format environment: the object is created by
 * create on the first get for that environment and returned by every later get.
 */
public abstract class SharedObjectFactory extends ContextSlot
{
	protected SharedObjectFactory()
	{
	}

	public final Object get(FormatEnv formats)
	{
		return super.get(formats);
	}

	@Override
	protected final Object create(EngineContext c)
	{
		return create((FormatEnv) c);
	}

	protected abstract Object create(FormatEnv formats);
}
