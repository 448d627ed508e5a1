/*
 * Exercises a WorkBook only through its public calls. Each test builds a fresh book, fills cells
 * by zero-based (row, column) indexes, where (0, 0) is A1, enters plain or array formulas and
 * reads back type, number, text or formula text. Edits trigger their own recalculation, so reads
 * come straight after edits; only the tests that check recalc call it. A formula cell reports the
 * negated type of its result. Edits that would split an array formula must fail with an
 * XlsException whose message is PartialArrayFormula, and some tests write a book to a stream and
 * read it back to check that formulas survive.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Cells and formulas as a caller of the library enters and reads them: typed entries, the
 * recalculation that follows an edit, array formulas, iteration and formulas that fail.
 */
public class WorkBookCellsFormulasTest {

  @Test
  public void typedEntriesTakeTheTypeTheirTextShows() throws Exception {
    WorkBook book = new WorkBook();
    book.setEntry(0, 0, "12.5");
    book.setEntry(1, 0, "hello world");
    book.setEntry(2, 0, "=A1*2");
    book.setEntry(3, 0, "TRUE");
    book.setEntry(4, 0, "2026-03-15");
    book.setEntry(5, 0, "1,234.5");
    assertEquals(WorkBook.TypeNumber, book.getType(0, 0));
    assertEquals(12.5, book.getNumber(0, 0), 0);
    assertEquals(WorkBook.TypeText, book.getType(1, 0));
    assertEquals("hello world", book.getText(1, 0));
    // The formula cell reports the negated number type, and its value is 12.5 * 2 = 25, read from
    // A1 as typed a line above.
    assertEquals(-WorkBook.TypeNumber, book.getType(2, 0));
    assertEquals(25, book.getNumber(2, 0), 0);
    assertEquals("A1*2", book.getFormula(2, 0));
    assertEquals(WorkBook.TypeLogical, book.getType(3, 0));
    // A date typed in ISO form becomes a plain number, the day serial 46096, rather than text.
    assertEquals(WorkBook.TypeNumber, book.getType(4, 0));
    assertEquals(46096, book.getNumber(4, 0), 0);
    // The thousands separator is dropped on entry, so "1,234.5" is stored as 1234.5.
    assertEquals(1234.5, book.getNumber(5, 0), 0);
  }

  @Test
  public void typedNumbersKeepTheirDigitsSignsAndDecimals() throws Exception {
    WorkBook book = new WorkBook();
    // Each entry goes into column A on the row of its index, so row 6 holds "1e999".
    String[] entries = { "$1,234.50", "-$5", "0.5%", "1,234.5", "E5", "0.3", "1e999" };
    for (int row = 0; row < entries.length; row++)
      book.setEntry(row, 0, entries[row]);
    assertEquals(1234.5, book.getNumber(0, 0), 0);
    // The typed currency sign and separators set the display format, so the number 1234.5 formats
    // back exactly as typed.
    assertEquals("$1,234.50", book.getFormattedText(0, 0));
    // A negative typed currency amount formats with parentheses in place of the minus sign.
    assertEquals("($5)", book.getFormattedText(1, 0));
    assertEquals("0.50%", book.getFormattedText(2, 0));
    assertEquals("1,234.50", book.getFormattedText(3, 0));
    // "E5" has an exponent but no leading digits, so it stays text.
    assertEquals(WorkBook.TypeText, book.getType(4, 0));
    assertEquals(0.3, book.getNumber(5, 0), 0);
    // An exponent too large for a double leaves the entry as text instead of storing an infinite
    // number.
    assertEquals(WorkBook.TypeText, book.getType(6, 0));
  }

  @Test
  public void textJoinPutsTheDelimiterAfterAReferenceArgument() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "x");
    book.setText(1, 0, "y");
    book.setText(1, 1, "q");
    // The range yields x and y, and the single cell B2 yields q, and the delimiter still separates
    // the range from the reference after it: "x,y,q".
    book.setFormula(3, 0, "TEXTJOIN(\",\",TRUE,A1:A2,B2)");
    book.setFormula(4, 0, "TEXTJOIN(\"-\",TRUE,A1,\"m\")");
    assertEquals("x,y,q", book.getText(3, 0));
    assertEquals("x-m", book.getText(4, 0));
  }

  @Test
  public void switchComparesTheValuesOfCellReferences() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.setText(0, 1, "b");
    book.setFormula(1, 0, "SWITCH(A1,3,\"x\",\"d\")");
    // The value 3 is compared with 1 first and then with the value of A1, which is 3, so the
    // second pair wins.
    book.setFormula(2, 0, "SWITCH(3,1,\"y\",A1,\"x\",\"d\")");
    // A text value in B1 matches a text case of the same spelling.
    book.setFormula(3, 0, "SWITCH(B1,\"b\",1,2)");
    assertEquals("x", book.getText(1, 0));
    assertEquals("x", book.getText(2, 0));
    assertEquals(1, book.getNumber(3, 0), 0);
    // an argument after the pairs is the default; without one no match is #N/A
    book.setFormula(4, 0, "SWITCH(5,3,\"x\",\"d\")");
    book.setFormula(5, 0, "SWITCH(A1,1,\"one\",2,\"two\")");
    assertEquals("d", book.getText(4, 0));
    assertEquals("#N/A", book.getText(5, 0));
  }

  @Test
  public void criteriaAndSwitchMatchTextWhateverItsCase() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "b");
    book.setText(1, 1, "c");
    book.setNumber(0, 2, 5);
    book.setNumber(1, 2, 7);
    // B1 is "b" and B2 is "c", while C1 and C2 hold 5 and 7. Every criterion is written in
    // capitals but matches the lowercase cells, so SUMIF on "C" gives C2 = 7, "<>B" and ">B" each
    // match only "c", and SWITCH matches B1 to give 1.
    String[] formulas = { "COUNTIF(B1:B2,\"B\")", "SUMIF(B1:B2,\"C\",C1:C2)", "COUNTIFS(B1:B2,\"=B\")",
        "COUNTIF(B1:B2,\"<>B\")", "COUNTIF(B1:B2,\">B\")", "SWITCH(\"B\",B1,1,2)" };
    double[] expected = { 1, 7, 1, 1, 1, 1 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(3 + i, 0, formulas[i]);
      assertEquals(formulas[i], expected[i], book.getNumber(3 + i, 0), 0);
    }
  }

  @Test
  public void databaseFunctionsTakeTheRowsTheirCriteriaRangeMatches() throws Exception {
    WorkBook book = new WorkBook();
    // The database spans B3:D7, with headers in row 3 and amounts 10, 20, 30 and 40 in D4:D7. Both
    // "North" and "north" rows count as matches for the criterion "North", which shows the match
    // ignores case.
    String[][] table = { { "Name", "Region" }, { "a", "North" }, { "b", "South" }, { "c", "north" }, { "d", "East" } };
    book.setText(2, 3, "Amount");
    for (int i = 0; i < table.length; i++) {
      book.setText(2 + i, 1, table[i][0]);
      book.setText(2 + i, 2, table[i][1]);
      if (i > 0)
        book.setNumber(2 + i, 3, i * 10);
    }
    book.setText(2, 5, "Region");
    book.setText(3, 5, "North");
    book.setText(2, 6, "Amount");
    // F3:F4 asks for Region North, G3:G4 asks for Amount above 15, and F3:G4 asks for both on the
    // same row.
    book.setText(3, 6, ">15");
    String[] formulas = { "DSUM(B3:D7,\"Amount\",F3:F4)", "DCOUNTA(B3:D7,1,F3:F4)", "DAVERAGE(B3:D7,3,F3:F4)",
        "DGET(B3:D7,1,F3:G4)", "DMAX(B3:D7,3,G3:G4)", "DCOUNTA(C3:C4,1,C3:C4)", "DSUM(B3:D7,4,F3:F4)",
        "DAVERAGE(B3:D7,2,F3:F4)" };
    // Traced: North rows a and c give a sum of 10 + 30 = 40, a count of 2 and a mean of 20, and
    // only c is North with more than 15. DMAX of amounts above 15 gives 40. C3:C4 as its own
    // criteria matches one record. Field 4 lies past the three columns, which gives #VALUE!, and
    // averaging the text Region column finds no numbers, which gives #DIV/0!.
    String[] expected = { "40", "2", "20", "c", "40", "1", "#VALUE!", "#DIV/0!" };
    for (int i = 0; i < formulas.length; i++)
      book.setFormula(10 + i, 0, formulas[i]);
    for (int i = 0; i < formulas.length; i++)
      assertEquals(formulas[i], expected[i], book.getText(10 + i, 0));
  }

  @Test
  public void sortByTwoKeysOrdersTiesOfTheFirstByTheSecond() throws Exception {
    WorkBook book = new WorkBook();
    String[] fruit = { "pear", "apple", "pear", "fig", "apple", "Fig" };
    double[] counts = { 3, 2, 1, 5, 9, 4 };
    for (int i = 0; i < 6; i++) {
      book.setText(i, 0, fruit[i]);
      book.setNumber(i, 1, counts[i]);
    }
    // The result fills D1:E6, taking the last four arguments as first row, first column, last row
    // and last column. It sorts ascending by fruit and breaks ties by count descending.
    book.setArrayFormula(0, 3, 5, 4, "SORTBY(A1:B6,A1:A6,1,B1:B6,-1)");
    // Traced: apple 9 and 2, then fig 5 and Fig 4 (tied because the fruit comparison ignores case,
    // so ordered by count), then pear 3 and 1.
    double[] sorted = { 9, 2, 5, 4, 3, 1 };
    for (int i = 0; i < 6; i++)
      assertEquals(sorted[i], book.getNumber(i, 4), 0);
    assertEquals("Fig", book.getText(3, 3));
  }

  @Test
  public void functionsCalledByNameTakeTheirRangesWholeInArrayFormulas() throws Exception {
    WorkBook book = new WorkBook();
    String[] fruit = { "pear", "apple", "pear", "fig", "apple", "Fig" };
    double[] counts = { 3, 2, 1, 5, 9, 4 };
    for (int i = 0; i < 6; i++) {
      book.setText(i, 0, fruit[i]);
      book.setNumber(i, 1, counts[i]);
    }
    // The data holds pear 3, apple 2, pear 1, fig 5, apple 9 and Fig 4. Pear counts are 3 and 1,
    // which give the sum 4, the mean 2, the maximum 3 and the minimum 1, and only 3 exceeds 1.
    // XLOOKUP and XMATCH stop at the first "fig", in row 4, whose count is 5. IMSUM adds B1:B3 to
    // get 6.
    String[] formulas = { "SUMIFS(B1:B6,A1:A6,\"pear\")", "COUNTIFS(A1:A6,\"pear\",B1:B6,\">1\")",
        "AVERAGEIFS(B1:B6,A1:A6,\"pear\")", "MAXIFS(B1:B6,A1:A6,\"pear\")", "MINIFS(B1:B6,A1:A6,\"pear\")",
        "AVERAGEIF(A1:A6,\"pear\",B1:B6)", "XLOOKUP(\"fig\",A1:A6,B1:B6)", "XMATCH(\"fig\",A1:A6)",
        "TEXTJOIN(\"-\",TRUE,A1:A3)", "CONCAT(A1:A2,{\"x\",\"y\"})", "IMSUM(B1:B3)" };
    String[] expected = { "4", "1", "2", "3", "1", "2", "5", "4", "pear-apple-pear", "pearapplexy", "6" };
    for (int i = 0; i < formulas.length; i++) {
      // Each formula goes in twice, once as a one-cell array formula in column A and once as a
      // plain formula in column B. Both must give the same text, so a range argument is taken
      // whole in both modes.
      book.setArrayFormula(10 + i, 0, 10 + i, 0, formulas[i]);
      book.setFormula(10 + i, 1, formulas[i]);
    }
    for (int i = 0; i < formulas.length; i++) {
      assertEquals(formulas[i], expected[i], book.getText(10 + i, 0));
      assertEquals(formulas[i], expected[i], book.getText(10 + i, 1));
    }
    // An array of criteria yields one result per element across D1:E1. "fig" also matches "Fig",
    // so the second sum is 5 + 4 = 9.
    book.setArrayFormula(0, 3, 0, 4, "SUMIFS(B1:B6,A1:A6,{\"pear\",\"fig\"})");
    // Only pear 3 passes ">2", giving 1, while both pears pass ">0", giving 2.
    book.setArrayFormula(1, 3, 1, 4, "COUNTIFS(A1:A6,\"pear\",B1:B6,{\">2\",\">0\"})");
    assertEquals(4, book.getNumber(0, 3), 0);
    assertEquals(9, book.getNumber(0, 4), 0);
    assertEquals(1, book.getNumber(1, 3), 0);
    assertEquals(2, book.getNumber(1, 4), 0);
  }

  @Test
  public void anApostropheKeepsAnEntryAsTextWithoutIt() throws Exception {
    WorkBook book = new WorkBook();
    // The leading apostrophe forces text and is dropped from the stored value, so the zeros are
    // kept.
    book.setEntry(0, 0, "'0042");
    assertEquals(WorkBook.TypeText, book.getType(0, 0));
    assertEquals("0042", book.getText(0, 0));
  }

  @Test
  public void aClearedFormulaCellIsEmpty() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 4);
    book.setFormula(0, 1, "A1*2");
    book.setFormula(0, 2, "B1+1");
    // Clearing B1 leaves C1 reading an empty cell, which counts as 0, so after recalc C1 gives 0 +
    // 1 = 1 whatever A1 holds.
    book.clearCell(0, 1);
    book.setNumber(0, 0, 5);
    book.recalc();
    assertEquals(WorkBook.TypeEmpty, book.getType(0, 1));
    assertEquals("", book.getFormula(0, 1));
    assertEquals("", book.getText(0, 1));
    assertEquals(1, book.getNumber(0, 2), 0);
  }

  @Test
  public void aDependentCellReadsTheEditAtOnce() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 5; i++)
      book.setNumber(i, 0, (i + 1) * 10);
    book.setText(0, 1, "APPLE");
    book.setText(1, 1, "PEAR");
    book.getText("C1");
    book.setSelection("B1:B5");
    // A1:A5 holds 10 to 50, so the first sum is 150. The address read and the selection above
    // leave the results unchanged.
    book.setFormula(0, 4, "SUM(A1:A5)");
    book.setFormula(1, 4, "10+1");
    book.setFormula(2, 4, "CONCATENATE(B1,\"-\",B2)");
    assertEquals(-WorkBook.TypeNumber, book.getType(0, 4));
    assertEquals(150, book.getNumber(0, 4), 0);
    assertEquals(11, book.getNumber(1, 4), 0);
    assertEquals("APPLE-PEAR", book.getText(2, 4));
    // Raising A1 from 10 to 110 moves the sum to 250 with no call to recalc.
    book.setNumber(0, 0, 110);
    assertEquals(250, book.getNumber(0, 4), 0);
    // Replacing the formula recalculates at once: 110 * 3 = 330.
    book.setFormula(0, 4, "A1*3");
    assertEquals(330, book.getNumber(0, 4), 0);
  }

  @Test
  public void calcOnSaveOffLeavesTheBookCalculatedAfterEachEdit() throws Exception {
    WorkBook book = new WorkBook();
    // With calculation on save turned off, each edit still brings its dependents up to date, as
    // the reads below show.
    book.setCalcOnSave(false);
    book.setNumber(0, 0, 4);
    book.setFormula(0, 1, "A1*3");
    assertEquals(12, book.getNumber(0, 1), 0);
    book.setNumber(0, 0, 5);
    assertEquals(15, book.getNumber(0, 1), 0);
  }

  @Test
  public void aFormulaReadsADueFormulaCellOfAnotherSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setSheetName(1, "Meta");
    // The four-argument form names the sheet first. Meta!A1 is 3, so Meta!B1 is 6, and the first
    // sheet reads 12 and "6x".
    book.setNumber(1, 0, 0, 3);
    book.setFormula(1, 0, 1, "A1*2");
    book.setSheet(0);
    book.setFormula(0, 0, "Meta!B1*2");
    book.setFormula(0, 1, "Meta!B1&\"x\"");
    assertEquals(12, book.getNumber(0, 0), 0);
    assertEquals("6x", book.getText(0, 1));
    // Changing Meta!A1 to 5 reaches through Meta!B1 to both cells on the other sheet: 20 and
    // "10x".
    book.setNumber(1, 0, 0, 5);
    assertEquals(20, book.getNumber(0, 0), 0);
    assertEquals("10x", book.getText(0, 1));
  }

  @Test
  public void anArrayFormulaFillsItsRange() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 2, i + 1);
    book.setFormula(4, 2, "SUM(C1:C3)");
    // C1:C3 holds 1, 2 and 3, and the array formula fills F1:F3 with each value doubled.
    book.setArrayFormula(0, 5, 2, 5, "C1:C3*2");
    assertEquals(2, book.getNumber(0, 5), 0);
    assertEquals(4, book.getNumber(1, 5), 0);
    assertEquals(6, book.getNumber(2, 5), 0);
    assertTrue(book.isArrayFormula(1, 5));
    assertFalse(book.isArrayFormula(4, 2));
    // In one array cell the product pairs element by element before the sum: 1 + 4 + 9 = 14.
    book.setArrayFormula(0, 6, 0, 6, "SUM(C1:C3*C1:C3)");
    assertEquals(14, book.getNumber(0, 6), 0);
  }

  @Test
  public void rowAndColumnOfARangeGiveEachNumberInAnArrayFormula() throws Exception {
    WorkBook book = new WorkBook();
    // In an array formula ROW of a range yields each row number, 1, 2 and 3, here doubled into
    // E1:E3.
    book.setArrayFormula(0, 4, 2, 4, "ROW(A1:A3)*2");
    assertEquals(2, book.getNumber(0, 4), 0);
    assertEquals(4, book.getNumber(1, 4), 0);
    assertEquals(6, book.getNumber(2, 4), 0);
    book.setArrayFormula(0, 5, 0, 7, "COLUMN(A1:C1)");
    assertEquals(1, book.getNumber(0, 5), 0);
    assertEquals(3, book.getNumber(0, 7), 0);
    // In a one-cell array formula the sum takes all three row numbers: 1 + 2 + 3 = 6.
    book.setArrayFormula(4, 0, 4, 0, "SUM(ROW(A1:A3))");
    assertEquals(6, book.getNumber(4, 0), 0);
    // In a plain formula ROW of a range gives only its first row, so the sum is just 2.
    book.setFormula(5, 0, "SUM(ROW(A2:A3))");
    assertEquals(2, book.getNumber(5, 0), 0);
  }

  @Test
  public void rowOfARangeGivesEachNumberInAnArgumentThatTakesAnArray() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 4; i++)
      book.setNumber(i, 1, (i + 1) * 10);
    // SUMPRODUCT takes its argument as an array even in a plain formula, so the rows give 1 + 2 +
    // 3 = 6.
    book.setFormula(5, 0, "SUMPRODUCT(ROW(A1:A3))");
    // B1:B4 holds 10 to 40, and only rows 3 and 4 pass the test, so the result is 30 + 40 = 70.
    book.setFormula(6, 0, "SUMPRODUCT((ROW(A1:A4)>2)*B1:B4)");
    // Outside an argument that takes an array, ROW of A3:A5 gives its first row, 3.
    book.setFormula(7, 0, "ROW(A3:A5)");
    assertEquals(6, book.getNumber(5, 0), 0);
    assertEquals(70, book.getNumber(6, 0), 0);
    assertEquals(3, book.getNumber(7, 0), 0);
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    book.write(xls);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(xls.toByteArray()));
    // After the XLS round trip the formula still recalculates: B4 becomes 100, so the result is 30
    // + 100 = 130.
    read.setNumber(3, 1, 100);
    assertEquals(130, read.getNumber(6, 0), 0);
    assertEquals("SUMPRODUCT((ROW(A1:A4)>2)*B1:B4)", read.getFormula(6, 0));
  }

  @Test
  public void rowOfARangeGivesEachNumberInAFunctionWithinAnArgumentThatTakesAnArray() throws Exception {
    WorkBook book = new WorkBook();
    int[] values = {5, 7, 11, 13, 17, 19};
    for (int i = 0; i < values.length; i++)
      book.setNumber(i, 1, values[i]);
    // B1:B6 holds 5, 7, 11, 13, 17 and 19. ROW keeps yielding every row when nested inside MOD, so
    // the even rows give 7 + 13 + 19 = 39.
    book.setFormula(7, 0, "SUMPRODUCT((MOD(ROW(B1:B6),2)=0)*B1:B6)");
    // The odd rows carry a remainder of 1: 5 + 11 + 17 = 33.
    book.setFormula(8, 0, "SUMPRODUCT(MOD(ROW(B1:B6),2)*B1:B6)");
    // Columns 1 to 5 less 3, made absolute, give 2 + 1 + 0 + 1 + 2 = 6.
    book.setFormula(9, 0, "SUMPRODUCT(ABS(COLUMN(A1:E1)-3))");
    // SUM is not an argument that takes an array here, so a plain formula sees only row 1.
    book.setFormula(10, 0, "SUM(ROW(A1:A3))");
    assertEquals(39, book.getNumber(7, 0), 0);
    assertEquals(33, book.getNumber(8, 0), 0);
    assertEquals(6, book.getNumber(9, 0), 0);
    assertEquals(1, book.getNumber(10, 0), 0);
    assertEquals("SUMPRODUCT((MOD(ROW(B1:B6),2)=0)*B1:B6)", book.getFormula(7, 0));
  }

  @Test
  public void anEditOfOneCellOfAnArrayFormulaIsRefused() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setArrayFormula(0, 5, 2, 5, "A1:A3*2");
    // Writing into one cell of F1:F3 must throw, and so must a typed entry below. The formula and
    // its array status must survive both attempts.
    try {
      book.setNumber(1, 5, 9);
      fail("a number went into one cell of an array formula");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("PartialArrayFormula", e.getMessage());
    }
    try {
      book.setEntry(2, 5, "7");
      fail("an entry went into one cell of an array formula");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("PartialArrayFormula", e.getMessage());
    }
    assertEquals("A1:A3*2", book.getFormula(1, 5));
    assertTrue(book.isArrayFormula(2, 5));
  }

  @Test
  public void insertingRowsThroughAnArrayFormulaIsRefusedBeforeAnythingMoves() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 0, i + 1);
    book.setArrayFormula(0, 2, 2, 2, "A1:A3*2");
    try {
      // Inserting at row 1 across columns 0 to 16383 adds a whole row inside C1:C3, which must be
      // refused.
      book.insertRange(1, 0, 1, 16383, WorkBook.ShiftRows);
      fail("a row went into an array formula");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("PartialArrayFormula", e.getMessage());
    }
    // Nothing moved: the formula, A2 and the empty C4 are all as they were before the call.
    assertEquals("A1:A3*2", book.getFormula(1, 2));
    assertEquals(2, book.getNumber(1, 0), 0);
    assertEquals(WorkBook.TypeEmpty, book.getType(3, 2));
    // A row inserted above the array is allowed. It shifts the block to C2:C4 and its references
    // to A2:A4, so C4 is A4 * 2 = 3 * 2 = 6.
    book.insertRange(0, 0, 0, 16383, WorkBook.ShiftRows);
    assertEquals("A2:A4*2", book.getFormula(3, 2));
    assertEquals(6, book.getNumber(3, 2), 0);
  }

  @Test
  public void aWholeArrayFormulaClears() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setArrayFormula(0, 5, 2, 5, "A1:A3*2");
    // Clearing the exact range of the array removes the formula from every cell it filled.
    book.clearRange(0, 5, 2, 5);
    assertEquals(WorkBook.TypeEmpty, book.getType(1, 5));
    assertFalse(book.isArrayFormula(0, 5));
  }

  @Test
  public void clearingOneCellOfAnArrayFormulaIsRefused() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 0, i + 1);
    book.setArrayFormula(0, 5, 2, 5, "A1:A3*10");
    try {
      // Clearing a single cell of F1:F3 is refused, and its values of 20 and 30 remain.
      book.clearCell(1, 5);
      fail("one cell of an array formula was cleared");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("PartialArrayFormula", e.getMessage());
    }
    assertEquals(20, book.getNumber(1, 5), 0);
    assertTrue(book.isArrayFormula(1, 5));
    assertEquals(30, book.getNumber(2, 5), 0);
  }

  @Test
  public void aCopiedArrayFormulaCalculatesWhereItLandsAndLeavesItsSource() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 2, i + 1);
    book.setNumber(0, 7, 100);
    book.setArrayFormula(0, 5, 2, 5, "C1:C3*2");
    // The first four arguments are the destination and the last four the source. Moving five
    // columns right turns C1:C3 into H1:H3, so K1 is 100 * 2 = 200.
    book.copyRange(0, 10, 2, 10, 0, 5, 2, 5);
    // Moving four rows down turns the references into C5:C7. C5 is set to 7 just below, so F5
    // reads 14.
    book.copyRange(4, 5, 6, 5, 0, 5, 2, 5);
    book.setNumber(4, 2, 7);
    assertEquals("H1:H3*2", book.getFormula(1, 10));
    assertEquals(200, book.getNumber(0, 10), 0);
    assertEquals(14, book.getNumber(4, 5), 0);
    assertTrue(book.isArrayFormula(6, 5));
    assertEquals("C1:C3*2", book.getFormula(2, 5));
    assertEquals(6, book.getNumber(2, 5), 0);
  }

  @Test
  public void aCopiedReferenceThatLeavesTheSheetGivesRefError() throws Exception {
    WorkBook book = new WorkBook();
    // B2 refers to A1, one row up and one column left.
    book.setFormula(1, 1, "A1+1");
    book.setFormula(5, 5, "SUM(A1:B2)+$A$1+F7");
    // Pasted at A1, that offset points above and left of the sheet, so the reference becomes #REF!
    // and the cell shows #REF!.
    book.copyRange(0, 0, 0, 0, 1, 1, 1, 1);
    // Moving from F6 to E1 shifts rows by -5 and columns by -1. A1:B2 falls off the sheet, $A$1
    // stays put and F7 becomes E2.
    book.copyRange(0, 4, 0, 4, 5, 5, 5, 5);
    // Moving to the last row shifts rows by +1048570. A1:B2 lands at rows 1048571 and 1048572, but
    // F7 would need row 1048577, so it becomes #REF!.
    book.copyRange(1048575, 5, 1048575, 5, 5, 5, 5, 5);
    // Within the sheet the relative offset is kept: pasted at C3, the reference reads B2.
    book.copyRange(2, 2, 2, 2, 1, 1, 1, 1);
    assertEquals("#REF!+1", book.getFormula(0, 0));
    assertEquals("#REF!", book.getText(0, 0));
    assertEquals("SUM(#REF!)+$A$1+E2", book.getFormula(0, 4));
    assertEquals("SUM(A1048571:B1048572)+$A$1+#REF!", book.getFormula(1048575, 5));
    assertEquals("B2+1", book.getFormula(2, 2));
    WorkBook other = new WorkBook();
    // This overload takes the source from another book, and the same offset rule applies.
    other.copyRange(0, 0, 0, 0, book, 1, 1, 1, 1);
    assertEquals("#REF!+1", other.getFormula(0, 0));
  }

  @Test
  public void anArrayFormulaRunsFunctionsSignsAndConditionsOnEachValue() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 0, (i + 1) * (i + 1));
    // A1:A3 holds 1, 4 and 9, and both the function and the sign act on each value: -1, -2, -3.
    book.setArrayFormula(0, 1, 2, 1, "-SQRT(A1:A3)");
    assertEquals(-1, book.getNumber(0, 1), 0);
    assertEquals(-3, book.getNumber(2, 1), 0);
    // The condition is tested per value, so 1 gives "small" and 4 and 9 give "big".
    book.setArrayFormula(0, 2, 2, 2, "IF(A1:A3>1,\"big\",\"small\")");
    assertEquals("small", book.getText(0, 2));
    assertEquals("big", book.getText(1, 2));
    // The chosen branch, the negated range, is itself taken per value, so the third cell is -9.
    book.setArrayFormula(0, 3, 2, 3, "CHOOSE(2,A1:A3,-A1:A3)");
    assertEquals(-9, book.getNumber(2, 3), 0);
  }

  @Test
  public void functionsAndOperatorsTakeEachValueOfAnArray() throws Exception {
    WorkBook book = new WorkBook();
    // COUNT sees two numbers in the constant and COUNTA sees all three values.
    book.setFormula(0, 0, "COUNT({4,5,\"x\"})");
    book.setFormula(1, 0, "COUNTA({4,5,\"x\"})");
    book.setFormula(2, 0, "SUM({4,5,6}*2)");
    // Row 1, column 2 of the constant is -2.5, and the formula text reads back with the negative
    // constant unchanged.
    book.setFormula(3, 0, "INDEX({1,-2.5;3,4},1,2)");
    assertEquals(2, book.getNumber(0, 0), 0);
    assertEquals(3, book.getNumber(1, 0), 0);
    assertEquals(30, book.getNumber(2, 0), 0);
    assertEquals(-2.5, book.getNumber(3, 0), 0);
    assertEquals("INDEX({1,-2.5;3,4},1,2)", book.getFormula(3, 0));
  }

  @Test
  public void iterationSettlesCircularCells() throws Exception {
    WorkBook book = new WorkBook();
    // H1 and H2 refer to each other. With iteration on they settle at x = x / 2 + 1, which gives
    // H1 = 2 and H2 = 1.
    book.setIterationEnabled(true);
    book.setIterationMax(200);
    book.setIterationMaxChange(0.0001);
    book.setFormula(0, 7, "H2+1");
    book.setFormula(1, 7, "H1/2");
    assertEquals(2, book.getNumber(0, 7), 0.001);
    assertEquals(1, book.getNumber(1, 7), 0.001);
  }

  @Test
  public void anUnknownFunctionGivesNameErrorAndTheOtherCellsCalculate() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 10);
    // An unknown function and an unknown name each give #NAME?, and B2 still calculates to 11.
    book.setFormula(0, 1, "FOOBAR(1)");
    book.setFormula(1, 1, "A1+1");
    book.setFormula(2, 1, "NOSUCHNAME+1");
    assertEquals(-WorkBook.TypeError, book.getType(0, 1));
    assertEquals("#NAME?", book.getText(0, 1));
    assertEquals(11, book.getNumber(1, 1), 0);
    assertEquals("#NAME?", book.getText(2, 1));
  }

  @Test
  public void columnLettersPastTheLastColumnAreANameNotAnotherCell() throws Exception {
    WorkBook book = new WorkBook();
    // Letters past the last column cannot be a cell address, so AAAA1 is taken as a name, which
    // gives #NAME?. The formula text is kept as entered.
    book.setFormula(0, 0, "SUM(AAAA1:AAAA2)");
    assertEquals("SUM(AAAA1:AAAA2)", book.getFormula(0, 0));
    assertEquals("#NAME?", book.getText(0, 0));
  }

  @Test
  public void aFormulaOfAnEmptyCellGivesZero() throws Exception {
    WorkBook book = new WorkBook();
    // The chosen branch reads an empty cell, which gives the number 0 instead of blank text.
    book.setFormula(0, 0, "IF(TRUE,Z99,1)");
    assertEquals(-WorkBook.TypeNumber, book.getType(0, 0));
    assertEquals("0", book.getText(0, 0));
  }

  @Test
  public void anIfOrChooseGivesTheErrorOfItsConditionOrIndexOrFalseWithoutASecondBranch() throws Exception {
    WorkBook book = new WorkBook();
    // An error in the condition is the result. Text as a condition gives #VALUE!, a missing false
    // branch gives the logical FALSE, and an index past the choices gives #VALUE!.
    book.setFormula(0, 0, "IF(1/0,1,0)");
    book.setFormula(1, 0, "SUM(IF(\"abc\",1,0))");
    book.setFormula(2, 0, "IF(2>5,\"big\")");
    book.setFormula(3, 0, "CHOOSE(5,\"a\",\"b\")");
    assertEquals("#DIV/0!", book.getText(0, 0));
    assertEquals("#VALUE!", book.getText(1, 0));
    assertEquals(WorkBook.TypeLogical, -book.getType(2, 0));
    assertEquals("FALSE", book.getText(2, 0));
    assertEquals("#VALUE!", book.getText(3, 0));
  }

  @Test
  public void functionsWhoseNamesShareTheirStartReadBackAndCalculate() throws Exception {
    WorkBook book = new WorkBook();
    // Column A holds 10 to 50, column B alternates x, y, x, y, x and column C holds 1 to 5.
    for (int i = 0; i < 5; i++) {
      book.setNumber(i, 0, (i + 1) * 10);
      book.setText(i, 1, i % 2 == 0 ? "x" : "y");
      book.setNumber(i, 2, i + 1);
    }
    String[] formulas = { "SUMIFS(A1:A5,B1:B5,\"x\",C1:C5,\">1\")", "COUNTIFS(B1:B5,\"x\")",
        "AVERAGEIFS(A1:A5,B1:B5,\"x\")", "AVERAGEIF(B1:B5,\"y\",A1:A5)", "AVERAGEIF(A1:A5,\">20\")",
        "IFERROR(1/0,5)", "TRUNC(2.7)", "COUNTIF(D1:D5,\"\")", "COUNTIFS(D1:D5,\"\")", "COVARIANCE.S(A1:A5,C1:C5)" };
    // Traced: x rows with C above 1 are rows 3 and 5, giving 30 + 50 = 80. The three x rows have a
    // mean of 30, and the y rows give (20 + 40) / 2 = 30. Values above 20 have a mean of 40. D1:D5
    // has five empty cells. The covariance is 100 / 4 = 25.
    double[] values = { 80, 3, 30, 30, 40, 5, 2, 5, 5, 25 };
    for (int i = 0; i < formulas.length; i++)
      book.setFormula(i, 4, formulas[i]);
    for (int i = 0; i < formulas.length; i++) {
      // Each formula must read back exactly as entered, including functions whose names begin with
      // another function's name.
      assertEquals(formulas[i], book.getFormula(i, 4));
      assertEquals(formulas[i], values[i], book.getNumber(i, 4), 0);
    }
  }

  @Test
  public void averageIfGivesTheErrorOfAMatchedCellOrOfARangeThatIsNone() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    // A3 holds an error, and the criterion "<>" matches it along with the numbers.
    book.setFormula(2, 0, "1/0");
    book.setFormula(0, 1, "AVERAGEIF(A1:A3,\"<>\",A1:A3)");
    // A number in place of the criteria range is not a reference, so the result is #VALUE!.
    book.setFormula(1, 1, "AVERAGEIF(5,\">0\",A1:A3)");
    book.setFormula(2, 1, "AVERAGEIFS(A1:A3,A1:A3,\"<>\")");
    assertEquals("#DIV/0!", book.getText(0, 1));
    assertEquals("#DIV/0!", book.getText(2, 1));
    assertEquals("#VALUE!", book.getText(1, 1));
    WorkBook plain = new WorkBook();
    for (int i = 0; i < 3; i++)
      plain.setNumber(i, 0, i + 1);
    // Without an average range, the values above 1 in the criteria range itself are averaged: (2 +
    // 3) / 2 = 2.5.
    plain.setFormula(0, 1, "AVERAGEIF(A1:A3,\">1\")");
    assertEquals(2.5, plain.getNumber(0, 1), 0);
  }

  @Test
  public void datesAndTimesCalculateAsTheyAreTyped() throws Exception {
    WorkBook book = new WorkBook();
    book.setEntry(0, 0, "1/31/2024");
    // A duration typed past 24 hours is kept as 25/24 of a day, so A2 * 24 is 25.
    book.setEntry(1, 0, "25:00");
    book.setFormula(5, 1, "NOW()");
    assertTrue(book.getNumber(5, 1) > 46000);
    book.setFormula(0, 1, "EDATE(A1,1)");
    book.setFormula(1, 1, "EOMONTH(A1,-1)");
    book.setFormula(2, 1, "TEXT(A1,\"yyyy-mm-dd\")");
    book.setFormula(3, 1, "\"3/15/2026\"+0");
    book.setFormula(4, 1, "A2*24");
    // One month after January 31 in 2024 lands on February 29, and one month back from the end of
    // January gives December 31. The two results are 60 days apart.
    assertEquals(45351, book.getNumber(0, 1), 0);
    assertEquals(45291, book.getNumber(1, 1), 0);
    assertEquals("2024-01-31", book.getText(2, 1));
    assertEquals(46096, book.getNumber(3, 1), 0);
    assertEquals(25, book.getNumber(4, 1), 1e-9);
    // March 1 2024 is a Friday. The working days are that Friday plus the two full weeks from the
    // 4th to the 15th: 1 + 5 + 5 = 11.
    book.setFormula(6, 1, "NETWORKDAYS(DATE(2024,3,1),DATE(2024,3,15))");
    // A start after the end counts backwards. The 4th to the 8th and the 11th to the 13th make 8
    // days, so the result is -8.
    book.setFormula(7, 1, "NETWORKDAYS(DATE(2024,3,13),DATE(2024,3,2))");
    assertEquals(11, book.getNumber(6, 1), 0);
    assertEquals(-8, book.getNumber(7, 1), 0);
    book.setFormula(0, 2, "DATE(2024,3,12)");
    book.setFormula(1, 2, "DATE(2024,3,13)");
    // A single Saturday has no working days, while adding the Friday before it gives 1.
    book.setFormula(8, 1, "NETWORKDAYS.INTL(DATE(2024,3,2),DATE(2024,3,2))");
    book.setFormula(9, 1, "NETWORKDAYS.INTL(DATE(2024,3,1),DATE(2024,3,2))");
    // C1 and C2 hold March 12 and 13, and these two holidays take 11 down to 9. The weekend mask,
    // the holiday cells and the array constant of the same two serials each give that same 9.
    book.setFormula(10, 1, "NETWORKDAYS(DATE(2024,3,1),DATE(2024,3,15),C1:C2)");
    book.setFormula(11, 1, "NETWORKDAYS.INTL(DATE(2024,3,1),DATE(2024,3,15),\"0000011\",C1:C2)");
    book.setFormula(12, 1, "NETWORKDAYS(DATE(2024,3,1),DATE(2024,3,15),{45363,45364})");
    // Ten working days from Friday March 1, skipping the 12th and 13th, end on Tuesday March 19,
    // which is serial 45370.
    book.setFormula(13, 1, "WORKDAY(DATE(2024,3,1),10,{45363,45364})");
    assertEquals(0, book.getNumber(8, 1), 0);
    assertEquals(1, book.getNumber(9, 1), 0);
    assertEquals(9, book.getNumber(10, 1), 0);
    assertEquals(9, book.getNumber(11, 1), 0);
    assertEquals(9, book.getNumber(12, 1), 0);
    assertEquals(45370, book.getNumber(13, 1), 0);
    ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
    book.writeXLSB(xlsb);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
    assertEquals("EDATE(A1,1)", read.getFormula(0, 1));

    WorkBook book1904 = new WorkBook();
    // With the 1904 date system the same typed date is 1462 lower than in the default book (46096
    // - 44634), and month arithmetic still lands on February 29.
    book1904.setDate1904(true);
    book1904.setEntry(0, 0, "1/31/2024");
    book1904.setFormula(0, 1, "TEXT(EOMONTH(A1,1),\"yyyy-mm-dd\")");
    book1904.setFormula(1, 1, "\"3/15/2026\"+0");
    assertEquals("2024-02-29", book1904.getText(0, 1));
    assertEquals(44634, book1904.getNumber(1, 1), 0);
  }

  @Test
  public void aHolidayOnAWorkingSundayCountsWithAFridaySaturdayWeekend() throws Exception {
    WorkBook book = new WorkBook();
    // Weekend 7 makes Friday and Saturday the rest days. From Sunday March 3 to Saturday March 16
    // that leaves 10 working days, and the holiday on Sunday the 10th takes one off, giving 9.
    book.setFormula(0, 0, "NETWORKDAYS.INTL(DATE(2024,3,3),DATE(2024,3,16),7,DATE(2024,3,10))");
    // From Thursday March 7, one working day skips Friday and Saturday and the Sunday holiday, so
    // the result is Monday March 11, serial 45362.
    book.setFormula(1, 0, "WORKDAY.INTL(DATE(2024,3,7),1,7,DATE(2024,3,10))");
    assertEquals(9, book.getNumber(0, 0), 0);
    assertEquals(45362, book.getNumber(1, 0), 0);
  }

  @Test
  public void isFormulaIsFalseForAConstantOrAnEmptyCell() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 5);
    book.setFormula(1, 0, "1+1");
    // A typed constant and an empty cell both give FALSE, and only A2, which holds a formula,
    // gives TRUE.
    book.setFormula(0, 1, "ISFORMULA(A1)");
    book.setFormula(1, 1, "ISFORMULA(A2)");
    book.setFormula(2, 1, "ISFORMULA(A9)");
    assertEquals("FALSE", book.getText(0, 1));
    assertEquals("TRUE", book.getText(1, 1));
    assertEquals("FALSE", book.getText(2, 1));
  }

  @Test
  public void randArrayWithoutArgumentsGivesOneRandomNumber() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "RANDARRAY()");
    assertEquals(-WorkBook.TypeNumber, book.getType(0, 0));
    assertTrue(book.getNumber(0, 0) >= 0 && book.getNumber(0, 0) < 1);
  }

  @Test
  public void numberValueReadsACommaDecimalWhenTheCommaIsTheGivenSeparator() throws Exception {
    WorkBook book = new WorkBook();
    // The second argument is the decimal separator and the third the group separator, so "1.234,5"
    // reads as 1234.5.
    book.setFormula(0, 0, "NUMBERVALUE(\"1,5\",\",\",\".\")");
    book.setFormula(1, 0, "NUMBERVALUE(\"1.234,5\",\",\",\".\")");
    assertEquals(1.5, book.getNumber(0, 0), 0);
    assertEquals(1234.5, book.getNumber(1, 0), 0);
  }

  @Test
  public void aNegativeWeekendNumberGivesNum() throws Exception {
    WorkBook book = new WorkBook();
    // A negative weekend argument is out of range for both functions, so each gives #NUM!.
    book.setFormula(0, 0, "NETWORKDAYS.INTL(DATE(2024,3,1),DATE(2024,3,15),-1)");
    book.setFormula(1, 0, "WORKDAY.INTL(DATE(2024,3,1),5,-1)");
    assertEquals("#NUM!", book.getText(0, 0));
    assertEquals("#NUM!", book.getText(1, 0));
  }

  @Test
  public void aTimeWithMinutesBeforeAmOrPmReadsAsATime() throws Exception {
    WorkBook book = new WorkBook();
    // Typed with minutes and a PM suffix, the entry is 18.5 hours as a fraction of a day, and it
    // displays as typed.
    book.setEntry(0, 0, "6:30 PM");
    book.setFormula(1, 0, "TIMEVALUE(\"6:30:00 AM\")");
    // Monday January 15 2024 is serial 45306, and the time is added as a fraction of that day.
    book.setFormula(2, 0, "VALUE(\"1/15/2024 6:30 PM\")");
    // An hour with no minutes before PM still reads as a time: 18 / 24 = 0.75.
    book.setFormula(3, 0, "TIMEVALUE(\"6 PM\")");
    assertEquals(WorkBook.TypeNumber, book.getType(0, 0));
    assertEquals(18.5 / 24, book.getNumber(0, 0), 1e-9);
    assertEquals("6:30 PM", book.getFormattedText(0, 0));
    assertEquals(6.5 / 24, book.getNumber(1, 0), 1e-9);
    assertEquals(45306 + 18.5 / 24, book.getNumber(2, 0), 1e-9);
    assertEquals(0.75, book.getNumber(3, 0), 1e-9);
  }

  @Test
  public void aPlainFormulaTakesTheArrayArgumentsOfSumproductWhole() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++) {
      book.setNumber(i, 0, i + 1);
      book.setNumber(i, 1, (i + 1) * 10);
    }
    // A1:A3 holds 1, 2, 3 and B1:B3 holds 10, 20, 30, so the pairwise products sum to 10 + 40 + 90
    // = 140.
    book.setFormula(5, 0, "SUMPRODUCT(A1:A3*B1:B3)");
    book.setFormula(5, 1, "SUMPRODUCT(--(A1:A3>1))");
    // Outside SUMPRODUCT, the plain formula on row 6 picks the range cell on its own row, and rows
    // 1 to 3 have none, so the result is #VALUE!.
    book.setFormula(5, 2, "SUM(A1:A3*B1:B3)");
    assertEquals(140, book.getNumber(5, 0), 0);
    assertEquals(2, book.getNumber(5, 1), 0);
    assertEquals("#VALUE!", book.getText(5, 2));
  }

  @Test
  public void aRangeInAPlainFormulaGivesTheCellOnTheFormulasRowOrColumn() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 8; i++) {
      book.setNumber(i, 0, i + 1);
      book.setNumber(i, 1, (i + 1) * 10);
    }
    // On row 2, each range gives its cell on that row: 2 + 20 = 22.
    book.setFormula(1, 5, "A1:A2+B1:B2");
    // A whole-column reference on row 3 gives A3 * 2 = 6.
    book.setFormula(2, 5, "A:A*2");
    book.setFormula(0, 6, "SUM((A1:A8=1)*1)");
    // On row 5 the comparison sees A5 = 5, not 1, so the sum is 0, while on row 1 it is 1.
    book.setFormula(4, 6, "SUM((A1:A8=1)*1)");
    book.setFormula(5, 6, "A1:A8");
    // On row 10 and column B, a row range A1:B1 gives its cell in column B, which is 10. In column
    // C there is no such cell, so the result is #VALUE!.
    book.setFormula(9, 1, "A1:B1*1");
    book.setFormula(3, 2, "A1:B1*1");
    book.setFormula(19, 5, "A1:A8*1");
    // As an array formula the comparison covers all eight values, and four of them (5 to 8) exceed
    // 4.
    book.setArrayFormula(6, 6, 6, 6, "SUM((A1:A8>4)*1)");
    assertEquals(22, book.getNumber(1, 5), 0);
    assertEquals(6, book.getNumber(2, 5), 0);
    assertEquals(1, book.getNumber(0, 6), 0);
    assertEquals(0, book.getNumber(4, 6), 0);
    assertEquals(6, book.getNumber(5, 6), 0);
    assertEquals(10, book.getNumber(9, 1), 0);
    assertEquals("#VALUE!", book.getText(3, 2));
    assertEquals("#VALUE!", book.getText(19, 5));
    assertEquals(4, book.getNumber(6, 6), 0);
  }

  @Test
  public void countCountsTypedNumbersTextAndLogicalsButOnlyNumbersInReferences() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setText(1, 0, "2");
    book.setEntry(2, 0, "TRUE");
    // Passed directly, numeric text and TRUE count but "x" does not, giving 3.
    book.setFormula(0, 1, "COUNT(1,\"2\",TRUE,\"x\")");
    // Through a range only the real number in A1 counts, not the text "2" or the logical.
    book.setFormula(1, 1, "COUNT(A1:A3)");
    assertEquals(3, book.getNumber(0, 1), 0);
    assertEquals(1, book.getNumber(1, 1), 0);
  }

  @Test
  public void textReadsAsANumberOnlyAsATypedEntryWould() throws Exception {
    WorkBook book = new WorkBook();
    // Text in arithmetic reads as a number only where a typed entry would: "$5" is 5 and "50%" is
    // 0.5. The suffixed, spelled-out and hexadecimal forms, and "NaN", all give #VALUE!.
    String[] formulas = { "\"$5\"*2", "\"50%\"*2", "SUM(\"5\",1)", "\"5d\"*2", "\"Infinity\"+1", "--\"0x1p3\"",
        "SUM(\"5d\",1)", "MEDIAN(\"NaN\",1)" };
    for (int i = 0; i < formulas.length; i++)
      book.setFormula(i, 0, formulas[i]);
    assertEquals(10, book.getNumber(0, 0), 0);
    assertEquals(1, book.getNumber(1, 0), 0);
    assertEquals(6, book.getNumber(2, 0), 0);
    for (int i = 3; i < formulas.length; i++)
      assertEquals(formulas[i], "#VALUE!", book.getText(i, 0));
  }

  @Test
  public void numberAndRankFunctionsCalculate() throws Exception {
    WorkBook book = new WorkBook();
    // (i * 5) % 12 + 1 visits every value from 1 to 12 once, in the order 1, 6, 11, 4, 9, 2, 7,
    // 12, 5, 10, 3, 8.
    for (int i = 0; i < 12; i++)
      book.setNumber(i, 0, (i * 5) % 12 + 1);
    String[] formulas = { "POWER(2,10)", "RADIANS(180)", "DEGREES(PI()/2)", "LARGE(A1:A12,2)",
        "SMALL(A1:A12,3)", "LARGE(A1:A12,11)", "SMALL({3,9;5,1},2)", "SUM(LARGE(A1:A12,{1,2}))",
        "MULTINOMIAL(2,3,4)", "BETA.DIST(0.5,2,3,TRUE)", "BETA.DIST(0.5,2,3,FALSE)", "SERIESSUM(2,1,1,{1,2,0.5})",
        "DECIMAL(\"FF\",16)" };
    // Traced: the second largest is 11, the third smallest is 3 and the eleventh largest is 2. The
    // sum of the top two is 12 + 11 = 23. 9! / (2! 3! 4!) = 1260. The series is 1*2 + 2*4 + 0.5*8
    // = 14.
    double[] values = { 1024, Math.PI, 90, 11, 3, 2, 3, 23, 1260, 0.6875, 1.5, 14, 255 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 2, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 2), 1e-12);
    }
    assertEquals("SMALL({3,9;5,1},2)", book.getFormula(6, 2));
    // Twelve values have no thirteenth largest and no zeroth smallest, so both give #NUM!.
    book.setFormula(0, 3, "LARGE(A1:A12,13)");
    book.setFormula(1, 3, "SMALL(A1:A12,0)");
    assertEquals("#NUM!", book.getText(0, 3));
    assertEquals("#NUM!", book.getText(1, 3));
    // A2 holds 6, which is 110 in base 2. Rounding 6 to a multiple of 4 gives 8 upward and 4
    // downward.
    book.setFormula(2, 3, "BASE(A2,2)");
    assertEquals("110", book.getText(2, 3));
    book.setFormula(3, 3, "CEILING.MATH(A2,4)");
    book.setFormula(4, 3, "FLOOR.PRECISE(A2,4)");
    assertEquals(8, book.getNumber(3, 3), 0);
    assertEquals(4, book.getNumber(4, 3), 0);
    // "G" is not a base-16 digit, which gives #NUM!, and an error argument passes through
    // unchanged.
    book.setFormula(5, 3, "DECIMAL(\"GG\",16)");
    book.setFormula(6, 3, "DECIMAL(1/0,16)");
    assertEquals("#NUM!", book.getText(5, 3));
    assertEquals("#DIV/0!", book.getText(6, 3));
  }

  @Test
  public void aggregateCalculatesEachFunctionSkippingErrorsOrHiddenRows() throws Exception {
    WorkBook book = new WorkBook();
    double[] data = { 10, 40, 20, 50, 30, 20 };
    double mean = 170 / 6.0, squares = 0;
    for (int i = 0; i < data.length; i++) {
      book.setNumber(i, 0, data[i]);
      squares += (data[i] - mean) * (data[i] - mean);
    }
    // A7 holds an error, and option 6 skips it for every function number from 1 to 19.
    book.setFormula(6, 0, "1/0");
    // Expected results: the product of the six values is 240000000, the median of 10, 20, 20, 30,
    // 40, 50 is 25, the mode is 20, the second largest is 40 and the second smallest is 20, and
    // the exclusive quartile 1 is 17.5.
    double[] values = { mean, 6, 6, 50, 10, 240000000, Math.sqrt(squares / 5), Math.sqrt(squares / 6), 170,
        squares / 5, squares / 6, 25, 20, 40, 20, 25, 20, 25, 17.5 };
    // Entries 14 to 19 add the k or percentile argument, which the other functions do not take.
    String[] positions = { "", "", "", "", "", "", "", "", "", "", "", "", "", ",2", ",2", ",0.5", ",1", ",0.5", ",1" };
    for (int f = 1; f <= 19; f++) {
      String formula = "AGGREGATE(" + f + ",6,A1:A7" + positions[f - 1] + ")";
      book.setFormula(f - 1, 2, formula);
      assertEquals(formula, values[f - 1], book.getNumber(f - 1, 2), 1e-9);
    }
    String[] formulas = { "AGGREGATE(9,4,A1:A7)", "SUM(AGGREGATE(14,6,A1:A7,{1,2}))", "AGGREGATE(15,6,A1:A7,9)",
        "PERCENTILE.INC(A1:A6,0.5)", "QUARTILE.EXC(A1:A6,1)", "PERCENTILE.EXC(A1:A6,1)", "QUARTILE.EXC(A1:A6,4)",
        "PERCENTILE.EXC({1,2,3,4},0.8)" };
    // Option 4 skips nothing, so the sum meets the error. The top two values give 50 + 40 = 90,
    // and a ninth smallest of six values, an exclusive percentile of 1 and an exclusive quartile
    // of 4 each give #NUM!.
    String[] texts = { "#DIV/0!", "90", "#NUM!", "25", "17.5", "#NUM!", "#NUM!", "4" };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 3, formulas[i]);
      assertEquals(formulas[i], texts[i], book.getText(i, 3));
    }
    assertEquals("SUM(AGGREGATE(14,6,A1:A7,{1,2}))", book.getFormula(1, 3));
    // Hiding row 2, which holds 40, removes it for option 5 and for SUBTOTAL 109, giving 170 - 40
    // = 130, while SUBTOTAL 9 still counts it.
    book.setRowHidden(1, true);
    book.setFormula(8, 3, "AGGREGATE(9,5,A1:A6)");
    assertEquals(130, book.getNumber(8, 3), 0);
    book.setFormula(9, 3, "SUBTOTAL(109,A1:A6)");
    book.setFormula(10, 3, "SUBTOTAL(9,A1:A6)");
    assertEquals(130, book.getNumber(9, 3), 0);
    assertEquals(170, book.getNumber(10, 3), 0);
  }

  @Test
  public void recalcCalculatesEveryFormulaAndAHiddenRowLeavesTheSubtotalsAtOnce() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 5; i++)
      book.setNumber(i, 0, i + 1);
    book.setFormula(5, 0, "SUBTOTAL(109,A1:A5)");
    book.setFormula(6, 0, "AGGREGATE(9,5,A1:A5)");
    book.setFormula(7, 0, "RAND()");
    double random = book.getNumber(7, 0);
    // recalc re-evaluates every formula, including volatile ones, so the random value changes.
    book.recalc();
    assertTrue(random != book.getNumber(7, 0));
    // Hiding row 2 (value 2) updates both subtotals to 15 - 2 = 13 with no further recalc.
    book.setRowHidden(1, true);
    assertEquals(13, book.getNumber(5, 0), 0);
    assertEquals(13, book.getNumber(6, 0), 0);
  }

  @Test
  public void collectingFunctionsTakeTheValuesOfAnArrayConstant() throws Exception {
    WorkBook book = new WorkBook();
    String[] formulas = { "MULTINOMIAL({2,3,4})", "PERCENTILE.INC({1,2,3,4},0.5)", "MODE.MULT(1,2,2,3)",
        "MODE.SNGL({1,2,2,3})", "VAR.S({1,2,3,9})", "PERCENTRANK.EXC({1,2,3,4},2)", "RANK.AVG(2,{1,2,3})",
        "SKEW.P(1,2,3,9)", "SKEW.P({1,2,3,9})", "PERCENTILE.INC(SEQUENCE(4),0.5)", "AGGREGATE(14,6,{1,5,3},1)",
        "AGGREGATE(15,6,{4,2,8},1)" };
    // For 1, 2, 3, 9 the mean is 3.75, the squared deviations sum to 38.75 and the cubed ones to
    // 118.125. Population skew is therefore (118.125 / 4) / (38.75 / 4)^1.5.
    double skew = 29.53125 / Math.pow(9.6875, 1.5);
    // A plain cell shows the first value of MODE.MULT, which is 2. Ranking 2 in descending order
    // among 1, 2, 3 gives place 2, and the exclusive percent rank of 2 among four values is 2 / 5.
    double[] values = { 1260, 2.5, 2, 2, 38.75 / 3, 0.4, 2, skew, skew, 2.5, 5, 2 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 0, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 0), 1e-12);
    }
    assertEquals("AGGREGATE(14,6,{1,5,3},1)", book.getFormula(10, 0));
    // Bins of at most 2, then at most 3, then above 3 hold 2, 1 and 1 values, which fill B1:B3.
    book.setArrayFormula(0, 1, 2, 1, "FREQUENCY({1,2,3,4},{2,3})");
    assertEquals(2, book.getNumber(0, 1), 0);
    assertEquals(1, book.getNumber(1, 1), 0);
    assertEquals(1, book.getNumber(2, 1), 0);
  }

  @Test
  public void arrayResultsShowTheirFirstValueOrFillTheirRange() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++) {
      book.setNumber(i, 0, (i + 1) * 10);
      book.setText(i, 1, "n" + i);
    }
    book.setNumber(0, 2, 1);
    book.setNumber(0, 3, 2);
    book.setNumber(1, 2, 3);
    book.setNumber(1, 3, 4);
    // B1:B3 holds n0 to n2 and C1:D2 holds the matrix 1 2 / 3 4.
    book.setFormula(0, 5, "XLOOKUP(20,A1:A3,B1:B3)");
    // A plain cell shows only the first value of an array result: 10 for the transpose and 7 for
    // the matrix square.
    book.setFormula(1, 5, "TRANSPOSE(A1:A3)");
    book.setFormula(2, 5, "MMULT(C1:D2,C1:D2)");
    assertEquals("n1", book.getText(0, 5));
    assertEquals(10, book.getNumber(1, 5), 0);
    assertEquals(7, book.getNumber(2, 5), 0);
    book.setArrayFormula(4, 5, 4, 7, "TRANSPOSE(A1:A3)");
    // Squaring the matrix gives 7 10 / 15 22, so the bottom right cell, G7, is 22.
    book.setArrayFormula(5, 5, 6, 6, "MMULT(C1:D2,C1:D2)");
    // The first and third largest of 10, 20, 30 fill F8:G8 with 30 and 10.
    book.setArrayFormula(7, 5, 7, 6, "LARGE(A1:A3,{1,3})");
    assertEquals(30, book.getNumber(4, 7), 0);
    assertEquals(22, book.getNumber(6, 6), 0);
    assertEquals(10, book.getNumber(7, 6), 0);
  }

  @Test
  public void filterSortAndUniqueHandTheirValuesToTheFunctionAroundThem() throws Exception {
    WorkBook book = new WorkBook();
    double[] keys = { 3, 1, 2, 1, 1, 2 };
    for (int i = 0; i < 6; i++) {
      book.setNumber(i, 0, i + 1);
      book.setNumber(i, 1, keys[i]);
    }
    // A1:A6 holds 1 to 6 and B1:B6 holds 3, 1, 2, 1, 1, 2. Filtering above 4 gives 5 + 6 = 11. The
    // keys from row 2 onwards are unique as 1 and 2, giving 3, and sorting by key puts row 2
    // first, whose A value is 2.
    String[] formulas = { "SUM(FILTER(A1:A6,A1:A6>4))", "SUM(FILTER({1,2,3,4,5,6},{1,2,3,4,5,6}>4))",
        "INDEX(SORT({3;1;2}),1,1)", "INDEX(SORT({3,1,2},1,1,TRUE),1,1)", "SUM(UNIQUE({1;1;2}))",
        "INDEX(SORT(B1:B6,1,-1),1)", "SUM(UNIQUE(FILTER(B1:B6,A1:A6>1)))", "INDEX(SORTBY(A1:B6,B1:B6),1,1)" };
    double[] values = { 11, 11, 1, 1, 3, 3, 3, 2 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 3, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 3), 0);
    }
    // Rows with key 1 are rows 2, 4 and 5, so E1:E3 holds 2, 4 and 5.
    book.setArrayFormula(0, 4, 2, 4, "FILTER(A1:A6,B1:B6=1)");
    // Sorting by key descending puts row 1 first, then rows 3 and 6 in their original order, so
    // E4:E6 holds 1, 3 and 6.
    book.setArrayFormula(3, 4, 5, 4, "SORTBY(A1:B6,B1:B6,-1)");
    double[] filled = { 2, 4, 5, 1, 3, 6 };
    for (int i = 0; i < filled.length; i++)
      assertEquals(filled[i], book.getNumber(i, 4), 0);
    // With no row passing the filter, the third argument is the result.
    book.setFormula(8, 3, "FILTER(A1:A6,A1:A6>100,\"none\")");
    assertEquals("none", book.getText(8, 3));
  }

  @Test
  public void lookupsSequencesAndFiltersGiveTheValuesTheirArgumentsAskFor() throws Exception {
    WorkBook book = new WorkBook();
    double[] keys = { 3, 1, 2, 1, 1, 2 };
    for (int i = 0; i < 6; i++) {
      book.setNumber(i, 0, i + 1);
      book.setNumber(i, 1, keys[i]);
    }
    // XMATCH finds no 9, giving #N/A. An exact binary search finds 2 in row 2, whose key is 1. The
    // sequence 1, 1.5, 2 sums to 4.5. Any nonzero include value, even -1, keeps its row, giving 1
    // + 2 + 4 = 7. Lowercase numerals read as 14. A shifted return range gives B3 = 2.
    String[] formulas = { "XMATCH(9,A1:A6)", "XLOOKUP(2,A1:A6,B1:B6,,0,2)", "SUM(SEQUENCE(1,3,1,0.5))",
        "COLUMNS(UNIQUE({1,2,1},TRUE))", "SUM(FILTER(A1:A4,{1;-1;0;1}))", "ARABIC(\"xiv\")",
        "XLOOKUP(2,A1:A6,B2:B7)" };
    String[] results = { "#N/A", "1", "4.5", "2", "7", "14", "2" };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 3, formulas[i]);
      assertEquals(formulas[i], results[i], book.getText(i, 3));
    }
  }

  @Test
  public void aRangeWalkReadsTheFormulaCellsItMeets() throws Exception {
    WorkBook book = new WorkBook();
    for (int r = 1; r <= 10; r++)
      book.setNumber(r, 2, r);
    // C2:C11 holds 1 to 10, except that C5 becomes a formula giving 7 + 8 = 15.
    book.setFormula(4, 2, "SUM(C8:C9)");
    book.setFormula(0, 5, "SUM(C2:C11)");
    book.setFormula(0, 6, "AVERAGE(C2:C11)");
    book.setFormula(0, 7, "COUNT(C2:C11)");
    book.setFormula(0, 8, "SUMIF(C2:C11,\">5\")");
    book.setFormula(0, 9, "MAX(C2:C11)");
    // With C5 at 15 instead of 4, the sum is 55 - 4 + 15 = 66, the mean is 6.6 and the maximum is
    // 15. The values above 5 are 6 to 10 and 15, which total 55.
    assertEquals(66, book.getNumber(0, 5), 0);
    assertEquals(6.6, book.getNumber(0, 6), 1e-9);
    assertEquals(10, book.getNumber(0, 7), 0);
    assertEquals(55, book.getNumber(0, 8), 0);
    assertEquals(15, book.getNumber(0, 9), 0);
    // Changing C2 from 1 to 11 adds 10 to the sum.
    book.setNumber(1, 2, 11);
    assertEquals(76, book.getNumber(0, 5), 0);
  }

  @Test
  public void wholeRowReferencesTakeTheirRowsAndReadBackAsTyped() throws Exception {
    WorkBook book = new WorkBook();
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 3; c++)
        book.setNumber(r, c, (r + 1) * 10 + c);
    // Row 1 holds 10, 11, 12, giving 33. Rows 2 and 3 give 63 + 93 = 156. Both books must return
    // these results and the formula text as typed, before and after the XLSX round trip.
    book.setFormula(5, 0, "SUM(1:1)");
    book.setFormula(5, 1, "SUM(2:3)");
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    for (WorkBook b : new WorkBook[] {book, read}) {
      assertEquals(33, b.getNumber(5, 0), 0);
      assertEquals(156, b.getNumber(5, 1), 0);
      assertEquals("SUM(1:1)", b.getFormula(5, 0));
      assertEquals("SUM(2:3)", b.getFormula(5, 1));
    }
  }

  @Test
  public void theIntersectionOfTwoRangesIsTheAreaTheyShareOrANullError() throws Exception {
    WorkBook book = new WorkBook();
    for (int r = 0; r < 4; r++)
      for (int c = 0; c < 5; c++)
        book.setNumber(r, c, r * 5 + c + 1);
    // The cells hold 1 to 20 row by row. The ranges share B2:C3, which holds 7, 8, 12, 13 and sums
    // to 40. Two separate rows share nothing, which gives #NULL!.
    book.setFormula(6, 0, "SUM(A1:C3 B2:D4)");
    book.setFormula(6, 1, "SUM(A1:E1 A2:E2)");
    assertEquals(40, book.getNumber(6, 0), 0);
    assertEquals("#NULL!", book.getText(6, 1));
  }

  @Test
  public void aUnionIsTakenAsItsAreas() throws Exception {
    WorkBook book = new WorkBook();
    double[] data = { 12, 7, 30, 5, 18, 7 };
    for (int i = 0; i < data.length; i++)
      book.setNumber(i, 0, data[i]);
    // Column A holds 12, 7, 30, 5, 18, 7. The union (A1,A3) gives 12 + 30 = 42 as two areas. Three
    // numbers are counted in the second union, and area 2 of the INDEX union starts at A5 = 18.
    String[] formulas = { "SUM((A1,A3))", "AGGREGATE(9,4,(A1,A3))", "AREAS((A1,A3))", "COUNT((A1,A3:A4))",
        "INDEX((A1:A2,A5:A6),1,1,2)" };
    double[] values = { 42, 42, 2, 3, 18 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 2, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 2), 0);
    }
    // Text functions also walk the areas in order: "12" and "30" joined, then 12, 30, 5 with
    // dashes.
    book.setFormula(8, 2, "CONCAT((A1,A3))");
    book.setFormula(9, 2, "TEXTJOIN(\"-\",TRUE,(A1,A3:A4))");
    assertEquals("1230", book.getText(8, 2));
    assertEquals("12-30-5", book.getText(9, 2));
  }

  @Test
  public void aFunctionOfOneAreaRejectsAUnion() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 4; i++)
      book.setNumber(i, 0, i + 1);
    // Functions that take a single area reject a union: ROWS gives #REF! and the others give
    // #VALUE!.
    String[] formulas = { "ROWS((A1,A3))", "SUM(OFFSET((A1,A3),0,1))", "SUMPRODUCT((A1,A3))",
        "SUMIF((A1,A3),\">0\")" };
    String[] results = { "#REF!", "#VALUE!", "#VALUE!", "#VALUE!" };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 2, formulas[i]);
      assertEquals(formulas[i], results[i], book.getText(i, 2));
    }
  }

  @Test
  public void aReferenceOperatorOnADeletedPartGivesItsRefError() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 6; i++) {
      book.setNumber(i, 0, i + 1);
      book.setNumber(i, 1, 10 * (i + 1));
    }
    // Written in column D, these formulas shift to column C when column A is deleted. Every union,
    // intersection or range operator that touches A then gives #REF!. A union with a plain number
    // gives #VALUE! instead.
    String[] formulas = { "SUM((A1:A3,A5:A6))", "SUM((B1:B2,A1))", "SUM(B1:B3 A2)", "SUM(B1:B2:A4)", "SUM((B1:B2,1))" };
    String[] results = { "#REF!", "#REF!", "#REF!", "#REF!", "#VALUE!" };
    for (int i = 0; i < formulas.length; i++)
      book.setFormula(i, 3, formulas[i]);
    book.deleteRange(0, 0, 1048575, 0, WorkBook.ShiftColumns);
    for (int i = 0; i < formulas.length; i++)
      assertEquals(book.getFormula(i, 2), results[i], book.getText(i, 2));
  }

  @Test
  public void regressionsTakeTheirKnownXAndOptionsFromCells() throws Exception {
    WorkBook book = new WorkBook();
    // Known y is 2x + 1 at x = 1, 2, 4, so the linear fit has slope 2 and predicts 11 at x = 5
    // from C1.
    double[] xs = { 1, 2, 4 };
    for (int i = 0; i < 3; i++) {
      book.setNumber(i, 0, xs[i]);
      book.setNumber(i, 1, 2 * xs[i] + 1);
    }
    book.setNumber(0, 2, 5);
    // C2 holds a FALSE formula, which forces the fit through the origin: slope = (3 + 10 + 36) /
    // (1 + 4 + 16) = 7/3.
    book.setFormula(1, 2, "FALSE");
    // An empty third argument keeps the intercept and gives slope 2. With no known x the values 1,
    // 2, 3 are used against 3, 5, 9, which gives slope 3.
    String[] formulas = { "INDEX(LINEST(B1:B3,A1:A3),1)", "TREND(B1:B3,A1:A3,C1)", "INDEX(LOGEST(B1:B3,A1:A3),1)",
        "GROWTH(B1:B3,A1:A3,5)", "INDEX(LINEST(B1:B3,A1:A3,C2),1)", "INDEX(LINEST(B1:B3,A1:A3,,TRUE),1)",
        "INDEX(LINEST(B1:B3),1)" };
    double[] values = { 2, 11, 1.42742766264862, 13.2512103016231, 7 / 3.0, 2, 3 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 4, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 4), 1e-12);
    }
  }

  @Test
  public void steyxTakesTheSpreadOfItsKnownX() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "STEYX({1,2,3,5},{1,2,3,4})");
    // For x = 1 to 4 and y = 1, 2, 3, 5 the sums are Sxx = 5, Sxy = 6.5 and Syy = 8.75. The
    // residual sum is 8.75 - 6.5² / 5 = 0.3, and over n - 2 = 2 that gives 0.15.
    assertEquals(Math.sqrt(0.15), book.getNumber(0, 0), 1e-12);
  }

  @Test
  public void fvscheduleAndXirrTakeAnArrayConstantOrARangeWhole() throws Exception {
    WorkBook book = new WorkBook();
    double[] amounts = { -1000, 500, 600 };
    for (int i = 0; i < 3; i++) {
      book.setNumber(i, 0, 45000 + 200 * i);
      book.setNumber(i, 1, amounts[i]);
      book.setNumber(i, 2, 0.1 * (i + 1));
    }
    // Rates 0.1, 0.2 and 0.3 compound to 1.1 * 1.2 * 1.3 = 1.716, whether given as a constant or
    // as C1:C3. XIRR pairs the amounts in B with the serial dates in A.
    String[] formulas = { "FVSCHEDULE(1,{0.1,0.2,0.3})", "FVSCHEDULE(1,C1:C3)",
        "XIRR({-1000,500,600},{45000,45200,45400})", "XIRR(B1:B3,A1:A3)" };
    double[] values = { 1.716, 1.716, 0.119758949451403, 0.119758949451403 };
    for (int i = 0; i < formulas.length; i++) {
      book.setFormula(i, 4, formulas[i]);
      assertEquals(formulas[i], values[i], book.getNumber(i, 4), 1e-9);
    }
    // A text rate gives #VALUE!, and three amounts against two dates give #NUM!.
    book.setFormula(0, 5, "FVSCHEDULE(1,{0.1,\"a\"})");
    book.setFormula(1, 5, "XIRR({-1000,500,600},{45000,45200})");
    assertEquals("#VALUE!", book.getText(0, 5));
    assertEquals("#NUM!", book.getText(1, 5));
  }

  @Test
  public void aMixedFractionTypedWithAPlusSignStaysPositive() throws Exception {
    WorkBook book = new WorkBook();
    // The plus sign applies to the whole mixed fraction, giving 3 + 1/2.
    book.setEntry(0, 0, "+3 1/2");
    assertEquals(3.5, book.getNumber(0, 0), 0);
  }

  @Test
  public void aDateAndTimeTypedAfterATimeWithFractionalSecondsIsStillADate() throws Exception {
    WorkBook book = new WorkBook();
    // A time with fractional seconds is typed first, and the next entry must still read as a date
    // with a time.
    book.setEntry(0, 0, "1:2:3.5");
    book.setEntry(1, 0, "10:20 1/15/2024");
    // 10:20 is 620 minutes, added to January 15 2024, which is serial 45306.
    assertEquals(45306 + 620 / 1440.0, book.getNumber(1, 0), 1e-9);
  }

  /**
   * The timeout bounds the run, so the huge argument must give #NUM! without looping through each
   * factor.
   */
  @Test(timeout = 20000)
  public void theFactorialOfAHugeNumberIsANumberError() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "FACT(10000000000)");
    assertEquals("#NUM!", book.getText(0, 0));
  }

  @Test
  public void anArrayIfGivesTheErrorOfItsBranchWhereTheConditionHolds() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
      book.setNumber(i, 0, i + 1);
    // A1:A3 holds 1, 2, 3. Only where the condition holds does the error branch apply, so the
    // first cell is 0.
    book.setArrayFormula(0, 1, 2, 1, "IF(A1:A3>1,NA(),0)");
    assertEquals("0", book.getText(0, 1));
    assertEquals("#N/A", book.getText(1, 1));
    assertEquals("#N/A", book.getText(2, 1));
  }

  @Test
  public void countIfFindsACyrillicCapitalWhenAskedForItsSmallLetter() throws Exception {
    WorkBook book = new WorkBook();
    book.setEntry(0, 0, "\u0414\u0430");
    // The entry starts with a capital letter and the criterion is written in lowercase. A count of
    // 1 shows the match ignores case outside the Latin letters too.
    book.setFormula(0, 1, "COUNTIF(A1,\"\u0434\u0430\")");
    assertEquals(1, book.getNumber(0, 1), 0);
  }

  @Test
  public void lognormDistGivesTheDensityOfXAndANumberErrorForXNotAboveZero() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "LOGNORM.DIST(4,3.5,1.2,FALSE)");
    book.setFormula(1, 0, "LOGNORM.DIST(4,3.5,1.2,TRUE)");
    // x must be above zero: 0 and -1 give #NUM! for both the cumulative and the density forms.
    book.setFormula(2, 0, "LOGNORM.DIST(0,3.5,1.2,TRUE)");
    book.setFormula(3, 0, "LOGNORM.DIST(-1,3.5,1.2,FALSE)");
    assertEquals(0.0176176, book.getNumber(0, 0), 1e-7);
    assertEquals(0.0390836, book.getNumber(1, 0), 1e-7);
    assertEquals("#NUM!", book.getText(2, 0));
    assertEquals("#NUM!", book.getText(3, 0));
  }

  @Test
  public void daysIsNegativeWhenTheEndDateIsBeforeTheStartDate() throws Exception {
    WorkBook book = new WorkBook();
    // The end date comes first. February 1 to March 15 2021 is 28 + 14 = 42 days, and swapping the
    // dates gives -42.
    book.setFormula(0, 0, "DAYS(\"2021-03-15\",\"2021-02-01\")");
    book.setFormula(1, 0, "DAYS(\"2021-02-01\",\"2021-03-15\")");
    assertEquals(42, book.getNumber(0, 0), 0);
    assertEquals(-42, book.getNumber(1, 0), 0);
  }

  @Test
  public void gaussIsZeroAtZeroAndNegativeBelowIt() throws Exception {
    WorkBook book = new WorkBook();
    // GAUSS is the normal probability between 0 and x, so it is 0 at 0 and odd about it: 0.4772499
    // at 2 and its negative at -2.
    book.setFormula(0, 0, "GAUSS(2)");
    book.setFormula(1, 0, "GAUSS(0)");
    book.setFormula(2, 0, "GAUSS(-2)");
    assertEquals(0.4772499, book.getNumber(0, 0), 1e-7);
    assertEquals(0, book.getNumber(1, 0), 1e-12);
    assertEquals(-0.4772499, book.getNumber(2, 0), 1e-7);
  }
}
