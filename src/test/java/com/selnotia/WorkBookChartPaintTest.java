package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A bar, a line, an area, a three-dimensional step and a pie chart over a small range paint their
 * bars, line, band, steps and slices in the image the chart is written as.
 */
public class WorkBookChartPaintTest {

  private static final int BLUE = 0x4472C4;

  private static BufferedImage paint(short type, double[] values) throws Exception {
    return paint(type, values, false);
  }

  private static BufferedImage paint(short type, double[] values, boolean threeD) throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Item");
    book.setText(0, 1, "Sales");
    for (int i = 0; i < values.length; i++) {
      book.setText(i + 1, 0, "Item " + (i + 1));
      book.setNumber(i + 1, 1, values[i]);
    }
    ChartShape chart = book.addChart(3, 1, 10, 11);
    chart.setChartType(type);
    chart.setLinkRange("SHEET1!$A$1:$B$" + (values.length + 1), false);
    if (type == ChartShape.Pie)
      chart.setVaryColors(true);
    chart.set3Dimensional(threeD);
    // The legend, which shows the keys of the series in their colours, is hidden.
    chart.setLegendVisible(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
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
    BufferedImage image = paint(ChartShape.Column, values);
    // The bars are the runs of columns that hold the colour; each is measured at its middle.
    java.util.List<Integer> heights = new java.util.ArrayList<Integer>();
    for (int x = 0; x < image.getWidth(); x++) {
      if (height(image, x, BLUE) == 0)
        continue;
      int end = x;
      while (end + 1 < image.getWidth() && height(image, end + 1, BLUE) > 0)
        end++;
      heights.add(height(image, (x + end) / 2, BLUE));
      x = end;
    }
    assertEquals(values.length, heights.size());
    for (int i = 1; i < values.length; i++)
      assertEquals(values[i] / values[0], heights.get(i) / (double) heights.get(0), 0.15);
    // The frame of the chart runs round all four sides of the image.
    int right = image.getWidth() - 1;
    int bottom = image.getHeight() - 1;
    assertEquals(rgb(image, 0, bottom / 2), rgb(image, right, bottom / 2));
    assertEquals(rgb(image, right / 2, 0), rgb(image, right / 2, bottom));
  }

  private static boolean dark(BufferedImage image, int x, int y) {
    return (rgb(image, x, y) & 0x808080) == 0;
  }

  @Test
  public void columnChartShowsItsCategoriesUnderTheBarsAndItsScaleLeftOfThePlot() throws Exception {
    WorkBook book = new WorkBook();
    String[] months = { "Jan", "Feb", "Mar", "Apr" };
    double[] values = { 3, 7, 5, 9 };
    book.setText(0, 1, "Sales");
    for (int i = 0; i < values.length; i++) {
      book.setText(i + 1, 0, months[i]);
      book.setNumber(i + 1, 1, values[i]);
    }
    ChartShape chart = book.addChart(5, 1, 20, 16);
    chart.setLinkRange("SHEET1!$A$1:$B$5", false);
    chart.setLegendVisible(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    int[] span = span(image, BLUE);
    int axis = 0;
    for (int y = 0; y < image.getHeight(); y++)
      if (rgb(image, span[0] + 1, y) == BLUE)
        axis = y + 1;
    // Under each of the four bars, the dark text of its category is centred on the bar.
    java.util.List<Integer> centres = new java.util.ArrayList<Integer>();
    for (int x = span[0]; x <= span[1]; x++)
      if (height(image, x, BLUE) > 0) {
        int end = x;
        while (height(image, end + 1, BLUE) > 0)
          end++;
        centres.add((x + end) / 2);
        x = end;
      }
    assertEquals(4, centres.size());
    int band = centres.get(1) - centres.get(0);
    // A tick mark crosses the axis between two categories; the text starts below the marks.
    int between = (centres.get(0) + centres.get(1)) / 2;
    assertTrue(hasDark(image, between - 2, between + 3, axis - 3));
    assertTrue(hasDark(image, between - 2, between + 3, axis + 3));
    for (int centre : centres) {
      int sum = 0;
      int count = 0;
      for (int x = centre - band / 2; x < centre + band / 2; x++)
        for (int y = axis + 6; y < axis + 25; y++)
          if (dark(image, x, y)) {
            sum += x;
            count++;
          }
      assertTrue(count > 0);
      assertEquals(centre, sum / (double) count, 3);
    }
    // Left of the plot, whose edge is the column dark down its height, the scale 0 to 10 in
    // steps of 2 is written: six labels, evenly spaced, 0 at the axis; the bar of 9 reaches nine
    // tenths of it. Nothing is written in the corner of the chart.
    int edge = 2;
    for (int x = 2; x < span[0]; x++)
      if (height(image, x, 0) > height(image, edge, 0))
        edge = x;
    java.util.List<Integer> labels = new java.util.ArrayList<Integer>();
    for (int y = image.getHeight() - 3; y > 1; y--) {
      int top = y;
      while (top > 1 && hasDark(image, edge - 2, top))
        top--;
      if (top < y)
        labels.add((top + 1 + y) / 2);
      y = top;
    }
    assertEquals(6, labels.size());
    assertEquals(axis, labels.get(0), 3);
    double step = (labels.get(0) - labels.get(5)) / 5.0;
    for (int i = 1; i < 6; i++)
      assertEquals(labels.get(0) - i * step, labels.get(i), 2);
    // A tick mark crosses the axis at each step above 0.
    int marks = 0;
    for (int y = labels.get(5) - 2; y < labels.get(0) - 2; y++)
      if (dark(image, edge + 2, y))
        marks++;
    assertEquals(5, marks);
    assertEquals(0.9 * step * 5, height(image, centres.get(3), BLUE), 3);
    for (int y = 2; y < 14; y++)
      assertTrue(!hasDark(image, edge / 2, y));
  }

  /**
   * Whether the row y holds a dark pixel in the columns from 2 to x.
   */
  private static boolean hasDark(BufferedImage image, int x, int y) {
    return hasDark(image, 2, x, y);
  }

  /**
   * Whether the row y holds a dark pixel in the columns from first to x.
   */
  private static boolean hasDark(BufferedImage image, int first, int x, int y) {
    for (int i = first; i < x; i++)
      if (dark(image, i, y))
        return true;
    return false;
  }

  @Test
  public void lineChartJoinsItsPoints() throws Exception {
    BufferedImage image = paint(ChartShape.Line, new double[] { 2, 8 });
    int first = 0;
    while (first < image.getWidth() && height(image, first, BLUE) == 0)
      first++;
    int last = image.getWidth() - 1;
    while (last > first && height(image, last, BLUE) == 0)
      last--;
    assertTrue(last - first > image.getWidth() / 4);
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

  /**
   * The first and the last column that hold the colour.
   */
  private static int[] span(BufferedImage image, int color) {
    int first = 0;
    while (first < image.getWidth() && height(image, first, color) == 0)
      first++;
    int last = image.getWidth() - 1;
    while (last > first && height(image, last, color) == 0)
      last--;
    return new int[] { first, last };
  }

  @Test
  public void areaChartFillsItsBandUpToEachValue() throws Exception {
    double[] values = { 3, 7, 5, 9 };
    BufferedImage image = paint(ChartShape.Area, values);
    int[] span = span(image, BLUE);
    assertTrue(span[1] - span[0] > image.getWidth() / 2);
    // The band runs from the middle of the first category to the middle of the last; at each
    // category it is as high as the value.
    double step = (span[1] - span[0]) / (double) (values.length - 1);
    int base = height(image, span[0] + 1, BLUE);
    for (int i = 1; i < values.length; i++) {
      int x = (int) Math.round(span[0] + i * step) - (i == values.length - 1 ? 1 : 0);
      assertEquals(values[i] / values[0], height(image, x, BLUE) / (double) base, 0.08 * values[i] / values[0]);
    }
  }

  @Test
  public void areaChartWithANegativeValueDipsBelowTheAxisThere() throws Exception {
    double[] values = { 3, -2, 6, 9 };
    BufferedImage image = paint(ChartShape.Area, values);
    int[] span = span(image, BLUE);
    double step = (span[1] - span[0]) / (double) (values.length - 1);
    int base = height(image, span[0] + 1, BLUE);
    int x = (int) Math.round(span[0] + step);
    assertEquals(2 / 3.0, height(image, x, BLUE) / (double) base, 0.1);
    // The band of the first category ends at the axis, where the dip of the second begins.
    int bottom = image.getHeight() - 1;
    while (rgb(image, span[0] + 1, bottom) != BLUE)
      bottom--;
    assertEquals(bottom, firstRow(image.getSubimage(0, 0, x + 1, image.getHeight()), x, BLUE), 2);
    assertEquals(9 / 3.0, height(image, span[1] - 1, BLUE) / (double) base, 0.3);
  }

  @Test
  public void areaChartWithZerosTouchesTheAxisThereAndFillsUpToTheOtherValues() throws Exception {
    double[] values = { 3, 0, 8, 12, 1, 0 };
    BufferedImage image = paint(ChartShape.Area, values);
    int[] span = span(image, BLUE);
    // The band runs on past the zeros, the last of which ends it, and is as high as 8 and 12 at
    // their categories.
    double step = (span[1] - span[0]) / (double) (values.length - 1);
    int base = height(image, span[0] + 1, BLUE);
    for (int i = 2; i <= 3; i++) {
      int x = (int) Math.round(span[0] + i * step);
      assertEquals(values[i] / values[0], height(image, x, BLUE) / (double) base, 0.1 * values[i] / values[0]);
    }
  }

  @Test
  public void threeDimensionalStepChartPaintsAFlatStepForEachValue() throws Exception {
    double[] values = { 3, 7, 5, 9 };
    BufferedImage image = paint(ChartShape.Step, values, true);
    int[] span = span(image, BLUE);
    double band = (span[1] - span[0] + 1) / (double) values.length;
    // Each category's step is flat across its band and as high as its value.
    int base = height(image, (int) (span[0] + band / 2), BLUE);
    for (int i = 0; i < values.length; i++) {
      int left = height(image, (int) (span[0] + i * band + band / 4), BLUE);
      int right = height(image, (int) (span[0] + i * band + 3 * band / 4), BLUE);
      assertEquals(left, right);
      assertEquals(values[i] / values[0], left / (double) base, 0.15);
    }
  }

  @Test
  public void pieChartPaintsASliceForEachPoint() throws Exception {
    BufferedImage image = paint(ChartShape.Pie, new double[] { 1, 1, 1, 1 });
    // The circle is the box of the coloured pixels; four equal slices from its top, clockwise,
    // give each quarter of it its own colour.
    int left = image.getWidth();
    int right = 0;
    int top = image.getHeight();
    int bottom = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        int c = rgb(image, x, y);
        if (c != 0xFFFFFF && c != 0) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    int cx = (left + right) / 2;
    int cy = (top + bottom) / 2;
    int d = (bottom - top) / 5;
    assertEquals(BLUE, rgb(image, cx + d, cy - d));
    assertEquals(0xED7D31, rgb(image, cx + d, cy + d));
    assertEquals(0xA5A5A5, rgb(image, cx - d, cy + d));
    assertEquals(0xFFC000, rgb(image, cx - d, cy - d));
  }

  /**
   * The first row, from the top, that holds the colour in the columns from x on; -1 for none.
   */
  private static int firstRow(BufferedImage image, int x, int color) {
    for (int y = 0; y < image.getHeight(); y++)
      for (int i = x; i < image.getWidth(); i++)
        if (rgb(image, i, y) == color)
          return y;
    return -1;
  }

  @Test
  public void legendAtTheRightShowsTheKeyOfEachSeriesBelowTheOther() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    book.setText(0, 2, "Cost");
    for (int i = 1; i <= 3; i++) {
      book.setText(i, 0, "Item " + i);
      book.setNumber(i, 1, i * 2);
      book.setNumber(i, 2, i);
    }
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setLinkRange("SHEET1!$A$1:$C$4", false);
    chart.setLegendPosition(ChartShape.LegendPlacementRight);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The last tenth of the chart holds the legend alone: the key of Sales in blue above that of
    // Cost in orange, each followed by the dark text of its name.
    int x = image.getWidth() * 9 / 10;
    int sales = firstRow(image, x, BLUE);
    int cost = firstRow(image, x, 0xED7D31);
    assertTrue(sales >= 0 && cost > sales);
    int text = 0;
    for (int i = x; i < image.getWidth(); i++)
      for (int y = sales; y < cost; y++)
        if ((rgb(image, i, y) & 0x808080) == 0)
          text++;
    assertTrue(text > 0);

    chart.setLegendVisible(false);
    out.reset();
    chart.writeChartAsPNG(book, out);
    image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(-1, firstRow(image, x, 0xED7D31));
  }

  @Test
  public void bubbleChartPaintsABubbleOfItsSizeAtEachPoint() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    double[][] points = { { 1, 4, 2 }, { 2, 7, 5 }, { 3, 3, 1 }, { 4, 6, 3 } };
    for (int i = 0; i < points.length; i++)
      for (int j = 0; j < 3; j++)
        book.setNumber(i + 1, j, points[i][j]);
    ChartShape chart = book.addChart(5, 1, 20, 16);
    chart.setChartType(ChartShape.Bubble);
    chart.setLinkRange("SHEET1!$A$1:$B$5", false);
    chart.setSeriesSizeValueFormula(0, "Sheet1!$C$2:$C$5");
    chart.setLegendVisible(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // A bubble for each point, in the order of their x values; the bubble of size 5 is wider
    // than that of size 1.
    java.util.List<Integer> widths = new java.util.ArrayList<Integer>();
    for (int x = 0; x < image.getWidth(); x++)
      if (height(image, x, BLUE) > 0) {
        int end = x;
        while (height(image, end + 1, BLUE) > 0)
          end++;
        widths.add(end - x + 1);
        x = end;
      }
    assertEquals(4, widths.size());
    assertTrue(widths.get(1) > widths.get(2));
  }

  /**
   * The number of dark pixels in the rows above y, over the plot: from its left, right of the
   * labels of the value axis, to the frame of the chart.
   */
  private static int darkAbove(BufferedImage image, int y) {
    int count = 0;
    for (int i = image.getWidth() / 10; i < image.getWidth() - 2; i++)
      for (int j = 2; j < y; j++)
        if ((rgb(image, i, j) & 0x808080) == 0)
          count++;
    return count;
  }

  @Test
  public void labelsUnderAShortPlotStandAboveABottomLegend() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Oslo");
    book.setText(0, 2, "Rome");
    for (int i = 1; i <= 5; i++) {
      book.setText(i, 0, "Q" + i);
      book.setNumber(i, 1, i * 3);
      book.setNumber(i, 2, i * 100);
    }
    ChartShape chart = book.addChart(7, 0, 20, 6);
    chart.setLinkRange("SHEET1!$A$1:$C$6", false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The lowest blue is the key of Oslo in the legend at the bottom; left of the legend, the
    // text of Q1 and Q2 ends above the key's top.
    int key = image.getHeight() - 2;
    int left = -1;
    while (left < 0 && --key > 0)
      for (int x = 0; x < image.getWidth() && left < 0; x++)
        if (rgb(image, x, key) == BLUE)
          left = x;
    int top = key;
    while (rgb(image, left, top - 1) == BLUE)
      top--;
    int text = -1;
    for (int y = 2; y < image.getHeight() - 2; y++)
      if (hasDark(image, image.getWidth() / 10, left - 20, y))
        text = y;
    assertTrue(text > image.getHeight() / 2);
    assertTrue(text < top - 1);
  }

  @Test(timeout = 20000)
  public void aPlotWithMoreCategoriesThanRoomForTheirLabelsIsPainted() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    for (int i = 1; i <= 100; i++) {
      book.setText(i, 0, "C" + i);
      book.setNumber(i, 1, i % 7 + 1);
    }
    ChartShape chart = book.addChart(5, 3, 15, 6);
    chart.setLinkRange("SHEET1!$A$1:$B$101", false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    int[] span = span(image, BLUE);
    assertTrue(span[1] - span[0] > image.getWidth() / 2);
  }

  @Test
  public void titleIsWrittenAboveThePlot() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    book.setNumber(1, 1, 3);
    book.setNumber(2, 1, 5);
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setLinkRange("SHEET1!$B$1:$B$3", false);
    chart.setLegendVisible(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The plot starts a tenth of the chart's height down; the chart's frame is on the last row.
    int top = (image.getHeight() - 1) / 10;
    assertEquals(0, darkAbove(image, top));
    chart.setTitle("Sales by month");
    out.reset();
    chart.writeChartAsPNG(book, out);
    image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(darkAbove(image, top) > 0);
  }

  @Test
  public void majorGridlinesShownArePaintedInTheirFormatAndWrittenWithTheTickMarks() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    for (int i = 1; i <= 4; i++) {
      book.setText(i, 0, "Item " + i);
      book.setNumber(i, 1, i * 10);
    }
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setLinkRange("SHEET1!$A$1:$B$5", false);
    chart.setLegendVisible(false);
    chart.setMajorGridVisible(true);
    assertTrue(chart.isMajorGridVisible());
    ChartFormat format = chart.getMajorGridFormat(ChartShape.YAxis, 0);
    format.setLineColor(0xFF0000);
    chart.setMajorGridFormat(ChartShape.YAxis, 0, format);
    chart.setTickStyle(ChartShape.YAxis, 0, true, ChartShape.TickOutside);
    chart.setTickStyle(ChartShape.XAxis, 0, true, ChartShape.TickLNone);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The lines of the scale 0 to 40 in steps of 10 run in red across the plot; the tick mark of
    // each stands outside the plot, left of the axis the line starts at.
    int lines = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      int red = 0;
      int first = 0;
      for (int x = image.getWidth() - 1; x >= 0; x--)
        if (rgb(image, x, y) == 0xFF0000) {
          red++;
          first = x;
        }
      if (red > image.getWidth() / 2) {
        lines++;
        assertTrue(dark(image, first - 3, y));
      }
    }
    assertTrue(lines >= 4);

    out.reset();
    book.writeXLSX(out);
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    ChartShape read = back.getChart(0);
    assertTrue(read.isMajorGridVisible());
    assertEquals(ChartShape.TickOutside, read.getTickStyle(ChartShape.YAxis, 0, true));
    assertEquals(ChartShape.TickLNone, read.getTickStyle(ChartShape.XAxis, 0, true));
  }

  @Test
  public void secondaryValueAxisStandsAtTheRightEdgeOfThePlotWithItsLabelsOutside() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Revenue");
    book.setText(0, 2, "Margin");
    double[] revenue = { 40, 10, 30, 20 };
    for (int i = 0; i < 4; i++) {
      book.setText(i + 1, 0, "Q" + (i + 1));
      book.setNumber(i + 1, 1, revenue[i]);
      book.setNumber(i + 1, 2, 3 * (i + 1));
    }
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setLinkRange("SHEET1!$A$1:$C$5", false);
    chart.setLegendVisible(false);
    chart.setYAxisCount(2);
    chart.setSeriesYAxisIndex(1, 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The secondary axis is the column darkest down its height in the right half, at the right
    // edge of the plot: the Margin bars, in orange, end before it, and its labels are written
    // right of it.
    int edge = image.getWidth() / 2;
    for (int x = edge; x < image.getWidth() - 2; x++)
      if (height(image, x, 0) > height(image, edge, 0))
        edge = x;
    assertTrue(edge > image.getWidth() * 3 / 4);
    assertTrue(span(image, 0xED7D31)[1] < edge);
    int text = 0;
    for (int y = 2; y < image.getHeight() - 2; y++)
      if (hasDark(image, edge + 5, image.getWidth() - 2, y))
        text++;
    assertTrue(text > 10);
  }

  @Test
  public void chartWithASeriesWithoutValuesPaintsItsAxes() throws Exception {
    WorkBook book = new WorkBook();
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.addSeries();
    chart.setSeriesName(0, "Sales");
    chart.setLegendVisible(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // No bar; the labels of the value axis are written left of the plot.
    assertEquals(-1, firstRow(image, 0, BLUE));
    int labels = 0;
    for (int y = 2; y < image.getHeight() - 2; y++)
      if (hasDark(image, image.getWidth() / 10, y))
        labels++;
    assertTrue(labels > 10);
    assertTrue(book.sheetRangeToImage(0, 0, 12, 12).getWidth() > 0);
  }

  @Test
  public void scatterChartPlacesItsPointsAtTheirXValues() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "X");
    book.setText(0, 1, "Y");
    book.setNumber(1, 0, 12);
    book.setNumber(1, 1, 3);
    book.setNumber(2, 0, 24);
    book.setNumber(2, 1, 9);
    ChartShape chart = book.addChart(5, 1, 12, 11);
    chart.setChartType(ChartShape.Scatter);
    chart.setLinkRange("SHEET1!$A$1:$B$3", false);
    chart.setLegendVisible(false);
    assertEquals(ChartShape.ValueScale, chart.getAxisScaleType(ChartShape.XAxis, 0));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    // The X axis runs from 0 at the value axis, the darkest column of the left half, to 25 at the
    // right edge of the plot, the darkest of the right half; the line from 12 to 24 lies between.
    int left = 2;
    for (int x = 2; x < image.getWidth() / 2; x++)
      if (height(image, x, 0) > height(image, left, 0))
        left = x;
    int right = image.getWidth() / 2;
    for (int x = right; x < image.getWidth() - 2; x++)
      if (height(image, x, 0) > height(image, right, 0))
        right = x;
    int[] span = span(image, BLUE);
    assertEquals(12 / 25.0, (span[0] - left) / (double) (right - left), 0.02);
    assertEquals(24 / 25.0, (span[1] - left) / (double) (right - left), 0.02);
  }

  @Test
  public void legendStaysOnItsChartInTheImageOfTheSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    for (int i = 1; i < 5; i++) {
      book.setText(i, 0, "Q" + i);
      book.setNumber(i, 1, i * 2);
    }
    ChartShape chart = book.addChart(2, 12, 8, 22);
    chart.setChartType(ChartShape.Line);
    chart.setLinkRange("SHEET1!$A$1:$B$5", false);
    // The frame of the chart is the first row and the first column dark over a fifth of the image;
    // the key of the legend, below the plot, and the line are inside it.
    BufferedImage image = book.sheetRangeToImage(0, 0, 30, 12);
    int top = 0;
    while (darkRun(image, top) < image.getWidth() / 5)
      top++;
    assertTrue(top > image.getHeight() / 4);
    assertTrue(firstRow(image, 0, BLUE) > top);
    // At the left, the legend stands right of the chart's left edge.
    chart.setLegendPosition(ChartShape.LegendPlacementLeft);
    image = book.sheetRangeToImage(0, 0, 30, 12);
    int left = 0;
    while (height(image, left, 0) < image.getHeight() / 5)
      left++;
    assertTrue(span(image, BLUE)[0] > left);
  }

  /**
   * The longest run of dark pixels in the row y.
   */
  private static int darkRun(BufferedImage image, int y) {
    int longest = 0;
    int run = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      run = dark(image, x, y) ? run + 1 : 0;
      longest = Math.max(longest, run);
    }
    return longest;
  }

  @Test
  public void theImageOfAChartSheetIsItsChart() throws Exception {
    WorkBook book = new WorkBook();
    for (int i = 1; i < 5; i++) {
      book.setText(i, 0, "Q" + i);
      book.setNumber(i, 1, i * 10);
    }
    book.setNumSheets(2);
    book.addChartSheet(1).setLinkRange("Sheet1!$A$1:$B$5", false);
    // A chart sheet has no cells: its image is its chart, as writeChartAsPNG paints it, with a bar
    // for each of the four values, whatever range is asked for.
    BufferedImage image = book.sheetRangeToImage(0, 0, 10, 5);
    assertEquals(800, image.getWidth());
    int bars = 0;
    for (int x = 1; x < image.getWidth(); x++)
      if (rgb(image, x, image.getHeight() * 5 / 6) == BLUE && rgb(image, x - 1, image.getHeight() * 5 / 6) != BLUE)
        bars++;
    assertEquals(4, bars);
    java.io.File file = java.io.File.createTempFile("chartsheet", ".png");
    file.deleteOnExit();
    book.sheetRangeToImage(file.getPath());
    assertEquals(600, ImageIO.read(file).getHeight());
  }

  private static int count(BufferedImage image, int color, int top, int bottom) {
    int count = 0;
    for (int y = top; y < bottom; y++)
      for (int x = 0; x < image.getWidth(); x++)
        if (rgb(image, x, y) == color)
          count++;
    return count;
  }

  @Test
  public void theFormatsSetOnASeriesAPointThePlotAndTheTitleArePainted() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    for (int i = 1; i < 5; i++) {
      book.setText(i, 0, "C" + i);
      book.setNumber(i, 1, 10 + 3 * i);
    }
    ChartShape chart = book.addChart(4, 1, 12, 16);
    chart.setLinkRange("Sheet1!$A$1:$B$5", false);
    chart.setTitle("Title");
    // a format set back unchanged keeps the automatic colour of the series
    chart.setSeriesFormat(0, chart.getSeriesFormat(0));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(count(image, BLUE, 0, image.getHeight()) > 1000);
    ChartFormat format = chart.getSeriesFormat(0);
    format.setSolid();
    format.setForeColor(0x00FF00);
    chart.setSeriesFormat(0, format);
    format = chart.getDataPointFormat(0, 1);
    format.setSolid();
    format.setForeColor(0xFF0000);
    chart.setDataPointFormat(0, 1, format);
    format = chart.getPlotFormat();
    format.setSolid();
    format.setForeColor(0xFFFF00);
    chart.setPlotFormat(format);
    format = chart.getTitleFormat();
    format.setFontColor(0x0000FF);
    format.setFontBold(true);
    chart.setTitleFormat(format);
    assertEquals(0xFF00FF00, chart.getSeriesFormat(0).getForeColor());
    assertTrue(chart.getTitleFormat().getFontBold());
    out.reset();
    chart.writeChartAsPNG(book, out);
    image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    int h = image.getHeight();
    assertEquals(0, count(image, BLUE, 0, h));
    assertTrue(count(image, 0x00FF00, 0, h) > 3 * count(image, 0xFF0000, 0, h));
    assertTrue(count(image, 0xFF0000, 0, h) > 100);
    assertTrue(count(image, 0xFFFF00, 0, h) > count(image, 0x00FF00, 0, h));
    // the title is blue; the scale and the categories stay dark
    assertTrue(count(image, 0x0000FF, 0, h / 6) > 20);
    assertEquals(0, count(image, 0x0000FF, h / 6, h));
  }

  @Test
  public void aValueAxisWithAFixedOrLogarithmicScaleGrowsTheBarsFromItsMinimum() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 1, "Sales");
    for (int i = 1; i < 5; i++)
      book.setNumber(i, 1, 10 + 3 * i);
    ChartShape chart = book.addChart(4, 1, 12, 16);
    chart.setLinkRange("Sheet1!$B$1:$B$5", false);
    chart.setLegendVisible(false);
    chart.setScaleValueRange(ChartShape.YAxis, 0, 5, 25);
    ChartFormat plot = chart.getPlotFormat();
    plot.setSolid();
    plot.setForeColor(0xFFFF00);
    chart.setPlotFormat(plot);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    int[] span = span(image, BLUE);
    // The first bar stands for 13 - 5 and the last for 22 - 5 of the 20 the plot is high.
    int last = height(image, span[1] - 2, BLUE);
    assertEquals(17.0 / 8, last / (double) height(image, span[0] + 2, BLUE), 0.1);
    assertEquals(17.0 / 20, last / (double) (last + height(image, span[1] - 2, 0xFFFF00)), 0.03);
    // On a logarithmic scale from 1 to 100, 13 takes 0.56 of the plot, 22 0.67.
    chart.setAutoMinimumScale(ChartShape.YAxis, 0, true);
    chart.setAutoMaximumScale(ChartShape.YAxis, 0, true);
    chart.setLogScale(true);
    out.reset();
    chart.writeChartAsPNG(book, out);
    image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    span = span(image, BLUE);
    for (int x : span) {
      int column = x == span[0] ? x + 2 : x - 2;
      int bar = height(image, column, BLUE);
      assertEquals(Math.log10(x == span[0] ? 13 : 22) / 2, bar / (double) (bar + height(image, column, 0xFFFF00)), 0.03);
    }
  }
}
