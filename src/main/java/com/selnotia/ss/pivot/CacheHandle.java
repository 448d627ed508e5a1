/*
 * A shared object obtained per FormatEnv through a static factory whose create method calls the
 * private constructor; wrap rejects a null FormatEnv. Each handle owns a lazily created Snapshot
 * marker, which also keys its StatusLock.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.FormatEnv;
import com.selnotia.util.SharedObject;
import com.selnotia.util.SharedObjectFactory;
import com.selnotia.util.StatusLock;

public class CacheHandle extends SharedObject {
	private Snapshot snapshot;
	private boolean locked;
	private boolean dirty;

	private final transient StatusLock statusLock;

	private static SharedObjectFactory factory = new SharedObjectFactory() {
		@Override
		protected Object create(FormatEnv formats) {
			return new CacheHandle(formats);
		}
	};

	private CacheHandle(FormatEnv formats) {
		super(formats);
		locked = dirty = false;
		// getMarker runs inside the constructor, so the snapshot already exists when the lock is
		// built.
		statusLock = new StatusLock(getMarker());
	}

	public static CacheHandle wrap(FormatEnv formats) {
		if (formats == null)
			throw new IllegalArgumentException();
		CacheHandle inst = (CacheHandle) factory.get(formats);
		return inst;
	}

	public boolean isDirty() {
		return dirty;
	}

	protected PivotCacheMarker getMarker() {
		if (snapshot == null) {
			snapshot = new Snapshot();
		}
		return snapshot;
	}

	private class Snapshot extends SharedObject.Marker implements PivotCacheMarker {
		private Snapshot() {
			super();
		}
	}
}
