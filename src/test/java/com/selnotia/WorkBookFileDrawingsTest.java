/*
 * Checks that comments, charts and pictures keep their content and anchors through files and
 * through row and column shifts. Most tests write a book to an in-memory XLSX or XLSB stream and
 * read it into a fresh WorkBook; one opens the XLSX as a zip and reads the comments part as text.
 * Shifts use insertRange and deleteRange over whole rows (columns 0 to 16383) or whole columns
 * (rows 0 to 1048575).
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * A comment and a chart written to an XLSX file are there when the file is read back, and a
 * comment keeps its row through XLSX and XLSB and moves with its cell when rows or columns are
 * inserted or deleted.
 */
public class WorkBookFileDrawingsTest {

  @Test
  public void xlsxKeepsACommentAndAChart() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
    // addComment takes row then column, so the note sits at row 1, column 2, where getComment
    // looks it up after reading.
    book.addComment(1, 2, "Check this", "Ann");
    book.addChart(1, 1, 5, 10);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("Region", read.getText(0, 0));
    assertEquals(1, read.getCommentCount());
    assertEquals("Check this", read.getComment(1, 2).getText());
    assertEquals("Ann", read.getComment(1, 2).getAuthor());
    assertEquals(1, read.getChartCount());
  }

  @Test
  public void aCommentFarDownKeepsItsRowInXlsxAndXlsb() throws Exception {
    WorkBook book = new WorkBook();
    // Row 1000000 is beyond the 65536 rows an XLS sheet holds, so only XLSX and XLSB are tried,
    // each written and read from the same book.
    book.addComment(1000000, 3, "far", "Bob");
    assertEquals(1000000, book.getComment(1000000, 3).getRow());
    for (boolean xlsb : new boolean[] {false, true}) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (xlsb) book.writeXLSB(out); else book.writeXLSX(out);
      WorkBook read = new WorkBook();
      if (xlsb) read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
      else read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      assertEquals("far", read.getComment(1000000, 3).getText());
      assertEquals("Bob", read.getComment(1000000, 3).getAuthor());
    }
  }

  @Test
  public void aCommentMovesWithInsertedAndDeletedRowsAndColumns() throws Exception {
    WorkBook book = new WorkBook();
    book.addComment(20, 0, "note", "Bob");
    // Five rows inserted at 5 to 9 above row 20 and two columns at 0 to 1 move the comment from
    // (20, 0) to (25, 2); deleting rows 0 to 2 and column 0 later brings it to (22, 1).
    book.insertRange(5, 0, 9, 16383, WorkBook.ShiftRows);
    book.insertRange(0, 0, 1048575, 1, WorkBook.ShiftColumns);
    assertEquals("note", book.getComment(25, 2).getText());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("Bob", read.getComment(25, 2).getAuthor());
    book.deleteRange(0, 0, 2, 16383, WorkBook.ShiftRows);
    book.deleteRange(0, 0, 1048575, 0, WorkBook.ShiftColumns);
    assertEquals("note", book.getComment(22, 1).getText());
  }

  @Test
  public void aPictureAndAChartMoveAndSizeWithTheirCells() throws Exception {
    WorkBook book = new WorkBook();
    book.addPicture(3, 8, 5, 12, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    ChartShape chart = book.addChart(6, 2, 12, 14);
    // The picture starts at column 3 and spans rows 8 to 12. Two rows inserted at 1 to 2 make that
    // 10 to 14, a column at 0 moves its left to 4, a row inserted at 12 inside it stretches it to
    // 15, and deleting row 4 above it gives 9 to 14. The chart's top goes from row 2 to 4 and
    // stays 4 when its own top row is deleted.
    book.insertRange(1, 0, 2, 16383, WorkBook.ShiftRows);
    book.insertRange(0, 0, 1048575, 0, WorkBook.ShiftColumns);
    book.insertRange(12, 0, 12, 16383, WorkBook.ShiftRows);
    book.deleteRange(4, 0, 4, 16383, WorkBook.ShiftRows);
    assertEquals(4.0, book.getPictureShape(0).getLeft(), 0);
    assertEquals(4.0, chart.getTop(), 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(9.0, read.getPictureShape(0).getTop(), 0);
    assertEquals(14.0, read.getPictureShape(0).getBottom(), 0);
  }

  @Test
  public void spacesAroundACommentAreMarkedToBeKeptInXlsx() throws Exception {
    WorkBook book = new WorkBook();
    // Spaces at both ends of XML text need xml:space="preserve" on the text element to be kept by
    // a reader, so the written comments part is searched for that exact element.
    book.addComment(1, 2, " Check this ", "Ann");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    String comments = null;
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
      if (entry.getName().equals("xl/comments1.xml"))
        comments = new String(zip.readAllBytes(), "UTF-8");
    assertTrue(comments, comments.contains("<t xml:space=\"preserve\"> Check this </t>"));
  }
}
