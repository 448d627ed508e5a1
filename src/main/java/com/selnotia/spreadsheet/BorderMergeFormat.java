package com.selnotia.spreadsheet;

import com.selnotia.style.BorderSpec;
import com.selnotia.style.RgbColor;

class BorderMergeFormat extends CellFormatter {

  /**
   * Constructs a border merge format.
   * 
   * @param sheetImpl the sheet
   * @param rng the range
   * @param vertical whether the neighbours above and below are compared
   */
  BorderMergeFormat(SheetImpl sheetImpl, CellRange2 rng, boolean vertical) {
    super(sheetImpl, rng);
    skipClone = false;
    useVertical = false;
    this.vertical = vertical;
  }
  
  boolean vertical;

  /**
   * Appends a border merge format.
   * 
   * @param sf the cell data to receive the format
   */
  @Override
  public void mergeInto(CellData sf) {
    sf.flagW = true;
  }

  /**
   * Merge up-down or left-right border format for a cell in range being processed.
   * 
   * @param ctf the cell data for the assigned format information
   */
  @Override
  public void assignInto(CellData ctf) {
    if (ctf.flagW) {
      if (busy) {
        final int nRow = curRow;
        int nColumn = curCol;
        CellData clo, cro;
        BorderSpec cellBs;
        if(vertical){
          int nCol = range.getFirstRow()-1;
          CellRecord cell = sheet.getCell(nCol, nColumn);
          clo = sheet.getTmpFormat(cell, nCol, nColumn, 1);
          nCol = range.getLastRow()+1;
          cell = sheet.getCell(nCol, nColumn);
          cro = sheet.getTmpFormat(cell, nCol, nColumn, 2);
        } else{
          int nCol = range.getFirstCol()-1;
          CellRecord cell = sheet.getCell(nRow, nCol);
          clo = sheet.getTmpFormat(cell, nRow, nCol, 1);
          nCol = range.getLastCol()+1;
          cell = sheet.getCell(nRow, nCol);
          cro = sheet.getTmpFormat(cell, nRow, nCol, 2);
        }
        BorderSpec firstBs = clo.data;
        BorderSpec dataBs = cro.data;
        cellBs = ctf.data;
        if (dataBs.bottomStyle != firstBs.bottomStyle
            || !dataBs.bottomColor.equalsColor(firstBs.bottomColor)) {
          cellBs.bottomStyle = 0;
          cellBs.bottomColor = new RgbColor(0);
        }
        if (dataBs.topStyle != firstBs.topStyle
            || !dataBs.topColor.equalsColor(firstBs.topColor)) {
          cellBs.topStyle = 0;
          cellBs.topColor = new RgbColor(0);
        }
        if (dataBs.leftStyle != firstBs.leftStyle
            || !dataBs.leftColor.equalsColor(firstBs.leftColor)) {
          cellBs.leftStyle = 0;
          cellBs.leftColor = new RgbColor(0);
        }
        if (dataBs.rightStyle != firstBs.rightStyle
            || !dataBs.rightColor.equalsColor(firstBs.rightColor)) {
          cellBs.rightStyle = 0;
          cellBs.rightColor = new RgbColor(0);
        }
        //clear the flag when no border information remains
        if (((cellBs.bottomStyle | cellBs.bottomColor.getIndex() | cellBs.topStyle
            | cellBs.topColor.getIndex() | cellBs.leftStyle | cellBs.leftColor.getIndex()
            | cellBs.rightStyle | cellBs.rightColor.getIndex()) == 0)) {
          ctf.flagW = false;
        }
     }
    }
  }
}
