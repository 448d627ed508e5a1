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

	private int foreground;

	private int background;

	/**
	 * True when nothing is to be filled through these flags.
	 */
	public boolean isDisabled() {
		return !isVisible();
	}

	/**
	 * True when a solid fill is marked.
	 */
	public boolean isMarked() {
		return false;
	}

	/**
	 * True when a pattern fill is set.
	 */
	public boolean hasPattern() {
		return false;
	}

	public int getForeground() {
		return foreground;
	}

	public void setForeground(int foreground) {
		this.foreground = foreground;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

}
