package com.selnotia.util;

/**
 * A MutableBase that other objects refer to and share. Within one copy operation it is copied
 * once: the copy is registered in the CopyInfo, and copyShared hands the same copy to every
 * referrer.
 */
public class SharedBase extends MutableBase implements Shared {
	/**
	 * Reference of the copy registered in the last copy operation; 0 when there is none.
	 */
	private transient long copyRef;

	public SharedBase() {
	}

	protected SharedBase(SharedBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	public boolean isCopied(CopyInfo copyInfo) {
		return copyInfo != null && copyRef != 0 && copyInfo.contains(copyRef);
	}

	/**
	 * The copy of this object that belongs to the given copy operation, made on first request.
	 */
	public final SharedConst getCopy(CopyInfo copyInfo) {
		return copyShared(copyInfo);
	}

	/**
	 * Without a copy operation the object itself is shared. The copy is registered before it is
	 * filled, so references back to this object met while copying reach the same copy.
	 */
	public SharedConst copyShared(CopyInfo copyInfo) {
		if (copyInfo == null)
			return this;
		if (isCopied(copyInfo))
			return copyInfo.getConst(copyRef, this);
		SharedBase result = (SharedBase) newInstance(copyInfo);
		copyRef = copyInfo.register(this, result);
		result.copy(this, copyInfo);
		return result;
	}

	/**
	 * Registers target as the copy of this object in the copy operation, so that the objects met
	 * while target is filled from this one reach target and not a new copy.
	 */
	public void registerCopy(SharedBase target, CopyInfo copyInfo) {
		copyRef = copyInfo.register(this, target);
	}

	/**
	 * Takes over the shared state of source, another object of its class, through copyShared.
	 */
	public void copyFrom(SharedConst source, CopyInfo copyInfo) {
		copyShared(source, copyInfo, true);
	}

	/**
	 * Takes over the state that the objects sharing source keep in common; deep tells whether the
	 * objects it refers to are taken over too. The state of a plain copy goes through copyFrom and
	 * copyState instead. This class keeps no such state.
	 */
	protected void copyShared(SharedConst source, CopyInfo copyInfo, boolean deep) {
	}
}
