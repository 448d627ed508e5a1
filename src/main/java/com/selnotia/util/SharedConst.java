package com.selnotia.util;

public interface SharedConst extends Const {
	static final public SharedConstStrategy s_arrayStrategy = new SharedConstStrategy();

	/**
	 * Sharing stores each element's copyShared result instead of a clone; null slots stay null.
	 */
	static class SharedConstStrategy extends CloneStrategy {
		@Override
		public void shareElements(Object[] src, Object[] dst, int count, ObjectArray array, int start, CopyInfo ci) {
			SharedConst[] psrc = (SharedConst[]) src;

			for (int i = 0; i < count; ++i)
				dst[i] = (psrc[i] == null ? null : psrc[i].copyShared(ci));
		}

	}

	/**
	 * Whether the copy operation holds a copy of this object already; a const that is copied by
	 * value never is.
	 */
	default boolean isCopied(CopyInfo ci) {
		return false;
	}

	/**
	 * The copy of this object within the copy operation; a const copied by value gives a clone.
	 */
	default SharedConst copyShared(CopyInfo ci) {
		return ci == null ? this : (SharedConst) clone(ci);
	}

	/**
	 * Takes over the shared state of the source; a const copied by value keeps none.
	 */
	default void copyFrom(SharedConst psc, CopyInfo ci) {
	}

	/**
	 * The object that stands for this one within the copy operation: this object without one,
	 * else its shared copy.
	 */
	default Object resolve(CopyInfo ci) {
		return ci == null ? this : copyShared(ci);
	}

	/**
	 * Records in the copy operation that this object stands for target.
	 */
	public default void linkTo(SharedConst target, CopyInfo ci) {
		ci.register(this, target);
	}

	/**
	 * Whether the copy operation already has the counterpart of this object.
	 */
	public default boolean isLinked(CopyInfo ci) {
		return isCopied(ci);
	}
}
