package com.selnotia.util;

/**
 * An element with a style: the flags of its style-level settings are kept by its delegate.
 */
public abstract class StyledElement extends SortableBase {

	protected StyledElement() {
	}

	protected StyledElement(StyledElement source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * The holder of the flags of the style-level settings.
	 */
	protected abstract FlaggedObject getDelegate();

	/**
	 * Takes the style-level settings of other.
	 */
	protected void copyStyle(Const other, CopyInfo copyInfo) {
		if (other != this)
			getDelegate().copy(((StyledElement) other).getDelegate(), copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyStyle(source, copyInfo);
	}

	/**
	 * 0 when the style-level settings of both match, 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		if (other == this)
			return 0;
		if (!(other instanceof StyledElement))
			return 1;
		return getDelegate().compare(((StyledElement) other).getDelegate(), (CollateInfo) null);
	}
}
