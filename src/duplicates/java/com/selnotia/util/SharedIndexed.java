/*
 * SharedIndexed combines the indexed and shared contracts. Its array strategy copies slots through
 * copyShared and overrides the clearing step, so elements that carry a copy index keep their
 * destination.
 */
package com.selnotia.util;

public interface SharedIndexed extends Indexed, Shared {
	static final SharedIndexedArrayStrategy s_arrayStrategy = new SharedIndexedArrayStrategy();

	static class SharedIndexedArrayStrategy extends IndexedArrayStrategy implements CopyStrategyContext.Listener {

		@Override
		public CopyStrategy.Handler createStrategy() {
			return new SharedIndexedArrayStrategy();
		}

		@Override
		public void copyShared(Object[] _in, Object[] _out, int sz, CopyStrategy s, int rID, Context copy) {
			final SharedIndexed[] _nis = (SharedIndexed[]) _in;
			for (int i = 0; i < sz; ++i) {
				final SharedIndexed _nis_e = _nis[i];
				_out[i] = _nis_e != null ? _nis_e.copyShared(copy) : null;
			}
		}

		@Override
		protected void clearCopies(Indexed[] in, Indexed[] out, int sz, Context copy) {
			final SharedIndexed[] _nis = (SharedIndexed[]) in;

			for (int i = 0; i < sz; ++i)
				if (_nis[i].isCopyIndex()) {
					if (_nis[i].copyShared(copy) != out[i])
						throw new AssertionError();
				} else
					out[i] = null;
		}

	}

}
