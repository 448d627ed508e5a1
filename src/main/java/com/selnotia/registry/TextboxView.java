package com.selnotia.registry;

import com.selnotia.model.Anchor;

/**
 * The view of the text box of a registry object at an anchor, which a canvas keeps so that it
 * lays out the text once.
 */
public class TextboxView
{
	private final SheetRef parent;
	private final SheetRef ref;
	private final Anchor anchor;

	/**
	 * The view of ref at anchor; a text box of shape type 1 is also told apart by the object that
	 * holds it.
	 */
	public TextboxView(SheetRef ref, Anchor anchor)
	{
		this.parent = ref.shapeType == 1 ? ref.parent : null;
		this.ref = ref;
		this.anchor = anchor;
	}

	/**
	 * Whether the view was made for these three.
	 */
	public boolean matches(SheetRef parent, SheetRef ref, Anchor anchor)
	{
		return this.parent == parent && this.ref == ref && this.anchor == anchor;
	}

	/**
	 * The hash code of a view of these three.
	 */
	public static int hash(SheetRef parent, SheetRef ref, Anchor anchor)
	{
		return System.identityHashCode(parent) * 31 * 31 + System.identityHashCode(ref) * 31
				+ System.identityHashCode(anchor);
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof TextboxView)
		{
			TextboxView view = (TextboxView) other;
			return matches(view.parent, view.ref, view.anchor);
		}
		return other != null && other.equals(this);
	}

	@Override
	public int hashCode()
	{
		return hash(parent, ref, anchor);
	}
}
