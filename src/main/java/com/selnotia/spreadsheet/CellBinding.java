/*
 * Wraps a form control's FormControl.ControlData together with a short style id, and answers range
 * bounds, cell reads and cell updates by delegating to that data. Copies go through createCopy and
 * copyFrom, which carry the style id across and deep-copy the control data so that the source and
 * the copy do not share it.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * Binds a form control to a range of cells
 */
public class CellBinding extends com.selnotia.util.MutableBase {
	private FormControl.ControlData cellData;
	private short styleId;
	// used by createCopy
	protected CellBinding(CellBinding binding, com.selnotia.util.CopyInfo notify) {
		super(binding,notify); 
	}
	
	protected CellBinding(FormControl.ControlData cellData, short styleId) {
		setCellData(cellData);
		this.styleId = styleId;
	}

	/**
	 * creates a copy of this binding
	 */
	@Override
	public Mutable createCopy(com.selnotia.util.CopyInfo notify) {
		return new CellBinding(this,notify); 
	}
	
	@Override
	public void copyFrom(Const binding, com.selnotia.util.CopyInfo notify) {
		// The style id is taken before the base copy runs; the cast requires the source to be a
		// CellBinding, otherwise a ClassCastException is thrown.
		styleId = ((CellBinding)binding).styleId;
		super.copyFrom(binding,notify);
		cellData = (FormControl.ControlData)com.selnotia.util.DeepCopy.copy((SharedConst)((CellBinding)binding).cellData,notify);
	}

	protected CellBinding(FormControl.ControlData cellData) {
		// The style id defaults to 0 when only control data is given.
		this(cellData, (short)0);
	}

	protected FormControl.ControlData getCellData() {
		return cellData;
	}

	protected void setCellData(FormControl.ControlData cellData) {
		this.cellData = cellData;
	}

	/**
	 * Each delegating accessor below needs cellData to be set; with null data the first call
	 * throws a NullPointerException.
	 */
	protected com.selnotia.util.CellValue fetchCell(int index, boolean flag) {
		return this.cellData.getCell(index, flag);
	}

	protected int getFirstRow() {
		return this.cellData.getFirstRow();
	}

	protected int getLastRow() {
		return this.cellData.getLastRow();
	}

	protected int getFirstCol() {
		return this.cellData.getFirstCol();
	}

	protected int getLastCol() {
		return this.cellData.getLastCol();
	}

	protected short getStyleId() {
		return this.styleId;
	}

	public void setStyleId(short styleId) {
		this.styleId = styleId;
	}

	protected void clearCells() {
		this.cellData.clearCells();
	}

	protected void updateCell(int index, boolean flag) {
		this.cellData.updateCell(index, flag);
	}


}
