/*
 * Lets subclasses take part in the Copier's sharing and copying by overriding plain protected
 * hooks. Each instance owns a Copier. The overridden IndexSlot and Shared methods, most of them
 * final, hand this object, that Copier and the static callbacks to it. The Copier then calls back
 * through the callbacks into onAssign, newCopy, copyBase, disposeBase, afterCopy, skipShare and
 * getShared. The default hooks do nothing, return false or null, or fall through to IndexSlot.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.util.Shared;

/**
 * Routes Copier's generic callbacks into overridable hooks on this class. Every object handed
 * to the callbacks must be a SharedCellBase.
 */
public class SharedCellBase extends IndexSlot implements Shared
{
	private final com.selnotia.util.Copier sharer = new com.selnotia.util.Copier();

	/**
	 * One stateless static instance serves every object. The Copier's names map to hooks with
	 * other names: isCopyNeeded to skipShare, createCopy to newCopy, createShared to getShared,
	 * and onCopied to afterCopy on the other object.
	 */
	private static com.selnotia.util.Copier.ArrayCopyHandlerBase callbacks = new com.selnotia.util.Copier.ArrayCopyHandlerBase()
	{

		@Override
		public void copyInto(com.selnotia.util.SharedConst obj, Shared other,
				com.selnotia.util.CopyInfo ci, boolean independent)
		{
			((SharedCellBase) obj).onAssign(other, ci, independent);
		}

		@Override
		public com.selnotia.util.Mutable createCopy(com.selnotia.util.SharedConst obj,
				com.selnotia.util.CopyInfo ci)
		{
			return ((SharedCellBase) obj).newCopy(ci);
		}

		@Override
		public void copyBase(com.selnotia.util.Const obj, Shared child,
				com.selnotia.util.CopyInfo ci)
		{
			((SharedCellBase) child).copyBase(obj, ci);
		}

		@Override
		public void dispose(com.selnotia.util.SharedConst obj)
		{
			((SharedCellBase) obj).disposeBase();
		}

		@Override
		public void onCopied(com.selnotia.util.Const obj, Shared other,
				com.selnotia.util.CopyInfo ci)
		{
			((SharedCellBase) other).afterCopy(obj, ci);
		}

		@Override
		public boolean isCopyNeeded(com.selnotia.util.SharedConst obj,
				com.selnotia.util.CopyInfo ci)
		{
			return ((SharedCellBase) obj).skipShare(ci);
		}

		@Override
		public com.selnotia.util.Shared createShared(com.selnotia.util.SharedConst obj,
				com.selnotia.util.CopyInfo ci)
		{
			return ((SharedCellBase) obj).getShared(ci);
		}

	};

	@Override
	public final boolean isCopied(com.selnotia.util.CopyInfo ci)
	{
		return sharer.isCopied(this, ci, callbacks);
	}

	@Override
	public com.selnotia.util.SharedConst copyShared(com.selnotia.util.CopyInfo ci)
	{
		return sharer.copyShared(this, ci, callbacks);
	}

	protected final void assignShared(com.selnotia.util.SharedConst source,
			com.selnotia.util.CopyInfo ci, boolean independent)
	{
		sharer.copyInto(this, (Shared) source, ci, independent, callbacks);
	}

	@Override
	public final void copyFrom(com.selnotia.util.SharedConst source,
			com.selnotia.util.CopyInfo ci)
	{
		// copyFrom always asks for an independent copy.
		assignShared(source, ci, true);
	}

	protected void onAssign(com.selnotia.util.SharedConst source,
			com.selnotia.util.CopyInfo ci, boolean fullCopy)
	{
	}

	protected boolean skipCopy(com.selnotia.util.CopyInfo ci)
	{
		return false;
	}

	protected com.selnotia.util.Mutable newCopy(com.selnotia.util.CopyInfo ci)
	{
		// Goes straight to IndexSlot's newInstance, so creating the copy does not re-enter the
		// sharer.
		return super.newInstance(ci);
	}

	@Override
	public final com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyInfo ci)
	{
		// When skipCopy is true, the object itself is handed out in place of a new instance.
		return skipCopy(ci) ? this : sharer.newInstance(this, ci, callbacks);
	}

	@Override
	protected final com.selnotia.util.Const _clone(com.selnotia.util.CopyInfo ci)
	{
		// Only forwards to IndexSlot; being final, it cannot be overridden.
		return super._clone(ci);
	}

	@Override
	public final void copy(com.selnotia.util.Const source,
			com.selnotia.util.CopyInfo ci)
	{
		SharedCellBase src = (SharedCellBase) source;
		// Nothing is copied when the source's skipCopy is true; otherwise the source's own Copier
		// is passed in along with it.
		if (!src.skipCopy(ci))
			sharer.cloneInto(src, this, src.sharer, ci, callbacks);
	}

	@Override
	public final void dispose()
	{
		sharer.dispose(this, callbacks);
	}

	protected void afterCopy(com.selnotia.util.Const source,
			com.selnotia.util.CopyInfo ci)
	{
	}

	/**
	 * Reaches IndexSlot's copy directly, bypassing the sharer, so the helper can copy base fields
	 * without recursing.
	 */
	protected void copyBase(com.selnotia.util.Const source,
			com.selnotia.util.CopyInfo ci)
	{
		super.copy(source, ci);
	}

	protected void disposeBase()
	{
		// Reaches IndexSlot's dispose without the sharer, for the dispose callback.
		super.dispose();
	}

	protected boolean skipShare(com.selnotia.util.CopyInfo ci)
	{
		// By default no object opts out of sharing, and getShared supplies no ready shared value.
		return false;
	}

	protected com.selnotia.util.Shared getShared(com.selnotia.util.CopyInfo ci)
	{
		return null;
	}
}
