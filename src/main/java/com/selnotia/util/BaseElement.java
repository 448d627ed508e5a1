package com.selnotia.util;

/**
 * Base class of the elements that copy themselves in steps: createMutableFor (or cloneWith) makes
 * the empty copy, copyState fills it, copyInto takes over the state of a source of the same class
 * and copyToTarget hands this object's state to a target. Elements that share state with an owner
 * take it over through copyFromShared and hand it on through shareTo.
 */
public abstract class BaseElement extends MutableBase {

	protected BaseElement() {
	}

	protected BaseElement(BaseElement other, CopyInfo copyInfo) {
		super(other, copyInfo);
	}

	/**
	 * Releases what this element owns.
	 */
	@Override
	public void dispose() {
		disposeOwned();
	}

	protected void disposeOwned() {
	}

	@Override
	protected Mutable createCopy(CopyInfo copyInfo) {
		return createMutableFor(copyInfo);
	}

	protected Mutable createMutableFor(CopyInfo copyInfo) {
		return cloneWith(copyInfo);
	}

	/**
	 * The empty copy of this element that copyState then fills.
	 */
	public Mutable cloneWith(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		super.copyState(source, copyInfo);
		copyInto(source, copyInfo);
	}

	/**
	 * Takes over the state of source, an element of the same class.
	 */
	protected void copyInto(Const source, CopyInfo copyInfo) {
	}

	/**
	 * Hands the state of this element to target, an element of the same class.
	 */
	protected void copyToTarget(Const target, CopyInfo copyInfo) {
	}

	/**
	 * Takes over the state that the elements sharing source keep in common; copyShared tells
	 * whether the values it refers to are taken over too.
	 */
	protected void copyFromShared(SharedConst source, CopyInfo copyInfo, boolean copyShared) {
	}

	/**
	 * Gives target the state this element shares, as copyFromShared takes it.
	 */
	protected void shareTo(BaseElement target, CopyInfo copyInfo, boolean copyShared) {
		copyToTarget(target, copyInfo);
	}
}
