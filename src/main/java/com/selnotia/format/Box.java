package com.selnotia.format;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Rectangle of a chart layout given by two corners, such as the ends of a tick mark or a grid
 * line. The corners are kept as given, so left may be greater than right.
 */
public class Box extends Bounds {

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
		setBounds(corner1.width, corner1.height, corner2.width - corner1.width, corner2.height - corner1.height);
	}
}
