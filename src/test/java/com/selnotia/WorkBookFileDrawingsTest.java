package com.selnotia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * A comment and a chart written to an XLSX file are there when the file is read back.
 */
public class WorkBookFileDrawingsTest {

  @Test
  public void xlsxKeepsACommentAndAChart() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Region");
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
}
