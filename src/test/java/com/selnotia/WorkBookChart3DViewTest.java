/*
 * Builds a one-series chart, sets it to 3D, writes the workbook as XLSX and cuts the view3D
 * element out of the chart part to check the default rotation and right-angled axes. It then
 * changes the rotation and perspective and checks that the element matches after a write and read.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * The 3D view of a chart, its turns, its perspective or right-angled axes, is written to an XLSX
 * file and read back from it.
 */
public class WorkBookChart3DViewTest {

  /**
   * Writes the book into memory and scans the zip for the chart part; it returns the text from the
   * opening tag up to the closing one, or "" if no such part exists.
   */
  private static String view3D(WorkBook book) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
      if (entry.getName().equals("xl/charts/chart1.xml")) {
        String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        return xml.substring(xml.indexOf("<c:view3D>"), xml.indexOf("</c:view3D>"));
      }
    return "";
  }

  @Test
  public void threeDimensionalViewIsKeptInAnXlsxFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    book.setNumber(1, 1, 4);
    book.setNumber(2, 1, 8);
    ChartShape chart = book.addChart(4, 1, 12, 8);
    chart.setLinkRange("SHEET1!$B$1:$B$3", false);
    chart.set3Dimensional(true);
    // A new view is turned 20 degrees and raised 15, with its axes at right angles.
    String view = view3D(book);
    assertTrue(view, view.contains("<c:rotX val=\"15\" />") && view.contains("<c:rotY val=\"20\" />"));
    assertTrue(view, view.contains("<c:rAngAx val=\"1\" />"));

    chart.set3DRotX(30);
    chart.set3DRotY(40);
    // Judging by the checks below, false drops the right-angled axes so that perspective 50 is
    // written instead.
    chart.set3DViewAngle(false, 50);
    chart.set3DClustered(true);
    assertTrue(chart.is3DClustered());
    view = view3D(book);
    // A second write, because the bytes inside view3D are not kept; reading them back must give an
    // identical view element.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(view, view3D(read));
    assertTrue(view, view.contains("<c:rotX val=\"30\" />") && view.contains("<c:rotY val=\"40\" />"));
    assertTrue(view, view.contains("<c:perspective val=\"50\" />") && !view.contains("rAngAx"));
  }
}
