/*
 * Exercises formatting and view settings of the WorkBook: palette entries, conditional format
 * rules and their styles, range styles (underline, rotation, merges, borders, column width),
 * selections, hidden rows, outline levels, split and frozen panes, row heights and zoom. Most
 * checks set a value and read it back directly or after readBack, which writes and reads the book
 * in memory as XLSX, XLSB or XLS. Other tests open the written XLSX zip and compare raw XML found
 * through part, sheetXml and element, or edit parts to mimic files of other programs before
 * reading them. Records builds binary records spliced into an XLSB sheet.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.selnotia.util.XlsException;

/**
 * Palette entries, conditional formats, hidden rows, outline levels, split panes, default row
 * height and zoom through the WorkBook facade.
 */
public class WorkBookFormatsViewTest {

  /**
   * Throws the AssertionError from part when the zip has no first worksheet.
   */
  private static String sheetXml(byte[] xlsx) throws Exception {
    return part(xlsx, "xl/worksheets/sheet1.xml");
  }

  /**
   * Walks the entries in order and returns the first whose name matches exactly, decoded as UTF-8;
   * readAllBytes reads only the current entry.
   */
  private static String part(byte[] xlsx, String name) throws Exception {
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx));
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
      if (entry.getName().equals(name))
        return new String(zip.readAllBytes(), "UTF-8");
    throw new AssertionError("no part " + name);
  }

  /**
   * The book written and read again as XLSX (kind 0), XLSB (1) or XLS (2).
   */
  private static WorkBook readBack(WorkBook book, int kind) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WorkBook read = new WorkBook();
    if (kind == 0) {
      book.writeXLSX(out);
      read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    } else if (kind == 1) {
      book.writeXLSB(out);
      read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    } else {
      book.write(out);
      read.read(new ByteArrayInputStream(out.toByteArray()));
    }
    return read;
  }

  /**
   * Returns the first tag that starts with "<" and the name, up to the next "/>", so it only suits
   * self-closing elements; a missing tag gives "".
   */
  private static String element(String xml, String name) {
    int start = xml.indexOf("<" + name);
    return start < 0 ? "" : xml.substring(start, xml.indexOf("/>", start) + 2);
  }

  @Test
  public void paletteEntryReadsTheColorSet() throws Exception {
    WorkBook book = new WorkBook();
    // Index 40 is given red, green and blue apart and must read back packed as 0xABCDEF once the
    // top byte is masked off.
    book.setPaletteEntry(40, 0xAB, 0xCD, 0xEF);
    assertEquals(0xABCDEF, book.getPaletteEntry(40) & 0xFFFFFF);
  }

  @Test
  public void conditionalFormatStylesMatchingCellsAndASecondRuleTakesItsPlace() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 1, row * 5);
    // B1:B5 hold 0, 5, 10, 15, 20, so "greater than 10" leaves B3 (10) plain and makes B5 (20)
    // bold; the rules apply to the current selection.
    book.setSelection("B1:B5");
    ConditionFormat greater = book.CreateConditionFormat();
    greater.setType(ConditionFormat.eTypeCell);
    greater.setOperator(ConditionFormat.eOperatorGreaterThan);
    // The formula is given with the cell it is written for, here B1 at row 0, column 1.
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
    // Setting rules again on the same selection replaces the old ones: one rule is left, "less
    // than 3", and B5 is no longer bold.
    book.setConditionalFormats(new ConditionFormat[] {less});
    ConditionFormat[] rules = book.getConditionalFormats();
    assertEquals(1, rules.length);
    assertEquals(ConditionFormat.eOperatorLessThan, rules[0].getOperator());
    assertEquals("3", rules[0].getFormula1(0, 1));
    assertFalse(book.getConditionalFormatAppliedCellStyle(0, 4, 1).getFontBold());
  }

  @Test
  public void aSelectionPartlyUnderARuleReadsAsMixedWhateverItsOrder() throws Exception {
    WorkBook book = new WorkBook();
    book.setSelection("B1:B5");
    ConditionFormat greater = book.CreateConditionFormat();
    greater.setType(ConditionFormat.eTypeCell);
    greater.setOperator(ConditionFormat.eOperatorGreaterThan);
    greater.setFormula1("10", 0, 1);
    book.setConditionalFormats(new ConditionFormat[] {greater});
    // Only B1:B5 has the rule, so a selection that also takes D1:D5 reads one rule of type
    // eTypeNone, whichever area is listed first.
    for (String selection : new String[] {"B1:B5,D1:D5", "D1:D5,B1:B5"}) {
      book.setSelection(selection);
      ConditionFormat[] rules = book.getConditionalFormats();
      assertEquals(selection, 1, rules.length);
      assertEquals(selection, ConditionFormat.eTypeNone, rules[0].getType());
    }
  }

  @Test
  public void conditionalFormulaReadsForTheCellAsked() throws Exception {
    WorkBook book = new WorkBook();
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeFormula);
    // The relative A1 given for A1 reads as C4 when asked for row 3, column 2, while the absolute
    // $B$1 stays; a formula that fails to parse throws BadFormula and leaves the old one in place.
    rule.setFormula1("MOD(A1,$B$1)=0", 0, 0);
    assertEquals("MOD(C4,$B$1)=0", rule.getFormula1(3, 2));
    try {
      rule.setFormula1("1+*", 0, 0);
      fail("a rule formula that doesn't parse was taken");
    } catch (XlsException expected) {
      assertEquals("BadFormula", expected.getMessage());
    }
    assertEquals("MOD(A1,$B$1)=0", rule.getFormula1(0, 0));
  }

  @Test
  public void rangeStyleOffTheSheetThrowsBadRC() throws Exception {
    WorkBook book = new WorkBook();
    try {
      // A negative first row is refused with BadRC both when reading and when writing a style.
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
    // Underline is kept per cell: A1 single, A2 double, A2 untouched by the first change, and all
    // three file kinds keep both.
    assertEquals(RangeStyle.UnderlineNone, book.getRangeStyle(0, 0, 0, 0).getFontUnderline());
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setFontUnderline(RangeStyle.UnderlineSingle);
    book.setRangeStyle(style, 0, 0, 0, 0);
    assertEquals(RangeStyle.UnderlineSingle, book.getRangeStyle(0, 0, 0, 0).getFontUnderline());
    assertEquals(RangeStyle.UnderlineNone, book.getRangeStyle(1, 0, 1, 0).getFontUnderline());
    style = book.getRangeStyle(1, 0, 1, 0);
    style.setFontUnderline(RangeStyle.UnderlineDouble);
    book.setRangeStyle(style, 1, 0, 1, 0);
    assertEquals(RangeStyle.UnderlineDouble, book.getRangeStyle(1, 0, 1, 0).getFontUnderline());
    for (int kind = 0; kind < 3; kind++) {
      WorkBook read = readBack(book, kind);
      assertEquals(RangeStyle.UnderlineSingle, read.getRangeStyle(0, 0, 0, 0).getFontUnderline());
      assertEquals(RangeStyle.UnderlineDouble, read.getRangeStyle(1, 0, 1, 0).getFontUnderline());
    }
  }

  @Test
  public void turnedTextKeepsItsAngleInEveryFile() throws Exception {
    WorkBook book = new WorkBook();
    // The four values appear in styles.xml as the set 180, 255, 120 and 60; for example -30 is
    // written as 90 + 30 = 120, which the file reads as 30 clockwise.
    short[] angles = {RangeStyle.OrientationClockwise, RangeStyle.OrientationTopToBottom, -30, 60};
    for (int row = 0; row < angles.length; row++) {
      RangeStyle style = book.getRangeStyle(row, 0, row, 0);
      style.setOrientation(angles[row]);
      book.setRangeStyle(style, row, 0, row, 0);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    // the file counts 91 to 180 as turned clockwise by the value less 90, and 255 as stacked
    String styles = part(out.toByteArray(), "xl/styles.xml");
    for (String rotation : new String[] {"180", "255", "120", "60"})
      assertTrue(rotation, styles.contains("textRotation=\"" + rotation + "\""));
    for (int kind = 0; kind < 3; kind++)
      for (int row = 0; row < angles.length; row++)
        assertEquals(angles[row], readBack(book, kind).getRangeStyle(row, 0, row, 0).getOrientation());
  }

  @Test
  public void textAngleOutOfRangeIsRefused() throws Exception {
    WorkBook book = new WorkBook();
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    // 45 is taken; 200 throws InvalidArgument and leaves the style at 45, which is then the only
    // rotation the file holds.
    style.setOrientation((short) 45);
    try {
      style.setOrientation((short) 200);
      fail("an angle of 200 is taken");
    } catch (XlsException expected) {
      assertEquals("InvalidArgument", expected.getMessage());
    }
    book.setRangeStyle(style, 0, 0, 0, 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String styles = part(out.toByteArray(), "xl/styles.xml");
    assertTrue(styles, styles.contains("textRotation=\"45\"") && !styles.contains("textRotation=\"200\""));
  }

  @Test
  public void columnWiderThan128CharactersKeepsItsWidthInEveryFile() throws Exception {
    WorkBook book = new WorkBook();
    // Column width counts 1/256 of a character, so 200 * 256 is 200 characters, above 128, and
    // every file kind must keep it exactly.
    book.setColWidth(0, 200 * 256);
    for (int kind = 0; kind < 3; kind++)
      assertEquals(200 * 256, readBack(book, kind).getColWidth(0));
  }

  @Test
  public void unmergingARangeLeavesItUnmergedInTheFile() throws Exception {
    WorkBook book = new WorkBook();
    // A25:E25 (row 24, columns 0 to 4) and B2:C3 are merged; unmerging the first leaves only
    // B2:C3, in memory and in the XLSX.
    for (int[] area : new int[][] { { 24, 0, 24, 4 }, { 1, 1, 2, 2 } }) {
      RangeStyle merge = book.getRangeStyle(area[0], area[1], area[2], area[3]);
      merge.setMergeCells(true);
      book.setRangeStyle(merge, area[0], area[1], area[2], area[3]);
    }
    RangeStyle unmerge = book.getRangeStyle(24, 0, 24, 4);
    unmerge.setMergeCells(false);
    book.setRangeStyle(unmerge, 24, 0, 24, 4);
    assertEquals(1, book.getMergedRanges().length);
    assertEquals(1, book.getMergedRanges()[0].getRow1());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String xml = sheetXml(out.toByteArray());
    assertTrue(xml.contains("<mergeCell ref=\"B2:C3\"/>"));
    assertFalse(xml.contains("A25:E25"));
  }

  @Test
  public void insertedLineDropsABorderItsNeighboursDoNotShare() throws Exception {
    // B2 has a thin top border and B3 has none; the row inserted at index 2 between them takes no
    // top border, as only one neighbour has it, while B2 keeps its own. The column test below does
    // the same with a left border on C2.
    WorkBook rows = new WorkBook();
    rows.setNumber(1, 1, 1);
    rows.setNumber(2, 1, 2);
    RangeStyle top = rows.getRangeStyle(1, 1, 1, 1);
    top.setTopBorder(RangeStyle.BorderThin);
    rows.setRangeStyle(top, 1, 1, 1, 1);
    rows.insertRange(2, 0, 2, 0, WorkBook.ShiftRows);
    assertEquals(RangeStyle.BorderNone, rows.getRangeStyle(2, 1, 2, 1).getTopBorder());
    assertEquals(RangeStyle.BorderThin, rows.getRangeStyle(1, 1, 1, 1).getTopBorder());

    WorkBook cols = new WorkBook();
    cols.setNumber(1, 2, 1);
    cols.setNumber(1, 3, 2);
    RangeStyle left = cols.getRangeStyle(1, 2, 1, 2);
    left.setLeftBorder(RangeStyle.BorderThin);
    cols.setRangeStyle(left, 1, 2, 1, 2);
    cols.insertRange(0, 3, 0, 3, WorkBook.ShiftColumns);
    assertEquals(RangeStyle.BorderNone, cols.getRangeStyle(1, 3, 1, 3).getLeftBorder());
    assertEquals(RangeStyle.BorderThin, cols.getRangeStyle(1, 2, 1, 2).getLeftBorder());
  }

  @Test
  public void conditionalFormatStyleIsKeptInXlsx() throws Exception {
    WorkBook book = new WorkBook();
    // D1 holds 4 and D2 holds 30, so after the XLSX round trip only D2 passes "greater than 10"
    // and shows the red font, while D1's colour reads 0.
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
  public void conditionalFormatAlignmentReadFromXlsxIsWrittenBack() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 3, 30);
    book.setSelection("D1");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("10", 0, 3);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    book.writeXLSX(written);
    // the rule's format as a file of another program holds it, with an alignment
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()));
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(file)) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        byte[] part = in.readAllBytes();
        if (entry.getName().equals("xl/styles.xml"))
          part = new String(part, "UTF-8").replace("</font></dxf>",
              "</font><alignment vertical=\"center\" wrapText=\"1\" textRotation=\"45\"/></dxf>").getBytes("UTF-8");
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(part);
      }
    }
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file.toByteArray()));
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    read.writeXLSX(again);
    String dxfs = part(again.toByteArray(), "xl/styles.xml");
    // Searching only from "<dxfs" on makes the alignment found belong to a differential format,
    // not to a cell style earlier in the part.
    dxfs = dxfs.substring(dxfs.indexOf("<dxfs"));
    assertEquals("<alignment vertical=\"center\" textRotation=\"45\" wrapText=\"1\"/>", element(dxfs, "alignment"));
  }

  /** Binary records: a record's type and size as 7-bit groups, then its bytes. */
  private static final class Records {
    /**
     * out gathers finished records; body is a 256-byte little-endian buffer for the record being
     * built, cleared by end, so a longer record would overflow it.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final java.nio.ByteBuffer body = java.nio.ByteBuffer.allocate(256).order(java.nio.ByteOrder.LITTLE_ENDIAN);

    /**
     * Each number goes low group first, with the top bit set on every byte but the last. Example:
     * type 463 = 3 * 128 + 79 gives 0xCF then 0x03, and a 4-byte body gives the single byte 4.
     */
    Records end(int type) {
      for (int value : new int[] {type, body.position()}) {
        for (; value > 127; value >>= 7)
          out.write(0x80 | value & 0x7F);
        out.write(value);
      }
      out.write(body.array(), 0, body.position());
      body.clear();
      return this;
    }

    /**
     * Writes a rule record from its type, template and operator with the other fields fixed;
     * formula30 sets one field to 1 and appends a short formula that reads back as "30".
     */
    Records rule(int type, int template, int operator, boolean formula30) {
      body.putInt(type).putInt(template).putInt(-1).putInt(1).putInt(operator).putLong(0).putShort((short) 0);
      body.putInt(formula30 ? 1 : 0).putInt(0).putInt(0).putInt(-1);
      if (formula30)
        body.putInt(3).put((byte) 0x1E).putShort((short) 30).putInt(0);
      return end(463);
    }

    /**
     * greaterOrEqual sets the flag that an icon set's step reads back as GreaterThanorEqualTo
     * rather than GreaterThan.
     */
    Records threshold(int type, double value, boolean greaterOrEqual) {
      body.putInt(type).putDouble(value).putInt(0).putInt(greaterOrEqual ? 1 : 0).putInt(0);
      return end(471);
    }

    /**
     * Writes the colour's red, green and blue bytes after a four-byte lead and ends with 255.
     */
    Records color(int rgb) {
      body.put((byte) 5).put((byte) 0).putShort((short) 0).put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb)
          .put((byte) 255);
      return end(564);
    }
  }

  @Test
  public void conditionalFormatsOfAnXlsbFileAreRead() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 0, (row + 1) * 10);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    book.writeXLSB(written);
    // a data bar, a color scale, an icon set and "greater than 30" over A1:A5, as a file of another
    // program holds them
    Records cf = new Records();
    // Records go out as nested begin/end pairs in file order: a header, four rule blocks each
    // closed by end(464), and end(462) closing the whole; the reader takes them in sequence, so
    // the order can't change.
    cf.body.putInt(4).putInt(0).putInt(1).putInt(0).putInt(4).putInt(0).putInt(0);
    cf.end(461).rule(4, 3, 0, false);
    cf.body.put((byte) 10).put((byte) 90).put((byte) 1);
    // The data bar block holds two thresholds and one colour; the colour scale below holds two
    // thresholds and two colours, and the icon set three thresholds at 0, 33 and 67.
    cf.end(467).threshold(2, 0, false).threshold(3, 0, false).color(0x638EC6).end(468).end(464);
    cf.rule(3, 2, 0, false).end(469).threshold(2, 0, false).threshold(3, 0, false).color(0xFF0000).color(0x00FF00)
        .end(470).end(464);
    cf.rule(6, 4, 0, false).body.putInt(0).putShort((short) 0);
    cf.end(465).threshold(4, 0, true).threshold(4, 33, false).threshold(4, 67, true).end(466).end(464);
    cf.rule(1, 0, 5, true).end(464).end(462);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(written.toByteArray()));
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(file)) {
      for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        byte[] part = in.readAllBytes();
        out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
        // Only the sheet part changes; its last three bytes go after the new records so the sheet
        // still ends with its closing record, and every other part is copied unchanged.
        if (entry.getName().endsWith("sheet1.bin")) {
          // before the record that ends the sheet
          out.write(part, 0, part.length - 3);
          out.write(cf.out.toByteArray());
          out.write(part, part.length - 3, 3);
        } else
          out.write(part);
      }
    }
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(file.toByteArray()));
    read.setSelection("A1:A5");
    ConditionFormat[] rules = read.getConditionalFormats();
    // Four rules in the order written: data bar, colour scale (type 3, two colour rules), icon set
    // whose steps at 33 and 67 keep their comparisons, and the cell rule "greater than" whose
    // formula reads as 30.
    assertEquals(4, rules.length);
    assertTrue(rules[0].getFormat().dataBar != null);
    assertEquals(3, rules[1].getType());
    assertEquals(2, rules[1].getFormat().getColorScale().getRules().size());
    com.selnotia.spreadsheet.ConditionValue[] steps = rules[2].getFormat().percentSet().getItems();
    assertEquals(com.selnotia.spreadsheet.ConditionValue.ComparisonOperator.GreaterThan, steps[1].compareOperator);
    assertEquals(com.selnotia.spreadsheet.ConditionValue.ComparisonOperator.GreaterThanorEqualTo, steps[2].compareOperator);
    assertEquals(ConditionFormat.eOperatorGreaterThan, rules[3].getOperator());
    assertEquals("30", rules[3].getFormula1(0, 0));
  }

  @Test
  public void hiddenHeadingsStayHiddenInEveryFile() throws Exception {
    WorkBook book = new WorkBook();
    // A new book shows headings even after an XLSB round trip; once hidden they stay hidden in all
    // three file kinds.
    assertTrue(readBack(book, 1).isShowRowColHeader());
    book.setShowRowColHeader(false);
    for (int kind = 0; kind < 3; kind++)
      assertFalse(readBack(book, kind).isShowRowColHeader());
  }

  @Test
  public void cellValueAndFormulaRulesSurviveAnXlsbFile() throws Exception {
    WorkBook book = new WorkBook();
    // Two sheets so one can be deleted at the end; A1:A5 hold 5, 15, 25, 35, 45 and C1 holds 20.
    book.setNumSheets(2);
    book.setSheet(0);
    for (int row = 0; row < 5; row++)
      book.setNumber(row, 0, row * 10 + 5);
    book.setNumber(0, 2, 20);
    book.setSelection("A1:A5");
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    // The rule compares against the absolute $C$1 = 20, so A2 (15) stays plain and A3 (25) turns
    // bold.
    rule.setFormula1("$C$1", 0, 0);
    RangeStyle shown = rule.getRangeStyle();
    shown.setFontBold(true);
    rule.setRangeStyle(shown);
    book.setConditionalFormats(new ConditionFormat[] {rule});
    book.setSelection("B2:B5");
    ConditionFormat formulaRule = book.CreateConditionFormat();
    formulaRule.setType(ConditionFormat.eTypeFormula);
    // Written for B2 (row 1, column 1), $A2 moves with the row: B3 tests A3 = 25 and stays plain,
    // B4 tests A4 = 35 and turns bold.
    formulaRule.setFormula1("$A2>30", 1, 1);
    formulaRule.setRangeStyle(shown);
    book.setConditionalFormats(new ConditionFormat[] {formulaRule});
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    book.writeXLSB(written);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(written.toByteArray()));
    read.setSelection("A1:A5");
    ConditionFormat[] rules = read.getConditionalFormats();
    assertEquals(1, rules.length);
    assertEquals(ConditionFormat.eOperatorGreaterThan, rules[0].getOperator());
    assertEquals("$C$1", rules[0].getFormula1(0, 0));
    assertFalse(read.getConditionalFormatAppliedCellStyle(0, 1, 0).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 2, 0).getFontBold());
    read.setSelection("B2:B5");
    assertEquals("$A2>30", read.getConditionalFormats()[0].getFormula1(1, 1));
    assertFalse(read.getConditionalFormatAppliedCellStyle(0, 2, 1).getFontBold());
    assertTrue(read.getConditionalFormatAppliedCellStyle(0, 3, 1).getFontBold());
    // the engine's background pass after a sheet is deleted marks the rules' references
    Throwable[] failed = new Throwable[1];
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // An exception thrown on another thread does not fail the test, so the default handler stores
    // it in failed, the test waits half a second after the sheet is deleted, and the old handler
    // is put back in finally.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed[0] = e);
    try {
      read.deleteSheets(1, 1);
      Thread.sleep(500);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    assertEquals(null, failed[0]);
  }

  @Test
  public void aSelectionOfSeveralRangesKeepsEachRange() throws Exception {
    WorkBook book = new WorkBook();
    // A selection of A1:A2 and C3 is written as one sqref with a space between the areas, and
    // styling it bolds C3 but not B2, which lies between them.
    book.setSelection("A1:A2,C3");
    RangeStyle style = book.getRangeStyle();
    style.setFontBold(true);
    book.setRangeStyle(style);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    assertTrue(element(sheetXml(out.toByteArray()), "selection").contains("sqref=\"A1:A2 C3\""));
    book.setSelection(1, 1, 1, 1);
    assertFalse(book.getRangeStyle().getFontBold());
    book.setSelection(2, 2, 2, 2);
    assertTrue(book.getRangeStyle().getFontBold());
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
    // Rows 9 to 12 take level 1 and row 13 stays 0; for columns, 3 to 5 are set to 1, then the
    // call with true raises 3 and 4 by one, so column 3 reads 2 and column 5 reads 1.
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
  public void xlsxOutlineLevelIsTheDeepestInUse() throws Exception {
    WorkBook book = new WorkBook();
    // Rows 1 to 5 get levels 2, 3, 3, 2, 2; rows 2 and 3, the only ones at 3, then drop to 0, so
    // the sheet format must give the deepest level still in use, 2.
    int[] levels = { 2, 3, 3, 2, 2 };
    for (int row = 0; row < 5; row++)
      book.setRowOutlineLevel(row + 1, row + 1, levels[row], false);
    book.setRowOutlineLevel(2, 3, 0, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String format = element(sheetXml(out.toByteArray()), "sheetFormatPr");
    assertTrue(format, format.contains(" outlineLevelRow=\"2\""));
  }

  @Test
  public void splitKeepsItsPlaceThroughXlsx() throws Exception {
    WorkBook book = new WorkBook();
    // Row 4 is 600 twips high, so a split at row 10 lies under nine default rows plus that row:
    // ySplit is 9 times the default height plus 600. The last argument true makes the panes split
    // rather than frozen.
    book.setRowHeight(4, 600);
    book.freezePanes(0, 0, 10, 3, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String pane = element(sheetXml(out.toByteArray()), "pane");
    assertTrue(pane, pane.contains(" ySplit=\"" + (9 * book.getDefaultRowHeight() + 600) + "\""));
    assertTrue(pane, pane.contains(" xSplit=\"") && pane.contains(" state=\"split\""));
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    out.reset();
    read.writeXLSX(out);
    // Reading the XLSX and writing it again must give the same pane element, character for
    // character.
    assertEquals(pane, element(sheetXml(out.toByteArray()), "pane"));
  }

  @Test
  public void splitKeepsItsPlaceThroughXlsbAndXls() throws Exception {
    WorkBook book = new WorkBook();
    book.setRowHeight(4, 600);
    book.freezePanes(0, 0, 10, 3, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String pane = element(sheetXml(out.toByteArray()), "pane");
    // Here kind 0 is XLSB and kind 1 is XLS; each round trip, written again as XLSX, must
    // reproduce the first pane element exactly.
    for (int kind = 0; kind < 2; kind++) {
      out.reset();
      WorkBook read = new WorkBook();
      if (kind == 0) {
        book.writeXLSB(out);
        read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      } else {
        book.write(out);
        read.read(new ByteArrayInputStream(out.toByteArray()));
      }
      out.reset();
      read.writeXLSX(out);
      assertEquals(pane, element(sheetXml(out.toByteArray()), "pane"));
    }
  }

  @Test
  public void panesAfterTheSplitStartWhereThePanesPart() throws Exception {
    WorkBook book = new WorkBook();
    book.freezePanes(3, 1, 3, 1, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String pane = element(sheetXml(out.toByteArray()), "pane");
    assertTrue(pane, pane.contains(" topLeftCell=\"C7\""));
    // rows 3-5 frozen under a view that starts at row 3: the file counts them from there
    book = new WorkBook();
    book.freezePanes(2, 0, 3, 0, false);
    out.reset();
    book.writeXLSX(out);
    pane = element(sheetXml(out.toByteArray()), "pane");
    assertTrue(pane, pane.contains(" ySplit=\"3\" topLeftCell=\"A6\""));
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    out.reset();
    read.writeXLSX(out);
    assertEquals(pane, element(sheetXml(out.toByteArray()), "pane"));
    // a frozen view read scrolled down keeps its bottom pane where the file has it
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    ByteArrayOutputStream scrolled = new ByteArrayOutputStream();
    java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(scrolled);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
      zip.putNextEntry(new ZipEntry(entry.getName()));
      // Only topLeftCell changes, from A6 to A40, as if the file were saved scrolled down; every
      // part passes through the same text replacement.
      zip.write(new String(in.readAllBytes(), "UTF-8").replace("topLeftCell=\"A6\"", "topLeftCell=\"A40\"").getBytes("UTF-8"));
    }
    zip.close();
    read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(scrolled.toByteArray()));
    out.reset();
    read.writeXLSX(out);
    assertTrue(element(sheetXml(out.toByteArray()), "pane").contains(" topLeftCell=\"A40\""));
  }

  @Test
  public void headerRowFrozenAfterAnotherFreezeScrollsFromColumnA() throws Exception {
    WorkBook book = new WorkBook();
    // A freeze of three rows and two columns is set and removed before one row is frozen; the
    // scroll start must then be A2, keeping no column of the old freeze, also after XLSB and XLS
    // round trips.
    book.freezePanes(0, 0, 3, 2, false);
    book.unfreezePanes();
    book.freezePanes(0, 0, 1, 0, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    assertTrue(element(sheetXml(out.toByteArray()), "pane").contains(" topLeftCell=\"A2\""));
    // read back from .xlsb and .xls, and written as XLSX again
    for (int kind = 1; kind < 3; kind++) {
      out.reset();
      readBack(book, kind).writeXLSX(out);
      assertTrue(element(sheetXml(out.toByteArray()), "pane").contains(" topLeftCell=\"A2\""));
    }
  }

  @Test
  public void defaultRowHeightReachesUntouchedRows() throws Exception {
    WorkBook book = new WorkBook();
    book.setRowHeight(2, 400);
    // Row 2 was set before the default changed, so it keeps 400 while an untouched row reads the
    // new 600.
    book.setDefaultRowHeight(600);
    assertEquals(600, book.getRowHeight(20));
    assertEquals(400, book.getRowHeight(2));
  }

  @Test
  public void autosizedRowHoldsThePointSizeOfItsFont() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(3, 0, "Big");
    RangeStyle twentyPoints = book.getRangeStyle(3, 0, 3, 0);
    // Font size counts twentieths of a point, so 20 * 20 is 20 points; row height counts twips,
    // the same unit, so the autosized row must be at least 400.
    twentyPoints.setFontSize(20 * 20);
    book.setRangeStyle(twentyPoints, 3, 0, 3, 0);
    book.setRowHeightAutoSize(3, true);
    assertTrue(book.getRowHeight(3) + " twips", book.getRowHeight(3) >= 20 * 20);
  }

  @Test
  public void autosizedRowHoldsEveryLineOfItsWrappedText() throws Exception {
    WorkBook book = new WorkBook();
    book.setEntry(2, 0, "north\nsouth\neast");
    book.setRowHeightAutoSize(2, true);
    // Three lines split by newlines need at least three rows of default height once the row is
    // autosized.
    assertTrue(book.getRowHeight(2) + " twips", book.getRowHeight(2) >= 3 * book.getDefaultRowHeight());
  }

  @Test
  public void zoomReadsTheScaleSet() throws Exception {
    WorkBook book = new WorkBook();
    book.setViewScale(150);
    assertEquals(150, book.getViewScale());
  }

  @Test
  public void splitReadWithoutAnActivePaneKeepsTheSelectionInTheTopLeftPane() throws Exception {
    WorkBook book = new WorkBook();
    book.freezePanes(0, 0, 10, 3, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    // the pane element of another program leaves out activePane, whose default is topLeft
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    ByteArrayOutputStream edited = new ByteArrayOutputStream();
    java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(edited);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
      zip.putNextEntry(new ZipEntry(entry.getName()));
      // With activePane removed the attribute takes its default, topLeft; after the round trip the
      // pane must name topLeft again and the selection carry no pane attribute, so it stays in the
      // top-left pane.
      zip.write(new String(in.readAllBytes(), "UTF-8").replace(" activePane=\"topLeft\"", "").getBytes("UTF-8"));
    }
    zip.close();
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(edited.toByteArray()));
    out.reset();
    read.writeXLSX(out);
    String xml = sheetXml(out.toByteArray());
    assertTrue(element(xml, "pane"), element(xml, "pane").contains(" activePane=\"topLeft\""));
    assertFalse(element(xml, "selection"), element(xml, "selection").contains(" pane="));
  }
}
