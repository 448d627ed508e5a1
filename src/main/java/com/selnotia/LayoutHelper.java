package com.selnotia;

import com.selnotia.style.Box;

import java.util.HashMap;

/**
 * The layouts a sheet painter has worked out for the objects it paints, kept until the painter is
 * released or an object's layout is dropped.
 */
class LayoutHelper
{
	private final SheetPainter painter;
	private final HashMap<Object, Box> layouts = new HashMap<Object, Box>();

	LayoutHelper(SheetPainter painter)
	{
		this.painter = painter;
	}

	SheetPainter getPainter()
	{
		return painter;
	}

	Box getLayout(Object key)
	{
		return layouts.get(key);
	}

	void putLayout(Object key, Box layout)
	{
		layouts.put(key, layout);
	}

	void removeLayout(Object key)
	{
		layouts.remove(key);
	}

	void release()
	{
		layouts.clear();
	}
}
