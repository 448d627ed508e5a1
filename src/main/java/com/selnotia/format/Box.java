package com.selnotia.format;

import com.selnotia.style.IntRect;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Rectangle of a chart layout given by two corners, such as the ends of a tick mark or a grid
 * line. The corners are kept as given, so left may be greater than right.
 */
public class Box extends IntRect {

	public Box() {
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new Box();
	}

	/**
	 * The first corner becomes left and top, the second right and bottom.
	 */
	public void setCorners(Size corner1, Size corner2) {
		left = corner1.width;
		top = corner1.height;
		right = corner2.width;
		bottom = corner2.height;
	}
}
