/*
 * Mutable adds clearing, instance creation, in-place copying and shrinking to Const.
 * MutableArrayStrategy copies arrays of such values and reuses a destination instance whenever it
 * has exactly the source's class. After a delta copy, the source array is kept in cache. Extended
 * copies then take their destinations from the cache of the strategy returned by the context's
 * getArrayStrategy, instead of creating or matching instances.
 */
package com.selnotia.util;

/**
 * Interface for all mutable elements.
 */
public interface Mutable extends Const {
	static final MutableArrayStrategy s_arrayStrategy = new MutableArrayStrategy();

	void clear();

	Mutable newInstance(Context copy);

	/** Copy content from "in" in "this" */
	void copy(Const _in, Context copy);

	void shrink();

	static class MutableArrayStrategy extends ArrayStrategy.Base implements ArrayStrategy.Copier {
		private Mutable[] cache;

		@Override
		public CopyStrategy.Handler createStrategy() {
			return new MutableArrayStrategy();
		}

		/** Creates or reuses the destination instances without copying contents. */
		@Override
		public void copyShareds(Object[] _in, Object[] _out, int sz, CopyStrategy s, int rID, Context copy) {
			final Mutable[] _nis = (Mutable[]) _in;
			final Mutable[] _nos = (Mutable[]) _out;
			// The cache read here belongs to the context's strategy, not necessarily to this
			// object.
			final MutableArrayStrategy strategy = (MutableArrayStrategy) ((ArrayStrategy) s).getArrayStrategy();

			final boolean is_extended = null != copy && copy.isExtended();
			for (int i = 0; i < sz; ++i) {
				final Mutable _nis_e = _nis[i];

				if (_nis_e == null)
					_nos[i] = null;
				else if (is_extended)
					// reuse the cached copy
					_nos[i] = strategy.cache[i];
				/* Do not reuse when class not the same */
				else {
					final Mutable _nos_e = _nos[i];
					if (_nos_e == null || _nos_e.getClass() != _nis_e.getClass())
						_nos[i] = _nis_e.newInstance(copy);
				}
			}
		}

		@Override
		public void copyContents(Object[] _in, Object[] _out, int sz, CopyStrategy s, int rID, Context copy) {
			final Mutable[] _nis = (Mutable[]) _in;
			final Mutable[] _nos = (Mutable[]) _out;

			// Extended copies ignore the current destinations; each slot is set to the cached
			// entry, which is filled from the source at the same index when it is not null.
			if (null != copy && copy.isExtended()) {
				final MutableArrayStrategy strategy = (MutableArrayStrategy) s.getArrayStrategy();

				// reuse the cached copies and fill them
				for (int i = 0; i < sz; ++i) {
					final Mutable _nos_e = _nos[i] = strategy.cache[i];
					if (_nos_e != null)
						_nos_e.copy(_nis[i], copy);
				}
			} else {
				for (int i = 0; i < sz; ++i) {
					final Mutable _nis_e = _nis[i];

					if (_nis_e == null)
						_nos[i] = null;
					else {
						final Mutable _nos_e = _nos[i];
						// With the same class, the state is copied into the existing object;
						// otherwise the slot is replaced by a clone. For example, a slot of class
						// A for a source of class A is reused.
						if (_nos_e != null && _nos_e.getClass() == _nis_e.getClass())
							_nos_e.copy(_nis_e, copy);
						else
							_out[i] = _nis_e.clone(copy);
					}
				}

				// kept for later delta copies
				if (null != copy && copy.isDelta() && sz > 0) {
					// The cache is reallocated only when it is missing or too short. For example,
					// with a cache of length 8 and sz 5, the first 5 entries are overwritten and
					// the last 3 keep older references.
					if (cache == null || sz > cache.length)
						cache = new Mutable[sz];
					System.arraycopy(_in, 0, cache, 0, sz);
				}
			}

		}

	}

}
