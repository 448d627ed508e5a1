/*
 * Builds small worksheet tables and checks them only through what the WorkBook reads back: cell
 * text, numbers, formula text and saved files. A table is made from a header row plus data rows
 * with addTable. The tests then cover totals rows, structured references such as Stock[Qty],
 * copies to ranges and sheets, row and column insertion, calculated columns, and XLSX and XLSB
 * round trips. The last two tests check subtotals by group and row outline levels. Rows and
 * columns are zero-based (row, col) throughout, as the A1 references in the formulas show. Most
 * tests share stockBook, a Stock table over A1:B3 whose Qty data is 3 and 4, so sums of 7 recur.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selnotia.enums.TableBuiltInStyles;

/**
 * Tables with a totals row, and subtotals by group with their grand total and outline.
 */
public class WorkBookTablesTest {

  @Test
  public void tableTotalsRowSumsItsColumn() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
    book.setText(0, 1, "Product");
    book.setText(0, 2, "Amount");
    // Data rows 1 to 5 carry amounts 1..5, so the Amount column sums to 1+2+3+4+5 = 15.
    for (int i = 1; i <= 5; i++) {
      book.setText(i, 0, i % 2 == 0 ? "North" : "South");
      book.setText(i, 1, "Item " + i);
      book.setNumber(i, 2, i);
    }
    Table table = book.addTable("Sales", 0, 0, 5, 2, TableBuiltInStyles.TableStyleMedium2);
    // The totals row goes in row 6, just under the last data row, and its first column reads
    // "Total".
    table.setTotalRow(true, null);
    table.setColumnTotalsFunc("Amount", 6);
    assertEquals("Total", book.getText(6, 0));
    assertEquals(15, book.getNumber(6, 2), 0);
    assertTrue(table.getIndex() > 0);
    // Switching the totals row off clears row 6 but leaves the table itself anchored at (0,0).
    table.setTotalRow(false, null);
    assertEquals("", book.getText(6, 0));
    assertNotNull(book.getTable(0, 0));
    // Inserting a row above shifts the table down by one. The lowercase sales[amount] then shows
    // that table and column names match without regard to case, still giving 15.
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
    book.setFormula(9, 0, "SUM(sales[amount])");
    assertEquals(15, book.getNumber(9, 0), 0);
  }

  @Test
  public void copiedTableIsANewTableWithANameOfItsOwn() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 3);
    book.setNumber(2, 1, 4);
    book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    // The first four arguments are the target E1:F3 and the last four the source A1:B3. Copying
    // the whole table makes a second table, and because Stock is taken it is named Stock_2.
    book.copyRange(0, 4, 2, 5, 0, 0, 2, 1);
    assertEquals("Stock", book.getTable(0, 0).getName());
    assertEquals("Stock_2", book.getTable(0, 4).getName());
    // The copy's first Qty cell becomes 30, so Stock_2 sums 30 + 4 = 34 while Stock keeps its own
    // data.
    book.setNumber(1, 5, 30);
    book.setFormula(5, 0, "SUM(Stock_2[Qty])");
    assertEquals(34, book.getNumber(5, 0), 0);
    // This copies to sheet 1 at rows 1-3, cols 1-2, from sheet 0 of the same book. Stock_3 shows
    // that names stay unique across sheets, not per sheet.
    book.copyRange(1, 1, 1, 3, 2, book, 0, 0, 0, 2, 1);
    book.setSheet(1);
    Table copy = book.getTable(1, 1);
    assertEquals("Stock_3", copy.getName());
    copy.setTotalRow(true, null);
    copy.setColumnTotalsFunc("Qty", 6);
    // The copy sits in rows 1-3, so its totals row lands in row 4 under the Qty column (col 2): 3
    // + 4 = 7.
    assertEquals(7, book.getNumber(4, 2), 0);
  }

  @Test
  public void copiedTableKeepsItsTotalsRowAndStripes() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 30);
    book.setNumber(2, 1, 4);
    Table table = book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    table.setTotalRow(true, null);
    table.setColumnTotalsFunc("Qty", 6);
    table.setRowStripes(false);
    // Source rows 0-3 include the totals row, so the copy keeps one totals row and the turned-off
    // row stripes. Its Qty data is 30 and 4, giving 34.
    book.copyRange(0, 4, 3, 5, 0, 0, 3, 1);
    Table copy = book.getTable(0, 4);
    assertEquals(1, copy.getTotalRowCount());
    assertFalse(copy.isRowStripes());
    book.setFormula(6, 0, "SUM(Stock_2[Qty])");
    assertEquals(34, book.getNumber(6, 0), 0);
  }

  @Test
  public void anEditedHeaderRenamesItsColumnAndAnUnknownColumnIsARefError() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 3);
    book.setNumber(2, 1, 4);
    book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    // The following insert moves this formula to (5,3) and the table to rows 1-3, so row 1 holds
    // the headers.
    book.setFormula(4, 3, "SUM(Stock[Qty])");
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
    // Renaming the header rewrites existing references to the new column name, as the formula text
    // shows. A new reference spelt in lowercase also resolves: 3 + 4 = 7.
    book.setText(1, 1, "Count");
    assertEquals("SUM(Stock[[Count]])", book.getFormula(5, 3));
    book.setFormula(6, 3, "SUM(Stock[count])");
    assertEquals(7, book.getNumber(6, 3), 0);
    // Once renamed, the old name Qty matches no column, and so does a range ending at it; both
    // evaluate to #REF!.
    book.setFormula(7, 3, "SUM(Stock[Qty])");
    book.setFormula(8, 3, "SUM(Stock[[Name]:[Qty]])");
    assertEquals("#REF! #REF!", book.getFormattedText(7, 3) + " " + book.getFormattedText(8, 3));
    // a header typed as an entry names its column too
    book.setEntry(1, 0, "Item");
    // ROWS counts only the two data rows, not the header.
    book.setFormula(9, 3, "ROWS(Stock[Item])");
    assertEquals(2, book.getNumber(9, 3), 0);
  }

  @Test
  public void anEditedHeaderRenamesItsColumnInACalculatedColumnFormula() throws Exception {
    WorkBook book = stockBook();
    // The calculated column is added as column C (index 2) beside Qty.
    book.getTable(0, 0).addCalculatedColumn("Double", "[@Qty]*2");
    book.setText(0, 1, "Count");
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSX(out);
    java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
    // This skips zip entries until the first one under xl/tables/, then reads that table part.
    while (!zip.getNextEntry().getName().startsWith("xl/tables/")) {
    }
    // The renamed header is carried into the saved calculated column formula in its this-row form.
    assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("<calculatedColumnFormula>Stock[[#This Row],[Count]]*2<"));
    WorkBook read = new WorkBook();
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    // After reading back, the column formula still recalculates: 5 * 2 = 10 in the Double column.
    read.setNumber(2, 1, 5);
    assertEquals(10, read.getNumber(2, 2), 0);
  }

  @Test
  public void referencesCopiedWithATableReferToTheCopy() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 3);
    book.setNumber(2, 1, 4);
    Table table = book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    table.setTotalRow(true, null);
    table.setColumnTotalsFunc("Qty", 6);
    // This formula beside the table is part of the copied block A1:C4, so it is copied along with
    // the table.
    book.setFormula(2, 2, "SUM(Stock[Qty])*2");
    // The block goes to sheet 1, rows 1-4, cols 1-3. There the Qty data sits in (2,2) and (3,2),
    // and the copied totals row is row 4.
    book.copyRange(1, 1, 1, 4, 3, book, 0, 0, 0, 3, 2);
    book.setSheet(1);
    assertEquals("Stock_2", book.getTable(1, 1).getName());
    assertEquals("SUBTOTAL(109,Stock_2[[Qty]])", book.getFormula(4, 2));
    // The copy's data becomes 30 and 4, giving 34 in its totals row and (30 + 4) * 2 = 68 in the
    // copied formula. Sheet 0's totals row still shows 7.
    book.setNumber(2, 2, 30);
    assertEquals(34, book.getNumber(4, 2), 0);
    assertEquals(68, book.getNumber(3, 3), 0);
    assertEquals(7, book.getNumber(0, 3, 1), 0);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.read(new java.io.ByteArrayInputStream(out.toByteArray()));
    // After an XLSX round trip, each totals row still names its own table.
    assertEquals("SUBTOTAL(109,Stock[[Qty]])", read.getFormula(0, 3, 1));
    assertEquals("SUBTOTAL(109,Stock_2[[Qty]])", read.getFormula(1, 4, 2));
    assertEquals(34, read.getNumber(1, 4, 2), 0);
  }

  @Test
  public void copiedSheetFormulasReferToItsTable() throws Exception {
    WorkBook book = stockBook();
    book.setFormula(0, 3, "SUM(Stock[Qty])");
    // The copied sheet gets its own Stock_2 table, and its copy of the formula names Stock_2.
    // Changing the copy's data (30 + 4 = 34) leaves sheet 0's sum at 7.
    book.copySheet(1);
    book.setSheet(1);
    assertEquals("Stock_2", book.getTable(0, 0).getName());
    assertEquals("SUM(Stock_2[[Qty]])", book.getFormula(0, 3));
    book.setNumber(1, 1, 30);
    assertEquals(34, book.getNumber(0, 3), 0);
    assertEquals(7, book.getNumber(0, 0, 3), 0);
  }

  @Test
  public void thisRowAndDataReferences() throws Exception {
    WorkBook book = stockBook();
    // The @ form reads the Qty of the formula's own row. Copied down one row it gives 4 * 10 = 40,
    // beside 3 * 10 = 30.
    book.setFormula(1, 3, "Stock[@Qty]*10");
    book.copyRange(2, 3, 2, 3, 1, 3, 1, 3);
    assertEquals(30, book.getNumber(1, 3), 0);
    assertEquals(40, book.getNumber(2, 3), 0);
    book.setFormula(4, 3, "COLUMNS(Stock[#Data])");
    // The formula text as written back is entered again and must still evaluate to 2 columns.
    book.setFormula(4, 4, book.getFormula(4, 3));
    assertEquals(2, book.getNumber(4, 4), 0);
  }

  @Test
  public void aThisRowReferenceReadFromXlsbFollowsItsRowWhenCopied() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    for (int row = 1; row < 4; row++)
      book.setNumber(row, 1, row + 2);
    book.addTable("Stock", 0, 0, 3, 1, TableBuiltInStyles.TableStyleMedium2);
    book.setFormula(1, 3, "Stock[@Qty]*10");
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new java.io.ByteArrayInputStream(out.toByteArray()));
    // After the XLSB read, a copy in the same row still gives 3 * 10 = 30. A copy to row 3 follows
    // its row and gives 5 * 10 = 50.
    read.copyRange(1, 4, 1, 4, 1, 3, 1, 3);
    read.copyRange(3, 3, 3, 3, 1, 3, 1, 3);
    assertEquals(30, read.getNumber(1, 4), 0);
    assertEquals(50, read.getNumber(3, 3), 0);
  }

  @Test
  public void copyOfPartOfATableMakesNoNewTable() throws Exception {
    WorkBook book = stockBook();
    // A single cell copied out of the table brings its value (3) but no table. B4 lies outside
    // Stock, so the sum stays 7.
    book.copyRange(3, 1, 3, 1, 1, 1, 1, 1);
    assertEquals(3, book.getNumber(3, 1), 0);
    assertNull(book.getTable(3, 1));
    book.setFormula(5, 3, "SUM(Stock[Qty])");
    assertEquals(7, book.getNumber(5, 3), 0);
  }

  @Test
  public void referencesWithoutAColumnReadBackWithoutOne() throws Exception {
    WorkBook book = stockBook();
    book.setFormula(4, 3, "COLUMNS(Stock[#All])");
    // The #All item is written back in upper case as #ALL.
    assertEquals("COLUMNS(Stock[#ALL])", book.getFormula(4, 3));
    book.setFormula(4, 4, "COLUMNS(Stock[[#Headers],[#Data]])");
    // The written text of the two-item reference is entered again and evaluated; it still spans
    // both columns.
    book.setFormula(4, 5, book.getFormula(4, 4));
    assertEquals(2, book.getNumber(4, 5), 0);
  }

  @Test
  public void aTableNameAloneIsItsDataAndItsTotalsNeedATotalsRow() throws Exception {
    WorkBook book = stockBook();
    // A bare table name means its data rows, and a trailing space inside the call is accepted:
    // ROWS gives 2 and SUM gives 7, so 2 + 7 = 9.
    book.setFormula(4, 3, "ROWS(Stock)+SUM(stock )");
    assertEquals(9, book.getNumber(4, 3), 0);
    // #Totals gives #REF! while the table has no totals row.
    book.setFormula(5, 3, "Stock[[#Totals],[Qty]]");
    assertEquals("#REF!", book.getText(5, 3));
    Table table = book.getTable(0, 0);
    table.setTotalRow(true, null);
    table.setColumnTotalsFunc("Qty", 6);
    // With a totals row, 7 * 10 + 2 = 72. ROWS(Stock) stays 2, so the totals row is not counted as
    // data.
    book.setFormula(5, 3, "Stock[[#Totals],[Qty]]*10+ROWS(Stock)");
    assertEquals(72, book.getNumber(5, 3), 0);
  }

  @Test
  public void customTotalsFunctionWritesNoSubtotal() throws Exception {
    WorkBook book = stockBook();
    Table table = book.getTable(0, 0);
    table.setTotalRow(true, null);
    table.setColumnTotalsFunc("Qty", 9);
    // With totals function 9 the totals cell holds no formula, unlike the SUBTOTAL formula that
    // function 6 writes.
    assertEquals("", book.getFormula(3, 1));
  }

  @Test
  public void calculatedColumnIsRelativeToEachRow() throws Exception {
    WorkBook book = stockBook();
    // The formula is written for the first data row (row 2 in A1 terms) and shifted for each row,
    // so row 3 gets B3*2 = 4 * 2 = 8.
    book.getTable(0, 0).addCalculatedColumn("Double", "B2*2");
    assertEquals("B3*2", book.getFormula(2, 2));
    assertEquals(8, book.getNumber(2, 2), 0);
  }

  @Test(expected = IllegalArgumentException.class)
  public void aCalculatedColumnFormulaThatCannotBeWrittenIsReported() throws Exception {
    // An unclosed parenthesis cannot be turned into a column formula, so addCalculatedColumn
    // throws IllegalArgumentException.
    stockBook().getTable(0, 0).addCalculatedColumn("Double", "SUM(B2");
  }

  private static WorkBook stockBook() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 3);
    book.setNumber(2, 1, 4);
    book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    return book;
  }

  @Test
  public void insertAboveATableMovesItAndInsertInsideGrowsIt() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Name");
    book.setText(0, 1, "Qty");
    book.setNumber(1, 1, 30);
    book.setNumber(2, 1, 4);
    book.addTable("Stock", 0, 0, 2, 1, TableBuiltInStyles.TableStyleMedium2);
    // An insert above the table moves the whole table down to start at (1,0).
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
    assertNull(book.getTable(0, 0));
    assertEquals("Stock", book.getTable(1, 0).getName());
    // Row 3 lies inside the table, which now spans rows 1-3, so the table grows by a row. The new
    // cell counts in the sum: 30 + 6 + 4 = 40.
    book.insertRange(3, 0, 3, 0, WorkBook.ShiftRows);
    book.setNumber(3, 1, 6);
    book.setFormula(9, 3, "SUM(Stock[Qty])");
    assertEquals(40, book.getNumber(9, 3), 0);
    // An inserted column shifts the table one column right.
    book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
    assertNull(book.getTable(1, 0));
    assertEquals("Stock", book.getTable(1, 1).getName());
  }

  @Test
  public void subtotalsAddGroupTotalsGrandTotalAndOutline() throws Exception {
    String[] regions = { "East", "East", "East", "North", "North", "North", "South", "South", "South" };
    int[] amounts = { 5, 7, 3, 4, 8, 6, 9, 2, 5 };
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
    book.setText(0, 1, "Product");
    book.setText(0, 2, "Amount");
    for (int i = 0; i < regions.length; i++) {
      book.setText(i + 1, 0, regions[i]);
      book.setText(i + 1, 1, "Item " + i);
      book.setNumber(i + 1, 2, amounts[i]);
    }
    // Data rows 1-9 and columns 0-2 are grouped on column 0, with column 2 totalled. Each
    // three-row group gains a total row, East at row 4, North at 8 and South at 12, and a grand
    // total goes at row 13.
    book.subTotal(1, 0, 9, 2, 0, new int[] { 2 });

    assertEquals("North Total", book.getText(8, 0));
    // The North rows hold 4 + 8 + 6 = 18.
    assertEquals(18, book.getNumber(8, 2), 0);
    assertEquals("Grand Total", book.getText(13, 0));
    // The grand total range takes in the group total rows, yet it gives 49, the sum of the nine
    // amounts. So the group subtotals inside it are not counted twice.
    assertEquals("SUBTOTAL(9,$C$2:$C$13)", book.getFormula(13, 2));
    assertEquals(49, book.getNumber(13, 2), 0);
    // Detail rows, here the first and last of each group, sit at outline level 3, group totals at
    // level 2, and the grand total row at level 0.
    for (int row : new int[] { 1, 5, 9, 11 })
      assertEquals(3, book.getRowOutlineLevel(row));
    for (int row : new int[] { 4, 8, 12 })
      assertEquals(2, book.getRowOutlineLevel(row));
    assertEquals(0, book.getRowOutlineLevel(13));
  }

  @Test
  public void outlineLevelsAreSetOrAdded() throws Exception {
    WorkBook book = new WorkBook();
    // The final argument picks between setting and adding. Rows 1-3 are set to 1, then row 2 has 1
    // added and reaches 2.
    book.setRowOutlineLevel(1, 3, 1, false);
    book.setRowOutlineLevel(2, 2, 1, true);
    assertEquals(0, book.getRowOutlineLevel(0));
    assertEquals(1, book.getRowOutlineLevel(1));
    assertEquals(2, book.getRowOutlineLevel(2));
    assertEquals(1, book.getRowOutlineLevel(3));
    // Setting level 0 over the span clears the level that was added as well.
    book.setRowOutlineLevel(1, 3, 0, false);
    assertEquals(0, book.getRowOutlineLevel(2));
  }
}
