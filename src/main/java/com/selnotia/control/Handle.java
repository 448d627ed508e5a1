package com.selnotia.control;

/**
 * A handle that the mouse drags to move or resize what it belongs to. The kind tells the handles
 * of one owner apart.
 */
public class Handle
{
	/**
	 * Moves or resizes what a handle is dragged on.
	 */
	public interface Resizer
	{
	}

	private final int kind;

	public Handle(int kind)
	{
		this.kind = kind;
	}

	public int getKind()
	{
		return kind;
	}
}
