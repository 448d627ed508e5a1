package com.selnotia.style;

import com.selnotia.util.AbstractValue;

/**
 * Abstract set of style flags. Subclasses decide how each query, reset and apply behaves.
 */
public abstract class BaseFlags extends AbstractValue {

	public abstract int getLevel();

	public abstract int getDepth();

	public abstract boolean isFixed();

	public abstract boolean isVisible();

	public abstract boolean isClipped();

	public abstract boolean isWrapped();

	public abstract boolean isAligned();

	public abstract boolean isMerged();

	public abstract void reset();

	public abstract boolean hasFlag(int flag);

	public abstract boolean testFlag(int flag);

	public abstract void apply();

}
