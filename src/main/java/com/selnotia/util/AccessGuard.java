package com.selnotia.util;

/**
 * Brackets access to the objects of a CacheOwner: enter locks the owner, leave unlocks it. The
 * depth counts the open brackets of this guard.
 */
public class AccessGuard
{
	private final CacheOwner owner;
	private int depth;

	public AccessGuard(CacheOwner owner)
	{
		this.owner = owner;
	}

	public CacheOwner getOwner()
	{
		return owner;
	}

	public void enter()
	{
		owner.lock();
		depth++;
	}

	public void leave()
	{
		depth--;
		owner.unlock();
	}

	public int getDepth()
	{
		return depth;
	}
}
