package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.selnotia.storage.BufferedSeekableStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.storage.impl.StorageFactory;

/**
 * XLS files written by the book and read back keep what the book holds; text files read into
 * columns at their separator.
 */
public class WorkBookXlsTest {

  private static WorkBook book() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setSheetName(0, "DATA");
    book.setSheetName(1, "EMPTY");
    book.setSheet(0);
    book.setText(0, 0, "Total");
    RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
    bold.setFontBold(true);
    bold.setFontColor(0xFF0000);
    book.setRangeStyle(bold, 0, 0, 0, 0);
    book.setNumber(1, 0, 45000);
    RangeStyle date = book.getRangeStyle(1, 0, 1, 0);
    date.setCustomFormat("yyyy-mm-dd");
    book.setRangeStyle(date, 1, 0, 1, 0);
    book.setColWidth(1, 5000);
    book.setRowHeight(3, 600);
    RangeStyle merge = book.getRangeStyle(2, 2, 3, 4);
    merge.setMergeCells(true);
    book.setRangeStyle(merge, 2, 2, 3, 4);
    book.setNumber(4, 0, 10);
    book.setNumber(5, 0, 32);
    book.setDefinedName("TOTALS", "DATA!$A$5:$A$6");
    book.setFormula(6, 0, "SUM(TOTALS)");
    book.setFormula(6, 1, "(EMPTY!A1+A5)/2");
    book.setFormula(7, 1, "COUNT(A:A)");
    book.setDate1904(true);
    book.getBuiltInDocumentProperties().setTitle("Quarter");
    book.setSheetProtected(0, true, "secret");
    book.setViewScale(150);
    book.setShowGridLines(false);
    book.setCalcOnSave(false);
    book.setSummaryColsBeforeDetail(true);
    book.setPrintScale(80);
    book.setPrintScaleFitToPage(true);
    book.setPrintScaleFitHPages(2);
    book.setPrintLandscape(true);
    book.setPrintPaperSize((short) 9);
    book.setPrintTopMargin(1.5);
    book.setPrintHeaderMargin(0.2);
    book.setPrintHeader("&CReport");
    book.setPrintGridLines(true);
    book.setPrintVCenter(true);
    book.setSheetTabColor(new java.awt.Color(200, 30, 40));
    book.setSheet(1);
    book.setSheetHidden(WorkBook.SheetStateVeryHidden);
    book.setSheet(0);
    return book;
  }

  private static WorkBook readBack(WorkBook book, String password) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out, password);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()), password);
    return read;
  }

  @Test
  public void xlsFilesKeepFormatsNamesAndSettings() throws Exception {
    WorkBook read = readBack(book(), null);
    assertEquals(2, read.getNumSheets());
    assertEquals("EMPTY", read.getSheetName(1));
    read.setSheet(1);
    assertEquals(WorkBook.SheetStateVeryHidden, read.getHiddenState());
    read.setSheet(0);
    assertTrue(read.getRangeStyle(0, 0, 0, 0).getFontBold());
    assertEquals(0xFF0000, read.getRangeStyle(0, 0, 0, 0).getFontColor() & 0xFFFFFF);
    assertEquals("yyyy-mm-dd", read.getRangeStyle(1, 0, 1, 0).getCustomFormat());
    assertEquals("2027-03-16", read.getFormattedText(1, 0));
    assertEquals(5000, read.getColWidth(1));
    assertEquals(600, read.getRowHeight(3));
    RangeArea merged = read.getMergedRanges()[0];
    assertEquals(2, merged.getRow1());
    assertEquals(4, merged.getCol2());
    assertEquals(1, read.getDefinedNameCount());
    assertEquals("SUM(TOTALS)", read.getFormula(6, 0));
    assertEquals(42, read.getNumber(6, 0), 0);
    assertEquals("(EMPTY!A1+A5)/2", read.getFormula(6, 1));
    assertEquals(5, read.getNumber(6, 1), 0);
    assertEquals("COUNT(A:A)", read.getFormula(7, 1));
    assertEquals(4, read.getNumber(7, 1), 0);
    assertTrue(read.isSheetProtected(0));
    assertFalse(read.isSheetProtected(1));
    try {
      read.setSheetProtected(0, false, "wrong");
      fail("the wrong password unprotected the sheet");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("InvalidPassword", e.getMessage());
    }
    assertTrue(read.isDate1904());
    assertEquals("Quarter", read.getBuiltInDocumentProperties().getTitle());
    assertEquals(150, read.getViewScale());
    assertFalse(read.isShowGridLines());
    assertFalse(read.isCalcOnSave());
    read.setNumber(1, 0, 0, 20);
    assertEquals(15, read.getNumber(6, 1), 0);
    assertTrue(read.isSummaryColsBeforeDetail());
    assertFalse(read.isSummaryRowsBeforeDetail());
    assertTrue(read.isPrintScaleFitToPage());
    assertEquals(80, read.getPrintScale());
    assertEquals(2, read.getPrintScaleFitHPages());
    assertTrue(read.isPrintLandscape());
    assertEquals(9, read.getPrintPaperSize());
    assertEquals(1.5, read.getPrintTopMargin(), 0);
    assertEquals(0.2, read.getPrintHeaderMargin(), 0);
    assertEquals("&CReport", read.getPrintHeader());
    assertTrue(read.isPrintGridLines());
    assertTrue(read.isPrintVCenter());
    assertEquals(0xFFC81E28, read.getSheetTabColor());
  }

  @Test
  public void xlsFilesKeepCallsOfAddInFunctions() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 4; i++) {
      book.setNumber(i, 0, (i + 1) * 10);
      book.setText(i, 1, i % 2 == 0 ? "x" : "y");
    }
    String[] formulas = { "SUMIFS(A1:A4,B1:B4,\"x\")", "IFERROR(1/0,5)", "EOMONTH(DATE(2024,2,10),0)",
        "COUNTIFS(B1:B4,\"y\")+SUM(A1:A4)" };
    double[] values = { 40, 5, 45351, 102 };
    for (int i = 0; i < formulas.length; i++)
      book.setFormula(i, 3, formulas[i]);
    // an add-in call names the function in the add-in book, and makes no defined name
    assertEquals(0, book.getDefinedNameCount());
    WorkBook read = readBack(book, null);
    assertEquals(0, read.getDefinedNameCount());
    read.setNumber(0, 0, 20);
    for (int i = 0; i < formulas.length; i++) {
      assertEquals(formulas[i], read.getFormula(i, 3));
      assertEquals(formulas[i], values[i] + (i == 0 || i == 3 ? 10 : 0), read.getNumber(i, 3), 0);
    }
  }

  @Test
  public void xlsFilesKeepArrayFormulasAndABookLockedForItsWindowsOnly() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 1; row <= 2; row++) {
      book.setNumber(row, 0, row);
      book.setNumber(row, 1, row * 10);
    }
    book.setArrayFormula(1, 2, 2, 2, "A2:A3*B2:B3");
    book.setBookProtection(true, WorkBook.bookProtectWindow, "pw");
    WorkBook read = readBack(book, null);
    for (int row = 1; row <= 2; row++) {
      assertTrue(read.isArrayFormula(row, 2));
      assertEquals("A2:A3*B2:B3", read.getFormula(row, 2));
      assertEquals(row * row * 10, read.getNumber(row, 2), 0);
    }
    read.setNumber(2, 0, 5);
    assertEquals(100, read.getNumber(2, 2), 0);
    assertEquals(WorkBook.bookProtectWindow, read.getBookProtection());
    read.insertSheets(0, 1);
    assertEquals(2, read.getNumSheets());
  }

  @Test
  public void xlsFilesKeepSharedFormulas() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 4; row++) {
      book.setNumber(row, 0, row + 1);
      book.setFormula(row, 1, "A" + (row + 1) + "*2");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    byte[] stream = StorageFactory.open(new StorageInputStream(out.toByteArray()), Storage.READ)
        .openStream("Workbook", Storage.READ).toByteArray();
    // B1:B4 as a group filled down from B1, as LibreOffice and Excel write it: each FORMULA
    // record points at B1 (tExp), and B1's is followed by SHRFMLA with A1*2 from the cell
    ByteArrayOutputStream shared = new ByteArrayOutputStream();
    for (int pos = 0; pos < stream.length; ) {
      int type = stream[pos] & 0xff | (stream[pos + 1] & 0xff) << 8;
      int length = stream[pos + 2] & 0xff | (stream[pos + 3] & 0xff) << 8;
      if (type == 0x0006 && stream[pos + 6] == 1) {
        byte[] cell = java.util.Arrays.copyOfRange(stream, pos, pos + 24);
        cell[2] = 27;
        cell[18] |= 8;
        shared.write(cell, 0, 24);
        shared.write(new byte[] {5, 0, 1, 0, 0, 1, 0}, 0, 7);
        if (stream[pos + 4] == 0)
          shared.write(new byte[] {(byte) 0xBC, 4, 19, 0, 0, 0, 3, 0, 1, 1, 0, 4, 9, 0, 0x4C, 0, 0, -1,
              (byte) 0xC0, 0x1E, 2, 0, 5}, 0, 23);
      } else {
        shared.write(stream, pos, 4 + length);
      }
      pos += 4 + length;
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    BufferedSeekableStream seekable = new BufferedSeekableStream(new StorageOutputStream(file));
    Storage storage = StorageFactory.create(seekable, Storage.READ_WRITE);
    StorageOutputStream workbook = storage.createStream("Workbook", Storage.READ_WRITE);
    workbook.write(shared.toByteArray());
    workbook.close();
    storage.close();
    seekable.close();
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(file.toByteArray()));
    assertEquals("A3*2", read.getFormula(2, 1));
    read.setNumber(1, 0, 10);
    assertEquals(20, read.getNumber(1, 1), 0);
    assertEquals(8, read.getNumber(3, 1), 0);
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    read.writeXLSX(xlsx);
    WorkBook fromXlsx = new WorkBook();
    fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    assertEquals("A4*2", fromXlsx.getFormula(3, 1));
  }

  @Test
  public void xlsFilesOpenOnlyWithTheirPassword() throws Exception {
    WorkBook book = book();
    // enough text for the stream to run over several blocks of the cipher
    for (int row = 0; row < 300; row++) {
      book.setText(1, row, 5, "line " + row);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out, "s3cret");
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()), "s3cret");
    assertEquals("line 299", read.getText(1, 299, 5));
    assertTrue(read.getRangeStyle(0, 0, 0, 0).getFontBold());
    try {
      new WorkBook().read(new ByteArrayInputStream(out.toByteArray()), "wrong");
      fail("a wrong password opened the file");
    } catch (com.selnotia.util.XlsException e) {
      assertEquals("InvalidPassword", e.getMessage());
    }
  }

  @Test
  public void textFilesSplitAtTheirSeparator() throws Exception {
    File tabs = File.createTempFile("tabs", ".txt");
    tabs.deleteOnExit();
    Files.write(tabs.toPath(), "Name\tQty\nPear\t4\n".getBytes("UTF-8"));
    WorkBook book = new WorkBook();
    book.read(tabs.getPath());
    assertEquals("Qty", book.getText(0, 1));
    assertEquals(4, book.getNumber(1, 1), 0);
    File semicolons = File.createTempFile("semicolons", ".csv");
    semicolons.deleteOnExit();
    Files.write(semicolons.toPath(), "Name;Qty\nPear;4\n".getBytes("UTF-8"));
    book = new WorkBook();
    book.setCSVSeparator(';');
    book.read(semicolons.getPath());
    assertEquals(4, book.getNumber(1, 1), 0);
  }

  @Test
  public void cellValueRuleSurvivesAnXlsFile() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 0, row * 10 + 5);
    book.setSelection("A1:A5");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("20", 0, 0);
    RangeStyle shown = rule.getRangeStyle();
    shown.setFontBold(true);
    rule.setRangeStyle(shown);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    book.write(written);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(written.toByteArray()));
    read.setSelection("A1:A5");
    ConditionFormat[] rules = read.getConditionalFormats();
    assertEquals(1, rules.length);
    assertEquals(ConditionFormat.eOperatorGreaterThan, rules[0].getOperator());
    assertEquals("20", rules[0].getFormula1(0, 0));
    assertFalse(read.getConditionalFormatAppliedCellStyle(0, 1, 0).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 2, 0).getFontBold());
  }

  @Test
  public void formulaRuleSurvivesAnXlsFile() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 1; row < 6; row++)
      book.setNumber(row, 2, row * 1.25 + 1.25);
    book.setSelection("C2:C6");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeFormula);
    rule.setFormula1("$C2>5", 1, 2);
    RangeStyle shown = rule.getRangeStyle();
    shown.setFontBold(true);
    rule.setRangeStyle(shown);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    WorkBook read = readBack(book, null);
    read.setSelection("C2:C6");
    assertEquals(ConditionFormat.eTypeFormula, read.getConditionalFormats()[0].getType());
    assertEquals("$C4>5", read.getConditionalFormats()[0].getFormula1(3, 2));
    assertFalse(read.getConditionalFormatAppliedCellStyle(0, 3, 2).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 4, 2).getFontBold());
  }

  @Test
  public void autoFilterSurvivesAnXlsFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setSheet(1);
    book.setText(2, 1, "Key");
    book.setText(2, 2, "Value");
    book.setNumber(3, 2, 1);
    book.setSelection("B3:C4");
    book.autoFilter();
    WorkBook read = readBack(book, null);
    assertFalse(read.hasAutoFilter());
    read.setSheet(1);
    assertTrue(read.hasAutoFilter());
    assertEquals(2, read.getAutoFilter().getCount());
  }

  @Test
  public void dataValidationsSurviveAnXlsFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setSelection("A1:A5");
    DataValidation whole = book.CreateDataValidation();
    whole.setType(DataValidation.eInteger);
    whole.setFormula1("1");
    whole.setFormula2("10");
    whole.setErrorBoxText("1 to 10");
    book.setDataValidation(whole);
    book.setSelection("C1");
    DataValidation list = book.CreateDataValidation();
    list.setType(DataValidation.eUser);
    list.setFormula1("\"x,y,z\"");
    book.setDataValidation(list);
    book.setSelection("D3:D5");
    DataValidation custom = book.CreateDataValidation();
    custom.setType(DataValidation.eFormula);
    custom.setFormula1("ISNUMBER(C2)");
    book.setDataValidation(custom);
    WorkBook read = readBack(book, null);
    assertEquals(DataValidation.eInteger, read.getValidation(2, 0).getType());
    assertEquals("10", read.getValidation(2, 0).getFormula2());
    assertEquals("1 to 10", read.getValidation(2, 0).getErrorBoxText());
    assertEquals("\"x,y,z\"", read.getValidation(0, 2).getFormula1());
    assertEquals("ISNUMBER(C2)", read.getValidation(3, 3).getFormula1());
    assertTrue(read.getValidation(1, 1).isEmpty());
  }

  @Test
  public void aBookReadFromXlsbIsWrittenAsXls() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 1, 5);
    ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
    book.writeXLSB(xlsb);
    WorkBook fromXlsb = new WorkBook();
    fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
    WorkBook read = readBack(fromXlsb, null);
    assertEquals(5, read.getNumber(0, 1), 0);
    assertEquals(0, read.getLastRow());
  }

  @Test
  public void cellValueRuleKeepsItsPlainReferenceThroughXlsFiles() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 20);
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 1, row * 10 + 5);
    book.setSelection("B1:B5");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("$A$1", 0, 1);
    RangeStyle shown = rule.getRangeStyle();
    shown.setFontBold(true);
    rule.setRangeStyle(shown);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    WorkBook read = book;
    for (int trip = 0; trip < 2; trip++) {
      assertTrue(read.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
      read = readBack(read, null);
    }
    read.setSelection("B1:B5");
    assertEquals("$A$1", read.getConditionalFormats()[0].getFormula1(0, 1));
    assertFalse(read.getConditionalFormatAppliedCellStyle(0, 1, 1).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
  }

  @Test
  public void cellValueRuleRefersFromTheFirstCellOfItsRangeInXlsFiles() throws Exception {
    WorkBook book = new WorkBook();
    book.setSelection("C3:C5");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("B3", 2, 2);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    // B3 from C3 as a relative reference token: the same row, one column to the left
    assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("\u004C\0\0\u00FF\u00C0"));
    WorkBook read = readBack(book, null);
    read.setSelection("C3:C5");
    assertEquals("B4", read.getConditionalFormats()[0].getFormula1(3, 2));
  }

  @Test
  public void currencyFormatsAreWrittenOnceAsFormatRecordsOfXlsFiles() throws Exception {
    WorkBook read = new WorkBook();
    read.setEntry(0, 0, "$1,234.50");
    read.setEntry(1, 0, "$7");
    for (int trip = 0; trip < 2; trip++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      read.write(out);
      String file = new String(out.toByteArray(), "ISO-8859-1");
      // the FORMAT record of built-in format 8 holds its text, and no other record gives format 8
      assertTrue(file.contains("\u001E\u0004%\0\b\0 \0\0\"$\"#,##0.00_);[Red](\"$\"#,##0.00)"));
      assertEquals(2, file.split("(?s)\u001E\u0004..\b\0", -1).length);
      read = new WorkBook();
      read.read(new ByteArrayInputStream(out.toByteArray()));
      assertEquals("$1,234.50", read.getFormattedText(0, 0));
      assertEquals("$7", read.getFormattedText(1, 0));
    }
  }

  @Test(timeout = 60000)
  public void elapsedSecondsFormatSurvivesAnXlsFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1.5);
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setCustomFormat("[ss]");
    book.setRangeStyle(style, 0, 0, 0, 0);
    assertEquals("[ss]", book.getRangeStyle(0, 0, 0, 0).getCustomFormat());
    WorkBook read = readBack(book, null);
    assertEquals("[ss]", read.getRangeStyle(0, 0, 0, 0).getCustomFormat());
    assertEquals("129600", read.getFormattedText(0, 0));
  }
}
