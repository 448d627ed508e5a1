package com.selnotia.util;

/**
 * Reaches an object through the owner that holds it, so that a copy of the owner reaches its own
 * object rather than the original's.
 */
public final class ObjectLink {

	private ObjectLink() {
	}

	/**
	 * Stands for an object held by an owner, and carries the engine context of that owner. It is a
	 * value of the owner, copied with it.
	 */
	public abstract static class Accessor extends AbstractValue {

		protected Accessor() {
		}

		/**
		 * The object that this accessor stands for within owner.
		 */
		protected abstract Object resolve(Object owner);

		public abstract EngineContext getContext();
	}
}
