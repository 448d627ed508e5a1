/*
 * SharedConst adds shared-copy operations to Const. Its array strategy fills each output slot with
 * the source element's copyShared result, keeping null slots null, and inherits the cloning
 * copyContents of ConstArrayStrategy.
 */
package com.selnotia.util;

public interface SharedConst extends Const {
	static final SharedConstArrayStrategy s_arrayStrategy = new SharedConstArrayStrategy();

	boolean isShared(Context context);

	SharedConst copyShared(Context context);

	void copyFrom(SharedConst src, Context copy);

	static class SharedConstArrayStrategy extends ConstArrayStrategy implements StrategyBase.Copier {
		@Override
		public void copyShared(Object[] in, Object[] out, int size, CopyStrategy s, int retainID, Context copy) {
			final SharedConst[] _nis = (SharedConst[]) in;

			// Share the shareds...
			for (int i = 0; i < size; ++i) {
				final SharedConst _nis_e = _nis[i];
				out[i] = _nis_e != null ? _nis_e.copyShared(copy) : null;
			}
		}

	}

}
