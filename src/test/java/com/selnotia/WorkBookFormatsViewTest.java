package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.selnotia.util.XlsException;

/**
 * Palette entries, conditional formats, hidden rows, outline levels, default row height and zoom
 * through the WorkBook facade.
 */
public class WorkBookFormatsViewTest {

  @Test
  public void paletteEntryReadsTheColorSet() throws Exception {
    WorkBook book = new WorkBook();
    book.setPaletteEntry(40, 0xAB, 0xCD, 0xEF);
    assertEquals(0xABCDEF, book.getPaletteEntry(40) & 0xFFFFFF);
  }

  @Test
  public void conditionalFormatStylesMatchingCellsAndASecondRuleTakesItsPlace() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 1, row * 5);
    book.setSelection("B1:B5");
    ConditionFormat greater = book.CreateConditionFormat();
    greater.setType(ConditionFormat.eTypeCell);
    greater.setOperator(ConditionFormat.eOperatorGreaterThan);
    greater.setFormula1("10", 0, 1);
    RangeStyle bold = greater.getRangeStyle();
    bold.setFontBold(true);
    greater.setRangeStyle(bold);
    book.setConditionalFormats(new ConditionFormat[] {greater});
    book.setSelection("B1:B5");
    assertFalse(book.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
    assertTrue(book.getConditionalFormatAppliedCellStyle(0, 4, 1).getFontBold());

    ConditionFormat less = book.CreateConditionFormat();
    less.setType(ConditionFormat.eTypeCell);
    less.setOperator(ConditionFormat.eOperatorLessThan);
    less.setFormula1("3", 0, 1);
    book.setConditionalFormats(new ConditionFormat[] {less});
    ConditionFormat[] rules = book.getConditionalFormats();
    assertEquals(1, rules.length);
    assertEquals(ConditionFormat.eOperatorLessThan, rules[0].getOperator());
    assertEquals("3", rules[0].getFormula1(0, 1));
    assertFalse(book.getConditionalFormatAppliedCellStyle(0, 4, 1).getFontBold());
  }

  @Test
  public void rangeStyleOffTheSheetThrowsBadRC() throws Exception {
    WorkBook book = new WorkBook();
    try {
      book.getRangeStyle(-1, 0, 2, 2);
      fail("a negative row is read");
    } catch (XlsException expected) {
      assertEquals("BadRC", expected.getMessage());
    }
    try {
      book.setRangeStyle(book.getRangeStyle(0, 0, 0, 0), -3, 0, 2, 2);
      fail("a negative row is styled");
    } catch (XlsException expected) {
      assertEquals("BadRC", expected.getMessage());
    }
  }

  @Test
  public void underlineReadsAsSet() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "NOTE");
    assertEquals(RangeStyle.UnderlineNone, book.getRangeStyle(0, 0, 0, 0).getFontUnderline());
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setFontUnderline(RangeStyle.UnderlineSingle);
    book.setRangeStyle(style, 0, 0, 0, 0);
    assertEquals(RangeStyle.UnderlineSingle, book.getRangeStyle(0, 0, 0, 0).getFontUnderline());
    assertEquals(RangeStyle.UnderlineNone, book.getRangeStyle(1, 0, 1, 0).getFontUnderline());
  }

  @Test
  public void conditionalFormatStyleIsKeptInXlsx() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 3, 4);
    book.setNumber(1, 3, 30);
    book.setSelection("D1:D2");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("10", 0, 3);
    RangeStyle red = rule.getRangeStyle();
    red.setFontColor(0xFF0000);
    rule.setRangeStyle(red);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(0xFF0000, read.getConditionalFormatAppliedCellStyle(0, 1, 3).getFontColor() & 0xFFFFFF);
    assertEquals(0, read.getConditionalFormatAppliedCellStyle(0, 0, 3).getFontColor() & 0xFFFFFF);
  }

  @Test
  public void hiddenRowReadsHidden() throws Exception {
    WorkBook book = new WorkBook();
    book.setRowHidden(4, true);
    assertTrue(book.isRowHidden(4));
    assertFalse(book.isRowHidden(5));
    book.setRowHidden(4, false);
    assertFalse(book.isRowHidden(4));
  }

  @Test
  public void outlineLevelsReachTheirRowsAndColumns() throws Exception {
    WorkBook book = new WorkBook();
    book.setRowOutlineLevel(9, 12, 1, false);
    assertEquals(1, book.getRowOutlineLevel(9));
    assertEquals(1, book.getRowOutlineLevel(12));
    assertEquals(0, book.getRowOutlineLevel(13));
    book.setColOutlineLevel(3, 5, 1, false);
    book.setColOutlineLevel(3, 4, 1, true);
    assertEquals(2, book.getColOutlineLevel(3));
    assertEquals(1, book.getColOutlineLevel(5));
    assertEquals(0, book.getColOutlineLevel(6));
  }

  @Test
  public void defaultRowHeightReachesUntouchedRows() throws Exception {
    WorkBook book = new WorkBook();
    book.setRowHeight(2, 400);
    book.setDefaultRowHeight(600);
    assertEquals(600, book.getRowHeight(20));
    assertEquals(400, book.getRowHeight(2));
  }

  @Test
  public void autosizedRowHoldsThePointSizeOfItsFont() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(3, 0, "Big");
    RangeStyle twentyPoints = book.getRangeStyle(3, 0, 3, 0);
    twentyPoints.setFontSize(20 * 20);
    book.setRangeStyle(twentyPoints, 3, 0, 3, 0);
    book.setRowHeightAutoSize(3, true);
    assertTrue(book.getRowHeight(3) + " twips", book.getRowHeight(3) >= 20 * 20);
  }

  @Test
  public void zoomReadsTheScaleSet() throws Exception {
    WorkBook book = new WorkBook();
    book.setViewScale(150);
    assertEquals(150, book.getViewScale());
  }
}
