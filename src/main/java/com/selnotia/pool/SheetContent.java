package com.selnotia.pool;

import com.selnotia.util.ChangeListener;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;

import java.util.ArrayList;

/**
 * The content of a sheet of a view. Changes are marked on it and the listeners are told of them
 * when it is flushed. In a copy pass the content of the source sheet can be mapped to that of the
 * target sheet, so that what is copied in the pass refers to the target content.
 */
public class SheetContent extends SharedBase
{
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private boolean changed;
	private transient long mappedRef;

	public SheetContent()
	{
	}

	protected SheetContent(SheetContent source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo)
	{
		return new SheetContent(this, copyInfo);
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo)
	{
		changed = ((SheetContent) source).changed;
	}

	/**
	 * The target content when this content has been mapped in the pass, else a copy.
	 */
	@Override
	public SharedConst copyShared(CopyInfo copyInfo)
	{
		if (copyInfo != null && mappedRef != 0 && copyInfo.contains(mappedRef))
			return copyInfo.getConst(mappedRef, this);
		return super.copyShared(copyInfo);
	}

	/**
	 * Maps this content to target for the copy pass.
	 */
	public void mapTo(SheetContent target, CopyInfo copyInfo)
	{
		mappedRef = copyInfo.register(this, target);
	}

	public void markChanged()
	{
		changed = true;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void addChangeListener(ChangeListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners of the changes marked since the last flush.
	 */
	public void flush()
	{
		if (!changed)
			return;
		changed = false;
		ChangeListener[] current = listeners.toArray(new ChangeListener[listeners.size()]);
		for (int i = 0; i < current.length; i++)
			current[i].onChange();
	}
}
