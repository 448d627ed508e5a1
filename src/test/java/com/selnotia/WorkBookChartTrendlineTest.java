package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A trend line and error bars added to a series are painted over its chart.
 */
public class WorkBookChartTrendlineTest {

  private static final int BLUE = 0x4472C4;

  private static BufferedImage paint(ChartShape chart, WorkBook book) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * The rows of the column x, from the top down to y, that hold the colour or, for -1, a dark
   * pixel.
   */
  private static int count(BufferedImage image, int x, int y, int color) {
    int count = 0;
    for (int i = 0; i < y; i++) {
      int c = image.getRGB(x, i) & 0xFFFFFF;
      if (color == -1 ? (c & 0x808080) == 0 : c == color)
        count++;
    }
    return count;
  }

  @Test
  public void trendLineAndErrorBarsArePaintedOverTheColumns() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    double[] values = { 3, 7, 5, 9 };
    for (int i = 0; i < values.length; i++) {
      book.setText(i + 1, 0, "Q" + (i + 1));
      book.setNumber(i + 1, 1, values[i]);
    }
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setLinkRange("SHEET1!$A$1:$B$5", false);
    chart.setLegendVisible(false);
    BufferedImage plain = paint(chart, book);
    // The first bar, its middle column and its top.
    int left = 0;
    while (count(plain, left, plain.getHeight(), BLUE) == 0)
      left++;
    int right = left;
    while (count(plain, right + 1, plain.getHeight(), BLUE) > 0)
      right++;
    int middle = (left + right) / 2;
    int top = 0;
    while ((plain.getRGB(middle, top) & 0xFFFFFF) != BLUE)
      top++;
    int gap = right + 3;
    assertEquals(0, count(plain, gap, plain.getHeight(), BLUE));
    // The frames of the chart and of the plot are the dark pixels above the bar.
    int frames = count(plain, middle, top - 1, -1);

    // A linear trend line (3.5 at the first point, rising by 1.6) runs over the gap after the
    // first bar; error bars of 2 reach above each bar.
    int line = chart.addTrendLine(0);
    chart.setTrendLineType(0, line, -1);
    chart.setErrorBars(0, false, 3, true, 2, 2);
    BufferedImage image = paint(chart, book);
    assertTrue(count(image, gap, image.getHeight(), BLUE) > 0);
    // The error bar stands at the middle of the category, a pixel or two from that of the column;
    // above the top it is two thirds as high as the 3 the column stands for.
    int bar = 0;
    for (int x = middle - 2; x <= middle + 2; x++)
      bar = Math.max(bar, count(image, x, top - 1, -1) - frames);
    assertEquals(2 / 3.0, bar / (double) count(plain, middle, plain.getHeight(), BLUE), 0.15);
  }
}
