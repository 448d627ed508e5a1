/*
 * Drives the WorkBook API the way a caller would and checks each result by reading cells back. It
 * covers values, recalculated formulas, sheets, styles, comments and charts, pivots, PDF export,
 * and insert and delete shifts. It also writes and reads XLS, XLSX, XLSB, CSV and XML spreadsheet
 * files. Most file tests start from sample(), a header over 4, 6 and the product 24, and check the
 * read-back copy with assertSample. Cell positions are zero-based (row, col), and a leading
 * argument, where present, is the sheet index.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.selnotia.enums.TableBuiltInStyles;

/**
 * The jobs of the WorkBook facade, each run the way a caller of the library runs it.
 */
public class WorkBookTest {

  @Test
  public void cellsHoldTextAndNumbers() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
    book.setNumber(1, 0, 42.5);
    // The A1-style address B1 maps to row 0, column 1.
    book.setText("B1", "Sales");
    assertEquals("Region", book.getText(0, 0));
    assertEquals("Sales", book.getText(0, 1));
    assertEquals(42.5, book.getNumber("A2"), 0);
    // A cell that was never set reads as 0.
    assertEquals(0, book.getNumber(5, 5), 0);
  }

  @Test
  public void formulasFollowTheirInputs() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 2);
    book.setNumber(1, 0, 3);
    // (2 + 3) * 2 = 10. Once A1 becomes 7 the formula recalculates to (7 + 3) * 2 = 20.
    book.setFormula(2, 0, "SUM(A1:A2)*2");
    assertEquals(10, book.getNumber(2, 0), 0);
    book.setNumber(0, 0, 7);
    assertEquals(20, book.getNumber(2, 0), 0);
    assertEquals("SUM(A1:A2)*2", book.getFormula(2, 0));
  }

  @Test
  public void sheetsAreNamedAndReferenced() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setSheetName(2, "DATA");
    // Sheet 2, renamed DATA, gets 5 in A1, so the formula on sheet 0 gives 5 + 1 = 6. Sheet 1's A1
    // stays 0.
    book.setNumber(2, 0, 0, 5);
    book.setFormula(0, 0, 0, "DATA!A1+1");
    assertEquals(3, book.getNumSheets());
    assertEquals(2, book.findSheetByName("DATA"));
    assertEquals(6, book.getNumber(0, 0, 0), 0);
    assertEquals(0, book.getNumber(1, 0, 0), 0);
  }

  @Test
  public void stylesApplyToTheirRangeOnly() throws Exception {
    WorkBook book = new WorkBook();
    // The current style of the range is fetched, changed, and applied back to the same 2x2 block.
    // Cell (2,2) lies outside that block and stays non-bold.
    RangeStyle style = book.getRangeStyle(0, 0, 1, 1);
    style.setFontBold(true);
    book.setRangeStyle(style, 0, 0, 1, 1);
    assertTrue(book.getRangeStyle(1, 1, 1, 1).getFontBold());
    assertFalse(book.getRangeStyle(2, 2, 2, 2).getFontBold());
  }

  @Test
  public void drawingsAreKeptOnTheSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.addComment(1, 2, "Check this", "Ann");
    book.addChart(1, 1, 5, 10);
    assertEquals(1, book.getCommentCount());
    assertEquals("Check this", book.getComment(1, 2).getText());
    assertEquals(1, book.getChartCount());
  }

  @Test
  public void pivotSumsTheDataByRow() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
    book.setText(0, 1, "Sales");
    String[] regions = {"North", "South", "North"};
    for (int i = 0; i < regions.length; i++) {
      book.setText(i + 1, 0, regions[i]);
      book.setNumber(i + 1, 1, (i + 1) * 10);
    }
    // The source covers rows 0-3 of columns 0-1. The assertions look for the pivot's row labels in
    // column 4.
    BookPivotRange pivot = book.addPivotRange(0, 0, 0, 3, 1, 0, 0, 4);
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Sales", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    // North sums rows 1 and 3: 10 + 30 = 40. South has only row 2: 20.
    assertEquals(40, findNumberRightOf(book, "North", 4), 0);
    assertEquals(20, findNumberRightOf(book, "South", 4), 0);
  }

  private static double findNumberRightOf(WorkBook book, String label, int col) throws Exception {
    // This searches the first 20 rows of the column for the label and returns the number one
    // column to its right. If the label is absent the test fails.
    for (int row = 0; row < 20; row++) {
      if (label.equals(book.getText(row, col)))
        return book.getNumber(row, col + 1);
    }
    throw new AssertionError(label + " not found in the pivot");
  }

  @Test
  public void printingExportsAPdf() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Printed");
    book.setPrintArea("A1:B2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.exportPDF(out);
    // ISO-8859-1 maps each byte to one character, so the first bytes can be compared with the PDF
    // signature.
    assertTrue(new String(out.toByteArray(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
  }

  private static WorkBook sample() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Item");
    book.setNumber(1, 0, 4);
    book.setNumber(2, 0, 6);
    // A2*A3 gives 4 * 6 = 24, which assertSample expects after every read.
    book.setFormula(3, 0, "A2*A3");
    return book;
  }

  private static void assertSample(WorkBook book) throws Exception {
    assertEquals("Item", book.getText(0, 0));
    assertEquals(4, book.getNumber(1, 0), 0);
    assertEquals(24, book.getNumber(3, 0), 0);
  }

  @Test
  public void xlsFilesKeepValuesAndFormulas() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sample().write(out);
    WorkBook read = new WorkBook();
    // read is also used on XLSX output elsewhere, so the test depends only on what comes back, not
    // on a format chosen by the caller.
    read.read(new ByteArrayInputStream(out.toByteArray()));
    assertSample(read);
    assertEquals("A2*A3", read.getFormula(3, 0));
  }

  @Test
  public void xlsxFilesKeepValuesAndFormulas() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sample().writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertSample(read);
    assertEquals("A2*A3", read.getFormula(3, 0));
  }

  @Test
  public void xlsbFilesKeepValues() throws Exception {
    WorkBook book = sample();
    book.setText(1, 1, "x");
    book.setText(2, 1, "y");
    book.setText(3, 1, "x");
    // Column B holds x in rows 1 and 3, so the sum is A2 + A4 = 4 + 24 = 28.
    book.setFormula(0, 2, "SUMIFS(A2:A4,B2:B4,\"x\")");
    book.setFormula(1, 2, "INDEX({1,2,3;4,5,6},2,1)");
    // The array formula fills D1:D3, one result per cell, each twice the A value one row below it.
    book.setArrayFormula(0, 3, 2, 3, "A2:A4*2");
    book.setDefaultRowHeight(400);
    book.setRowHeight(3, 800);
    book.setRowHidden(6, true);
    book.setRowOutlineLevel(7, 8, 2, false);
    book.setColWidth(4, 5000);
    book.setColHidden(5, true);
    book.setSummaryRowsBeforeDetail(true);
    // The sheet protection flags are OR-ed, and the same combined mask must read back unchanged.
    book.setSheetProtected(0, WorkBook.sheetProtectionAllowDefault | WorkBook.sheetProtectionAllowSort, "pw");
    book.setBookProtection(true, WorkBook.bookProtectStructure, "bk");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertSample(read);
    assertEquals(400, read.getDefaultRowHeight());
    assertEquals(800, read.getRowHeight(3));
    assertTrue(read.isRowHidden(6));
    assertEquals(2, read.getRowOutlineLevel(8));
    assertEquals(5000, read.getColWidth(4));
    assertTrue(read.isColHidden(5));
    assertTrue(read.isSummaryRowsBeforeDetail());
    // Only the summary-rows setting was turned on, so the column setting must read back false.
    assertFalse(read.isSummaryColsBeforeDetail());
    assertTrue(read.isSheetProtected(0));
    assertEquals(WorkBook.sheetProtectionAllowDefault | WorkBook.sheetProtectionAllowSort, read.getSheetProtection(0));
    assertTrue(read.isBookProtected());
    assertEquals(WorkBook.bookProtectStructure, read.getBookProtection());
    // Computed results are checked only after recalc on the read-back book.
    read.recalc();
    assertEquals(28, read.getNumber(0, 2), 0);
    assertEquals("INDEX({1,2,3;4,5,6},2,1)", read.getFormula(1, 2));
    // Row 2, column 1 of the array constant is 4.
    assertEquals(4, read.getNumber(1, 2), 0);
    for (int row = 0; row < 3; row++) {
      assertTrue(read.isArrayFormula(row, 3));
      assertEquals("A2:A4*2", read.getFormula(row, 3));
      assertEquals(2 * read.getNumber(row + 1, 0), read.getNumber(row, 3), 0);
    }
  }

  @Test
  public void xlsbFilesKeepFormulasNamingOtherSheets() throws Exception {
    WorkBook read = new WorkBook();
    read.setNumSheets(2);
    read.setSheetName(1, "DATA");
    read.setNumber(1, 5, 2, 7);
    read.setNumber(1, 0, 0, 2);
    // The defined name FIRST points at DATA!A1, which holds 2.
    read.setDefinedName("FIRST", "DATA!$A$1");
    read.setFormula(0, 1, 4, "DATA!C6+1");
    read.setFormula(0, 2, 4, "SUM(DATA!A1:C6)*FIRST");
    read.setFormula(0, 3, 4, "CONCAT(DATA!A1:C1,\"-\",TEXTJOIN(\",\",TRUE,\"x\",DATA!A1,FIRST))");
    // Each pass writes the current book and replaces it with the read-back copy. The second write
    // therefore starts from data that was itself read from XLSB.
    for (int trip = 0; trip < 2; trip++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      read.writeXLSB(out);
      read = new WorkBook();
      read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    }
    assertEquals("DATA!C6+1", read.getFormula(0, 1, 4));
    assertEquals("SUM(DATA!A1:C6)*FIRST", read.getFormula(0, 2, 4));
    assertEquals("CONCAT(DATA!A1:C1,\"-\",TEXTJOIN(\",\",TRUE,\"x\",DATA!A1,FIRST))", read.getFormula(0, 3, 4));
    // CONCAT over A1:C1 gives "2", since B1 and C1 are empty. TEXTJOIN then joins x, 2 and 2 with
    // commas, skipping empty cells.
    assertEquals("2-x,2,2", read.getText(0, 3, 4));
    read.setNumber(1, 5, 2, 10);
    // After C6 becomes 10: 10 + 1 = 11, and (2 + 10) * FIRST = 12 * 2 = 24.
    assertEquals(11, read.getNumber(0, 1, 4), 0);
    assertEquals(24, read.getNumber(0, 2, 4), 0);
  }

  @Test
  public void aNameSpeltLikeAFunctionStaysANameInXlsbAndXls() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 1, 6);
    // The name Base differs from the function BASE only in case. Both must keep their own meaning
    // after the file is written and read.
    book.setDefinedName("Base", "Sheet1!$B$1");
    book.setFormula(1, 0, "Base*100");
    book.setFormula(2, 0, "BASE(5,2)");
    // Pass 0 uses XLSB and pass 1 uses XLS, with the same checks for each.
    for (int kind = 0; kind < 2; kind++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      WorkBook read = new WorkBook();
      if (kind == 0) {
        book.writeXLSB(out);
        read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      } else {
        book.write(out);
        read.read(new ByteArrayInputStream(out.toByteArray()));
      }
      assertEquals(600, read.getNumber(1, 0), 0);
      // B1 is 6, so Base*100 gives 600, while the function call BASE(5,2) yields the text "101".
      assertEquals("101", read.getText(2, 0));
      read.setNumber(0, 1, 7);
      // After B1 becomes 7, both the old formula (700) and a new one entered after reading (7 * 2
      // = 14) resolve Base to the name.
      read.setFormula(3, 0, "Base*2");
      assertEquals(700, read.getNumber(1, 0), 0);
      assertEquals(14, read.getNumber(3, 0), 0);
    }
  }

  @Test
  public void xlsbFilesKeepCommentsAndTables() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Item");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 4);
    book.setNumber(2, 1, 5);
    book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    book.addComment(1, 1, "counted", "Ann");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(1, read.getCommentCount());
    assertEquals("Ann", read.getComment(1, 1).getAuthor());
    assertEquals("counted", read.getComment(1, 1).getText());
    assertEquals("Stock", read.getTable(0, 0).getName());
    read.setFormula(4, 0, "SUM(Stock[Qty])");
    assertEquals(9, read.getNumber(4, 0), 0);
  }

  @Test
  public void xlsbFilesKeepTheActiveSheetItsSelectionAndACheckBox() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setSheet(1);
    book.freezePanes(0, 0, 3, 2, false);
    // B7:D9 is rows 6-8, columns 1-3. The active row read back is the top row of the selection.
    book.setSelection("B7:D9");
    book.addFormControl(3, 1, 5, 3, FormControlShape.CheckBox).setText("Paid");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(1, read.getSheet());
    assertEquals(book.getShowTabs(), read.getShowTabs());
    assertEquals(book.getShowHScrollBar(), read.getShowHScrollBar());
    RangeArea selection = read.getSelection();
    assertEquals("6,1:8,3", selection.getRow1() + "," + selection.getCol1() + ":" + selection.getRow2() + ","
        + selection.getCol2());
    assertEquals(6, read.getActiveRow());
    assertEquals("Paid", read.getFormControl(FormControlShape.CheckBox, 0).getText());
  }

  @Test
  public void xlsbFilesTakeFormulasNamingSheetsAfterASelection() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setNumber(1, 0, 0, 4);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    // A formula naming another sheet must still resolve after a selection is set on the read-back
    // book: 4 + 1 = 5.
    read.setSelection("A1:B2");
    read.setFormula(0, 5, 0, "Sheet2!A1+1");
    assertEquals(5, read.getNumber(0, 5, 0), 0);
  }

  @Test
  public void aFormulaOverASpanOfSheetsAddsEachSheetAndKeepsItsSpanInEveryFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(4);
    String[] names = {"Jan", "Feb", "Mar", "Total"};
    for (int i = 0; i < 4; i++)
      book.setSheetName(i, names[i]);
    for (int i = 0; i < 3; i++) {
      // Jan, Feb and Mar hold 10, 20 and 30 in A1, and 1, 2 and 3 in B2.
      book.setNumber(i, 0, 0, (i + 1) * 10);
      book.setNumber(i, 1, 1, i + 1);
    }
    book.setFormula(3, 0, 0, "SUM(Jan:Mar!A1)");
    book.setFormula(3, 1, 0, "SUM('Jan:Mar'!A1:B2)");
    // The unquoted span is written back in quoted form. It sums A1 over the three sheets: 10 + 20
    // + 30 = 60.
    assertEquals("SUM('Jan:Mar'!A1)", book.getFormula(3, 0, 0));
    assertEquals(60, book.getNumber(3, 0, 0), 0);
    // A1:B2 adds the B2 values: 60 + 1 + 2 + 3 = 66.
    assertEquals(66, book.getNumber(3, 1, 0), 0);
    book.setNumber(1, 0, 0, 100);
    // Feb's A1 becomes 100: 10 + 100 + 30 = 140.
    assertEquals(140, book.getNumber(3, 0, 0), 0);
    // Pass 0 uses XLSX, pass 1 XLS and pass 2 XLSB, and every one must keep the span.
    for (int kind = 0; kind < 3; kind++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      WorkBook read = new WorkBook();
      if (kind == 0) {
        book.writeXLSX(out);
        read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      } else if (kind == 1) {
        book.write(out);
        read.read(new ByteArrayInputStream(out.toByteArray()));
      } else {
        book.writeXLSB(out);
        read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      }
      assertEquals("SUM('Jan:Mar'!A1:B2)", read.getFormula(3, 1, 0));
      // 140 + 6 = 146. Clearing Mar's A1 leaves 10 + 100 = 110, so each sheet in the span is still
      // counted after reading.
      assertEquals(146, read.getNumber(3, 1, 0), 0);
      read.setNumber(2, 0, 0, 0);
      assertEquals(110, read.getNumber(3, 0, 0), 0);
    }
  }

  @Test
  public void xlsbFilesKeepNumberFormatsAndFontSizes() throws Exception {
    WorkBook read = new WorkBook();
    read.setText(0, 0, "Name");
    read.setNumber(1, 0, 1234.5);
    RangeStyle style = read.getRangeStyle(1, 0, 1, 0);
    style.setCustomFormat("#,##0.000");
    read.setRangeStyle(style, 1, 0, 1, 0);
    RangeStyle font = read.getRangeStyle(0, 0, 0, 0);
    font.setFontUnderline(RangeStyle.UnderlineSingle);
    font.setFontShadow(true);
    read.setRangeStyle(font, 0, 0, 0, 0);
    for (int trip = 0; trip < 2; trip++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      read.writeXLSB(out);
      read = new WorkBook();
      read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    }
    // The custom format shows 1234.5 with grouping and three decimals. It survives two XLSB trips
    // and then an XLSX trip.
    assertEquals("1,234.500", read.getFormattedText(1, 0));
    // The font size read back is the book's default of 200, since only underline and shadow were
    // changed.
    assertEquals(200, read.getRangeStyle(0, 0, 0, 0).getFontSize());
    assertEquals(RangeStyle.UnderlineSingle, read.getRangeStyle(0, 0, 0, 0).getFontUnderline());
    assertTrue(read.getRangeStyle(0, 0, 0, 0).getFontShadow());
    assertFalse(read.getRangeStyle(0, 0, 0, 0).getFontStrikeout());
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    read.writeXLSX(xlsx);
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    assertEquals("1,234.500", back.getFormattedText(1, 0));
  }

  @Test
  public void csvFilesKeepValues() throws Exception {
    File file = File.createTempFile("book", ".csv");
    file.deleteOnExit();
    WorkBook book = sample();
    book.setText(0, 1, "Zo\u00eb \u4e2d\u6587");
    book.writeCSV(file.getPath());
    byte[] bytes = Files.readAllBytes(file.toPath());
    // The file starts with the bytes FF FE, a UTF-16 little-endian byte order mark, and lines end
    // in CRLF. The non-ASCII text must survive both the write and the read.
    assertEquals((byte) 0xFF, bytes[0]);
    assertEquals((byte) 0xFE, bytes[1]);
    assertTrue(new String(bytes, StandardCharsets.UTF_16).startsWith("Item,Zo\u00eb \u4e2d\u6587\r\n"));
    WorkBook read = new WorkBook();
    read.readCSV(file.getPath());
    assertEquals("Item", read.getText(0, 0));
    assertEquals("Zo\u00eb \u4e2d\u6587", read.getText(0, 1));
    assertEquals(24, read.getNumber(3, 0), 0);
  }

  @Test
  public void csvFieldsAreReadAsTypedEntries() throws Exception {
    File file = File.createTempFile("entries", ".csv");
    file.deleteOnExit();
    // Each field is parsed as if typed into a cell. Row 0 holds strings that a Java number parser
    // would accept, yet all four must stay text.
    Files.write(file.toPath(), "5d,NaN,0x1p3,1e999\n2024-01-15,12:30,$12,50%,0.3\n".getBytes("UTF-8"));
    WorkBook book = new WorkBook();
    book.readCSV(file.getPath());
    for (int col = 0; col < 4; col++)
      assertEquals(WorkBook.TypeText, book.getType(0, col));
    assertEquals("NaN", book.getText(0, 1));
    // The date field becomes the serial number 45306 and formats back in month/day/year order.
    assertEquals(45306, book.getNumber(1, 0), 0);
    assertEquals("1/15/2024", book.getFormattedText(1, 0));
    // A time keeps a time format, $12 becomes the number 12, and 50% keeps a percent format.
    assertEquals("12:30", book.getFormattedText(1, 1));
    assertEquals(12, book.getNumber(1, 2), 0);
    assertEquals("50%", book.getFormattedText(1, 3));
    assertEquals(0.3, book.getNumber(1, 4), 0);
  }

  @Test
  public void csvFilesOfRawValuesKeepTheirLines() throws Exception {
    File file = File.createTempFile("book", ".csv");
    file.deleteOnExit();
    WorkBook book = sample();
    book.setText(1, 1, "a, b");
    // Empty cells are written as empty fields, so every line keeps two fields. A field containing
    // a comma is quoted, and the formula row holds its value 24.
    book.writeCSV(file.getPath(), ',', true, true);
    assertEquals("Item,\r\n4,\"a, b\"\r\n6,\r\n24,\r\n",
        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16));
  }

  @Test
  public void xmlSpreadsheetsKeepALinkWithAQuery() throws Exception {
    WorkBook book = sample();
    // The query string contains &, which must come back unchanged after the XML write and read.
    book.addHyperlink(0, 0, 0, 0, "http://example.com/?a=1&b=2", HyperLink.kURLAbs, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXML(out);
    WorkBook read = new WorkBook();
    read.readXML(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("Item", read.getText(0, 0));
    assertEquals("http://example.com/?a=1&b=2", read.getHyperlink(0, 0).getLinkURLString());
  }

  @Test
  public void xmlSpreadsheetWrittenToAFailingStreamFails() throws Exception {
    // Every byte written to this stream throws. writeXML must report that failure as an
    // UncheckedIOException rather than returning normally.
    OutputStream full = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("No space left on device");
      }
    };
    try {
      sample().writeXML(full);
      fail("the write returned normally");
    } catch (UncheckedIOException expected) {
    }
  }

  @Test
  public void cellsShiftDownOverColumnsPastTheLastCellOfARow() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 1, 10);
    book.setNumber(1, 1, 20);
    book.setFormula(1, 3, "B1+B2");
    // The insert covers columns 0-5 of row 0, past row 0's last cell in column 1. Every cell there
    // moves down a row: B1 goes to B2, and the formula moves to D3 with its references shifted to
    // B2+B3 = 30.
    book.insertRange(0, 0, 0, 5, WorkBook.ShiftVertical);
    assertEquals("", book.getText(0, 1));
    assertEquals(10, book.getNumber(1, 1), 0);
    assertEquals("B2+B3", book.getFormula(2, 3));
    assertEquals(30, book.getNumber(2, 3), 0);
    // Deleting the same range moves the cells back up and restores the formula to B1+B2.
    book.deleteRange(0, 0, 0, 5, WorkBook.ShiftVertical);
    assertEquals(20, book.getNumber(1, 1), 0);
    assertEquals("B1+B2", book.getFormula(1, 3));
  }
}
