package com.selnotia.pool;

import com.selnotia.ss.CopyStrategy;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedBase;

/**
 * A drawing object of a sheet view: the sheets and the shapes that a view draws. copyStrategy
 * holds the slot the object has in the drawing table of its sheet.
 */
public class CommentShapeImp extends SharedBase {

	public CopyStrategy copyStrategy;

	public CommentShapeImp() {
	}

	protected CommentShapeImp(CommentShapeImp source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}
}
