/*
 * Tests sheet-level operations on WorkBook: switching the working sheet, copying, inserting,
 * deleting and moving sheets, and copying a whole book into another. The copy tests check that a
 * copied sheet carries its own values, comment, picture, chart, hyperlink, conditional format,
 * validation and print area. They also check that references to the source are retargeted to the
 * copy, named with a " (2)" suffix, and that changing the copy leaves the source alone. Several
 * write XLSX and read it back. The getText, getNumber and setNumber forms with a leading sheet
 * index ignore the current sheet.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sheet switching, copying, inserting, deleting and moving through the WorkBook facade.
 */
public class WorkBookSheetsTest {

  @Test
  public void setSheetSwitchesTheWorkingSheet() throws Exception {
    WorkBook book = new WorkBook();
    // Two sheets; the two-argument calls act on whichever sheet setSheet chose last.
    book.setNumSheets(2);
    book.setSheet(0);
    book.setText(0, 0, "first");
    book.setSheet(1);
    assertEquals(1, book.getSheet());
    book.setText(0, 0, "second");
    assertEquals("second", book.getText(0, 0));
    assertEquals("first", book.getText(0, 0, 0));
    assertEquals("second", book.getText(1, 0, 0));
    book.setSheet(0);
    assertEquals(0, book.getSheet());
    assertEquals("first", book.getText(0, 0));
  }

  @Test
  public void copySheetKeepsTheValues() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "kept");
    book.setNumber(1, 0, 5);
    // The copy becomes sheet 1, holding the same text and the number 5, read back as text.
    book.copySheet(0);
    assertEquals(2, book.getNumSheets());
    assertEquals("kept", book.getText(0, 0, 0));
    assertEquals("kept", book.getText(1, 0, 0));
    assertEquals("5", book.getText(1, 1, 0));
  }

  @Test
  public void copySheetKeepsItsCommentAndPicture() throws Exception {
    WorkBook book = new WorkBook();
    book.addComment(1, 1, "Check this", "Ann");
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    // A blank 4x4 RGB image encoded as PNG supplies the picture bytes.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    book.addPicture(4, 1, 6, 3, png.toByteArray());
    book.copySheet(1);
    book.setSheet(1);
    assertEquals("Check this", book.getComment(1, 1).getText());
    assertEquals(1, book.getPictureCount());
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    // The copy's comment must survive the XLSX round trip.
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    assertEquals("Check this", read.getComment(1, 1).getText());
  }

  @Test
  public void copySheetGivesTheCopyItsOwnChartOverItsOwnCells() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 1; i < 5; i++)
      book.setNumber(i, 1, 10 * i);
    ChartShape chart = book.addChart(3, 1, 9, 15);
    // The link range is A1:B5, yet the series Y values come out as B2:B5, as the assertions on
    // both sheets show.
    chart.setLinkRange("Sheet1!$A$1:$B$5", false);
    chart.setTitle("Sales");
    book.copySheet(1);
    book.setSheet(1);
    assertEquals(1, book.getChartCount());
    ChartShape copy = book.getChart(0);
    // The copy's name contains a space, so the reference quotes it, and its series points at its
    // own cells.
    assertEquals("'Sheet1 (2)'!$B$2:$B$5", copy.getSeriesYValueFormula(0));
    // Changing the copy's type and title must leave the original's Column type, title and series
    // untouched.
    copy.setChartType(ChartShape.Line);
    copy.setTitle("Copy");
    book.setSheet(0);
    assertEquals(ChartShape.Column, book.getChart(0).getChartType());
    assertEquals("Sales", book.getChart(0).getTitle());
    assertEquals("Sheet1!$B$2:$B$5", book.getChart(0).getSeriesYValueFormula(0));
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    assertEquals(ChartShape.Line, read.getChart(0).getChartType());
    assertEquals("'Sheet1 (2)'!$B$2:$B$5", read.getChart(0).getSeriesYValueFormula(0));
  }

  @Test
  public void copyOfARenamedSheetPointsAtTheCopy() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(1, 1, 10);
    // Renaming Sheet1 to Data rewrites the reference to Data!B2*2, and the copy, Data (2), gets
    // the reference turned onto itself.
    book.setFormula(0, 3, "Sheet1!B2*2");
    book.setSheetName(0, "Data");
    book.copySheet(1);
    book.setSheet(1);
    assertEquals("'Data (2)'!B2*2", book.getFormula(0, 3));
    book.setSheet(0);
    assertEquals("Data!B2*2", book.getFormula(0, 3));
  }

  @Test
  public void copySheetLeavesBookNamesOnTheOriginalAndGivesTheCopyItsLocalNames() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(1, 1, 10);
    // Price is a book-level name on Sheet1's B2; the copy keeps using it, so B3 on both sheets
    // reads the original's B2, and 21 gives 42 on each.
    book.setDefinedName("Price", "Sheet1!$B$2");
    book.setFormula(2, 1, "Price*2");
    book.setPrintArea("Sheet1!$A$1:$C$3");
    book.copySheet(1);
    assertEquals("Sheet1!$B$2", book.getDefinedName("Price"));
    book.setNumber(0, 1, 1, 21);
    assertEquals(42, book.getNumber(0, 2, 1), 0);
    assertEquals(42, book.getNumber(1, 2, 1), 0);
    book.setSheet(1);
    // The print area is per sheet: the copy gets its own, pointing at the copy.
    assertEquals("'Sheet1 (2)'!$A$1:$C$3", book.getPrintArea());
    book.setSheet(0);
    assertEquals("Sheet1!$A$1:$C$3", book.getPrintArea());
  }

  @Test
  public void copySheetKeepsItsOwnHyperlink() throws Exception {
    WorkBook book = new WorkBook();
    book.addHyperlink(0, 0, 0, 0, "http://example.com/", HyperLink.kURLAbs, "Open site");
    book.copySheet(1);
    book.setSheet(1);
    // The copy's link is a separate object: retargeting it leaves the original's URL as it was.
    assertEquals("http://example.com/", book.getHyperlink(0, 0).getLinkURLString());
    book.getHyperlink(0, 0).setLinkURLString("http://example.org/");
    book.setSheet(0);
    assertEquals("http://example.com/", book.getHyperlink(0, 0).getLinkURLString());
  }

  @Test
  public void copySheetKeepsItsConditionalFormatOverItsOwnCells() throws Exception {
    WorkBook book = new WorkBook();
    // B1:B5 hold 10 to 50 and C1 holds 20; the rule bolds a B cell over $C$1, so B3 with 30 is
    // bold.
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 1, 10 * (row + 1));
    book.setNumber(0, 2, 20);
    book.setSelection("B1:B5");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("$C$1", 0, 1);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    assertTrue(book.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
    book.copySheet(1);
    // The copy's C1 becomes 35 and its B5 becomes 5, while the original keeps 20 and 50.
    book.setNumber(1, 0, 2, 35);
    book.setNumber(1, 4, 1, 5);
    // the copy's rule reads the copy's C1: 30 is no longer over it, 40 is, 5 is not
    assertFalse(book.getConditionalFormatAppliedCellStyle(1, 2, 1).getFontBold());
    assertTrue(book.getConditionalFormatAppliedCellStyle(1, 3, 1).getFontBold());
    assertFalse(book.getConditionalFormatAppliedCellStyle(1, 4, 1).getFontBold());
    assertTrue(book.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
    assertTrue(book.getConditionalFormatAppliedCellStyle(0, 4, 1).getFontBold());
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    // After the round trip each sheet's rule still reads its own C1.
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
    assertFalse(read.getConditionalFormatAppliedCellStyle(1, 2, 1).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(1, 3, 1).getFontBold());
  }

  @Test
  public void copySheetKeepsItsValidation() throws Exception {
    WorkBook book = new WorkBook();
    DataValidation whole = book.CreateDataValidation();
    whole.setType(DataValidation.eInteger);
    whole.setOperator(DataValidation.eBetween);
    whole.setFormula1("1");
    whole.setFormula2("10");
    book.setSelection(1, 0, 5, 0);
    book.setDataValidation(whole);
    book.copySheet(1);
    book.setSheet(1);
    // Clearing A2:A4 on the copy removes its rule there only: A5 keeps it, and the original's A3
    // is untouched.
    assertEquals("10", book.getValidation(3, 0).getFormula2());
    book.clearRange(1, 0, 3, 0);
    assertTrue(book.getValidation(2, 0).isEmpty());
    assertEquals(DataValidation.eInteger, book.getValidation(4, 0).getType());
    book.setSheet(0);
    assertEquals(DataValidation.eInteger, book.getValidation(2, 0).getType());
  }

  @Test
  public void insertAndDeleteKeepValuesOnTheirSheets() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "a");
    book.setText(1, 0, 0, "b");
    // One empty sheet goes in at index 1, pushing b to index 2; deleting sheet 0 then leaves the
    // empty sheet and b as sheets 0 and 1.
    book.insertSheets(1, 1);
    assertEquals(3, book.getNumSheets());
    assertEquals("a", book.getText(0, 0, 0));
    assertEquals("", book.getText(1, 0, 0));
    assertEquals("b", book.getText(2, 0, 0));
    book.deleteSheets(0, 1);
    assertEquals(2, book.getNumSheets());
    assertEquals("", book.getText(0, 0, 0));
    assertEquals("b", book.getText(1, 0, 0));
  }

  @Test
  public void moveSheetKeepsValuesWithTheSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setText(0, 0, 0, "a");
    book.setText(1, 0, 0, "b");
    book.setText(2, 0, 0, "c");
    book.setSheet(0);
    // Moving sheet 0 to 2 puts it ahead of the sheet that sat at index 2, giving b a c with the
    // count unchanged.
    book.moveSheet(2);
    assertEquals(3, book.getNumSheets());
    assertEquals("b", book.getText(0, 0, 0));
    assertEquals("a", book.getText(1, 0, 0));
    assertEquals("c", book.getText(2, 0, 0));
  }

  @Test
  public void copiedFormulasFollowTheirOwnSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 2);
    book.setFormula(0, 1, "A1*2");
    book.copySheet(1);
    assertEquals(2, book.getNumSheets());
    book.setSheet(1);
    assertEquals(1, book.getSheet());
    // The copy's A1*2 reads the copy's own A1: 4 at first, 10 once A1 is 5, while the original
    // stays 4.
    assertEquals(4, book.getNumber(0, 1), 0);
    book.setNumber(0, 0, 5);
    assertEquals(10, book.getNumber(0, 1), 0);
    book.setSheet(0);
    assertEquals(4, book.getNumber(0, 1), 0);
  }

  @Test
  public void moveSheetTakesTheActiveSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setText(0, 0, 0, "a");
    book.setText(1, 0, 0, "b");
    book.setText(2, 0, 0, "c");
    book.setSheet(2);
    // Sheet 2 moved to 0 gives c a b, and the working sheet follows it, so the two-argument
    // getText reads c.
    book.moveSheet(0);
    assertEquals("c", book.getText(0, 0, 0));
    assertEquals("a", book.getText(1, 0, 0));
    assertEquals("b", book.getText(2, 0, 0));
    assertEquals("c", book.getText(0, 0));
  }

  @Test
  public void copyAllBookFromCopiesThisBookIntoTheOther() throws Exception {
    WorkBook source = new WorkBook();
    source.setNumSheets(2);
    source.setSheetName(0, "DATA");
    source.setSheetName(1, "CALC");
    source.setText(0, 0, 0, "Qty");
    source.setNumber(0, 1, 0, 3);
    source.setNumber(0, 2, 0, 4);
    RangeStyle style = source.getRangeStyle(1, 0, 1, 0);
    style.setCustomFormat("0.00");
    source.setRangeStyle(style, 1, 0, 1, 0);
    // The table spans A1:A3 on DATA, with Qty as header and 3 and 4 as data.
    source.addTable("Stock", 0, 0, 2, 0, com.selnotia.enums.TableBuiltInStyles.TableStyleMedium2);
    source.setDefinedName("RATE", "DATA!$A$2");
    // CALC!A1 is DATA!A3*2+RATE = 4*2+3 = 11, and CALC!A2 sums the table's Qty column.
    source.setFormula(1, 0, 0, "DATA!A3*2+RATE");
    source.setFormula(1, 1, 0, "SUM(Stock[Qty])");
    WorkBook target = new WorkBook();
    // The source is copied into the argument: target ends with both sheets, their names, the
    // format, the table and the defined name.
    source.copyAllBookFrom(target);
    assertEquals(2, target.getNumSheets());
    assertEquals("CALC", target.getSheetName(1));
    assertEquals("3.00", target.getFormattedText(0, 1, 0));
    assertEquals("Stock", target.getTable(0, 0).getName());
    assertEquals("DATA!$A$2", target.getDefinedName("RATE"));
    assertEquals(11, target.getNumber(1, 0, 0), 0);
    // With 10 and 20 in the target, 20*2+10 = 50 and the table sums 30, while the source still
    // gives 11, so the target's formulas read the target's cells.
    target.setNumber(0, 1, 0, 10);
    target.setNumber(0, 2, 0, 20);
    assertEquals(50, target.getNumber(1, 0, 0), 0);
    assertEquals(30, target.getNumber(1, 1, 0), 0);
    assertEquals(11, source.getNumber(1, 0, 0), 0);
  }

  @Test
  public void copyAllBookFromKeepsACommentThatIsWritten() throws Exception {
    WorkBook source = new WorkBook();
    source.addComment(1, 1, "Check this", "Ann");
    WorkBook target = new WorkBook();
    // The copied comment must survive the target's own XLSX write and read.
    source.copyAllBookFrom(target);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    target.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    assertEquals("Check this", read.getComment(1, 1).getText());
  }
}
