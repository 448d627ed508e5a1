/*
 * Shared values are mutable and also shareable between copies. SharedArrayStrategy fills each
 * destination in one of two ways. A full-copy context gives an independent copy from
 * CopyUtil.copy; any other context gives the result of copyShared. copyContents then copies each
 * source's state into its destination.
 */
package com.selnotia.util;

public interface Shared extends Mutable, SharedConst {
	static final SharedArrayStrategy s_arrayStrategy = new SharedArrayStrategy();

	static class SharedArrayStrategy extends SharedConst.SharedConstArrayStrategy implements ArrayStrategy.Copier {

		public void copyShareds(Object[] _in, Object[] _out, int size, CopyStrategy s, int retainID, Context copy) {
			final Shared[] _nis = (Shared[]) _in;
			final Shared[] _nos = (Shared[]) _out;

			// full copy requested
			if (null != copy && copy.isFullCopy())
				for (int i = 0; i < size; ++i)
					_out[i] = CopyUtil.copy((Mutable) _nis[i], copy);
			else
				// Share the shareds...
				for (int i = 0; i < size; ++i) {
					// Each destination is given the copyShared result, so the instance is shared
					// rather than copied.
					final Shared _nis_e = _nis[i];
					if (_nis_e == null)
						_nos[i] = null;
					else
						_nos[i] = _nis_e.copyShared(copy);
				}

		}

		@Override
		public void copyContents(Object[] _in, Object[] _out, int size, CopyStrategy s, int retainID, Context copy) {
			// Destinations come from copyShareds first. copy then runs on each one whose source is
			// not null, including instances obtained through copyShared.
			copyShareds(_in, _out, size, s, retainID, copy);

			final Shared[] _src = (Shared[]) _in;
			final Shared[] _dest = (Shared[]) _out;

			for (int i = 0; i < size; ++i)
				if (_src[i] != null)
					_dest[i].copy(_src[i], copy);
		}
	}

}
