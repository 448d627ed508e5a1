package com.selnotia.util;

/**
 * The shared-copy state of an object that other objects refer to, kept beside the object: within
 * one copy operation the object is copied once, and every referrer gets the same copy. The object
 * takes part through its Ops, which give its store and its copy hooks.
 */
public class SharedStore {

	/**
	 * The copy hooks of the objects that keep a SharedStore.
	 */
	public interface Ops {
		SharedStore getStore(Shared s);

		/**
		 * Takes over the shared state of other into target.
		 */
		void onCopy(SharedConst target, Shared other, CopyInfo cinfo, boolean checkExisting);

		/**
		 * The empty instance that a copy of other is made in.
		 */
		Mutable createInstance(SharedConst other, CopyInfo cinfo);

		/**
		 * Copies the plain state of source into target.
		 */
		void copyFromBase(Const source, Shared target, CopyInfo cinfo);

		void disposeBase(SharedConst target);

		/**
		 * Called after the state of source was copied into target.
		 */
		void onCopyFrom(Const source, Shared target, CopyInfo cinfo);

		/**
		 * True when copyFrom may copy the plain state of its source too.
		 */
		boolean canCopy(SharedConst s, CopyInfo cinfo);

		/**
		 * An object that already stands for s in the copy operation, or null.
		 */
		Shared resolveShared(SharedConst s, CopyInfo cinfo);
	}

	/**
	 * Reference of the copy registered in the last copy operation; 0 when there is none.
	 */
	private transient long copyRef;

	/**
	 * True when owner has been copied in the copy operation.
	 */
	public boolean isShared(Shared owner, CopyInfo cinfo, Ops ops) {
		return cinfo != null && copyRef != 0 && cinfo.contains(copyRef);
	}

	/**
	 * The copy of owner that belongs to the copy operation, made on first request. Without a copy
	 * operation owner itself is shared. The copy is registered before it is filled, so references
	 * back to owner met while copying reach the same copy.
	 */
	public SharedConst copyShared(Shared owner, CopyInfo cinfo, Ops ops) {
		if (cinfo == null)
			return owner;
		if (isShared(owner, cinfo, ops))
			return cinfo.getConst(copyRef, owner);
		Shared result = ops.resolveShared(owner, cinfo);
		if (result != null) {
			copyRef = cinfo.register(owner, result);
			return result;
		}
		result = (Shared) newInstance(owner, cinfo, ops);
		copyRef = cinfo.register(owner, result);
		result.copy(owner, cinfo);
		return result;
	}

	/**
	 * Takes over the shared state of source into owner, and its plain state where the hooks allow.
	 */
	public void copyFrom(Shared owner, Shared source, CopyInfo cinfo, boolean checkUnique, Ops ops) {
		ops.onCopy(owner, source, cinfo, checkUnique);
		if (ops.canCopy(owner, cinfo))
			ops.copyFromBase(source, owner, cinfo);
	}

	public Mutable newInstance(Shared owner, CopyInfo cinfo, Ops ops) {
		return ops.createInstance(owner, cinfo);
	}

	/**
	 * Copies the state of source, whose store is sourceStore, into target.
	 */
	public void copy(Shared source, Shared target, SharedStore sourceStore, CopyInfo cinfo, Ops ops) {
		ops.copyFromBase(source, target, cinfo);
		ops.onCopyFrom(source, target, cinfo);
	}

	/**
	 * Forgets the registered copy and disposes of owner.
	 */
	public void dispose(Shared owner, Ops ops) {
		copyRef = 0;
		ops.disposeBase(owner);
	}
}
