package com.selnotia.ss.pivot;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * One cell of a pivot record; records clone their cells when they are copied.
 */
public class CellFormat extends AbstractValue {

	public CellFormat() {
	}

	protected CellFormat(CellFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellFormat(this, copyInfo);
	}
}
