package com.selnotia.util;

/**
 * Base class of mutable objects that copy themselves in two steps: createCopy makes an empty
 * instance for the copy and copyFrom fills it from the source. A subclass overrides the pair
 * under any of its names (newCopy or createInstance, copyState), and calls super.copyFrom or super.copyState so
 * that the state held by its superclasses is copied too.
 */
public class MutableBase extends AbstractValue {

	public MutableBase() {
	}

	/**
	 * Copy constructor for subclasses; the state itself is copied by copyFrom.
	 */
	protected MutableBase(MutableBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return createCopy(copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyFrom(source, copyInfo);
	}

	/**
	 * Creates the empty instance that copyFrom fills.
	 */
	protected Mutable createCopy(CopyInfo copyInfo) {
		return newCopy(copyInfo);
	}

	protected Mutable newCopy(CopyInfo copyInfo) {
		return createInstance(copyInfo);
	}

	protected Mutable createInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copies the state of source, an object of the same class, into this object.
	 */
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		copyContent(source, copyInfo);
	}

	/**
	 * Copies the content of source into this object, as copyFrom does.
	 */
	protected void copyContent(Const source, CopyInfo copyInfo) {
		copyState(source, copyInfo);
	}

	protected void copyState(Const source, CopyInfo copyInfo) {
		copyState(source, copyInfo, new CopyState());
	}

	/**
	 * Copies the fields of source through the assigners of state; a subclass assigns its own
	 * fields and calls super.
	 */
	protected void copyState(Const source, CopyInfo copyInfo, CopyState state) {
	}

	/**
	 * Takes the state of source, as a copy does; noOverwrite is for subclasses that keep what they
	 * hold.
	 */
	protected void copyWith(Const source, CopyInfo copyInfo, boolean noOverwrite) {
		copyState(source, copyInfo);
	}

	/**
	 * Takes over the state shared with sharedConst; the base holds no such state.
	 */
	protected void copyFromShared(SharedConst sharedConst, CopyInfo copyInfo, boolean noOverwrite) {
	}

	/**
	 * Gives dest the wrapped state of this object; the base holds none.
	 */
	protected void copyWrappedTo(Const dest, CopyInfo copyInfo) {
	}

	/**
	 * Takes the wrapped state of copy; the base holds none.
	 */
	protected void assignWrapped(Const copy, CopyInfo copyInfo) {
	}
}
