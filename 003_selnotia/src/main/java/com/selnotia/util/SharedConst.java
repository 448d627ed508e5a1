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

	public boolean isCopied(CopyInfo ci);

	public SharedConst copyShared(CopyInfo ci);
	
	public void copyFrom(SharedConst psc, CopyInfo ci);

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
