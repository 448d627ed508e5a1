package com.selnotia.util;

/**
 * Lets an object that cannot extend SharedBase be copied once per copy operation: the copy is
 * registered in the CopyInfo, and later requests in the same operation get the same copy. The
 * steps of a copy are the hooks of an ArrayCopyHandlerBase.
 */
public class Copier
{
	/**
	 * The steps of copying a shared object; target is the object being filled and source the
	 * object it is copied from.
	 */
	public abstract static class ArrayCopyHandlerBase
	{
		/** Called after the base state of source was copied into target. */
		public abstract void copyInto(SharedConst target, Shared source, CopyInfo ci, boolean forUpdate);

		/** A new object holding a copy of source. */
		public abstract Mutable createCopy(SharedConst source, CopyInfo ci);

		/** Called once source was copied into target. */
		public abstract void onCopied(Const source, Shared target, CopyInfo ci);

		/** Copies the base state of source into target. */
		public abstract void copyBase(Const source, Shared target, CopyInfo ci);

		public abstract void dispose(SharedConst object);

		/** Whether object must be copied in ci rather than shared. */
		public abstract boolean isCopyNeeded(SharedConst object, CopyInfo ci);

		/** An object that stands for the copy of object in ci, or null to copy it. */
		public abstract Shared createShared(SharedConst object, CopyInfo ci);
	}

	/** Reference of the copy registered in the last copy operation; 0 when there is none. */
	private long copyRef;

	public boolean isCopied(SharedConst object, CopyInfo ci, ArrayCopyHandlerBase handler)
	{
		return ci != null && this.copyRef != 0 && ci.contains(this.copyRef);
	}

	/**
	 * The copy of object in ci, made on first request. Without a copy operation, or when the
	 * handler does not need a copy, the object itself is shared.
	 */
	public SharedConst copyShared(SharedConst object, CopyInfo ci, ArrayCopyHandlerBase handler)
	{
		if (ci == null)
			return object;
		if (isCopied(object, ci, handler))
			return ci.getConst(this.copyRef, object);
		SharedConst copy = handler.createShared(object, ci);
		if (copy == null)
			copy = (SharedConst) handler.createCopy(object, ci);
		this.copyRef = ci.register(object, copy);
		return copy;
	}

	/**
	 * Copies source into target: the base state, then the hook, then the notice.
	 */
	public void copyInto(SharedConst target, SharedConst source, CopyInfo ci, boolean forUpdate, ArrayCopyHandlerBase handler)
	{
		handler.copyBase(source, (Shared) target, ci);
		handler.copyInto(target, (Shared) source, ci, forUpdate);
		handler.onCopied(source, (Shared) target, ci);
	}

	public Mutable newInstance(SharedConst object, CopyInfo ci, ArrayCopyHandlerBase handler)
	{
		return handler.createCopy(object, ci);
	}

	/**
	 * Fills target as a clone of source.
	 */
	public void cloneInto(SharedConst source, SharedConst target, Copier sourceCopier, CopyInfo ci, ArrayCopyHandlerBase handler)
	{
		copyInto(target, source, ci, false, handler);
	}

	public void dispose(SharedConst object, ArrayCopyHandlerBase handler)
	{
		this.copyRef = 0;
		handler.dispose(object);
	}
}
