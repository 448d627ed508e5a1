/*
 * Checks edge cases the WorkBook calls must meet: a refused formula leaves the cell as it was, an
 * unknown sheet name gives -1, CSV writing quotes a field holding the separator and reading undoes
 * it, and division by zero yields #DIV/0!. Three tests copy a sheet with a conditional format,
 * change the copy's color scale, one scale stop or the rule style, and confirm the original keeps
 * its own, showing that the copy holds separate rule objects.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selnotia.spreadsheet.ColorScaleCriterion;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules and error paths that the WorkBook jobs rest on.
 */
public class WorkBookRulesTest {

  @Test
  public void badFormulaIsRefusedAndKeepsTheCell() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    try {
      // The unclosed bracket makes the parse fail, and the failure leaves the 3 already in A1.
      book.setFormula(0, 0, "SUM(A2:");
      fail("a formula with an open bracket was taken");
    } catch (Exception expected) {
    }
    assertEquals(3, book.getNumber(0, 0), 0);
  }

  @Test
  public void unknownSheetNameIsNotFound() throws Exception {
    WorkBook book = new WorkBook();
    book.setSheetName(0, "Data");
    assertEquals(-1, book.findSheetByName("Other"));
  }

  @Test
  public void csvFieldsWithSeparatorsAreQuoted() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "a,b");
    book.setText(0, 1, "c");
    File file = File.createTempFile("quoted", ".csv");
    file.deleteOnExit();
    book.writeCSV(file.getPath());
    // The CSV is written as UTF-16 text; trim drops the line end, leaving a quoted a,b and a bare
    // c.
    assertEquals("\"a,b\",c", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16).trim());
    WorkBook read = new WorkBook();
    read.readCSV(file.getPath());
    assertEquals("a,b", read.getText(0, 0));
    assertEquals("c", read.getText(0, 1));
  }

  @Test
  public void colorScaleChangedOnACopiedSheetLeavesTheOriginal() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 0, row * 10);
    book.setSelection("A1:A5");
    ConditionFormat scale = book.CreateConditionFormat();
    scale.setColorScale(2, new Color[] {Color.RED, Color.GREEN});
    book.setConditionalFormats(new ConditionFormat[] {scale});
    // getConditionalFormats returns the rules over the current selection, so A1:A5 is selected
    // again after each sheet switch.
    book.copySheet(0);
    book.setSheet(1);
    book.setSelection("A1:A5");
    ConditionFormat[] copied = book.getConditionalFormats();
    // The copy goes from two stops to three; the original must still report two.
    copied[0].setColorScale(3, new Color[] {Color.RED, Color.YELLOW, Color.GREEN});
    book.setConditionalFormats(copied);
    book.setSheet(0);
    book.setSelection("A1:A5");
    assertEquals(2, book.getConditionalFormats()[0].getFormat().getColorScale().getRules().size());
    book.setSheet(1);
    book.setSelection("A1:A5");
    assertEquals(3, book.getConditionalFormats()[0].getFormat().getColorScale().getRules().size());
  }

  @Test
  public void colorScaleStopChangedOnACopiedSheetLeavesTheOriginal() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 0, row * 10);
    book.setSelection("A1:A5");
    ConditionFormat scale = book.CreateConditionFormat();
    scale.setColorScale(2, new Color[] {Color.RED, Color.GREEN});
    book.setConditionalFormats(new ConditionFormat[] {scale});
    book.copySheet(0);
    book.setSheet(1);
    book.setSelection("A1:A5");
    ConditionFormat[] copied = book.getConditionalFormats();
    ((ColorScaleCriterion) copied[0].getFormat().getColorScale().getRules().get(0)).setColor(Color.BLUE);
    book.setConditionalFormats(copied);
    book.setSheet(0);
    book.setSelection("A1:A5");
    ColorScaleCriterion first = (ColorScaleCriterion) book.getConditionalFormats()[0].getFormat().getColorScale().getRules().get(0);
    assertEquals(Color.RED.getRGB(), first.getColors().getRgb());
  }

  @Test
  public void ruleStyleChangedOnACopiedSheetLeavesTheOriginal() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 30);
    book.setSelection("A1");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("10", 0, 0);
    RangeStyle red = rule.getRangeStyle();
    red.setFontColor(0xFF0000);
    rule.setRangeStyle(red);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    book.copySheet(0);
    book.setSheet(1);
    book.setSelection("A1");
    ConditionFormat[] copied = book.getConditionalFormats();
    RangeStyle blue = copied[0].getRangeStyle();
    blue.setFontColor(0x0000FF);
    copied[0].setRangeStyle(blue);
    book.setConditionalFormats(copied);
    // Masking with 0xFFFFFF keeps only the RGB part; sheet 0's A1 stays red and the copy's A1, 30
    // over 10, turns blue.
    assertEquals(0xFF0000, book.getConditionalFormatAppliedCellStyle(0, 0, 0).getFontColor() & 0xFFFFFF);
    assertEquals(0x0000FF, book.getConditionalFormatAppliedCellStyle(1, 0, 0).getFontColor() & 0xFFFFFF);
  }

  @Test
  public void divisionByZeroGivesAnErrorValue() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setFormula(0, 1, "A1/0");
    assertEquals("#DIV/0!", book.getText(0, 1));
  }
}
