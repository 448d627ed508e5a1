/*
 * A condition value that also keeps a row and a column, which PercentSet fills with the preset
 * index and the step position. getRowNumber and setRowNumber use the same row as getRow and
 * setRow.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.ThresholdType;

public class PercentStep extends ConditionValue{
	private int row;
	private int col;
	
	public PercentStep(int row, int col){
		super();
		this.row = row;
		this.col = col;
	}
	public PercentStep(int row, int col, ThresholdType type, String value){
		super(type, value);
		this.row = row;
		this.col = col;
	}
	@Override
	public ConditionValue duplicate() {
		// New step with the same row, column, type, value and options; clone returns this, so it
		// never throws.
		PercentStep it = new PercentStep(this.getRow(), this.col, this.getType(), this.getValue());
		it.options = this.options;
		return it;
	}
	public void setRowNumber(int rowNumber){
		setRow(rowNumber);
	}
	public int getRowNumber(){
		return getRow();
	}
	public void setCol(int col){
		this.col=col;
	}
	public int getCol(){
		return col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return duplicate();
	}
}
