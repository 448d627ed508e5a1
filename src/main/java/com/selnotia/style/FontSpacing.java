/*
 * Four short spacing values owned by a FontFormat. compareSpacing gives 0 only when all four
 * match, otherwise 1, and resetSpacing zeroes them except width, which is taken from the owner's
 * height.
 */
package com.selnotia.style;

public class FontSpacing
{

	public short left;
	public short top;
	public short width;
	public short right;

	public FontFormat owner;

	FontSpacing(FontFormat fontFormat)
	{
		this.owner = fontFormat;
	}

	public int compareSpacing(FontSpacing format)
	{
		return ((this.left == format.left) && (this.top == format.top) && (this.width == format.width) && (this.right == format.right)) ? 0 : 1;
	}

	public void copySpacing(FontSpacing format)
	{
		this.left = format.left;
		this.top = format.top;
		this.width = format.width;
		this.right = format.right;
	}

	public void resetSpacing()
	{
		this.left = 0;
		this.top = 0;
		// The int height is narrowed to short, so 40000 becomes -25536.
		this.width = (short) owner.height;
		this.right = 0;
	}

	public boolean hasSpacing()
	{
		// Only left and top count; width and right are ignored.
		return ((this.left != 0) || (this.top != 0));
	}
}
