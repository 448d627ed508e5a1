/*
 * Holds a two-level grid of CellValue entries: the outer pages list is indexed by column and each
 * entry is an inner ArrayStrategy indexed by page. The copy constructor only passes to the
 * superclass. copy fills in pages and cursor through ShapeUtil.copyValue and resolves the owner
 * through ShapeUtil.copyShared.
 */
package com.selnotia.layout;

import com.selnotia.util.ArrayStrategy;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

class ShapeCollection extends BaseObject {
	private ShapeBounds owner;
	private ArrayStrategy pages;
	private CellValue cursor;

	ShapeCollection(ShapeBounds owner) {
		super();

		this.owner = owner;
		this.pages = new ArrayStrategy(ArrayStrategy.class);
	}

	protected ShapeCollection(ShapeCollection copy, CopyInfo copyinfo) {
		super(copy, copyinfo);
	}

	/**
	 * An out-of-range column or page fails in ArrayStrategy.get, and the element is cast to
	 * CellValue without a check.
	 */
	public CellValue getPage(int column, int page) {
		ArrayStrategy cols = getRow(column);
		CellValue tmp = (CellValue) cols.get(page);

		return tmp;
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo) {
		return new ShapeCollection(this, copyinfo);
	}

	@Override
	public void copy(Const from, CopyInfo copyinfo) {
		ShapeCollection copy = (ShapeCollection) from;
		this.pages = (ArrayStrategy) ShapeUtil.copyValue(copy.pages, copyinfo);
		this.cursor = (CellValue) ShapeUtil.copyValue(copy.cursor, copyinfo);

		super.copy(from, copyinfo);

		// The owner is resolved after super.copy, as a shared reference passed through copyShared
		// rather than copied as a value.
		this.owner = (ShapeBounds) ShapeUtil.copyShared((SharedConst) copy.owner, copyinfo);
	}

	/**
	 * Counts columns, the outer list only, and not the pages within them.
	 */
	public int size() {
		return pages.size();
	}

	public CellValue getCursor() {
		return cursor;
	}

	private ArrayStrategy getRow(int column) {
		return (ArrayStrategy) pages.get(column);
	}
}
