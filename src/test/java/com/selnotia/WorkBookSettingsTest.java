/*
 * Covers book-wide settings: the 1900 or 1904 date system that serials count from and its survival
 * through XLSB, formatted dates under the show-formulas setting, disposal of a book, and the owner
 * rule of EngineContext's lock. datedBook puts a date, a YEAR and MONTH formula over it and a
 * yyyy-mm-dd format in a book with the chosen system, so one setup serves both serial and text
 * checks.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.selnotia.spreadsheet.SheetFacade;
import com.selnotia.util.EngineContext;

/**
 * The settings of a book: its date system, the formula display, and the end of its life.
 */
public class WorkBookSettingsTest {

  private static WorkBook datedBook(boolean date1904) throws Exception {
    WorkBook book = new WorkBook();
    book.setDate1904(date1904);
    book.setFormula(0, 0, "DATE(2026,3,15)");
    book.setFormula(0, 1, "YEAR(A1)*100+MONTH(A1)");
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setCustomFormat("yyyy-mm-dd");
    book.setRangeStyle(style, 0, 0, 0, 0);
    return book;
  }

  @Test
  public void dateFunctionsCountInTheBooksDateSystem() throws Exception {
    WorkBook book = datedBook(true);
    // In the 1904 system the serial is 44634; the 1900 system below gives 46096, 1462 days more,
    // while YEAR and MONTH still read 2026 and 3.
    assertEquals(44634, book.getNumber(0, 0), 0);
    assertEquals(202603, book.getNumber(0, 1), 0);
    assertEquals("2026-03-15", book.getFormattedText(0, 0));
    // A typed date parses to the same 1904 serial as DATE gives.
    book.setEntry(2, 0, "3/15/2026");
    assertEquals(44634, book.getNumber(2, 0), 0);
    assertEquals(46096, datedBook(false).getNumber(0, 0), 0);
  }

  @Test
  public void workdaysCouponsAndYearFractionsCountInTheBooksDateSystem() throws Exception {
    // Each result must match in both systems: Friday 13 March 2026 plus one workday is Monday the
    // 16th, 2 to 13 March holds ten weekdays, the next half-yearly coupon is 30 June, and 1
    // January to 1 March 2024 is 60 days of a 366-day year.
    for (boolean date1904 : new boolean[] { false, true }) {
      WorkBook book = new WorkBook();
      book.setDate1904(date1904);
      book.setFormula(0, 0, "TEXT(WORKDAY(DATE(2026,3,13),1),\"yyyy-mm-dd\")");
      book.setFormula(1, 0, "NETWORKDAYS.INTL(DATE(2026,3,2),DATE(2026,3,13))");
      book.setFormula(2, 0, "TEXT(COUPNCD(DATE(2026,3,15),DATE(2030,6,30),2),\"yyyy-mm-dd\")");
      book.setFormula(3, 0, "COUPDAYBS(DATE(2026,3,15),DATE(2030,6,30),2)");
      book.setFormula(4, 0, "YEARFRAC(DATE(2024,1,1),DATE(2024,3,1),1)");
      assertEquals("2026-03-16", book.getText(0, 0));
      assertEquals(10, book.getNumber(1, 0), 0);
      assertEquals("2026-06-30", book.getText(2, 0));
      assertEquals(75, book.getNumber(3, 0), 0);
      assertEquals(60.0 / 366, book.getNumber(4, 0), 1e-12);
    }
  }

  @Test
  public void xlsbFileKeepsTheDateSystem() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    datedBook(true).writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(read.isDate1904());
    assertEquals(44634, read.getNumber(0, 0), 0);
  }

  @Test
  public void showingFormulasKeepsTheDates() throws Exception {
    SheetFacade engine = SheetFacade.Factory.create();
    engine.applyLoad();
    engine.setCellEntry(0, 0, "3/15/2026");
    String shown = engine.getFormattedText(0, 0);
    // Showing formulas must not change how a typed date, which is no formula, is displayed.
    engine.getWorkBookRef().setShowFormulas(true);
    assertEquals(shown, engine.getFormattedText(0, 0));
  }

  @Test
  public void disposeReleasesTheBook() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.dispose();
    // Once disposed, any read of the book throws a RuntimeException.
    try {
      book.getNumber(0, 0);
      fail("a disposed book is still in use");
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void onlyTheHolderReleasesTheBookLock() throws Exception {
    EngineContext context = new EngineContext();
    context.lock();
    // The second thread's unlock must not release the lock; join waits for that thread to end
    // before ownership is checked.
    Thread other = new Thread(context::unlock);
    other.start();
    other.join();
    assertTrue(context.isOwner(Thread.currentThread()));
    context.unlock();
    assertFalse(context.isOwner(Thread.currentThread()));
  }
}
