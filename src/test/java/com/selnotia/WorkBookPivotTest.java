/*
 * Builds small source books, lays pivot tables over a cell range or over a JDBC query on an
 * in-memory H2 database, and checks the cells each table writes, mostly at anchor B3 of the second
 * sheet (row 2, column 1 in the zero-based calls). Most tests keep one order: add fields to the
 * row, column, page or data area, call refresh, then read cells; after a file is read back,
 * setSheet(1) and getActivePivotRange with a cell inside the table come before any refresh. Round
 * trips run through writeXLSX, writeXLSB and write with their matching readers, directly or
 * through readBack, while patch edits parts of an .xlsx package by regular expression and part or
 * pivotTablePart return one part as text. The only shared state is the read-only SALES array,
 * which salesBook copies into each new book.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.selnotia.data.SXQuery;
import com.selnotia.enums.ShowDataAs;
import com.selnotia.util.XlsException;

/**
 * Pivot tables over a range of cells and over a JDBC query, laid out on a sheet.
 */
public class WorkBookPivotTest {

  // Source order South, Pears first: the table shows the items sorted, North and Apples first.
  private static final Object[][] SALES = {
    {"South", "Pears", 20.0}, {"North", "Apples", 10.0}, {"North", "Pears", 30.0},
    {"South", "Apples", 5.0}, {"North", "Apples", 7.0}};

  /**
   * Region on rows, Product on columns and Amount as data give North Apples 10+7=17, North Pears
   * 30, South Apples 5, South Pears 20 and a grand total of 72. Setting the source cell at row 2,
   * column 2 from 10 to 100 makes North Apples 107 and the grand total 162. A second refresh with
   * no source change must leave the same cells. A source on a sheet the book lacks must make
   * addPivotRange throw XlsException.
   */
  @Test
  public void rangePivotStartsAtItsAnchorAndRefreshes() throws Exception {
    WorkBook book = salesBook();
    // Both the source and the anchor are sheet-qualified references; the header row of A1:C6
    // supplies the names that addField looks up.
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    BookPivotField amount = pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    assertEquals("Region", region.getName());
    // A field added to the data area reports itself as a summarize field.
    assertTrue(amount.isSummarizeField());
    assertTable(book, 1, 17);

    // Row 2, column 2 of SHEET1 holds the North Apples amount 10, so North Apples becomes
    // 100+7=107.
    book.setNumber(0, 2, 2, 100);
    pivot.refresh();
    assertTable(book, 1, 107);
    // Refreshing with nothing changed must not add to or move any cell.
    pivot.refresh();
    assertTable(book, 1, 107);

    try {
      // SHEET2!H3 is free, so the failure can only come from the missing source sheet.
      book.addPivotRange("NOSUCH!A1:C6", "SHEET2!H3");
      fail("a source on a missing sheet was taken");
    } catch (XlsException expected) {
    }
  }

  /**
   * The row area holds Region alone, at index 0, so getField(1) must throw. The throw must leave
   * the table usable: a later source edit and refresh still show 107.
   */
  @Test
  public void fieldAskedAtAMissingIndexLeavesTheTableRefreshing() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    try {
      pivot.getArea(BookPivotRange.row).getField(1);
      fail("a field past the area's end was given");
    } catch (XlsException expected) {
    }
    // Same edit as in the first test: North Apples goes from 17 to 107.
    book.setNumber(0, 2, 2, 100);
    pivot.refresh();
    assertTable(book, 1, 107);
  }

  /**
   * The chart takes one series per column item in the table's sorted order, Apples then Pears.
   * Each series holds the row items' values as a constant array: Apples {17,5} for North and
   * South, Pears {30,20}. The row items become the categories, and neither list includes the grand
   * totals.
   */
  @Test
  public void chartOnAPivotTakesASeriesForEachColumnItem() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    // The chart is placed on the table's sheet, so the active sheet has to be switched first.
    book.setSheet(1);
    ChartShape chart = book.addChart(10, 1, 18, 10);
    chart.setPivotSource(pivot);
    assertEquals(2, chart.getSeriesCount());
    assertEquals("Apples", chart.getSeriesName(0));
    assertEquals("{17,5}", chart.getSeriesYValueFormula(0));
    assertEquals("{30,20}", chart.getSeriesYValueFormula(1));
    assertEquals("{\"North\",\"South\"}", chart.getCategoryFormula());
  }

  /**
   * Each GETPIVOTDATA formula sits in column 4 of the source sheet, clear of the A:C data. After
   * the edit: North Apples is 107. South's total is 25; it is found through C5, a cell inside the
   * table rather than its corner. The data caption with no item pairs gives the grand total
   * 107+30+25=162. An item the table lacks, West, gives #REF!. Field and item names that differ
   * only in case still give 107.
   */
  @Test
  public void pivotDataFormulasReadTheTableAfterRefreshAndThroughXlsxAndXls() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    book.setFormula(0, 0, 4, "GETPIVOTDATA(\"Amount\",SHEET2!$B$3,\"Region\",\"North\",\"Product\",\"Apples\")");
    book.setFormula(0, 1, 4, "GETPIVOTDATA(\"Amount\",SHEET2!$C$5,\"Region\",\"South\")");
    book.setFormula(0, 2, 4, "GETPIVOTDATA(\"Sum of Amount\",SHEET2!$B$3)");
    book.setFormula(0, 3, 4, "GETPIVOTDATA(\"Amount\",SHEET2!$B$3,\"Region\",\"West\")");
    book.setFormula(0, 4, 4, "GETPIVOTDATA(\"amount\",SHEET2!$B$3,\"region\",\"north\",\"Product\",\"APPLES\")");
    // The source changes after the formulas are set, so the refresh and then recalc must run in
    // that order for the formulas to see 107.
    book.setNumber(0, 2, 2, 100);
    pivot.refresh();
    book.recalc();
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    book.write(xls);
    WorkBook fromXlsx = new WorkBook();
    fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    WorkBook fromXls = new WorkBook();
    fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
    // Each book, including the read copies, refreshes its table on sheet 1 and recalcs, so all
    // three answer from live table cells.
    for (WorkBook b : new WorkBook[] {book, fromXlsx, fromXls}) {
      b.setSheet(1);
      b.getActivePivotRange(3, 1).refresh();
      b.recalc();
      assertEquals(107, b.getNumber(0, 0, 4), 0);
      assertEquals(25, b.getNumber(0, 1, 4), 0);
      assertEquals(162, b.getNumber(0, 2, 4), 0);
      assertEquals("#REF!", b.getFormattedText(0, 3, 4));
      assertEquals(107, b.getNumber(0, 4, 4), 0);
    }
  }

  /**
   * The same five sales rows come from an H2 table through a query. Field names follow the query's
   * column labels, here in upper case. addPivotRange(query, 0, 2, 1) anchors the table at row 2,
   * column 1 of the first sheet, so the layout matches assertTable's: the caption at (2,1), North
   * at (4,1) with 17, the Pears grand total 50 at (6,3) and the overall total 72 at (6,4).
   */
  @Test
  public void queryPivotSumsTheRowsOfTheQuery() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:pivot")) {
      connection.createStatement().execute("CREATE TABLE SALES(REGION VARCHAR(20), PRODUCT VARCHAR(20), AMOUNT DOUBLE)");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO SALES VALUES (?, ?, ?)");
      // Rows are inserted in SALES order, so the table's item order comes from its own sorting,
      // not from insertion.
      for (Object[] row : SALES) {
        insert.setString(1, (String) row[0]);
        insert.setString(2, (String) row[1]);
        insert.setDouble(3, (Double) row[2]);
        insert.executeUpdate();
      }
      Statement statement = connection.createStatement();
      // SXQuery takes the statement together with its open result set; the table is read from that
      // result set.
      SXQuery query = new SXQuery(statement, statement.executeQuery("SELECT REGION, PRODUCT, AMOUNT FROM SALES"));
      WorkBook book = new WorkBook();
      BookPivotRange pivot = book.addPivotRange(query, 0, 2, 1);
      pivot.addField("REGION", pivot.getArea(BookPivotRange.row));
      pivot.addField("PRODUCT", pivot.getArea(BookPivotRange.column));
      pivot.addField("AMOUNT", pivot.getArea(BookPivotRange.data));
      pivot.refresh();
      assertEquals("Sum of AMOUNT", book.getText(0, 2, 1));
      assertEquals("North", book.getText(0, 4, 1));
      assertEquals(17, book.getNumber(0, 4, 2), 0);
      assertEquals(50, book.getNumber(0, 6, 3), 0);
      assertEquals(72, book.getNumber(0, 6, 4), 0);
    }
  }

  /**
   * With no column field, item rows start right under the caption row: SALES1 gives North 10+7=17
   * at (3,2). setSelection on (3,1), a cell inside the table, decides which table getPivotModel
   * returns. setDataQuery alone lays out the new query's rows, with no refresh call: East 100 at
   * row 3, West 50 at row 4 and the grand total 150 at row 5.
   */
  @Test
  public void queryPivotGivenANewQueryShowsTheRowsOfTheNewQuery() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:newquery")) {
      connection.createStatement().execute("CREATE TABLE SALES1(REGION VARCHAR(20), AMOUNT DOUBLE)");
      connection.createStatement().execute("INSERT INTO SALES1 VALUES ('North', 10), ('South', 5), ('North', 7)");
      connection.createStatement().execute("CREATE TABLE SALES2(REGION VARCHAR(20), AMOUNT DOUBLE)");
      connection.createStatement().execute("INSERT INTO SALES2 VALUES ('East', 100), ('West', 50)");
      Statement first = connection.createStatement();
      WorkBook book = new WorkBook();
      BookPivotRange pivot = book.addPivotRange(new SXQuery(first, first.executeQuery("SELECT REGION, AMOUNT FROM SALES1")), 0, 2, 1);
      pivot.addField("REGION", pivot.getArea(BookPivotRange.row));
      pivot.addField("AMOUNT", pivot.getArea(BookPivotRange.data));
      pivot.refresh();
      assertEquals(17, book.getNumber(0, 3, 2), 0);
      Statement second = connection.createStatement();
      book.setSelection(3, 1, 3, 1);
      book.getPivotModel().setDataQuery(new SXQuery(second, second.executeQuery("SELECT REGION, AMOUNT FROM SALES2")));
      assertEquals("East", book.getText(0, 3, 1));
      assertEquals(100, book.getNumber(0, 3, 2), 0);
      assertEquals("West", book.getText(0, 4, 1));
      assertEquals(150, book.getNumber(0, 5, 2), 0);
    }
  }

  /**
   * The try-with-resources closes the connection before the table is built, so the SXQuery holds a
   * result set that can no longer be read. addPivotRange must report this as XlsException rather
   * than lay out a table with no rows.
   */
  @Test
  public void queryPivotOverAClosedConnectionFailsInsteadOfShowingNoRows() throws Exception {
    SXQuery query;
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:closed")) {
      connection.createStatement().execute("CREATE TABLE SALES(REGION VARCHAR(20), AMOUNT DOUBLE)");
      connection.createStatement().execute("INSERT INTO SALES VALUES ('North', 10), ('South', 5)");
      Statement statement = connection.createStatement();
      query = new SXQuery(statement, statement.executeQuery("SELECT REGION, AMOUNT FROM SALES"));
    }
    try {
      new WorkBook().addPivotRange(query, 0, 2, 1);
      fail("a query that could not be read gave a table");
    } catch (XlsException expected) {
    }
  }

  /**
   * Region and Product both go on rows, and Region gets automatic subtotals, so a total line
   * follows each region's products. North Apples is at row 3, North Pears at row 4, "North Total"
   * 47 at row 5, South at 6, South Pears at 7, "South Total" at 8 and the grand total 72 at 9.
   * Column 1 holds Region, column 2 Product and column 3 the sums. The written table part must not
   * turn off default subtotals and must list a default-type row item after the item rows.
   */
  @Test
  public void subtotalsFollowTheirGroup() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    region.setSubTotalType(BookPivotField.SubTotalTypeAutomatic);
    pivot.refresh();
    assertEquals("North", book.getText(1, 3, 1));
    assertEquals("Pears", book.getText(1, 4, 2));
    assertEquals("North Total", book.getText(1, 5, 1));
    assertEquals(47, book.getNumber(1, 5, 3), 0);
    assertEquals("South", book.getText(1, 6, 1));
    assertEquals("South Total", book.getText(1, 8, 1));
    assertEquals(72, book.getNumber(1, 9, 3), 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String part = pivotTablePart(out.toByteArray());
    assertFalse(part.contains("defaultSubtotal=\"0\""));
    assertTrue(part.contains("<i r=\"1\"><x v=\"1\" /></i><i t=\"default\"><x /></i>"));
  }

  /**
   * Region's layout flags are set and the table is made compact. After the read copy refreshes,
   * North's label row, row 3, carries North's subtotal 47 in the value column, and its first
   * product, Apples, sits on the next row in column 2.
   */
  @Test
  public void compactFieldKeepsItsSubtotalOnItsLabelThroughXlsx() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    region.setLayout(true, true, true);
    pivot.setCompact(true);
    pivot.refresh();
    assertEquals("Apples", book.getText(1, 4, 2));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals("North", read.getText(1, 3, 1));
    assertEquals(47, read.getNumber(1, 3, 3), 0);
    assertEquals("Apples", read.getText(1, 4, 2));
  }

  /**
   * Sorting Region descending puts South, with 25, at row 3 above North at row 4, both in the book
   * and in its read copy. The same pivotField element with sortType descending must appear in the
   * first write and again in the write of the read copy, so the sort survives a second round trip.
   */
  @Test
  public void descendingFieldListsItsItemsInReverseThroughXlsx() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    region.setSortType(BookPivotField.SortDescend);
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    for (WorkBook shown : new WorkBook[] {book, read}) {
      assertEquals("South", shown.getText(1, 3, 1));
      assertEquals(25, shown.getNumber(1, 3, 2), 0);
      assertEquals("North", shown.getText(1, 4, 1));
    }
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    read.writeXLSX(again);
    String field = "<pivotField name=\"Region\" axis=\"axisRow\" compact=\"0\" outline=\"0\" showAll=\"0\" sortType=\"descending\">";
    assertTrue(pivotTablePart(out.toByteArray()).contains(field) && pivotTablePart(again.toByteArray()).contains(field));
  }

  /**
   * Putting Product in the page area puts its label at row 0, two rows above the anchor. Adding
   * Amount twice gives two data fields, and the second gets the numbered caption "Sum of Amount2".
   * Column 1 holds Region, column 2 the first sum and column 3 the second. North's second sum, 47,
   * is in row 3, column 3, and the grand total 72 of the first sum is in row 5, column 2.
   */
  @Test
  public void pageFieldAndSecondDataFieldLayOut() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Product", pivot.getArea(BookPivotRange.page));
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    assertEquals("Product", book.getText(1, 0, 1));
    assertEquals("Sum of Amount2", book.getText(1, 2, 3));
    assertEquals("North", book.getText(1, 3, 1));
    assertEquals(47, book.getNumber(1, 3, 3), 0);
    assertEquals(72, book.getNumber(1, 5, 2), 0);
  }

  /**
   * The writer puts rowPageCount and colPageCount on the table element for one page field.
   * Deleting both, the reader must still place the page label at row 0 and the table below it, and
   * a refresh must still give North and the grand total 72.
   */
  @Test
  public void xlsxPivotWithAPageFieldAndNoPageCountsIsReadAndRefreshes() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Product", pivot.getArea(BookPivotRange.page));
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    byte[] file = patch(out.toByteArray(), "pivotTable1.xml", " rowPageCount=\"1\" colPageCount=\"1\"", "");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals("Product", read.getText(1, 0, 1));
    assertEquals("North", read.getText(1, 3, 1));
    assertEquals(72, read.getNumber(1, 5, 2), 0);
  }

  /**
   * The table has two data fields over Amount: a sum and a count captioned "Count of Amount".
   * setDataOnRow makes the data fields an extra row level after Region, so each region takes two
   * rows. North's sum 17 and count 2 (two North Apples rows) are in the Apples column 3. The total
   * lines are rows 8 and 9, with the grand sum 72 and count 5 in Grand Total column 5.
   */
  @Test
  public void dataFieldsSetOnRowsGoToTheRowsAndStayThereThroughXlsxAndXlsb() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    BookPivotField count = pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    count.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.setDataOnRow(true);
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    String part = pivotTablePart(out.toByteArray());
    assertTrue(part.contains("dataOnRows=\"1\""));
    // The row field list must hold Region, at index 0, followed by one more entry for the data
    // fields.
    assertTrue(part.contains("<rowFields count=\"2\"><field x=\"0\" /><field x=\"-2\" /></rowFields>"));
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    // reset reuses the buffer: the .xlsx copy has already been read from it, so it can now take
    // the .xlsb bytes.
    out.reset();
    book.writeXLSB(out);
    WorkBook readBinary = new WorkBook();
    readBinary.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    for (WorkBook shown : new WorkBook[] {book, read, readBinary}) {
      shown.setSheet(1);
      // "Data" and "Total Count of Amount" are checked as stored in each file, before a refresh;
      // the later checks follow the refresh on the next line.
      assertEquals("Data", shown.getText(1, 3, 2));
      assertEquals("Total Count of Amount", shown.getText(1, 9, 1));
      shown.getActivePivotRange(3, 1).refresh();
      assertEquals("Product", shown.getText(1, 2, 3));
      assertEquals("Apples", shown.getText(1, 3, 3));
      assertEquals("North", shown.getText(1, 4, 1));
      assertEquals("Sum of Amount", shown.getText(1, 4, 2));
      assertEquals(17, shown.getNumber(1, 4, 3), 0);
      assertEquals("Count of Amount", shown.getText(1, 5, 2));
      assertEquals(2, shown.getNumber(1, 5, 3), 0);
      assertEquals(72, shown.getNumber(1, 8, 5), 0);
      assertEquals(5, shown.getNumber(1, 9, 5), 0);
    }
  }

  /**
   * A rule "cell greater than 0" with bold font is attached through setConditionalFormat(rule, 1,
   * 1) while data fields are on rows. All sums and counts here are positive, so a bold cell shows
   * where the rule was placed rather than which values pass. Only the rows of the count field may
   * be bold. Column 1 holds Region, column 2 Product, column 3 the data caption and column 4 the
   * values.
   */
  @Test
  public void conditionalFormatOfTheSecondDataFieldOnRowsFallsOnItsRows() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.setDataOnRow(true);
    pivot.refresh();
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("0", 4, 2);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    pivot.setConditionalFormat(rule, 1, 1);
    // the rows of the counts are bold, the rows of the sums are not
    for (int row = 3; row <= 16; row++) {
      // On an item row the caption "Count of Amount" is in column 3. On a total line the whole
      // caption, such as "Total Count of Amount", stands in column 1. Joining the two columns and
      // testing the end covers both shapes.
      boolean count = (book.getText(1, row, 1) + book.getText(1, row, 3)).endsWith("Count of Amount");
      assertEquals("row " + row, count, book.getConditionalFormatAppliedCellStyle(1, row, 4).getFontBold());
    }
  }

  /**
   * The subtotal lines of a table read back, before a refresh: their caption, and no item of the
   * inner field, which the file leaves out (with the data fields on rows, the values node follows).
   */
  @Test
  public void subtotalLinesReadBackShowTheirCaptionBeforeARefresh() throws Exception {
    // A City column D is added. Its header is in row 0; North's rows get Oslo, Bergen and Oslo,
    // and South's get Lima twice. So North has two cities and South one, and North's subtotal
    // lines come after two city groups.
    WorkBook book = salesBook();
    String[] cities = {"City", "Lima", "Oslo", "Bergen", "Lima", "Oslo"};
    for (int r = 0; r < cities.length; r++)
      book.setText(0, r, 3, cities[r]);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:D6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("City", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    // Each layout is written to .xlsx and .xlsb and read back, and the copies are checked before
    // any refresh. With data on rows, North's two cities fill rows 4 to 7 with a sum and a count
    // each, so North's total lines are rows 8 and 9: caption in column 1, City column 2 blank.
    // With data on columns, an extra data-caption header row pushes the items down, and "North
    // Total" lands at row 7.
    for (boolean dataOnRows : new boolean[] {true, false}) {
      pivot.setDataOnRow(dataOnRows);
      pivot.refresh();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      book.writeXLSX(out);
      WorkBook read = new WorkBook();
      read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      out.reset();
      book.writeXLSB(out);
      WorkBook readBinary = new WorkBook();
      readBinary.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      // Only the read copies are checked here; the book itself keeps the cells its refresh laid
      // out.
      for (WorkBook shown : new WorkBook[] {read, readBinary}) {
        if (dataOnRows) {
          assertEquals("North Sum of Amount", shown.getText(1, 8, 1));
          assertEquals("", shown.getText(1, 8, 2));
          assertEquals("North Count of Amount", shown.getText(1, 9, 1));
          assertEquals("", shown.getText(1, 9, 2));
        } else {
          assertEquals("North Total", shown.getText(1, 7, 1));
        }
        assertCopyShowsTheTable(shown);
      }
    }
    // After the loop the table has data on columns. The .xls copy and the book itself get the same
    // copySheet check.
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    book.write(xls);
    WorkBook readXls = new WorkBook();
    readXls.read(new ByteArrayInputStream(xls.toByteArray()));
    assertCopyShowsTheTable(readXls);
    assertCopyShowsTheTable(book);
  }

  /** copySheet of the table's sheet: the copy, put before it, shows the same cells. */
  private static void assertCopyShowsTheTable(WorkBook book) throws Exception {
    book.setSheet(1);
    book.copySheet(1);
    for (int row = 2; row < 16; row++)
      for (int col = 1; col < 8; col++)
        assertEquals(book.getText(2, row, col), book.getText(1, row, col));
  }

  /**
   * The copy is made after the table is laid out. It takes index 1 and gets its own table, so the
   * original moves to sheet 2. The rule "greater than 20" makes North Pears 30 bold on the copy
   * but not North Apples 17. After the source edit, only the copy's table is refreshed through the
   * active sheet 1. The copy shows 107, and its Apples cell turns bold; sheet 2 still shows 17
   * with Apples not bold.
   */
  @Test
  public void copiedSheetHoldsAPivotThatRefreshes() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    // Picks a built-in style by position, so the value depends only on the enum's order.
    pivot.setTableStyle(com.selnotia.enums.PivotBuiltInStyles.values()[3]);
    pivot.setMissingCaption(false, "none");
    pivot.setCompact(true);
    pivot.refresh();
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("20", 4, 2);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    pivot.setConditionalFormat(rule, 0, 1);
    book.setSheet(1);
    book.copySheet(1);
    assertTable(book, 1, 17);
    // the copy keeps the rule: only the sums over 20 are bold
    assertFalse(book.getConditionalFormatAppliedCellStyle(1, 4, 2).getFontBold());
    assertTrue(book.getConditionalFormatAppliedCellStyle(1, 4, 3).getFontBold());
    book.setNumber(0, 2, 2, 100);
    book.setSheet(1);
    book.getActivePivotRange(3, 1).refresh();
    assertTable(book, 1, 107);
    assertTable(book, 2, 17);
    assertTrue(book.getConditionalFormatAppliedCellStyle(1, 4, 2).getFontBold());
    assertFalse(book.getConditionalFormatAppliedCellStyle(2, 4, 2).getFontBold());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    // the copy keeps the table's style and flags
    String copied = part(out.toByteArray(), "xl/pivotTables/pivotTable1.xml");
    // The first table part, held as copied, carries the missing caption "none" with showMissing
    // off and outline on.
    assertTrue(copied.contains("missingCaption=\"none\" showMissing=\"0\"") && copied.contains(" outline=\"1\""));
    // the copy names its own cache
    assertEquals(part(out.toByteArray(), "xl/pivotTables/pivotTable2.xml").replace("cacheId=\"0\"", "cacheId=\"1\""), copied);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    out.reset();
    book.writeXLSB(out);
    WorkBook readBinary = new WorkBook();
    readBinary.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    // The source cell still holds 100, so a refresh on either sheet of either copy shows 107. Each
    // table's Apples cell is then above 20 and bold, so both tables kept the rule.
    for (WorkBook each : new WorkBook[] {read, readBinary}) {
      for (int sheet = 1; sheet <= 2; sheet++) {
        each.setSheet(sheet);
        each.getActivePivotRange(3, 1).refresh();
        assertTable(each, sheet, 107);
        assertTrue(each.getConditionalFormatAppliedCellStyle(sheet, 4, 2).getFontBold());
      }
    }
  }

  /**
   * A DOM parser rejects a bare ampersand. So the part parses only if the style name was written
   * escaped, and the parsed attribute must give back exactly "Q&A".
   */
  @Test
  public void tableStyleNameWithAnAmpersandIsWrittenAsWellFormedXlsx() throws Exception {
    WorkBook book = hoursBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!B3");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.addField("Hours", pivot.getArea(BookPivotRange.data));
    pivot.setTableCustomStyle("Q&A");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    org.w3c.dom.Document part = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(pivotTablePart(out.toByteArray()).getBytes(StandardCharsets.UTF_8)));
    assertEquals("Q&A", ((org.w3c.dom.Element) part.getElementsByTagName("pivotTableStyleInfo").item(0)).getAttribute("name"));
  }

  /**
   * The data area is formatted bold before an .xls write. The table must still have its two Region
   * items after the write, which shows write leaves the live table unchanged; a later edit and
   * refresh give 107. The read copy first shows the stored cells (17), then refreshes from its own
   * edited source to 107.
   */
  @Test
  public void xlsKeepsAPivotTableThatStillRefreshes() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    RangeStyle bold = book.getRangeStyle();
    bold.setFontBold(true);
    pivot.setTableFormat(bold, BookPivotRange.areaData);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    // the write leaves the book's own table as it was
    assertEquals(2, pivot.getArea(BookPivotRange.row).getField(0).getFieldItems().length);
    book.setNumber(0, 2, 2, 100);
    pivot.refresh();
    assertTable(book, 1, 107);

    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()));
    assertTable(read, 1, 17);
    read.setNumber(0, 2, 2, 100);
    read.setSheet(1);
    BookPivotRange kept = read.getActivePivotRange(3, 1);
    // The read copy must have a table at (3,1) of sheet 1 before it can refresh.
    assertNotNull(kept);
    kept.refresh();
    assertTable(read, 1, 107);
  }

  /**
   * Region is sorted descending, Product item 0 (Apples, first in sorted order) is hidden, and
   * Amount is a data field twice. Only Pears remains in the columns: Pears first sum in column 2,
   * and "Total Sum of Amount" heading column 4. South is at row 5 with 20, and North at row 6.
   * Hidden items drop out of totals, so North's total is Pears alone, 30, not 47. The .xls copy
   * keeps the item order, the sort type and the hidden flag.
   */
  @Test
  public void xlsKeepsHiddenItemsItemOrderAndTwoDataFields() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    BookPivotField product = pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    region.setSortType(BookPivotField.SortDescend);
    product.setFieldItemHidden(0, true);
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);

    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    BookPivotRange kept = read.getActivePivotRange(3, 1);
    kept.refresh();
    assertEquals("South,North", String.join(",", kept.getField("Region").getFieldItems()));
    assertEquals(BookPivotField.SortDescend, kept.getField("Region").getSortType());
    assertTrue(kept.getField("Product").isFieldItemHidden(0));
    for (WorkBook shown : new WorkBook[] {book, read}) {
      assertEquals("Pears", shown.getText(1, 3, 2));
      assertEquals("Total Sum of Amount", shown.getText(1, 3, 4));
      assertEquals("South", shown.getText(1, 5, 1));
      assertEquals(20, shown.getNumber(1, 5, 2), 0);
      assertEquals("North", shown.getText(1, 6, 1));
      assertEquals(30, shown.getNumber(1, 6, 4), 0);
    }
  }

  /**
   * Choosing custom subtotals without any function leaves no subtotal lines. The four region and
   * product pairs fill rows 3 to 6, and the grand total is row 7, showing 72 in the field's format
   * as "72.00". The .xls copy reads the type back as SubTotalTypeNone.
   */
  @Test
  public void xlsKeepsAFieldWithoutSubtotalsAndTheDataFormat() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    BookPivotField region = pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setNumberFormatting("0.00");
    region.setSubTotalType(BookPivotField.SubTotalTypeCustom);
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);

    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    BookPivotRange kept = read.getActivePivotRange(3, 1);
    kept.refresh();
    assertEquals(BookPivotField.SubTotalTypeNone, kept.getField("Region").getSubTotalType());
    for (WorkBook shown : new WorkBook[] {book, read}) {
      assertEquals("South", shown.getText(1, 5, 1));
      assertEquals("Grand Total", shown.getText(1, 7, 1));
      assertEquals("72.00", shown.getFormattedText(1, 7, 3));
    }
  }

  /**
   * Shown as a share of the total, North Apples is 17/72 = 0.2361, displayed "23.6%", and the
   * grand total is "100.0%". An .xlsx patch then changes the field to a running total along
   * Product (base field 1). North's Pears column then holds 17+30=47. Because the patched book
   * goes on through .xls, the running total must survive that format too.
   */
  @Test
  public void dataShownAsAShareOrARunningTotalStaysSoThroughXls() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    BookPivotField amount = pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    amount.setShowDataAs(ShowDataAs.PercentageOfTotal);
    amount.setNumberFormatting("0.0%");
    pivot.refresh();
    WorkBook read = readBack(book, "xls");
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals("23.6%", read.getFormattedText(1, 4, 2));
    assertEquals("100.0%", read.getFormattedText(1, 6, 4));

    // a running total in Product (base field 1), as an .xlsx file gives it
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    WorkBook running = new WorkBook();
    running.readXLSX(new ByteArrayInputStream(patch(xlsx.toByteArray(), "pivotTable1.xml",
        "showDataAs=\"percentOfTotal\" baseField=\"0\"", "showDataAs=\"runTotal\" baseField=\"1\"")));
    read = readBack(running, "xls");
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals(47, read.getNumber(1, 4, 3), 0);
  }

  /**
   * Max of Amount, formatted "0.00", shares the data area with Product, a text field that is
   * counted here. North's row 3 shows a max of "30.00" and a count of "3" for its three rows, with
   * no decimals. The grand total row 5 shows a max of "30.00". The empty kind stands for the book
   * itself, and the other kinds go through readBack.
   */
  @Test
  public void dataFieldKeepsItsFormatBesideASecondDataFieldAndThroughXlsxXlsbAndXls() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    BookPivotField max = pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    max.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcMax, "Max of Amount");
    max.setNumberFormatting("0.00");
    pivot.addField("Product", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    assertEquals("0.00", max.getNumberFormatting());
    for (String kind : new String[] {"", "xlsx", "xlsb", "xls"}) {
      WorkBook shown = kind.isEmpty() ? book : readBack(book, kind);
      shown.setSheet(1);
      shown.getActivePivotRange(3, 1).refresh();
      assertEquals("0.00", shown.getActivePivotRange(3, 1).getArea(BookPivotRange.data).getField(0).getNumberFormatting());
      assertEquals("30.00", shown.getFormattedText(1, 3, 2));
      assertEquals("3", shown.getFormattedText(1, 3, 3));
      assertEquals("30.00", shown.getFormattedText(1, 5, 2));
    }
  }

  /**
   * With Hours as the row field, the items sort to 1, 2, 4 and 8 in rows 3 to 6, so row 6 shows
   * "8.0". Team as data counts the four rows, and the grand total in row 7 shows "4.000". The
   * timeout makes a read that never ends fail instead of stalling the run.
   */
  @Test(timeout = 60000)
  public void numberRowFieldAndItsDataKeepTheirFormatsThroughXlsb() throws Exception {
    WorkBook book = hoursBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!B3");
    pivot.addField("Hours", pivot.getArea(BookPivotRange.row)).setNumberFormatting("0.0");
    pivot.addField("Team", pivot.getArea(BookPivotRange.data)).setNumberFormatting("#,##0.000");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals("8.0", read.getFormattedText(1, 6, 1));
    assertEquals("4.000", read.getFormattedText(1, 7, 2));
  }

  /**
   * The .xlsb copy must keep a table that refreshes from its own edited source, the bold data
   * format (North Apples at (4,2) on sheet 1) and the drill flag set off.
   */
  @Test
  public void xlsbKeepsAPivotTableThatStillRefreshes() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    RangeStyle bold = book.getRangeStyle();
    bold.setFontBold(true);
    pivot.setTableFormat(bold, BookPivotRange.areaData);
    pivot.setShowDrill(false);
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);

    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertTable(read, 1, 17);
    read.setNumber(0, 2, 2, 100);
    read.setSheet(1);
    BookPivotRange kept = read.getActivePivotRange(3, 1);
    assertNotNull(kept);
    kept.refresh();
    assertTable(read, 1, 107);
    // getRangeStyle without a sheet reads the active sheet, which setSheet(1) chose above.
    assertTrue(read.getRangeStyle(4, 2, 4, 2).getFontBold());
    assertFalse(kept.isShowDrill());
  }

  /**
   * With no column field, North's sum 47 is at row 3, column 2 of sheet 1. The left border set on
   * the data area must reach that cell after the second refresh.
   */
  @Test
  public void aPivotFormatWithALeftBorderGivesTheDataCellsThatBorder() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    RangeStyle lined = book.getRangeStyle();
    lined.setLeftBorder(RangeStyle.BorderThin);
    pivot.setTableFormat(lined, BookPivotRange.areaData);
    pivot.refresh();
    book.setSheet(1);
    assertEquals(47, book.getNumber(3, 2), 0);
    assertEquals(RangeStyle.BorderThin, book.getRangeStyle(3, 2, 3, 2).getLeftBorder());
  }

  /**
   * After the read, source row 5 (North Apples 7) is overwritten with West, Bananas, 1, two items
   * the file never listed. Region stays descending, so West is at row 4 above South at row 5.
   * Product stays ascending, so Apples is in column 2 and Bananas in column 3, before Pears.
   * West's Bananas sum 1 is at (4,3).
   */
  @Test
  public void xlsbKeepsSortedFieldsSortedForNewItems() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row)).setSortType(BookPivotField.SortDescend);
    pivot.addField("Product", pivot.getArea(BookPivotRange.column)).setSortType(BookPivotField.SortAscend);
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);

    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    read.setText(0, 5, 0, "West");
    read.setText(0, 5, 1, "Bananas");
    read.setNumber(0, 5, 2, 1);
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertEquals("West", read.getText(1, 4, 1));
    assertEquals("South", read.getText(1, 5, 1));
    assertEquals("Apples", read.getText(1, 3, 2));
    assertEquals("Bananas", read.getText(1, 3, 3));
    assertEquals(1, read.getNumber(1, 4, 3), 0);
  }

  @Test
  public void xlsbKeepsTheNameAndSubtotalCaptionOfARowField() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    // The patch renames Region's pivotField to Area and adds a subtotal caption, keeping the rest
    // of the element, so the axis follows the two patched attributes.
    byte[] file = patch(out.toByteArray(), "pivotTable1.xml", "<pivotField name=\"Region\"",
        "<pivotField name=\"Area\" subtotalCaption=\"Area sum\"");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    out.reset();
    read.writeXLSB(out);
    WorkBook readBinary = new WorkBook();
    readBinary.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    // The .xlsb copy shows the renamed field in row 2, column 1, where the row field captions
    // stand.
    assertEquals("Area", readBinary.getText(1, 2, 1));
    out.reset();
    readBinary.writeXLSX(out);
    // Written to .xlsx again, the name and subtotal caption must still be on Region's field, next
    // to its axis.
    assertTrue(pivotTablePart(out.toByteArray()).contains("<pivotField name=\"Area\" axis=\"axisRow\" subtotalCaption=\"Area sum\""));
  }

  /**
   * Three source rows: the first and third fall on the same day, the second on an earlier day. The
   * table at A1 of sheet 2 sorts the oldest day first. Row 1 shows the earlier day (source row 2),
   * and row 2 shows the repeated day (source row 1) with 1+3=4. Comparing the table's text with
   * the source's shows the items came back as dates, displayed as the source displays them.
   */
  @Test
  public void xlsxKeepsDateItemsAsDates() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Day");
    book.setText(0, 0, 1, "Amount");
    String[] days = {"2024-03-05", "2024-03-01", "2024-03-05"};
    for (int r = 0; r < days.length; r++) {
      book.setEntry(0, r + 1, 0, days[r]);
      book.setNumber(0, r + 1, 1, r + 1);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B4", "SHEET2!A1");
    pivot.addField("Day", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);

    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(1, 0).refresh();
    assertEquals(book.getFormattedText(0, 2, 0), read.getFormattedText(1, 1, 0));
    assertEquals(book.getFormattedText(0, 1, 0), read.getFormattedText(1, 2, 0));
    assertEquals(4, read.getNumber(1, 2, 1), 0);
  }

  /**
   * Counting Amount gives North 3 and South 2 at rows 3 and 4, and 5 at row 5, under the caption
   * in row 2, column 2. The check covers the book and its .xlsx copy. The copy's data field,
   * reached from North's count cell (3,2), must report SummarizeCalcCount.
   */
  @Test
  public void dataFieldCountsAfterItsFunctionIsSetAndAfterXlsx() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    BookPivotField amount = pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    amount.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    for (WorkBook shown : new WorkBook[] {book, read}) {
      assertEquals("Count of Amount", shown.getText(1, 2, 2));
      assertEquals(3, shown.getNumber(1, 3, 2), 0);
      assertEquals(5, shown.getNumber(1, 5, 2), 0);
    }
    read.setSheet(1);
    BookPivotField kept = read.getActivePivotRange(3, 2).getArea(BookPivotRange.data).getField(0);
    assertEquals(BookPivotField.SummarizeCalcCount, kept.getSummarizeFieldCalcType());
  }

  /**
   * Turning off the column grand total removes the Grand Total column, so (3,4) reads empty after
   * the read. The row grand total stays at row 6. A caption typed over its "Grand Total" label
   * survives the refresh and the .xlsx round trip. The Pears grand total 50 stays at (6,3).
   */
  @Test
  public void grandTotalSettingsAndCaptionSurviveXlsx() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.setShowColGrandTotal(false);
    pivot.refresh();
    book.setText(1, 6, 1, "All regions");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);

    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    read.setSheet(1);
    BookPivotRange kept = read.getActivePivotRange(3, 1);
    kept.refresh();
    assertTrue(kept.isShowRowGrandTotal());
    assertFalse(kept.isShowColGrandTotal());
    assertEquals("All regions", read.getText(1, 6, 1));
    assertEquals(50, read.getNumber(1, 6, 3), 0);
    assertEquals("", read.getText(1, 3, 4));
  }

  /**
   * A bold rule "greater than 30" goes on the first data field, and the data area gets the format
   * "0.00", size 280 and centered text. After reading and refreshing, North's 47 shows as "47.00",
   * with the size and alignment kept. Only North is bold; South's 25 is not.
   */
  @Test
  public void aPivotFormatOfTheDataFieldStaysInAnXlsxFileReadAndWrittenAgain() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ConditionFormat rule = book.CreateConditionFormat();
    rule.setType(ConditionFormat.eTypeCell);
    rule.setOperator(ConditionFormat.eOperatorGreaterThan);
    rule.setFormula1("30", 3, 2);
    RangeStyle bold = rule.getRangeStyle();
    bold.setFontBold(true);
    rule.setRangeStyle(bold);
    pivot.setConditionalFormat(rule, 0, 1);
    RangeStyle twoPlaces = book.getRangeStyle();
    twoPlaces.setCustomFormat("0.00");
    twoPlaces.setFontSize(280);
    twoPlaces.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
    pivot.setTableFormat(twoPlaces, BookPivotRange.areaData);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    book.writeXLSX(written);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(written.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(2, 1).refresh();
    assertEquals("47.00", read.getFormattedText(1, 3, 2));
    RangeStyle style = read.getRangeStyle(3, 2, 3, 2);
    assertEquals(280, style.getFontSize());
    assertEquals(RangeStyle.HorizontalAlignmentCenter, style.getHorizontalAlignment());
    // Only the sum over 30 (North 47, not South 25) is bold.
    assertTrue(read.getConditionalFormatAppliedCellStyle(1, 3, 2).getFontBold());
    assertFalse(read.getConditionalFormatAppliedCellStyle(1, 4, 2).getFontBold());
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    read.writeXLSX(again);
    // Written again, the styles part holds the size as 14 and centered alignment. The table part
    // holds a data-scope conditional format, and the sheet part holds a pivot conditional format
    // over C4:C6: North, South and grand total rows, one-based, in the value column.
    String table = pivotTablePart(again.toByteArray());
    String styles = part(again.toByteArray(), "xl/styles.xml");
    assertTrue(styles.contains("<sz val=\"14\"/>") && styles.contains("<alignment horizontal=\"center\"/>"));
    assertTrue(table.contains("<conditionalFormat scope=\"data\" priority=\"1\"><pivotAreas count=\"1\">"));
    assertTrue(table.contains("<reference field=\"4294967294\" count=\"1\""));
    String sheet = part(again.toByteArray(), "xl/worksheets/sheet2.xml");
    assertTrue(sheet.contains("<conditionalFormatting pivot=\"1\" sqref=\"C4:C6\"><cfRule type=\"cellIs\""));
    assertTrue(sheet.contains("priority=\"1\" operator=\"greaterThan\"><formula>30</formula></cfRule>"));
    // With a second data field, the rule stays on data field 0's columns, under two row fields
    // and two column fields whose outer ones show subtotals (each data field has its own).
    book = salesBook();
    // A second table adds City in column D and Size in column E. North's rows get Nice and Oslo,
    // and South's get Pisa. Apples rows are all S, and Pears rows all L.
    String[][] places = {{"City", "Size"}, {"Pisa", "L"}, {"Nice", "S"}, {"Oslo", "L"}, {"Pisa", "S"}, {"Nice", "S"}};
    for (int r = 0; r < places.length; r++) {
      book.setText(0, r, 3, places[r][0]);
      book.setText(0, r, 4, places[r][1]);
    }
    pivot = book.addPivotRange("SHEET1!A1:E6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("City", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Size", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    // Rows 6 and 7 hold Nice and Oslo, 8 "North Total", 9 Pisa, 10 "South Total" and 11 the grand
    // total. From column 3 (D), sum and count alternate: Apples S, Apples total, Pears L, Pears
    // total, grand total. The rule thus falls on D, F, H, J and L, rows 7 to 12 one-based. North's
    // grand sum 47 in column 11 passes; its count 3 in column 12 is outside the rule.
    pivot.setConditionalFormat(rule, 0, 1);
    assertEquals("North Total", book.getText(1, 8, 1));
    assertTrue(book.getConditionalFormatAppliedCellStyle(1, 8, 11).getFontBold());
    assertFalse(book.getConditionalFormatAppliedCellStyle(1, 8, 12).getFontBold());
    written.reset();
    book.writeXLSX(written);
    sheet = part(written.toByteArray(), "xl/worksheets/sheet2.xml");
    assertTrue(sheet.contains("<conditionalFormatting pivot=\"1\" sqref=\"D7:D12 F7:F12 H7:H12 J7:J12 L7:L12\">"));
  }

  /**
   * Region and Product on rows, in tabular layout, merge each region label over its two product
   * rows and each total line across both label columns. Pass 0 writes the built book. Pass 1
   * writes the copy read in pass 0, unrefreshed. Pass 2 writes that copy after its refresh. Every
   * write must hold exactly the five areas, none twice.
   */
  @Test
  public void mergedLabelsAreWrittenOnceAfterAReadAndARefresh() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    // North and South each over their two products, their total lines across both columns: each
    // area once, after a read and after a refresh.
    String[] areas = {"B4:B5", "B6:C6", "B7:B8", "B9:C9", "B10:C10"};
    for (int pass = 0; pass < 3; pass++) {
      ByteArrayOutputStream written = new ByteArrayOutputStream();
      book.writeXLSX(written);
      String sheet = part(written.toByteArray(), "xl/worksheets/sheet2.xml");
      assertTrue(sheet.contains("<mergeCells count=\"5\">"));
      // Splitting on the element's opening text gives one piece more than the number of merged
      // areas.
      assertEquals(5, sheet.split("<mergeCell ref=").length - 1);
      for (String area : areas)
        assertTrue(sheet.contains("<mergeCell ref=\"" + area + "\"/>"));
      book = new WorkBook();
      book.readXLSX(new ByteArrayInputStream(written.toByteArray()));
      book.setSheet(1);
      if (pass == 1)
        book.getActivePivotRange(3, 1).refresh();
    }
  }

  /**
   * Both patterns are regular expressions, so refreshedBy and refreshedDate are removed whatever
   * their values. The cache must still read, and its table must refresh from the edited source to
   * 107.
   */
  @Test
  public void xlsxPivotCacheWithoutRefreshedByAndDateIsReadAndRefreshes() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // as LibreOffice writes a cache: neither attribute
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", " refreshedBy=\"[^\"]*\"", "",
        "pivotCacheDefinition1.xml", " refreshedDate=\"[^\"]*\"", "");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    read.setNumber(0, 2, 2, 100);
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertTable(read, 1, 107);
  }

  /**
   * A refreshedBy value put into the cache definition must be read and written back unchanged, not
   * replaced when the book writes the cache again.
   */
  @Test
  public void xlsxPivotCacheKeepsItsRefreshedByWhenWrittenAgain() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", " refreshedBy=\"[^\"]*\"",
        " refreshedBy=\"Ada Lovelace\"");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    read.writeXLSX(written);
    assertTrue(part(written.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml")
        .contains(" refreshedBy=\"Ada Lovelace\""));
  }

  /**
   * The patched copy must show the stored cells (17) as read, then refresh to 107 after the source
   * edit.
   */
  @Test
  public void xlsxPivotCacheRecordsWithoutCountAreReadAndRefresh() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // count is optional on pivotCacheRecords
    byte[] file = patch(plain.toByteArray(), "pivotCacheRecords1.xml", " count=\"5\"", "");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    assertTable(read, 1, 17);
    read.setNumber(0, 2, 2, 100);
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    assertTable(read, 1, 107);
  }

  @Test
  public void xlsxPivotGroupedByRangesOfNumbersShowsItsGroupsAfterRefreshAndWritesThem() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Qty");
    book.setText(0, 0, 1, "Amount");
    double[][] rows = {{5, 20}, {12, 10}, {17, 30}, {25, 5}, {33, 7}, {8, 1}};
    for (int r = 0; r < rows.length; r++) {
      book.setNumber(0, r + 1, 0, rows[r][0]);
      book.setNumber(0, r + 1, 1, rows[r][1]);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B7", "SHEET2!B3");
    pivot.addField("Qty", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // Qty grouped as a file holds it: bins of 10 from 5 to 33, and the table's items are the bins.
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", "</sharedItems></cacheField>",
        "</sharedItems><fieldGroup base=\"0\"><rangePr startNum=\"5\" endNum=\"33\" groupInterval=\"10\"/>"
        + "<groupItems count=\"5\"><s v=\"&lt;5\"/><s v=\"5-14\"/><s v=\"15-24\"/><s v=\"25-34\"/>"
        + "<s v=\"&gt;35\"/></groupItems></fieldGroup></cacheField>",
        "pivotTable1.xml", "<items count=\"7\">.*?</items>", "<items count=\"6\"><item x=\"0\"/><item x=\"1\"/>"
        + "<item x=\"2\"/><item x=\"3\"/><item x=\"4\"/><item t=\"default\"/></items>",
        "pivotTable1.xml", "<rowItems count=\"7\">.*?</rowItems>", "<rowItems count=\"4\"><i><x v=\"1\"/></i>"
        + "<i><x v=\"2\"/></i><i><x v=\"3\"/></i><i t=\"grand\"><x/></i></rowItems>");
    // The patch gives Qty bins of 10 from 5 to 33, with a below-start and an above-end item.
    // Amounts fall as 5, 12 and 8 giving 20+10+1=31, 17 giving 30, and 25 and 33 giving 5+7=12,
    // for 73 in all. Pass 0 reads the patched file and pass 1 the file the first copy wrote, so
    // the group must survive a write. The .xlsb copy is checked as read, then after a refresh. Its
    // .xlsx write must keep the start and end.
    for (int pass = 0; pass < 2; pass++) {
      WorkBook read = new WorkBook();
      read.readXLSX(new ByteArrayInputStream(file));
      read.setSheet(1);
      read.getActivePivotRange(2, 1).refresh();
      String[] groups = {"5-14", "15-24", "25-34", "Grand Total"};
      double[] sums = {31, 30, 12, 73};
      for (int g = 0; g < groups.length; g++) {
        assertEquals(groups[g], read.getText(1, g + 3, 1));
        assertEquals(sums[g], read.getNumber(1, g + 3, 2), 0);
      }
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      read.writeXLSX(again);
      file = again.toByteArray();
      assertTrue(part(file, "xl/pivotCache/pivotCacheDefinition1.xml").contains("<groupItems count=\"5\">"));
    }
    WorkBook xlsx = new WorkBook();
    xlsx.readXLSX(new ByteArrayInputStream(file));
    ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
    xlsx.writeXLSB(xlsb);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
    read.setSheet(1);
    for (int pass = 0; pass < 2; pass++) {
      String[] groups = {"5-14", "15-24", "25-34", "Grand Total"};
      double[] sums = {31, 30, 12, 73};
      for (int g = 0; g < groups.length; g++) {
        assertEquals(groups[g], read.getText(1, g + 3, 1));
        assertEquals(sums[g], read.getNumber(1, g + 3, 2), 0);
      }
      read.getActivePivotRange(2, 1).refresh();
    }
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    read.writeXLSX(again);
    assertTrue(part(again.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml").contains("startNum=\"5\" endNum=\"33\""));
  }

  @Test
  public void xlsxPivotGroupedByMonthsShowsTheMonthsAfterRefreshAndWritesThem() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Day");
    book.setText(0, 0, 1, "Amount");
    String[] days = {"2024-01-05", "2024-02-10", "2024-01-20", "2024-03-21", "2024-02-01"};
    for (int r = 0; r < days.length; r++) {
      book.setEntry(0, r + 1, 0, days[r]);
      // Amounts are powers of two, 1, 2, 4, 8 and 16, so each sum names the rows it holds.
      book.setNumber(0, r + 1, 1, 1 << r);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B6", "SHEET2!B3");
    pivot.addField("Day", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // The 14 group items are a before-start item, twelve months and an after-end item. The table
    // lists all 14 plus the default item, for a count of 15.
    StringBuilder months = new StringBuilder("<groupItems count=\"14\"><s v=\"&lt;1/5/2024\"/>");
    for (String month : new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"})
      months.append("<s v=\"").append(month).append("\"/>");
    StringBuilder items = new StringBuilder("<items count=\"15\">");
    for (int i = 0; i < 14; i++)
      items.append("<item x=\"").append(i).append("\"/>");
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", "</sharedItems></cacheField>",
        "</sharedItems><fieldGroup base=\"0\"><rangePr groupBy=\"months\" startDate=\"2024-01-05T00:00:00\" "
        + "endDate=\"2024-03-21T00:00:00\"/>" + months + "<s v=\"&gt;3/21/2024\"/></groupItems></fieldGroup></cacheField>",
        "pivotTable1.xml", "<items count=\"6\">.*?</items>", items + "<item t=\"default\"/></items>",
        "pivotTable1.xml", "<rowItems count=\"6\">.*?</rowItems>", "<rowItems count=\"4\"><i><x v=\"1\"/></i>"
        + "<i><x v=\"2\"/></i><i><x v=\"3\"/></i><i t=\"grand\"><x/></i></rowItems>");
    // The first month holds amounts 1 and 4 (5), the second 2 and 16 (18), the third 8, for 31 in
    // all. Only the three months with days get row items. Each write must keep the 14 group items,
    // and the after-end item comes back dated one day past the range's end. The .xls copy must
    // show the months as read and after a refresh.
    for (int pass = 0; pass < 2; pass++) {
      WorkBook read = new WorkBook();
      read.readXLSX(new ByteArrayInputStream(file));
      read.setSheet(1);
      read.getActivePivotRange(2, 1).refresh();
      String[] groups = {"Jan", "Feb", "Mar", "Grand Total"};
      double[] sums = {5, 18, 8, 31};
      for (int g = 0; g < groups.length; g++) {
        assertEquals(groups[g], read.getText(1, g + 3, 1));
        assertEquals(sums[g], read.getNumber(1, g + 3, 2), 0);
      }
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      read.writeXLSX(again);
      file = again.toByteArray();
      assertTrue(part(file, "xl/pivotCache/pivotCacheDefinition1.xml").contains("<groupItems count=\"14\">"));
      assertTrue(part(file, "xl/pivotCache/pivotCacheDefinition1.xml").contains("<s v=\"Dec\" /><s v=\"&gt;3/22/2024\" /></groupItems>"));
    }
    WorkBook xlsx = new WorkBook();
    xlsx.readXLSX(new ByteArrayInputStream(file));
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    xlsx.write(xls);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(xls.toByteArray()));
    read.setSheet(1);
    for (int pass = 0; pass < 2; pass++) {
      assertEquals("Jan", read.getText(1, 3, 1));
      assertEquals("Mar", read.getText(1, 5, 1));
      assertEquals(8, read.getNumber(1, 5, 2), 0);
      read.getActivePivotRange(2, 1).refresh();
    }
  }

  @Test
  public void xlsxPivotGroupedByWeeksKeepsItsIntervalWhenWrittenAgain() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Day");
    book.setText(0, 0, 1, "Amount");
    String[] days = {"2024-01-05", "2024-01-09", "2024-01-20", "2024-01-21", "2024-02-01"};
    for (int r = 0; r < days.length; r++) {
      book.setEntry(0, r + 1, 0, days[r]);
      book.setNumber(0, r + 1, 1, 1 << r);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B6", "SHEET2!B3");
    pivot.addField("Day", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // Day grouped by 7 days from 1/5/2024: the weeks from 1/5, 1/19 and 1/26 hold days.
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", "</sharedItems></cacheField>",
        "</sharedItems><fieldGroup base=\"0\"><rangePr groupBy=\"days\" startDate=\"2024-01-05T00:00:00\" "
        + "endDate=\"2024-02-02T00:00:00\" groupInterval=\"7\"/><groupItems count=\"6\"><s v=\"&lt;1/5/2024\"/>"
        + "<s v=\"1/5/2024 - 1/11/2024\"/><s v=\"1/12/2024 - 1/18/2024\"/><s v=\"1/19/2024 - 1/25/2024\"/>"
        + "<s v=\"1/26/2024 - 2/1/2024\"/><s v=\"&gt;2/2/2024\"/></groupItems></fieldGroup></cacheField>",
        "pivotTable1.xml", "<items count=\"6\">.*?</items>", "<items count=\"7\"><item x=\"0\"/><item x=\"1\"/>"
        + "<item x=\"2\"/><item x=\"3\"/><item x=\"4\"/><item x=\"5\"/><item t=\"default\"/></items>",
        "pivotTable1.xml", "<rowItems count=\"6\">.*?</rowItems>", "<rowItems count=\"4\"><i><x v=\"1\"/></i>"
        + "<i><x v=\"3\"/></i><i><x v=\"4\"/></i><i t=\"grand\"><x/></i></rowItems>");
    // Seven-day bins start from the first day. The first week holds amounts 1 and 2 (3), the third
    // 4 and 8 (12) and the fourth 16, for 31 in all. The second week holds no day and has no row
    // item, as rowItems lists items 1, 3 and 4. Each write must keep groupInterval 7.
    for (int pass = 0; pass < 2; pass++) {
      WorkBook read = new WorkBook();
      read.readXLSX(new ByteArrayInputStream(file));
      read.setSheet(1);
      read.getActivePivotRange(2, 1).refresh();
      double[] sums = {3, 12, 16, 31};
      for (int g = 0; g < sums.length; g++)
        assertEquals(sums[g], read.getNumber(1, g + 3, 2), 0);
      ByteArrayOutputStream again = new ByteArrayOutputStream();
      read.writeXLSX(again);
      file = again.toByteArray();
      assertTrue(part(file, "xl/pivotCache/pivotCacheDefinition1.xml").contains("groupInterval=\"7\""));
    }
  }

  /**
   * Sorting the day field descending shows the latest day first with amount 2, then the middle one
   * with 4, then the earliest with 1. The labels are compared as formatted dates.
   */
  @Test
  public void dateRowFieldSortedDescendingShowsItsDates() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Day");
    book.setText(0, 0, 1, "Amount");
    String[] days = {"2024-01-05", "2024-02-10", "2024-01-20"};
    for (int r = 0; r < days.length; r++) {
      book.setEntry(0, r + 1, 0, days[r]);
      book.setNumber(0, r + 1, 1, 1 << r);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B4", "SHEET2!B3");
    BookPivotField day = pivot.addField("Day", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    day.setSortType(BookPivotField.SortDescend);
    pivot.refresh();
    String[] labels = {"2/10/2024", "1/20/2024", "1/5/2024"};
    double[] sums = {2, 4, 1};
    for (int i = 0; i < labels.length; i++) {
      assertEquals(labels[i], book.getFormattedText(1, i + 3, 1));
      assertEquals(sums[i], book.getNumber(1, i + 3, 2), 0);
    }
  }

  /**
   * setEntry turns "TRUE" into a boolean, "3" into a number, the date text into a date and "=1/0"
   * into a formula error; the blank key is left unset. Amounts 1 to 32 are powers of two. The
   * table orders numbers, dates, booleans, errors and blanks: "3" sums 2+16=18, the date 8, TRUE
   * 1, the error 32 and "(blank)" 4, for 63 in all. The cache lists the kinds in the order they
   * first appear in the source.
   */
  @Test
  public void rowFieldOfNumbersDatesBooleansErrorsAndBlanksShowsEachKindThroughXlsAndXlsx() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Key");
    book.setText(0, 0, 1, "Amount");
    String[] keys = {"TRUE", "3", "", "2024-01-05", "3", "=1/0"};
    for (int r = 0; r < keys.length; r++) {
      if (!keys[r].isEmpty())
        book.setEntry(0, r + 1, 0, keys[r]);
      book.setNumber(0, r + 1, 1, 1 << r);
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B7", "SHEET2!B3");
    pivot.addField("Key", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    book.write(xls);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(xls.toByteArray()));
    read.setSheet(1);
    read.getActivePivotRange(3, 1).refresh();
    String[] labels = {"3", "1/5/2024", "TRUE", "#DIV/0!", "(blank)", "Grand Total"};
    double[] sums = {18, 8, 1, 32, 4, 63};
    for (WorkBook shown : new WorkBook[] {book, read})
      for (int i = 0; i < labels.length; i++) {
        assertEquals(labels[i], shown.getFormattedText(1, i + 3, 1));
        assertEquals(sums[i], shown.getNumber(1, i + 3, 2), 0);
      }
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    assertTrue(part(xlsx.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml")
        .contains("<b v=\"1\" /><n v=\"3.0\" /><m /><d v=\"2024-01-05T00:00:00\" /><e v=\"#DIV/0!\" />"));
  }

  /**
   * The Amount cell of the second row is "1/0". So p sums 1+3=4, while q and the grand total, both
   * over the error, show "#DIV/0!" instead of a number.
   */
  @Test
  public void sumOverAnErrorShowsTheError() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Key");
    book.setText(0, 0, 1, "Amount");
    String[] keys = {"p", "q", "p"};
    for (int r = 0; r < keys.length; r++) {
      book.setText(0, r + 1, 0, keys[r]);
      book.setNumber(0, r + 1, 1, r + 1);
    }
    book.setFormula(0, 2, 1, "1/0");
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B4", "SHEET2!B3");
    pivot.addField("Key", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcSum, "Sum of Amount");
    pivot.refresh();
    assertEquals("4", book.getFormattedText(1, 3, 2));
    assertEquals("#DIV/0!", book.getFormattedText(1, 4, 2));
    assertEquals("#DIV/0!", book.getFormattedText(1, 5, 2));
  }

  @Test
  public void xlsxPivotWithCalculatedItemShowsItsSumAfterRefreshAndWritesIt() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Product");
    book.setText(0, 0, 1, "Amount");
    String[] products = {"Tea", "Coffee", "Tea", "Coffee", "Tea"};
    for (int r = 0; r < products.length; r++) {
      book.setText(0, r + 1, 0, products[r]);
      book.setNumber(0, r + 1, 1, 10 * (r + 1));
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B6", "SHEET2!B3");
    pivot.addField("Product", pivot.getArea(BookPivotRange.row));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    book.writeXLSX(plain);
    // Three patches: the cache's shared items gain "Both" flagged as a formula item, a calculated
    // item "Tea+Coffee" follows the kpis, and the table's items gain an entry for it before the
    // default item. The $1 group keeps the items already listed. Tea sums 10+30+50=90 and Coffee
    // 20+40=60, so Both shows 150 on row 5, after the two product rows.
    byte[] file = patch(plain.toByteArray(), "pivotCacheDefinition1.xml", "count=\"2\"><s v=\"Tea\" /><s v=\"Coffee\" />",
        "count=\"3\"><s v=\"Tea\" /><s v=\"Coffee\" /><s v=\"Both\" f=\"1\"/>",
        "pivotCacheDefinition1.xml", "<kpis count=\"0\" />", "<kpis count=\"0\" /><calculatedItems count=\"1\">"
        + "<calculatedItem formula=\"Tea+Coffee\"><pivotArea cacheIndex=\"1\" outline=\"0\" fieldPosition=\"0\"><references "
        + "count=\"1\"><reference field=\"0\" count=\"1\"><x v=\"2\"/></reference></references></pivotArea></calculatedItem></calculatedItems>",
        "pivotTable1.xml", "<items count=\"3\">(.*?)<item t", "<items count=\"4\">$1<item f=\"1\" x=\"2\"/><item t");
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    read.setSheet(1);
    read.getActivePivotRange(2, 1).refresh();
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    read.writeXLSX(again);
    // The refreshed copy must write the calculated item again, and a second read must show it
    // without refreshing.
    assertTrue(part(again.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml").contains("<calculatedItems count=\"1\">"));
    WorkBook second = new WorkBook();
    second.readXLSX(new ByteArrayInputStream(again.toByteArray()));
    for (WorkBook shown : new WorkBook[] {read, second}) {
      assertEquals("Both", shown.getText(1, 5, 1));
      assertEquals(150, shown.getNumber(1, 5, 2), 0);
    }
  }

  /**
   * Double is Hours*2: Blue (8+4)*2=24, Red (1+2)*2=6, total 30. After the first Blue hour becomes
   * 10, Blue gives 28 and the total 34. The index sum walks the cells: i=0 gives row 2, column 2,
   * the caption; i=1 and i=2 give row 3, columns 1 and 2, Blue and its sum; and so on down to the
   * grand total on row 5. Each format's copy shows the stored cells, then refreshes after the
   * edit.
   */
  @Test
  public void calculatedFieldSumsItsFormulaBeforeAndAfterXlsxXlsbAndXls() throws Exception {
    WorkBook book = hoursBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!B3");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.addCalcField("Double", "=Hours*2");
    pivot.refresh();
    String[][] shown = {{"Sum of Double", "Blue", "24", "Red", "6", "Grand Total", "30"},
        {"Sum of Double", "Blue", "28", "Red", "6", "Grand Total", "34"}};
    for (int i = 0; i < shown[0].length; i++)
      assertEquals(shown[0][i], book.getFormattedText(1, 2 + (i + 1) / 2, 1 + (i + 1) % 2));
    for (int format = 0; format < 3; format++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      WorkBook read = new WorkBook();
      if (format == 0) {
        book.writeXLSX(out);
        assertTrue(part(out.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml").contains("formula=\"Hours*2\""));
        read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      } else if (format == 1) {
        book.writeXLSB(out);
        read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      } else {
        book.write(out);
        read.read(new ByteArrayInputStream(out.toByteArray()));
      }
      // as read, then after a source edit and refresh
      for (int b = 0; b < shown.length; b++) {
        if (b == 1) {
          read.setNumber(0, 1, 1, 10);
          read.setSheet(1);
          read.getActivePivotRange(2, 1).refresh();
        }
        for (int i = 0; i < shown[b].length; i++)
          assertEquals(shown[b][i], read.getFormattedText(1, 2 + (i + 1) / 2, 1 + (i + 1) % 2));
      }
    }
  }

  /**
   * The second source row (Red, 1) becomes "1/0". Blue sums 8+4=12, and the Red sum and grand
   * total would be errors, so both show the caption "err". That holds in the book and in its .xlsx
   * copy.
   */
  @Test
  public void errorCaptionStandsInTheErrorCellsAndIsKeptInXlsx() throws Exception {
    WorkBook book = hoursBook();
    book.setFormula(0, 2, 1, "1/0");
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!B3");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.addField("Hours", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcSum, "Total hours");
    pivot.setErrorCaption(true, "err");
    pivot.refresh();
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    read.getActivePivotRange(2, 1).refresh();
    for (WorkBook shown : new WorkBook[] {book, read}) {
      assertEquals("12", shown.getFormattedText(1, 3, 2));
      assertEquals("err", shown.getFormattedText(1, 4, 2));
      assertEquals("err", shown.getFormattedText(1, 5, 2));
    }
  }

  /**
   * The grid-zone flag set off must read back off from the .xlsx copy, and the read copy's table
   * must accept turning it on.
   */
  @Test
  public void gridZoneReadsAsSetAndThroughXlsx() throws Exception {
    WorkBook book = hoursBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!B3");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.setInGridZone(false);
    pivot.refresh();
    assertFalse(pivot.isInGridZone());
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    BookPivotRange loaded = read.getActivePivotRange(2, 1);
    assertFalse(loaded.isInGridZone());
    loaded.setInGridZone(true);
    assertTrue(loaded.isInGridZone());
  }

  /**
   * Anchored at C4 (row 3, column 2), the table takes its caption row 3, Blue and Red on rows 4
   * and 5 and the grand total on row 6, across columns 2 and 3. Both the built table and the one
   * read from .xlsx must report that area, and the copy shows "Grand Total" at (6,2).
   */
  @Test
  public void rangeAreaIsWhereTheTableStandsBeforeAndAfterXlsx() throws Exception {
    WorkBook book = hoursBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:B5", "SHEET2!C4");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.addField("Hours", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
    for (BookPivotRange shown : new BookPivotRange[] {pivot, read.getActivePivotRange(3, 2)}) {
      RangeArea area = shown.getRangeArea();
      assertEquals("3,2 6,3", area.getRow1() + "," + area.getCol1() + " " + area.getRow2() + "," + area.getCol2());
    }
    assertEquals("Grand Total", read.getFormattedText(1, 6, 2));
  }

  /**
   * A calculated item is added after a first refresh and needs a second refresh to appear.
   * Products sort Coffee, Tea, so Both sits in column 4. North gives Coffee 10 plus Tea 30+7, 47
   * in all; South gives 20+5=25; the total is 72. Both equals each region's total because it adds
   * the field's only two items. The .xlsx, .xlsb and .xls copies refresh first, then all four
   * books are checked.
   */
  @Test
  public void calculatedItemAddedToANewTableShowsItsSumAndIsWrittenToXlsxAndXlsb() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    String[][] data = {{"Region", "Product", "Amount"}, {"South", "Tea", "20"}, {"North", "Coffee", "10"},
        {"North", "Tea", "30"}, {"South", "Coffee", "5"}, {"North", "Tea", "7"}};
    for (int r = 0; r < data.length; r++) {
      book.setText(0, r, 0, data[r][0]);
      book.setText(0, r, 1, data[r][1]);
      if (r == 0) book.setText(0, r, 2, data[r][2]); else book.setNumber(0, r, 2, Double.parseDouble(data[r][2]));
    }
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    BookPivotField product = pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    product.addCalcItem("Both", "Tea+Coffee");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    assertTrue(part(out.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml").contains("<calculatedItems count=\"1\">"));
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    WorkBook readBinary = readBack(book, "xlsb");
    WorkBook readXls = readBack(book, "xls");
    for (WorkBook shown : new WorkBook[] {read, readBinary, readXls}) {
      shown.setSheet(1);
      shown.getActivePivotRange(2, 1).refresh();
    }
    for (WorkBook shown : new WorkBook[] {book, read, readBinary, readXls}) {
      assertEquals("Both", shown.getText(1, 3, 4));
      assertEquals(47, shown.getNumber(1, 4, 4), 0);
      assertEquals(25, shown.getNumber(1, 5, 4), 0);
      assertEquals(72, shown.getNumber(1, 6, 4), 0);
    }
  }

  /**
   * A calculated item named after an existing item, Pears, must be refused with XlsException. The
   * refusal must not block the next item: Both, as Apples+Pears, shows North 47 and total 72 in
   * column 4.
   */
  @Test
  public void calculatedItemUnderATakenNameIsRefusedAndTheNextOneStillShowsItsSum() throws Exception {
    WorkBook book = salesBook();
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C6", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    BookPivotField product = pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    try {
      product.addCalcItem("Pears", "Apples*2");
      fail("a calculated item took the name of an item");
    } catch (XlsException expected) {
    }
    product.addCalcItem("Both", "Apples+Pears");
    pivot.refresh();
    assertEquals("Both", book.getText(1, 3, 4));
    assertEquals(47, book.getNumber(1, 4, 4), 0);
    assertEquals(72, book.getNumber(1, 6, 4), 0);
  }

  /**
   * Cost numbers the source rows 1 to 4: Blue gets 1 and 3, Red 2 and 4. Five is Double*1 plus
   * Cost*3. Blue gives (8+4)*2 + (1+3)*3 = 24+12 = 36, Red 6+18 = 24, and the total 60.
   */
  @Test
  public void calculatedFieldOverCalculatedFieldsOutsideTheDataSumsThemAfterXlsx() throws Exception {
    WorkBook book = hoursBook();
    book.setText(0, 0, 2, "Cost");
    for (int r = 1; r <= 4; r++)
      book.setNumber(0, r, 2, r);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C5", "SHEET2!B3");
    pivot.addField("Team", pivot.getArea(BookPivotRange.row));
    pivot.addCalcField("Double", "=Hours*2");
    pivot.addCalcField("Same", "=Double*1");
    pivot.addCalcField("Triple", "=Cost*3");
    pivot.addCalcField("Five", "=Same+Triple");
    pivot.refresh();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    // only the last calculated field stays a data field
    byte[] file = patch(out.toByteArray(), "pivotTable1.xml", "<colFields count=\"1\">.*</colItems>", "",
        "pivotTable1.xml", "<dataFields count=\"4\">.*</dataFields>",
        "<dataFields count=\"1\"><dataField name=\"Sum of Five\" fld=\"6\" baseField=\"0\" baseItem=\"0\" /></dataFields>",
        "pivotTable1.xml", "name=\"Double\" dataField=\"1\"", "name=\"Double\"",
        "pivotTable1.xml", "name=\"Same\" dataField=\"1\"", "name=\"Same\"",
        "pivotTable1.xml", "name=\"Triple\" dataField=\"1\"", "name=\"Triple\"");
    // Patched so only Five is a data field, the table must still work out Five through Same,
    // Double and Triple, which are no longer on the table.
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(file));
    read.setSheet(1);
    read.getActivePivotRange(2, 1).refresh();
    assertEquals("Sum of Five", read.getText(1, 2, 2));
    assertEquals(36, read.getNumber(1, 3, 2), 0);
    assertEquals(24, read.getNumber(1, 4, 2), 0);
    assertEquals(60, read.getNumber(1, 5, 2), 0);
  }

  /** The book written as an .xlsx, .xlsb or .xls file (kind) and read back. */
  private static WorkBook readBack(WorkBook book, String kind) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WorkBook read = new WorkBook();
    if (kind.equals("xlsx")) {
      book.writeXLSX(out);
      read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    } else if (kind.equals("xlsb")) {
      book.writeXLSB(out);
      read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    } else {
      book.write(out);
      read.read(new ByteArrayInputStream(out.toByteArray()));
    }
    return read;
  }

  /** The file with each part named by a suffix changed: its first match of a pattern replaced. */
  private static byte[] patch(byte[] file, String... suffixPatternReplacement) throws Exception {
    // Every part is decoded as UTF-8, passed through each triple whose suffix matches its name and
    // stored under a new entry with the same name. replaceFirst treats the pattern as a regular
    // expression and the replacement as one too, so groups such as $1 work and a literal $ or
    // backslash would need escaping. Triples run in the order given, so several on one part apply
    // one after another.
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(bytes);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      for (int i = 0; i < suffixPatternReplacement.length; i += 3)
        if (entry.getName().endsWith(suffixPatternReplacement[i]))
          text = text.replaceFirst(suffixPatternReplacement[i + 1], suffixPatternReplacement[i + 2]);
      out.putNextEntry(new ZipEntry(entry.getName()));
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    // Closing the zip stream writes its central directory; the bytes are only a complete package
    // after this.
    out.close();
    return bytes.toByteArray();
  }

  private static String pivotTablePart(byte[] file) throws Exception {
    // Tests that check this part make a single table, so it is always the first table part.
    return part(file, "xl/pivotTables/pivotTable1.xml");
  }

  private static String part(byte[] file, String name) throws Exception {
    // The entry name must match exactly, including its folder. When no part matches, the empty
    // string comes back, so a contains check fails rather than throwing.
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file));
    for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
      if (entry.getName().equals(name))
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return "";
  }

  /** A book of two sheets with hours by team in SHEET1!A1:B5: Blue 8 and 4, Red 1 and 2. */
  private static WorkBook hoursBook() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "Team");
    book.setText(0, 0, 1, "Hours");
    String[] teams = {"Blue", "Red", "Blue", "Red"};
    for (int r = 0; r < teams.length; r++) {
      book.setText(0, r + 1, 0, teams[r]);
      // The inline array gives Hours 8, 1, 4 and 2 to Blue, Red, Blue and Red: Blue sums 12, Red
      // 3, 15 in all.
      book.setNumber(0, r + 1, 1, new int[] {8, 1, 4, 2}[r]);
    }
    return book;
  }

  /** A book of two sheets with the sales and their header in SHEET1!A1:C6. */
  private static WorkBook salesBook() throws Exception {
    // Sheet 1 of the two is left empty, so tables anchored there fill it alone.
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    String[] header = {"Region", "Product", "Amount"};
    for (int c = 0; c < 3; c++)
      book.setText(0, 0, c, header[c]);
    for (int r = 0; r < SALES.length; r++) {
      book.setText(0, r + 1, 0, (String) SALES[r][0]);
      book.setText(0, r + 1, 1, (String) SALES[r][1]);
      book.setNumber(0, r + 1, 2, (Double) SALES[r][2]);
    }
    return book;
  }

  /**
   * The table laid out at B3 of sheet: data caption and column field above the row field, its
   * items and the sums; northApples is the sum for North and Apples.
   */
  private static void assertTable(WorkBook book, int sheet, double northApples) throws Exception {
    // Each call checks the header captions, North's row, with Pears at a fixed 30 and its total
    // northApples+30, and the grand total northApples+55. With 17 that gives 47 and 72; with 107,
    // 137 and 162. Column 4 holds the Grand Total column. South's row 5 is left unchecked.
    assertEquals("Sum of Amount", book.getText(sheet, 2, 1));
    assertEquals("Product", book.getText(sheet, 2, 2));
    assertEquals("Region", book.getText(sheet, 3, 1));
    assertEquals("Apples", book.getText(sheet, 3, 2));
    assertEquals("Grand Total", book.getText(sheet, 3, 4));
    assertEquals("North", book.getText(sheet, 4, 1));
    assertEquals(northApples, book.getNumber(sheet, 4, 2), 0);
    assertEquals(30, book.getNumber(sheet, 4, 3), 0);
    assertEquals(northApples + 30, book.getNumber(sheet, 4, 4), 0);
    assertEquals("Grand Total", book.getText(sheet, 6, 1));
    assertEquals(northApples + 55, book.getNumber(sheet, 6, 4), 0);
  }
}
