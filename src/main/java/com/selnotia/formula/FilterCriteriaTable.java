/*
 * Builds a table of CriteriaState entries from a FilterCriteria, then tests each data row of the
 * table range against it and pastes the sheet row numbers that match into a Pastable. Each table
 * row is an AND group ended by a cleared entry, and a data row matches when any active group
 * matches. The table and the matched-row buffer persist across apply calls and only grow. The
 * condition's paste row is set to 0 while criteria are built and put back before apply returns.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.filter.FilterCriteria;
import com.selnotia.ss.filter.FilterVisitor;
import com.selnotia.ss.filter.Pastable;
import com.selnotia.ss.filter.RangePaster;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UniqueRows;
import com.selnotia.util.XlsException;

public class FilterCriteriaTable extends AbstractValue implements FilterVisitor {
  /**
   * Indexed as [criteria row][entry]; it may hold more rows and columns than the current criteria
   * use, and activeRows gives the rows in play.
   */
  private CriteriaState[][] cells;
  private int activeRows;
  private int allocRows;
  private int allocCols;
  /**
   * Sheet row numbers of the matches in ascending order; only the first matchedCount entries are
   * valid.
   */
  private int[] matchedRows;
  private int matchedCapacity;
  private int matchedCount;
  private final CellValue criterion = new CellValue();


  @Override
  public void apply(Pastable dest, FilterCriteria crit) throws XlsException
  {
    RangePaster paster = crit.getCondition();
    // Saved because fillCriteria resets it to 0; the criteria must be built before collectMatches
    // reads them.
    int target = paster.getPasteRow();
    fillCriteria(crit);
    collectMatches(crit);
    dest.paste(matchedCount, matchedRows);
    paster.setPasteRow(target);
  }
  
  private boolean isBlankValue(CellValue value)
  {
    return value == null || value.isEmpty() ||
      (value.isText() && value.text.isEmpty());
  }

  private void fillCriteria(FilterCriteria crit) throws XlsException
  {
    crit.getCondition().setPasteRow(0);
    
    boolean blank = crit.getBlankOnly();
    RangeSet src1 = crit.getValues2();
    CellValue val1 = crit.getCriteria1(), val2 = crit.getCriteria2();
    // Custom mode uses criteria1 and criteria2. With blank-only set, both go in row 0, so both
    // must hold; otherwise criteria2 goes to row 1 as an alternative. For example, not blank-only
    // with both set gives 2 rows and 2 columns, entries at [0][0] and [1][0], and column 1 cleared
    // as the end marker.
    if (crit.isCustomFlag()) {
      int rows = blank ? 1 : isBlankValue(val2) ? 1 : 2;
      int cols = 1 + (blank ? isBlankValue(val2) ? 1 : 2 : 1);
      ensureSize(crit, rows, cols);
      activeRows = rows;
      for (int r = 0; r < cells.length; r++)
        cells[r][cols - 1].clear();
      CriteriaState opt1 = cells[0][0];
      opt1.clear();
      if (!isBlankValue(val1))
        opt1.applyCriteria(src1.sheet, val1, (short) crit.getIndex(), true);
      if (!isBlankValue(val2)) {
        CriteriaState opt2 = (blank) ? cells[0][1] : cells[1][0];
        opt2.clear();
        opt2.applyCriteria(src1.sheet, val2, (short) crit.getIndex(), true);
      }
    } else {
      RangeSet src2 = crit.getValues1();
      // Range mode: the first row of the criteria range holds labels and each row below it is one
      // group. One extra column is reserved so the end marker always fits; for example, 3 criteria
      // columns allocate 4.
      CellRange2 addr1 = src1.getRangeAt(0);
      CellRange2 addr2 = src2.getRangeAt(0);
      SheetImpl sheetCrit = src1.sheet, sheetTable = src2.sheet;
      int r0 = addr1.getFirstRow(), r1 = addr1.getLastRow();
      int c0 = addr1.getFirstCol(), c1 = addr1.getLastCol();
      int rows = r1 - r0, cols = 1 + c1 - c0;
      int r0b = addr2.getFirstRow(), c0b = addr2.getFirstCol(); 
      ensureSize(crit, rows, cols + 1);

      for (int r = r0 + 1; r <= r1; ++r) {
        int item = 0;
        for (int c = c0; c <= c1; ++c) {
          CellRecord headerCell = sheetCrit.getCell(r, c);
          if (headerCell == null)
            continue;

          // Sheet row r0 + 1 maps to table row 0; item counts the entries filled in this row, and
          // an empty criteria cell adds none.
          CriteriaState opt = cells[r - 1 - r0][item];
          boolean reference = false;
          int cTable = -1;
          CellRecord label = sheetCrit.getCell(r0, c);
          // Exclusive mode. A label that names a table column uses the cell as a value, or as a
          // reference when the cell is hidden and the table sheet recalculates automatically.
          // Without such a column, a visible cell adds at most a no-match entry (for text, a zero
          // number or bool, or an error, when the table sheet does not recalculate automatically),
          // and a hidden cell becomes a reference.
          if (crit.getExclusive()) {
            if (label != null && label.isText() && (cTable = RangePaster.
                findMatchingColumn(label.value, sheetTable, addr2)) != -1) {
              if (headerCell.isHidden() && sheetTable.autoRecalc)
                reference = true;
            } else {
              if (!headerCell.isHidden()) {
                if ((!sheetTable.autoRecalc)
                    && (headerCell.isText()
                        || ((headerCell.isNumber() || headerCell.isBool()) && headerCell.number == 0)
                        || headerCell.isError())) {
                  opt.clear();
                  opt.markNoMatch();
                  ++item;
                }
                continue;
              }
              reference = true;
            }
          } else {
            // A text label must name a table column. If none does, the criterion defaults to no
            // value at column c when the table range equals getValues3; otherwise BadExtractRange
            // is thrown. A missing or non-text label uses column c as it is.
            if (label != null && label.isText()) {
              cTable = RangePaster.findMatchingColumn(
                label.value, sheetTable, addr2);
              if (cTable == -1) {
                if (src2.sameRanges(crit.getValues3())) {
                  opt.applyCriteriaDefault(sheetCrit, null, (short) c);
                  ++item;
                  continue;
                } else
                  throw new XlsException("BadExtractRange");
              }
            } else
              cTable = c;
            reference = true;
          }
          // A hidden cell on the reference path is turned into text and compiled as a formula
          // relative to the table's first data row, then stored with its table column.
          if (reference && headerCell.isHidden()) {
            opt.clear();
            FormatOptions fmt = sheetTable.workbook.getEngine()
              .configFor(536870912);
            TextBuffer temp = sheetCrit.toCellObject(headerCell, r, c, fmt);
            opt.setReference(sheetTable.workbook.calcEngine()
              .compileTextBuffer(temp, sheetTable.workbook, sheetTable, r0b + 1, 
              c0b, 12288, null, fmt), (short) cTable);
            ++item;
            continue;
          }
          // Cells of any other kind add no entry.
          if (headerCell.isText() ||
              headerCell.isNumber() ||
              headerCell.isBool() ||
              headerCell.isError()) {
            headerCell.copyTo(criterion);
            opt.clear();
            opt.applyCriteriaDefault(sheetCrit, criterion, (short) cTable);
            ++item;
          }
        }
        // Ends the group right after its last filled entry.
        cells[r - 1 - r0][item].clear();
      }
      activeRows = rows;
    }
  }

  private void ensureSize(FilterCriteria crit, int rows, int cols)
  {
    // New rows are made at the wider of the requested and current widths, so the widening step
    // below only has to touch older rows.
    int c0 = Math.max(cols, allocCols);

    if (rows > allocRows) {
      CriteriaState[][] table = new CriteriaState[rows][];
      if (allocRows > 0)
        System.arraycopy(cells, 0, table, 0, allocRows);
      for (int i = allocRows; i < rows; ++i) {
        CriteriaState[] row = new CriteriaState[c0];
        table[i] = row;
        for (int j = 0; j < c0; ++j)
          row[j] = crit.getExclusive() ?
            new PendingRefUpdater(crit.getCondition(),
              FormatEnv.of(crit.getValues1().sheet.workbook.getEngine())) :
            new CriteriaState(crit.getCondition(),
              FormatEnv.of(crit.getValues1().sheet.workbook.getEngine()));
      }
      cells = table;
    }

    // allocRows is raised only after this step, so the loop covers just the rows that existed
    // before. For example, a 2 x 3 table asked for 4 x 5 gets rows 2 and 3 made 5 wide first, then
    // rows 0 and 1 widened from 3 to 5.
    if (cols > allocCols) {
      for (int i = 0; i < allocRows; ++i) {
        CriteriaState[] row = new CriteriaState[cols];
        if (allocCols > 0)
          System.arraycopy(cells[i], 0, row, 0, allocCols);
        for (int j = allocCols; j < cols; ++j)
          row[j] = crit.getExclusive() ?
            new PendingRefUpdater(crit.getCondition(),
              FormatEnv.of(crit.getValues1().sheet.workbook.getEngine())) :
            new CriteriaState(crit.getCondition(),
              FormatEnv.of(crit.getValues1().sheet.workbook.getEngine()));
        cells[i] = row;
      }
      allocCols = cols;
    }

    if(rows > allocRows)
      allocRows = rows;
  }

  private void collectMatches(FilterCriteria crit)
  {
    CellRange2 src = crit.getValues1().getRangeAt(0);
    SheetImpl sheet = crit.getValues1().sheet;
    int r0 = src.getFirstRow(), r1 = src.getLastRow();
    int c0 = src.getFirstCol(), c1 = src.getLastCol();
    // The first table row is the header, so up to r1 - r0 data rows can match; the buffer is
    // reallocated only when that count exceeds its capacity.
    int rows = r1 - r0;
    UniqueRows unique = null;

    matchedCount = 0;
    if (rows > matchedCapacity) {
      matchedRows = new int[rows];
      matchedCapacity = rows;
    }

    // Inclusive criteria keep only the first of any data rows that are equal across columns c0 to
    // c1.
    if (crit.getInclusive()) {
      unique = new UniqueRows(RowRangeComparator.class);
      unique.init(true, false, new CollateInfo(sheet.workbook.getEngine()));
    }

    for (int r = r0 + 1; r <= r1; ++r) {
      boolean matched = false;
      // a row matches when every criterion of any one criteria row matches
      for (int tableIndex = 0; !matched && tableIndex < activeRows; ++tableIndex) {
        matched = true;
        CriteriaState[] row = cells[tableIndex];
        // Entries are read up to the first one whose op is -1, so a group that starts with such an
        // entry matches every data row.
        for (int i = 0; matched && row[i].getOp() != -1; ++i)
          matched = row[i].matches(r, c0, sheet);
        if (!matched)
          continue;
        
        boolean add = true;
        if (unique != null) {
          RowRangeComparator comp =
            new RowRangeComparator(crit.getValues1().sheet, r, c0, c1);
          add = (unique.indexOf(comp) == -1);
          if (add)
            unique.add(comp);
        }
        if (add)
          matchedRows[matchedCount++] = r;
        // Stops at the first matching group whether or not the row was added, so a duplicate row
        // is not tested again.
        break;
      }
    }
  }
}
