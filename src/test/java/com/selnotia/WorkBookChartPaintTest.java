package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.ChartTemplate;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.PointValue;
import com.selnotia.chart.SeriesData;
import com.selnotia.util.CellValue;

/**
 * A bar, a line and a pie chart over a small range paint their bars, line and slices. The values
 * of the range are put into the chart's series here: setting the link range does not fill the
 * chart model yet.
 */
public class WorkBookChartPaintTest {

  private static final int BLUE = 0x4472C4;

  private static BufferedImage paint(short type, double[] values, boolean varyColors) throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 0; i < values.length; i++)
      book.setNumber(i, 1, values[i]);
    ChartShape shape = book.addChart(3, 1, 10, 11);
    shape.setChartType(type);
    ChartSheet chart = shape.getChart().getChart();
    ChartTemplate plot = chart.chartGroups;
    SeriesData series = plot.createSeries();
    series.setChartType(type);
    plot.getGroup(0).applyStyle(series, type);
    series.getSettings().setVaryColors(varyColors);
    for (int i = 0; i < values.length; i++) {
      DataPoint point = series.getPoint(i);
      point.setPosition(i);
      CellValue value = new CellValue();
      value.setNumber(book.getNumber(i, 1));
      PointValue cell = new PointValue();
      cell.applyValue(value);
      point.setCell(0, cell);
    }
    series.invalidate(true);
    BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, 400, 300);
    ChartPanel.create(chart, 400, 300).paint(g);
    g.dispose();
    return image;
  }

  private static int rgb(BufferedImage image, int x, int y) {
    return image.getRGB(x, y) & 0xFFFFFF;
  }

  /**
   * The number of pixels of the colour in the column x.
   */
  private static int height(BufferedImage image, int x, int color) {
    int count = 0;
    for (int y = 0; y < image.getHeight(); y++)
      if (rgb(image, x, y) == color)
        count++;
    return count;
  }

  @Test
  public void columnChartPaintsABarOfItsHeightForEachValue() throws Exception {
    double[] values = { 3, 7, 5, 9 };
    BufferedImage image = paint(ChartShape.Column, values, false);
    // The bars are the runs of columns that hold the colour; each is measured at its middle.
    java.util.List<Integer> heights = new java.util.ArrayList<Integer>();
    for (int x = 0; x < 400; x++) {
      if (height(image, x, BLUE) == 0)
        continue;
      int end = x;
      while (end + 1 < 400 && height(image, end + 1, BLUE) > 0)
        end++;
      heights.add(height(image, (x + end) / 2, BLUE));
      x = end;
    }
    assertEquals(values.length, heights.size());
    for (int i = 1; i < values.length; i++)
      assertEquals(values[i] / values[0], heights.get(i) / (double) heights.get(0), 0.1);
  }

  @Test
  public void lineChartJoinsItsPoints() throws Exception {
    BufferedImage image = paint(ChartShape.Line, new double[] { 2, 8 }, false);
    int first = 0;
    while (first < 400 && height(image, first, BLUE) == 0)
      first++;
    int last = 399;
    while (last > first && height(image, last, BLUE) == 0)
      last--;
    assertTrue(last - first > 100);
    // A line joins the two points: every column between them holds some of it, and it climbs
    // to the second, higher point.
    for (int x = first; x <= last; x++)
      assertTrue(height(image, x, BLUE) > 0);
    int y1 = 0;
    while (rgb(image, first + 10, y1) != BLUE)
      y1++;
    int y2 = 0;
    while (rgb(image, last - 10, y2) != BLUE)
      y2++;
    assertTrue(y2 < y1);
  }

  @Test
  public void pieChartPaintsASliceForEachPoint() throws Exception {
    BufferedImage image = paint(ChartShape.Pie, new double[] { 1, 1, 1, 1 }, true);
    // Four equal slices from the top, clockwise: each quarter of the circle has its own colour.
    int cx = 200;
    int cy = 150;
    int upperRight = rgb(image, cx + 40, cy - 40);
    int lowerRight = rgb(image, cx + 40, cy + 40);
    int lowerLeft = rgb(image, cx - 40, cy + 40);
    int upperLeft = rgb(image, cx - 40, cy - 40);
    assertEquals(BLUE, upperRight);
    assertEquals(0xED7D31, lowerRight);
    assertEquals(0xA5A5A5, lowerLeft);
    assertEquals(0xFFC000, upperLeft);
  }
}
