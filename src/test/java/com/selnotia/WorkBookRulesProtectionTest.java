/*
 * Builds a six-row sales list, filter criteria, validation rules and protection settings, then
 * checks what the WorkBook calls leave behind in hidden rows, recalculated values and written XML.
 * Filter criteria always come from a file. withAutoFilter writes the list to XLSX and splices a
 * hand-written autoFilter element into the first sheet's XML. The test reads that file back, calls
 * autoFilter and compares hiddenRows with rows traced from SALES. Validation tests set rules over
 * selections or single cells and check them through getValidation, in the sheet XML that
 * firstSheetXml pulls out of the package, and after an XLSX or XLSB round trip.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.selnotia.util.XlsException;

/**
 * Auto filters, data validations, sheet and book protection, and sorting, tried through WorkBook.
 */
public class WorkBookRulesProtectionTest {

  /**
   * Name, region and sales for data rows 1 to 6 under a header row; all sales sum to
   * 5+12+20+3+15+30 = 85 and the North rows (Ann, Cid, Eve) to 40, the figures the assertions
   * below rely on.
   */
  private static final String[][] SALES = {{"Ann", "North", "5"}, {"Bob", "South", "12"}, {"Cid", "North", "20"},
      {"Dan", "East", "3"}, {"Eve", "North", "15"}, {"Fay", "West", "30"}};

  /**
   * Fills A1:C7 with headers in row 0 and each SALES entry in rows 1 to 6, parsing the sales
   * column to numbers so comparisons and sums see values rather than text.
   */
  private static WorkBook salesBook() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Region");
    book.setText(0, 2, "Sales");
    for (int r = 0; r < SALES.length; r++) {
      book.setText(r + 1, 0, SALES[r][0]);
      book.setText(r + 1, 1, SALES[r][1]);
      book.setNumber(r + 1, 2, Double.parseDouble(SALES[r][2]));
    }
    return book;
  }

  /**
   * Looks only at rows 0 to SALES.length, the header plus six data rows, so a result such as [1,
   * 2, 4, 6] names zero-based data rows and anything below the list is never reported.
   */
  private static List<Integer> hiddenRows(WorkBook book) throws Exception {
    List<Integer> rows = new ArrayList<Integer>();
    for (int r = 0; r <= SALES.length; r++) {
      if (book.isRowHidden(r)) {
        rows.add(r);
      }
    }
    return rows;
  }

  /**
   * Writes the book to an in-memory XLSX package and returns the first worksheet part decoded as
   * UTF-8, or an empty string when no entry has that name.
   */
  private static String firstSheetXml(WorkBook book) throws Exception {
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    book.writeXLSX(file);
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.toByteArray()));
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
      if (entry.getName().equals("xl/worksheets/sheet1.xml"))
        return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    return "";
  }

  /** The book written to a file whose first sheet carries the given autoFilter element. */
  private static File withAutoFilter(WorkBook book, String autoFilter) throws Exception {
    // Writes the book to one temporary file, then copies every zip entry into a second, changing
    // only the first sheet's XML by placing the given element directly after the closing sheetData
    // tag; both files go when the JVM exits.
    File plain = File.createTempFile("plain", ".xlsx");
    File filtered = File.createTempFile("filtered", ".xlsx");
    plain.deleteOnExit();
    filtered.deleteOnExit();
    book.writeXLSX(plain.getPath());
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(plain));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filtered))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        byte[] data = bytes.toByteArray();
        if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
          data = new String(data, StandardCharsets.UTF_8).replace("</sheetData>", "</sheetData>" + autoFilter)
              .getBytes(StandardCharsets.UTF_8);
        }
        // Each entry is re-created from its name alone, so the copy uses the stream's default
        // compression and takes no sizes or CRC from the source entry.
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(data);
      }
    }
    return filtered;
  }

  @Test
  public void autoFilterOnASelectionTurnsAFilterOn() throws Exception {
    WorkBook book = salesBook();
    // Seven rows by three columns with no criteria: the filter spans three columns and hides
    // nothing.
    book.setSelection(0, 0, 6, 2);
    book.autoFilter();
    assertTrue(book.hasAutoFilter());
    assertEquals(3, book.getAutoFilter().getCount());
    assertEquals(new ArrayList<Integer>(), hiddenRows(book));
  }

  @Test
  public void criteriaReadFromAFileHideTheRowsTheyReject() throws Exception {
    // Column 1 keeps only North and column 2 only sales over 10; Ann's 5 fails the second test, so
    // Cid and Eve in rows 3 and 5 show and rows 1, 2, 4 and 6 are hidden.
    File file = withAutoFilter(salesBook(), "<autoFilter ref=\"A1:C7\">"
        + "<filterColumn colId=\"1\"><filters><filter val=\"North\"/></filters></filterColumn>"
        + "<filterColumn colId=\"2\"><customFilters><customFilter operator=\"greaterThan\" val=\"10\"/>"
        + "</customFilters></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    // Calling autoFilter after the read applies the criteria the file carried, as the hidden rows
    // checked next show.
    book.autoFilter();
    assertEquals(List.of(1, 2, 4, 6), hiddenRows(book));
    // a calculation afterwards applies the same criteria again
    book.setFormula(0, 5, "SUM(C2:C7)");
    // SUM counts the hidden rows as well, so F1 holds the full 85.
    assertEquals(85, book.getNumber(0, 5), 0);
    assertEquals(List.of(1, 2, 4, 6), hiddenRows(book));
  }

  @Test
  public void filtersMatchTextWhateverItsCase() throws Exception {
    WorkBook written = salesBook();
    written.setText(3, 1, "north");
    written.setText(5, 1, "NORTH");
    // Rows 1, 3 and 5 now read North, north and NORTH; a filters list and a custom filter with no
    // operator both keep all three, hiding rows 2, 4 and 6, and the criteria text labels any
    // failing case.
    for (String criteria : new String[] {"<filters><filter val=\"north\"/></filters>",
        "<customFilters><customFilter val=\"NORTH\"/></customFilters>"}) {
      WorkBook book = new WorkBook();
      book.readXLSX(withAutoFilter(written, "<autoFilter ref=\"A1:C7\"><filterColumn colId=\"1\">" + criteria
          + "</filterColumn></autoFilter>").getPath());
      book.autoFilter();
      assertEquals(criteria, List.of(2, 4, 6), hiddenRows(book));
    }
  }

  @Test
  public void aSubtotalUnderTheListFollowsTheRowsTheFilterHidesAndShows() throws Exception {
    WorkBook written = salesBook();
    // Code 109 in C9 skips rows the filter hides: with only North showing it gives 5+20+15 = 40.
    written.setFormula(8, 2, "SUBTOTAL(109,C2:C7)");
    File file = withAutoFilter(written, "<autoFilter ref=\"A1:C7\">"
        + "<filterColumn colId=\"1\"><filters><filter val=\"North\"/></filters></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    book.autoFilter();
    assertEquals(40, book.getNumber(8, 2), 0);
    // With every region North, apply runs the criteria over the new values, all six rows show, and
    // the subtotal follows to 85.
    for (int r = 1; r <= SALES.length; r++)
      book.setText(r, 1, "North");
    book.getAutoFilter().apply();
    assertEquals(85, book.getNumber(8, 2), 0);
  }

  @Test
  public void everySubtotalCodeLeavesOutTheRowsTheFilterHides() throws Exception {
    WorkBook written = salesBook();
    // C8 holds 100 just below the list A1:C7 and is hidden by hand rather than by the filter.
    written.setNumber(7, 2, 100);
    written.setRowHidden(7, true);
    File file = withAutoFilter(written, "<autoFilter ref=\"A1:C7\">"
        + "<filterColumn colId=\"1\"><filters><filter val=\"North\"/></filters></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    book.autoFilter();
    // Under the North filter the visible list rows give 40; code 9 adds the hand-hidden 100 for
    // 140, code 109 does not.
    book.setFormula(9, 2, "SUBTOTAL(9,C2:C8)");
    book.setFormula(10, 2, "SUBTOTAL(109,C2:C8)");
    // row 8, hidden by hand below the list, counts for code 9 alone
    assertEquals(140, book.getNumber(9, 2), 0);
    assertEquals(40, book.getNumber(10, 2), 0);
  }

  @Test
  public void aReappliedFilterReadsCurrentFormulaValues() throws Exception {
    WorkBook written = salesBook();
    // C7 becomes C2+1, 6 at first, so the filter has to read a computed value.
    written.setFormula(6, 2, "C2+1");
    // The and attribute joins both custom filters, keeping 10 to 20 inclusive: 12, 20 and 15 pass,
    // leaving rows 1 (5), 4 (3) and 6 (6) hidden.
    File file = withAutoFilter(written, "<autoFilter ref=\"A1:C7\"><filterColumn colId=\"2\"><customFilters and=\"1\">"
        + "<customFilter operator=\"greaterThanOrEqual\" val=\"10\"/><customFilter operator=\"lessThanOrEqual\" val=\"20\"/>"
        + "</customFilters></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    book.autoFilter();
    assertEquals(List.of(1, 4, 6), hiddenRows(book));
    // C2 at 14 passes the range itself and lifts C7 to 15, so after apply only row 4 with 3 stays
    // hidden.
    book.setNumber(1, 2, 14);
    book.getAutoFilter().apply();
    assertEquals(List.of(4), hiddenRows(book));
  }

  @Test
  public void aTopCountFilterTakesItsThresholdFromTheValues() throws Exception {
    // top10 with val 2 keeps the two largest sales, 30 in row 6 and 20 in row 3, hiding the other
    // four rows.
    File file = withAutoFilter(salesBook(), "<autoFilter ref=\"A1:C7\"><filterColumn colId=\"2\">"
        + "<top10 val=\"2\"/></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    book.autoFilter();
    assertEquals(List.of(1, 2, 4, 5), hiddenRows(book));
    // Raising C2 to 25 makes 30 and 25 the top two, so apply shifts the threshold: rows 1 and 6
    // show and row 3 with 20 is hidden.
    book.setNumber(1, 2, 25);
    book.getAutoFilter().apply();
    assertEquals(List.of(2, 3, 4, 5), hiddenRows(book));
  }

  @Test
  public void aTopCountFilterIsWrittenToAnXmlSpreadsheet() throws Exception {
    File file = withAutoFilter(salesBook(), "<autoFilter ref=\"A1:C7\"><filterColumn colId=\"2\">"
        + "<top10 val=\"2\"/></filterColumn></autoFilter>");
    WorkBook book = new WorkBook();
    book.readXLSX(file.getPath());
    book.autoFilter();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The book with a live top-count filter goes through the XML spreadsheet writer and reader;
    // reading back C7 as 30 shows the round trip finished with the cells intact.
    book.writeXML(out);
    WorkBook read = new WorkBook();
    read.readXML(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(30, read.getNumber(6, 2), 0);
  }

  @Test
  public void validationReadsBackAndClearRangeRemovesIt() throws Exception {
    WorkBook book = new WorkBook();
    DataValidation whole = book.CreateDataValidation();
    whole.setType(DataValidation.eInteger);
    whole.setOperator(DataValidation.eBetween);
    whole.setErrorStyle(DataValidation.eStop);
    whole.setFormula1("1");
    whole.setFormula2("10");
    // The whole-number rule from 1 to 10 covers A2:A6; B4, outside it, reports type eAny and an
    // empty rule.
    book.setSelection(1, 0, 5, 0);
    book.setDataValidation(whole);
    DataValidation read = book.getValidation(3, 0);
    assertEquals(DataValidation.eInteger, read.getType());
    assertEquals("10", read.getFormula2());
    assertEquals(DataValidation.eAny, book.getValidation(3, 1).getType());
    assertTrue(book.getValidation(3, 1).isEmpty());
    DataValidation list = book.CreateDataValidation();
    list.setType(DataValidation.eUser);
    // A list rule's first formula is the quoted, comma-separated items, returned with its quotes;
    // it covers B2:B4.
    list.setFormula1("\"x,y,z\"");
    book.setSelection(1, 1, 3, 1);
    book.setDataValidation(list);
    assertEquals("\"x,y,z\"", book.getValidation(2, 1).getFormula1());
    DataValidation decimal = book.CreateDataValidation();
    decimal.setType(DataValidation.eDecimal);
    decimal.setFormula1("0");
    // A formula that doesn't parse raises BadFormula, and the earlier 0 stays, as the written XML
    // shows below.
    try {
      decimal.setFormula1("1+*");
      fail("a rule formula that doesn't parse was taken");
    } catch (XlsException expected) {
      assertEquals("BadFormula", expected.getMessage());
    }
    // The same rule set on D2 and D3 one cell at a time is written as one entry whose sqref lists
    // both cells.
    book.setDataValidationForCell(1, 3, decimal);
    book.setDataValidationForCell(2, 3, decimal);
    assertEquals(DataValidation.eDecimal, book.getValidation(2, 3).getType());
    String sheet = firstSheetXml(book);
    // Three entries: the whole-number rule, the list and the shared decimal rule.
    assertTrue(sheet.contains("<dataValidations count=\"3\">"));
    assertTrue(sheet.contains("sqref=\"D2 D3\"><formula1>0</formula1>"));
    // Clearing A2:A4 strips the rule from those cells alone: A5 keeps it, and the list in column B
    // lies outside the cleared column.
    book.clearRange(1, 0, 3, 0);
    assertTrue(book.getValidation(2, 0).isEmpty());
    assertEquals(DataValidation.eInteger, book.getValidation(4, 0).getType());
    assertEquals(DataValidation.eUser, book.getValidation(3, 1).getType());
  }

  @Test
  public void listAndCustomValidationsReadBackFromAFile() throws Exception {
    WorkBook book = new WorkBook();
    DataValidation list = book.CreateDataValidation();
    list.setType(DataValidation.eUser);
    // The list takes its items from a range reference rather than literal text; both rules must
    // come back unchanged after the XLSX write and read.
    list.setFormula1("$F$2:$F$4");
    book.setSelection(1, 2, 4, 2);
    book.setDataValidation(list);
    DataValidation custom = book.CreateDataValidation();
    custom.setType(DataValidation.eFormula);
    custom.setFormula1("ISNUMBER(A2)");
    book.setSelection(1, 0, 2, 0);
    book.setDataValidation(custom);
    File file = File.createTempFile("rules", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    WorkBook read = new WorkBook();
    read.readXLSX(file.getPath());
    // C5 is the last cell of the list's range C2:C5, and A2 the first of the custom rule's A2:A3.
    assertEquals(DataValidation.eUser, read.getValidation(4, 2).getType());
    assertEquals("$F$2:$F$4", read.getValidation(4, 2).getFormula1());
    assertEquals(DataValidation.eFormula, read.getValidation(1, 0).getType());
    assertEquals("ISNUMBER(A2)", read.getValidation(1, 0).getFormula1());
  }

  @Test
  public void aSelectionOfSeveralRangesGivesTheRulesToEachOfThem() throws Exception {
    WorkBook book = new WorkBook();
    // Two disjoint ranges in one selection; the validation and conditional format set next each
    // cover both.
    book.setSelection("C3:C5,E1:E2");
    DataValidation whole = book.CreateDataValidation();
    whole.setType(DataValidation.eInteger);
    whole.setFormula1("1");
    whole.setFormula2("10");
    book.setDataValidation(whole);
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("5", 2, 2);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    // E2 lies in the second range and 9 is over 5, so the bold applies there and the validation
    // reaches it too.
    book.setNumber(1, 4, 9);
    assertEquals(DataValidation.eInteger, book.getValidation(1, 4).getType());
    assertTrue(book.getConditionalFormatAppliedCellStyle(0, 1, 4).getFontBold());
    String sheet = firstSheetXml(book);
    // Each rule is written once, with a space-separated sqref naming both ranges.
    assertTrue(sheet.contains("<conditionalFormatting sqref=\"C3:C5 E1:E2\">"));
    assertTrue(sheet.contains("<dataValidation type=\"whole\" sqref=\"C3:C5 E1:E2\">"));
  }

  @Test
  public void validationsAreWrittenToXlsbAndReadBackWithTheirFormulasAndTexts() throws Exception {
    WorkBook book = new WorkBook();
    // The whole-number rule on A1:A5 fills every field the XLSB round trip must keep: operator,
    // both formulas, error style, title, prompt and the error flag.
    book.setSelection(0, 0, 4, 0);
    DataValidation whole = book.CreateDataValidation();
    whole.setType(DataValidation.eInteger);
    whole.setOperator(DataValidation.eNotBetween);
    whole.setFormula1("1");
    whole.setFormula2("10");
    whole.setErrorStyle(DataValidation.eWarning);
    whole.setErrorBoxTitle("Bad");
    whole.setPromtBoxText("1 to 10");
    whole.setShowErrorMessage(true);
    book.setDataValidation(whole);
    DataValidation custom = book.CreateDataValidation();
    custom.setType(DataValidation.eFormula);
    custom.setFormula1("G2>A1");
    // The custom rule on G2:G4 refers to other cells; XLSB stores formulas in binary form, so this
    // checks the text is rebuilt exactly.
    book.setSelection(1, 6, 3, 6);
    book.setDataValidation(custom);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    book.writeXLSB(file);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(file.toByteArray()));
    DataValidation readWhole = read.getValidation(2, 0);
    assertEquals(DataValidation.eInteger, readWhole.getType());
    assertEquals(DataValidation.eNotBetween, readWhole.getOperator());
    assertEquals("1 10", readWhole.getFormula1() + " " + readWhole.getFormula2());
    assertEquals(DataValidation.eWarning, readWhole.getErrorStyle());
    assertEquals("Bad 1 to 10", readWhole.getErrorBoxTitle() + " " + readWhole.getPromtBoxText());
    assertTrue(readWhole.isShowErrorMessage());
    // Only the error message was switched on, so the input message flag reads back false.
    assertFalse(readWhole.isShowInputMessage());
    assertEquals("G2>A1", read.getValidation(3, 6).getFormula1());
  }

  @Test
  public void protectedSheetRefusesLockedCellsUntilTheRightPassword() throws Exception {
    WorkBook book = new WorkBook();
    // B1 is unlocked before protection; A1 keeps the default locked style, which protection then
    // enforces.
    RangeStyle open = book.getRangeStyle(0, 1, 1, 1);
    open.setLocked(false);
    book.setRangeStyle(open, 0, 1, 1, 1);
    book.setSheetProtected(0, true, "s3cret");
    assertTrue(book.isSheetProtected(0));
    try {
      book.setText(0, 0, "x");
      fail("a locked cell of a protected sheet took an edit");
    } catch (Exception expected) {
    }
    book.setText(0, 1, "y");
    assertEquals("y", book.getText(0, 1));
    try {
      // A wrong password throws and leaves the sheet protected; the password given at protection
      // lifts it.
      book.setSheetProtected(0, false, "wrong");
      fail("the wrong password unprotected the sheet");
    } catch (Exception expected) {
    }
    assertTrue(book.isSheetProtected(0));
    book.setSheetProtected(0, false, "s3cret");
    assertFalse(book.isSheetProtected(0));
    book.setText(0, 0, "x");
    assertEquals("x", book.getText(0, 0));
  }

  @Test
  public void protectionFlagsGateFormatsAndRowInserts() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(1, 0, 2);
    // With sheetProtectionAllowDefault both a cell format and a row insert fail with
    // SheetIsProtected, and neither change is made.
    book.setSheetProtected(0, WorkBook.sheetProtectionAllowDefault, "pw");
    RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
    bold.setFontBold(true);
    try {
      book.setRangeStyle(bold, 0, 0, 0, 0);
      fail("a protected sheet took a format");
    } catch (XlsException expected) {
      assertEquals("SheetIsProtected", expected.getMessage());
    }
    try {
      // The range spans columns 0 to 16383, the full width of an XLSX sheet, so a whole row goes
      // in at row 1.
      book.insertRange(1, 0, 1, 16383, (short) 3);
      fail("a protected sheet took a row");
    } catch (XlsException expected) {
      assertEquals("SheetIsProtected", expected.getMessage());
    }
    assertFalse(book.getRangeStyle(0, 0, 0, 0).getFontBold());
    assertEquals(2, book.getNumber(1, 0), 0);
    // Protecting again with the same password swaps in flags allowing cell formats and row
    // inserts, so both succeed and the 2 in A2 moves down to A3.
    book.setSheetProtected(0, WorkBook.sheetProtectionAllowFormatCells | WorkBook.sheetProtectionAllowInsertRows, "pw");
    book.setRangeStyle(bold, 0, 0, 0, 0);
    book.insertRange(1, 0, 1, 16383, (short) 3);
    assertTrue(book.getRangeStyle(0, 0, 0, 0).getFontBold());
    assertEquals(2, book.getNumber(2, 0), 0);
  }

  @Test
  public void protectionFlagsGateAutosizedColumnsAndRows() throws Exception {
    WorkBook book = new WorkBook();
    // A long text in A1 and a three-line text in A3 give autosizing something to widen and
    // heighten.
    book.setEntry(0, 0, "a text wider than the column");
    book.setEntry(2, 0, "north\nsouth\neast");
    book.setSheetProtected(0, true, "pw");
    try {
      book.setColWidthAutoSize(0, true);
      fail("a protected sheet fitted a column");
    } catch (XlsException expected) {
      assertEquals("SheetIsProtected", expected.getMessage());
    }
    try {
      book.setRowHeightAutoSize(2, true);
      fail("a protected sheet fitted a row");
    } catch (XlsException expected) {
      assertEquals("SheetIsProtected", expected.getMessage());
    }
    // The refused fitting leaves column A and row 3 at the book defaults.
    assertEquals(book.getDefaultColWidth(), book.getColWidth(0));
    assertEquals(book.getDefaultRowHeight(), book.getRowHeight(2));
    book.setSheetProtected(0, WorkBook.sheetProtectionAllowFormatColumns | WorkBook.sheetProtectionAllowFormatRows, "pw");
    book.setColWidthAutoSize(0, true);
    book.setRowHeightAutoSize(2, true);
    assertTrue(book.getColWidth(0) > book.getDefaultColWidth());
    assertTrue(book.getRowHeight(2) > book.getDefaultRowHeight());
  }

  @Test
  public void protectedBookRefusesASheetInsert() throws Exception {
    WorkBook book = new WorkBook();
    // Structure protection refuses a sheet insert, so the count stays 1.
    book.setBookProtection(true, WorkBook.bookProtectStructure, "b00k");
    try {
      book.insertSheets(0, 1);
      fail("a protected book took a new sheet");
    } catch (Exception expected) {
    }
    assertEquals(1, book.getNumSheets());
  }

  @Test
  public void protectedBookRefusesToHideASheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    // With structure protection on, hiding sheet 1 throws and its hidden state stays 0.
    book.setBookProtection(true, WorkBook.bookProtectStructure, "b00k");
    book.setSheet(1);
    try {
      book.setSheetHidden(1);
      fail("a protected book hid a sheet");
    } catch (Exception expected) {
    }
    assertEquals(0, book.getHiddenState());
  }

  @Test
  public void sortOrdersByTheKeys() throws Exception {
    WorkBook book = salesBook();
    // Sorting rows 1 to 6 over A:C with key -3 puts the third column, Sales, in descending order:
    // 30 20 15 12 5 3.
    book.sort(1, 0, 6, 2, true, -3, 0, 0);
    StringBuilder amounts = new StringBuilder();
    for (int r = 1; r <= 6; r++) {
      amounts.append(book.getText(r, 2)).append(' ');
    }
    assertEquals("30 20 15 12 5 3 ", amounts.toString());
    // Keys 2 and 3 sort ascending by Region, then Sales: East Dan, North Ann 5, Eve 15, Cid 20,
    // South Bob, West Fay.
    book.sort(1, 0, 6, 2, true, new int[] {2, 3});
    StringBuilder names = new StringBuilder();
    for (int r = 1; r <= 6; r++) {
      names.append(book.getText(r, 0)).append(' ');
    }
    assertEquals("Dan Ann Eve Cid Bob Fay ", names.toString());
    book.setFormula(0, 4, "SUM(C2:C7)");
    assertEquals(85, book.getNumber(0, 4), 0);
    // Row 1 now holds Dan, so 3 becomes 13 and the sum rises by 10 to 95, showing the formula
    // reads the sorted cells.
    book.setNumber(1, 2, 13);
    assertEquals(95, book.getNumber(0, 4), 0);
    // Grouping rows 1 to 6 by Region and totalling Sales inserts a total after each region, East
    // 13 in row 2, North 40 in row 6, South 12 in row 8, West 30 in row 10, then 95 in row 11.
    book.subTotal(1, 0, 6, 2, 1, new int[] {2});
    assertEquals("North Total", book.getText(6, 1));
    assertEquals(40, book.getNumber(6, 2), 0);
    assertEquals(95, book.getNumber(11, 2), 0);
  }
}
