package com.selnotia.format;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

/**
 * Base of the color descriptors of formats, which are copied as Const values.
 */
public abstract class ColorBase extends SortableBase {

	protected ColorBase() {
	}

	protected ColorBase(ColorBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
