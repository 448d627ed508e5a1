/*
 * Holds a sheet index and the two corner cells of a rectangular area as plain mutable fields, and
 * renders the corners as an area address string; no constructor or setter checks or orders the
 * corners.
 */
package com.selnotia;

import com.selnotia.spreadsheet.CellRef;

/**
 * A rectangular cell area on a sheet.
 */

public class RangeArea {
	

	private int sheet,row1,col1,row2,col2;
	RangeArea(int sheet,int row1,int col1,int row2,int col2){
		this.sheet  = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

    /**
     * The sheet field is not set here, so it keeps Java's default of 0.
     */
    public RangeArea(int row1, int col1, int row2, int col2) {
        this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
    }

    public int getSheet(){
		return sheet;
	}
	
	public void setSheet(int s){
		sheet = s;
	}
	
	public int getRow1(){
		return row1;
	}
	
	public void setRow1(int r1){
		row1 = r1;
	}

	public int getCol1(){
		return col1;
	}
	
	public void setCol1(int c1){
		col1 = c1;
	}

	public int getRow2(){
		return row2;
	}
	
	public void setRow2(int r2){
		row2 = r2;
	}
	
	public int getCol2(){
		return col2;
	}
	
	public void setCol2(int c2){
		col2 = c2;
	}

    @Override
    public String toString() {
        // The sheet index is not passed to the formatter, so the returned text holds only the
        // corner coordinates.
        com.selnotia.util.TextBuffer buffer = new com.selnotia.util.TextBuffer();
        CellRef.appendAreaAddress(row1, col1, row2, col2, false, false, false, false, false, buffer);
        return buffer.toString();
    }
					
}
