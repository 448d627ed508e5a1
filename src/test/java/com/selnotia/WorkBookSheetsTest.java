package com.selnotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sheet switching, copying, inserting, deleting and moving through the WorkBook facade.
 */
public class WorkBookSheetsTest {

  @Test
  public void setSheetSwitchesTheWorkingSheet() throws Exception {
    WorkBook book = new WorkBook();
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
    book.copySheet(0);
    assertEquals(2, book.getNumSheets());
    assertEquals("kept", book.getText(0, 0, 0));
    assertEquals("kept", book.getText(1, 0, 0));
    assertEquals("5", book.getText(1, 1, 0));
  }

  @Test
  public void insertAndDeleteKeepValuesOnTheirSheets() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "a");
    book.setText(1, 0, 0, "b");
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
    book.moveSheet(0);
    assertEquals("c", book.getText(0, 0, 0));
    assertEquals("a", book.getText(1, 0, 0));
    assertEquals("b", book.getText(2, 0, 0));
    assertEquals("c", book.getText(0, 0));
  }
}
