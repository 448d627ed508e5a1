/*
 * Checks that formulas read lower-case function names, cell references and sheet names as if
 * written in upper case, and that number format codes render dates, question-mark digits,
 * fractions, conditional sections and fifteen significant digits as expected. Each test builds a
 * fresh WorkBook, sets values, formulas or custom formats, then compares the displayed text.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Lower-case text in formulas and number format codes, read through the character tables.
 */
public class WorkBookTextRulesTest {

  @Test
  public void lowerCaseFormulasAndFormatCodesWork() throws Exception {
    WorkBook book = new WorkBook();
    // Sheet 1 is named "Data" and holds 7 at A1; sheet 0 holds 2 and 3 in A1:A2.
    book.setNumSheets(2);
    book.setSheetName(1, "Data");
    book.setNumber(1, 0, 0, 7);
    book.setNumber(0, 0, 0, 2);
    book.setNumber(0, 1, 0, 3);

    book.setFormula(0, 2, 0, "\"ab\"&\"cd\"");
    assertEquals("abcd", book.getText(0, 2, 0));
    book.setFormula(0, 3, 0, "sum(a1:a2)");
    book.setFormula(0, 4, 0, "SUM(A1:A2)");
    assertEquals(book.getNumber(0, 4, 0), book.getNumber(0, 3, 0), 0);
    // The lower-case formula is stored in its upper-case form, so it reads back as "SUM(A1:A2)".
    assertEquals("SUM(A1:A2)", book.getFormula(0, 3, 0));
    book.setFormula(0, 5, 0, "data!A1+1");
    book.setFormula(0, 6, 0, "DATA!a1+Data!A1");
    // Sheet names match in any case: 7+1 gives 8, and DATA!a1+Data!A1 is 7+7, giving 14.
    assertEquals(8, book.getNumber(0, 5, 0), 0);
    assertEquals(14, book.getNumber(0, 6, 0), 0);

    book.setNumber(0, 7, 0, 45366);
    book.setNumber(0, 8, 0, 45366);
    RangeStyle style = book.getRangeStyle(7, 0, 7, 0);
    style.setCustomFormat("yyyy-mm-dd");
    book.setRangeStyle(style, 7, 0, 7, 0);
    style = book.getRangeStyle(8, 0, 8, 0);
    style.setCustomFormat("m/d/yyyy");
    book.setRangeStyle(style, 8, 0, 8, 0);
    assertEquals("2024-03-15", book.getFormattedText(0, 7, 0));
    assertEquals("3/15/2024", book.getFormattedText(0, 8, 0));
  }

  @Test
  public void questionMarkDigitsAndFractionsFormatAsNumbers() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "TEXT(1/3,\"?/?\")");
    // The fraction part 0.5678 in eighths is 4.54, which rounds to 5/8.
    book.setFormula(1, 0, "TEXT(1234.5678,\"? ?/8\")");
    // The value 3 has no fraction part, so the "?/?" digits are padded and trim removes the
    // padding.
    book.setFormula(2, 0, "TEXT(3,\"# ?/?\")");
    book.setNumber(3, 0, 5);
    RangeStyle style = book.getRangeStyle(3, 0, 3, 0);
    style.setCustomFormat("?/?");
    book.setRangeStyle(style, 3, 0, 3, 0);
    assertEquals("1/3", book.getText(0, 0));
    assertEquals("1234 5/8", book.getText(1, 0));
    assertEquals("3", book.getText(2, 0).trim());
    // With no whole-number part in the code, 5 is shown as the fraction 5/1.
    assertEquals("5/1", book.getFormattedText(3, 0));
  }

  @Test
  public void conditionalSectionTakesItsSignFromTheFormat() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, -500);
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    // -500 meets the second condition, and its literal minus gives the only sign, so the result is
    // "-500" rather than "--500".
    style.setCustomFormat("[>=100]#,##0;[<=-100]-#,##0;0.00");
    book.setRangeStyle(style, 0, 0, 0, 0);
    book.setFormula(1, 0, "TEXT(-500,\"[<=-100]-0;0\")");
    book.setFormula(2, 0, "TEXT(-500,\"[<0]-0;0\")");
    assertEquals("-500", book.getFormattedText(0, 0));
    assertEquals("-500", book.getText(1, 0));
    assertEquals("-500", book.getText(2, 0));
  }

  @Test
  public void numberFormatsShowFifteenSignificantDigits() throws Exception {
    WorkBook book = new WorkBook();
    book.setFormula(0, 0, "TEXT(123456789012345678,\"0\")");
    book.setFormula(1, 0, "TEXT(1234567890123456,\"0.000000000000000E+00\")");
    // Digits past the fifteenth become zeros after rounding, so ...345678 is shown as ...346000.
    assertEquals("123456789012346000", book.getText(0, 0));
    assertEquals("1.234567890123460E+15", book.getText(1, 0));
  }

  /**
   * The timeout makes the test fail if handling the unparsable code "[ss" never returns.
   */
  @Test(timeout = 30000)
  public void formatThatDoesNotParseShowsMarkerAndKeepsItsText() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 5);
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setCustomFormat("[ss");
    book.setRangeStyle(style, 0, 0, 0, 0);
    assertEquals("#FMT!", book.getFormattedText(0, 0));
    // Painting the cell must also work with the bad format.
    book.sheetRangeToImage(0, 0, 1, 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // After a round trip through XLSX, the raw format text is kept and the marker is still shown.
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("#FMT!", read.getFormattedText(0, 0));
    assertEquals("[ss", read.getRangeStyle(0, 0, 0, 0).getCustomFormat());
  }
}
