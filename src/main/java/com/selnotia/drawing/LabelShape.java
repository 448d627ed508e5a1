package com.selnotia.drawing;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A label shape: a text shape whose text defaults to 10 pt, where other text shapes default to
 * 18 pt bold.
 */
public class LabelShape extends TextShape {

	public LabelShape(ShapeModel model, ShapeAnchor anchor) {
		super(model, anchor);
	}

	protected LabelShape(LabelShape source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new LabelShape(this, copyInfo);
	}
}
