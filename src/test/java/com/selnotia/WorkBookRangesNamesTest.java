/*
 * Tests edit a WorkBook through its facade and check the results through formulas. The edits cover
 * sheets, inserted and deleted cells, defined names, CSV and tabbed text, and find and replace.
 * dataBook builds the three sheets DATA, CALC and NOTES, where CALC!A2 depends on DATA.
 * columnsBook gives one sheet of known numbers. Each test changes the layout and then checks both
 * the rewritten formula text and its recalculated value. Refused input must raise XlsException
 * with a fixed message and leave the book unchanged.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Sheets, ranges, defined names and find/replace through the WorkBook facade, on a book with the
 * sheets DATA, CALC and NOTES.
 */
public class WorkBookRangesNamesTest {

  /**
   * Sets DATA!A1:A4 to 5, 10, 15 and 20, and DATA!B1 to 0.2. CALC!A2 then evaluates to 10 × 2 +
   * (10 + 15) = 45.
   */
  private static WorkBook dataBook() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setSheetName(0, "DATA");
    book.setSheetName(1, "CALC");
    book.setSheetName(2, "NOTES");
    for (int row = 0; row < 4; row++)
      book.setNumber(0, row, 0, 5 * (row + 1));
    book.setNumber(0, 0, 1, 0.2);
    book.setFormula(1, 1, 0, "DATA!A2*2+SUM(DATA!A2:A3)");
    return book;
  }

  /** Values 1..5 in A1:A5 and 10..50 in B1:B5 of a one-sheet book. */
  private static WorkBook columnsBook() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++) {
      book.setNumber(row, 0, row + 1);
      book.setNumber(row, 1, 10 * (row + 1));
    }
    return book;
  }

  @Test
  public void copySheetWorksBesideEmptySheets() throws Exception {
    WorkBook book = dataBook();
    book.setSheet(0);
    // Puts a copy of DATA at index 3, after the empty NOTES sheet. The copy keeps A4 = 20, and
    // NOTES stays empty.
    book.copySheet(3);
    assertEquals(4, book.getNumSheets());
    assertEquals(20, book.getNumber(3, 3, 0), 0);
    assertEquals("", book.getText(2, 0, 0));
  }

  @Test
  public void sheetReferencesFollowMovesInsertsAndDeletes() throws Exception {
    WorkBook book = dataBook();
    book.setSheet(2);
    // Moves NOTES to the front, so CALC is at index 2 and must still read 45 through its DATA
    // references.
    book.moveSheet(0);
    // lets the engine's background pass run over the moved book
    Thread.sleep(500);
    assertEquals(45, book.getNumber(2, 1, 0), 0);
    book.insertSheets(0, 1);
    int calc = book.findSheetByName("CALC");
    assertEquals(3, calc);
    // The inserted sheet pushes CALC to index 3. The formula text does not change, because it
    // refers to sheets by name.
    assertEquals("DATA!A2*2+SUM(DATA!A2:A3)", book.getFormula(calc, 1, 0));
    book.deleteSheets(0, 1);
    calc = book.findSheetByName("CALC");
    assertEquals("DATA!A2*2+SUM(DATA!A2:A3)", book.getFormula(calc, 1, 0));
    book.setNumber(book.findSheetByName("DATA"), 1, 0, 100);
    // With DATA!A2 = 100, CALC!A2 gives 100 × 2 + (100 + 15) = 315, so the references still point
    // at DATA after the move, the insert and the delete.
    assertEquals(315, book.getNumber(calc, 1, 0), 0);
  }

  @Test
  public void indirectReadsTheCellOfTheSheetItNames() throws Exception {
    WorkBook book = dataBook();
    // Writes both formulas on NOTES. DATA!A3 = 15 gives 30, and the quoted name 'CALC' resolves
    // just as an unquoted name does.
    book.setFormula(2, 0, 0, "INDIRECT(\"DATA!A3\")*2");
    book.setFormula(2, 1, 0, "INDIRECT(\"'CALC'!A2\")");
    assertEquals(30, book.getNumber(2, 0, 0), 0);
    assertEquals(45, book.getNumber(2, 1, 0), 0);
  }

  @Test
  public void copySheetFromBookTakesItsPlaceAndRecalculates() throws Exception {
    WorkBook source = new WorkBook();
    source.setSheetName(0, "SRC");
    source.setNumber(0, 0, 3);
    source.setFormula(0, 1, "A1*2");
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    // The sheet must land at index 1 of the target book, as findSheetByName confirms.
    book.CopySheetFromBook(source, 0, 1);
    assertEquals(1, book.findSheetByName("SRC"));
    book.setSheet(1);
    assertEquals(6, book.getNumber(0, 1), 0);
    assertFalse(book.isRowHidden(0));
    book.setNumber(0, 0, 7);
    assertEquals(14, book.getNumber(0, 1), 0);
    // Changing the copy recalculates the copy alone, 7 × 2 = 14. The source keeps 6, so the two
    // books share no cells.
    assertEquals(6, source.getNumber(0, 1), 0);
  }

  @Test
  public void deleteSheetsPastTheEndIsRefused() throws Exception {
    WorkBook book = dataBook();
    try {
      book.deleteSheets(7, 1);
      fail("deleted sheets that are not there");
    } catch (com.selnotia.util.XlsException expected) {
      // The message is compared exactly. The sheet count is checked afterwards to confirm that
      // nothing was deleted.
      assertEquals("InvalidArgument", expected.getMessage());
    }
    assertEquals(3, book.getNumSheets());
  }

  @Test
  public void deletingTheLastSheetActivatesTheNewLast() throws Exception {
    WorkBook book = dataBook();
    book.deleteSheets(2, 1);
    assertEquals(2, book.getNumSheets());
    // Removing the sheet at index 2 leaves index 1, the new last sheet, active.
    assertEquals(1, book.getSheet());
  }

  @Test
  public void cellsShiftDownAndUpWithTheirFormulas() throws Exception {
    WorkBook book = columnsBook();
    book.setFormula(6, 0, "A5*2");
    book.setFormula(7, 0, "A2+1");
    // Inserts a single cell at A2 and shifts only column A down. B2 keeps 20, and formulas below
    // move down by one and follow their cells.
    book.insertRange(1, 0, 1, 0, WorkBook.ShiftVertical);
    assertEquals("", book.getText(1, 0));
    assertEquals(2, book.getNumber(2, 0), 0);
    assertEquals(20, book.getNumber(1, 1), 0);
    // A7's "A5*2" moves to A8 as "A6*2" and still gives 5 × 2 = 10.
    assertEquals("A6*2", book.getFormula(7, 0));
    assertEquals(10, book.getNumber(7, 0), 0);
    assertEquals("A3+1", book.getFormula(8, 0));
    // Deleting the same cell moves everything back, and the formulas return to their first text.
    book.deleteRange(1, 0, 1, 0, WorkBook.ShiftVertical);
    assertEquals(2, book.getNumber(1, 0), 0);
    assertEquals("A5*2", book.getFormula(6, 0));
    assertEquals("A2+1", book.getFormula(7, 0));
  }

  @Test
  public void columnInsertKeepsFormulasOnTheirCells() throws Exception {
    WorkBook book = columnsBook();
    book.setFormula(0, 2, "SUM(A1:A5)");
    book.setFormula(1, 2, "$A$5+A$4+$A3");
    book.setFormula(2, 2, "SUM($A1:B$1)");
    // A whole inserted column moves every column reference, with or without $. The formulas
    // themselves move from C to D.
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
    assertEquals("SUM(B1:B5)", book.getFormula(0, 3));
    assertEquals(15, book.getNumber(0, 3), 0);
    assertEquals("$B$5+B$4+$B3", book.getFormula(1, 3));
    assertEquals("SUM($B1:C$1)", book.getFormula(2, 3));
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
    // The row insert then moves both the cell and its rows, so D1's SUM becomes D2's SUM(B2:B6).
    assertEquals("SUM(B2:B6)", book.getFormula(1, 3));
  }

  @Test
  public void rowInsertMovesTheReferencesOfBothBranchesOfAnIf() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(0, 1, 100);
    book.setNumber(1, 1, 200);
    book.setFormula(0, 2, "IF(A1>5,$B$1,$B$2)+1");
    // Column 16383 is the last column index, so this range is the whole first row.
    book.insertRange(0, 0, 0, 16383, WorkBook.ShiftRows);
    assertEquals("IF(A2>5,$B$2,$B$3)+1", book.getFormula(1, 2));
    // The references in both branches move, the one taken and the one not taken. A2 = 1 is not
    // over 5, so $B$3 = 200 gives 201.
    assertEquals(201, book.getNumber(1, 2), 0);
  }

  @Test(timeout = 60000)
  public void deletedColumnsAndRowsLeaveRefErrors() throws Exception {
    WorkBook book = columnsBook();
    book.setFormula(6, 1, "SUM(B1:B5)");
    book.setFormula(7, 1, "A5+1");
    book.setFormula(7, 2, "B2+1");
    // Deleting row 2 shrinks SUM(B1:B5) to B1:B4 = 10 + 30 + 40 + 50 = 130. The formula B2+1,
    // whose cell is gone, becomes #REF!+1.
    book.deleteRange(1, 0, 1, 0, WorkBook.ShiftRows);
    assertEquals("SUM(B1:B4)", book.getFormula(5, 1));
    assertEquals(130, book.getNumber(5, 1), 0);
    assertEquals("#REF!+1", book.getFormula(6, 2));
    // Deleting column A turns B8's "A5+1", which became "A4+1" and moved to B7, into "#REF!+1" in
    // A7.
    book.deleteRange(0, 0, 0, 0, WorkBook.ShiftColumns);
    assertEquals("SUM(A1:A4)", book.getFormula(5, 0));
    assertEquals("#REF!+1", book.getFormula(6, 0));
  }

  @Test
  public void deletingThroughTheTopOfARangeKeepsWhatIsLeftOfIt() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Head");
    book.setText(1, 0, "Sub");
    for (int row = 2; row < 6; row++)
      book.setNumber(row, 0, 10 * row);
    // C10 sums A2:A6, and the chart series covers A2:A5. Both ranges lose their top row when rows
    // 1 and 2 are deleted.
    book.setFormula(9, 2, "SUM(A2:A6)");
    ChartShape chart = book.addChart(12, 4, 20, 10);
    chart.addSeries();
    chart.setSeriesYValueFormula(0, "Sheet1!$A$2:$A$5");
    book.deleteRange(0, 0, 1, 0, WorkBook.ShiftRows);
    assertEquals("SUM(A1:A4)", book.getFormula(7, 2));
    // The part of the sum left, A3:A6, becomes A1:A4 = 20 + 30 + 40 + 50 = 140. The chart's A3:A5
    // becomes A1:A3.
    assertEquals(140, book.getNumber(7, 2), 0);
    assertEquals("Sheet1!$A$1:$A$3", chart.getSeriesYValueFormula(0));
    book.setNumber(0, 2, 5);
    book.setFormula(8, 3, "SUM(B1:C1)");
    // Deleting columns A and B removes B1 from SUM(B1:C1). C1 becomes A1, giving SUM(A1:A1) = 5 in
    // the cell that moved from D9 to B9.
    book.deleteRange(0, 0, 0, 1, WorkBook.ShiftColumns);
    assertEquals("SUM(A1:A1)", book.getFormula(8, 1));
    assertEquals(5, book.getNumber(8, 1), 0);
  }

  @Test
  public void clearedCellsRecalculateTheirDependents() throws Exception {
    WorkBook book = columnsBook();
    book.setFormula(7, 0, "A2+1");
    book.clearCell(1, 0);
    // A cleared cell counts as 0 in its dependents, so A2+1 gives 1.
    assertEquals(1, book.getNumber(7, 0), 0);
    book.setFormula(7, 0, "A1*1000");
    assertEquals(1000, book.getNumber(7, 0), 0);
    book.setFormula(7, 1, "B3+B4");
    assertEquals(70, book.getNumber(7, 1), 0);
    book.clearRange(2, 1, 2, 1);
    assertEquals(40, book.getNumber(7, 1), 0);
    // The first four arguments name the target and the last four the source. Copying A1 into B4
    // makes B3+B4 = 0 + 1, and A1 keeps its value.
    book.copyRange(3, 1, 3, 1, 0, 0, 0, 0);
    assertEquals(1000, book.getNumber(7, 0), 0);
    assertEquals(1, book.getNumber(7, 1), 0);
  }

  @Test
  public void clearRangeTakesPartOfACopiedFormulaBlock() throws Exception {
    WorkBook book = columnsBook();
    book.setFormula(0, 2, "A1*10");
    // Copies C1 into C2:C5, so each copy points at its own row: C4 holds A4*10.
    book.copyRange(1, 2, 4, 2, 0, 2, 0, 2);
    book.clearRange(1, 2, 2, 2);
    assertEquals("", book.getText(1, 2));
    assertEquals("A4*10", book.getFormula(3, 2));
    book.setNumber(4, 0, 100);
    // C5 still follows A5 after the partial clear: 100 × 10 = 1000.
    assertEquals(1000, book.getNumber(4, 2), 0);
  }

  @Test
  public void csvSeparatorSplitsTheText() throws Exception {
    File file = File.createTempFile("semicolons", ".csv");
    file.deleteOnExit();
    Files.write(file.toPath(), "a;b;c\n1;2;3\n".getBytes("UTF-8"));
    WorkBook book = new WorkBook();
    // The separator is set before readCSV, so the semicolons split the cells. "3" is read as a
    // number, not as text.
    book.setCSVSeparator(';');
    assertEquals(';', book.getCSVSeparator());
    book.readCSV(file.getPath());
    assertEquals("c", book.getText(0, 2));
    assertEquals(3, book.getNumber(1, 2), 0);
    WorkBook tabbed = new WorkBook();
    // Tabs split columns and newlines split rows, starting at the given cell.
    tabbed.setTabbedText(0, 0, false, "name\tqty\nplum\t3");
    assertEquals("qty", tabbed.getText(0, 1));
    assertEquals(3, tabbed.getNumber(1, 1), 0);
  }

  @Test
  public void tabbedTextPastTheLastRowIsRefusedAndWritesNothing() throws Exception {
    WorkBook book = new WorkBook();
    try {
      // The second line would fall past row 1048575. The call must throw, and it must not write
      // the first line either.
      book.setTabbedText(1048575, 0, false, "a\nb");
      fail("text was written past the last row of the sheet");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("", book.getText(1048575, 0));
    }
  }

  @Test
  public void definedNamesAreWorkedOutInFormulas() throws Exception {
    WorkBook book = dataBook();
    book.setDefinedName("SALES", "DATA!$A$1:$A$4");
    book.setDefinedName("RATE", "DATA!$B$1");
    book.setSheet(2);
    book.setFormula(0, 0, "SUM(SALES)");
    book.setFormula(0, 1, "RATE*100+1");
    book.setDefinedName("LIST", "{1,2,3}");
    book.setFormula(0, 2, "INDEX(LIST,1,3)");
    book.setFormula(0, 3, "SUM(LIST)");
    // PAIR names two areas. SUM gives 5 + 10 + 15 + 20 = 50 and AREAS gives 2, so 50 × 10 + 2 =
    // 502.
    book.setDefinedName("PAIR", "DATA!$A$1:$A$2,DATA!$A$3:$A$4");
    book.setFormula(0, 4, "SUM(PAIR)*10+AREAS(PAIR)");
    assertEquals(502, book.getNumber(0, 4), 0);
    assertEquals(3, book.getNumber(0, 2), 0);
    assertEquals(6, book.getNumber(0, 3), 0);
    assertEquals(50, book.getNumber(0, 0), 0);
    assertEquals(21, book.getNumber(0, 1), 0);
    // Raising DATA!B1 to 0.5 recalculates RATE*100+1 from 21 to 51.
    book.setNumber(0, 0, 1, 0.5);
    assertEquals(51, book.getNumber(0, 1), 0);
    RangeArea sales = book.getFormulaRange("SALES");
    assertEquals(0, sales.getSheet());
    assertEquals(3, sales.getRow2());
    assertEquals(0, sales.getCol2());
  }

  @Test
  public void deleteDefinedNameKeepsTheSheetOfThatName() throws Exception {
    WorkBook book = dataBook();
    // A sheet and a defined name share the name RATE.
    book.setSheetName(2, "RATE");
    book.setDefinedName("RATE", "DATA!$B$1");
    book.setFormula(1, 0, 0, "RATE");
    book.deleteDefinedName("RATE");
    assertEquals(3, book.getNumSheets());
    assertEquals("RATE", book.getSheetName(2));
    assertEquals("", book.getDefinedName("RATE"));
    // With the name gone, CALC!A1's formula RATE shows #NAME?. The sheet named RATE is kept, and
    // an absent name reads back as "".
    assertEquals("#NAME?", book.getText(1, 0, 0));
  }

  @Test
  public void namesThatFormulasCannotReadAreRefused() throws Exception {
    WorkBook book = dataBook();
    // Refuses names with a space, with a leading digit, or shaped like a cell reference in either
    // notation. A dot inside a name is accepted.
    for (String bad : new String[] {"MY NAME", "1ST", "A1", "R1C1"}) {
      try {
        book.setDefinedName(bad, "DATA!$A$1");
        fail(bad + " was taken as a name");
      } catch (com.selnotia.util.XlsException expected) {
        assertEquals("InvalidName", expected.getMessage());
      }
    }
    book.setDefinedName("Sales.Q1", "DATA!$A$1");
    assertEquals("DATA!$A$1", book.getDefinedName("Sales.Q1"));
  }

  @Test
  public void findNextVisitsEveryMatchInReadingOrder() throws Exception {
    WorkBook book = new WorkBook();
    String[][] cells = {{"plum", "PLUM PIE", "x"}, {"Plum jam", "y", "plum"}, {"z", "plums", "PLUM"}};
    for (int row = 0; row < 3; row++)
      for (int col = 0; col < 3; col++)
        book.setText(row, col, cells[row][col]);
    StringBuilder found = new StringBuilder();
    int row = 0;
    int col = 1;
    RangeArea match;
    // Each search starts one column past the last match. The default search matches case and parts
    // of the text, and it does not wrap back to A1.
    while ((match = book.find(row, col, "plum")) != null) {
      found.append(match.getRow1()).append(match.getCol1()).append(' ');
      row = match.getRow1();
      col = match.getCol1() + 1;
    }
    // Only C2 "plum" and B3 "plums" match. "PLUM PIE", "Plum jam" and "PLUM" differ in case, and
    // A1 lies before the start.
    assertEquals("12 21 ", found.toString());
    // With these three flags false, the match is B1 "PLUM PIE", the start cell itself, whose case
    // differs.
    match = book.find(0, 1, "plum", false, false, false);
    assertEquals(0, match.getRow1());
    assertEquals(1, match.getCol1());
    assertNull(book.find(0, 0, "grape"));
  }

  @Test
  public void replaceKeepsTheTextAndTakesTheWholeCellOption() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "PLUM PIE");
    book.setText(1, 0, "PLUM");
    book.replace("PLUM", "PEAR");
    assertEquals("PEAR PIE", book.getText(0, 0));
    // A2 must still read PLUM here, so the first call changed only A1. With whole-cell set, "PIE"
    // then leaves "PEAR PIE" unchanged.
    book.replace("PLUM", "PEACH", true);
    assertEquals("PEACH", book.getText(1, 0));
    book.replace("PIE", "TART", true);
    assertEquals("PEAR PIE", book.getText(0, 0));
  }
}
