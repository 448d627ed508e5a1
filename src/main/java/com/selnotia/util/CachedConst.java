/*
 * Keeps one lazily created CacheEntry per object and carries it through the copy, share, assign
 * and dispose operations of the base class. When getOwner returns an owner, copyInto and
 * assignStateFrom take a shared copy through sharedCopyFor. With no owner, the default here, they
 * copy values into this object's own cache. A cache replaced during copyInto or assignStateFrom is
 * handed to DeepCopy.release.
 */
package com.selnotia.util;

public abstract class CachedConst extends RecordBase implements SharedAccessor
{
	private CacheEntry cache;

	/**
	 * Creates the cache on the first call through createCache and returns that same instance
	 * afterwards; hasCache and peekCache look at it without creating it.
	 */
	public final CacheEntry getCache()
	{
		if (this.cache == null)
		{
			this.cache = this.createCache();
		}

		return this.cache;
	}

	public final boolean hasCache()
	{
		return this.cache != null;
	}

	public final CacheEntry peekCache()
	{
		return this.cache;
	}

	protected abstract CacheEntry createCache();

	/**
	 * Drops the reference without disposing the cache; releaseCache disposes first and then
	 * clears.
	 */
	@Override
	public void clear()
	{
		this.cache = null;
		super.clear();
	}

	public void releaseCache()
	{
		this.dispose();
		this.clear();
	}

	/**
	 * Disposes the cache only when this object has no owner or the cache reports the same owner,
	 * so a cache shared from a different owner is left alone.
	 */
	@Override
	protected void disposeState()
	{
		if (this.cache != null && (!this.hasOwner() || this.getOwner() == this.cache.owner()))
		{
			this.cache.dispose();
		}

	}

	@Override
	protected Mutable createMutable(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Const createView(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Only a deep transfer touches the cache. With an owner and a shareable cache, the target gets
	 * a shared copy; otherwise the values go into the target's cache, which getCache creates if
	 * needed.
	 */
	@Override
	protected void transferTo(SharedConst target, CopyInfo copyInfo, boolean deep)
	{
		CachedConst other = (CachedConst)target;
		if (deep && this.cache != null)
		{
			if (this.hasOwner() && this.cache.isShareable(copyInfo))
			{
				other.cache = (CacheEntry)this.cache.shareCopy(copyInfo);
			}
			else
			{
				this.cache.copyTo(other.getCache(), copyInfo);
			}
		}

		super.transferTo(target, copyInfo, deep);
	}

	@Override
	protected void copyStateFrom(Const source, CopyInfo copyInfo)
	{
		CachedConst other = (CachedConst)source;
		// An owned object keeps its current cache; only an unowned one receives a value copy.
		if (other.cache != null && !this.hasOwner())
		{
			other.cache.copyTo(this.getCache(), copyInfo);
		}

		super.copyStateFrom(source, copyInfo);
	}

	@Override
	public void copyInto(Const source, CopyInfo copyInfo)
	{
		CachedConst other = (CachedConst)source;
		CacheEntry oldCache = this.cache;
		other.shareWith(this, copyInfo, false);
		// After shareWith, three cases follow: no source cache clears this one, an owner takes a
		// shared copy, and no owner gets a fresh instance filled from the source.
		if (other.cache == null)
		{
			this.cache = null;
		}
		else if (this.hasOwner())
		{
			this.cache = (CacheEntry)other.cache.sharedCopyFor(this.getOwner(), copyInfo);
		}
		else
		{
			this.cache = (CacheEntry)other.cache.newInstance(copyInfo);
			other.cache.copyTo(this.cache, copyInfo);
		}

		// The old cache is released only when a different one has replaced it.
		if (oldCache != this.cache)
		{
			DeepCopy.release((Const)oldCache, copyInfo);
		}

	}

	@Override
	protected void assignStateFrom(Const source, CopyInfo copyInfo)
	{
		CachedConst other = (CachedConst)source;
		CacheEntry oldCache = this.cache;
		if (other.cache == null)
		{
			this.cache = null;
		}
		else if (this.hasOwner())
		{
			this.cache = (CacheEntry)other.cache.sharedCopyFor(this.getOwner(), copyInfo);
		}
		else
		{
			// The unowned case fills this object's own cache, creating it if absent, from the
			// source's cache.
			this.getCache().copy(other.getCache(), copyInfo);
		}

		super.assignStateFrom(source, copyInfo);
		if (oldCache != this.cache)
		{
			DeepCopy.release((Const)oldCache, copyInfo);
		}

	}

	@Override
	public void mergeFrom(Const source, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	protected final boolean hasOwner()
	{
		return this.getOwner() != null;
	}

	protected SharedConst getOwner()
	{
		return null;
	}

	/**
	 * Both objects end up holding the same CacheEntry instance.
	 */
	@Override
	public void assignFrom(Const source, CopyInfo copyInfo)
	{
		CachedConst other = (CachedConst)source;
		other.shareWith(this, copyInfo, false);
		this.cache = other.cache;
	}

	public void setCache(CacheEntry c)
	{
		this.cache = c;
	}
}
