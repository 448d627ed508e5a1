/*
 * Builds a small sales sheet and checks the drawings placed on it: charts linked to a cell range
 * (their series, formulas, copies, type changes and painted pixels), pictures, filled autoshapes
 * and text boxes in sheet images, and form controls and hyperlinks. Shared helpers fill the sheet,
 * place a chart linked to a range, join a series into a name-and-values string, and paint a chart
 * to PNG bytes and decode them. Pixel checks find shapes by exact RGB or by dark pixels, and find
 * where a cell starts by rendering the range before it and taking that image's width or height.
 */
package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.SeriesData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Drawings on a sheet: a chart takes its series from its range, form controls and links keep what
 * is set on them.
 */
public class WorkBookDrawingsTest {

  /**
   * Row 0 holds the headers; rows 1 to 4 hold Jan to Apr with Sales 10, 20, 30, 40 (10 times the
   * row) and Cost 4, 7, 10, 13 (3i + 4 for i from 0).
   */
  private static WorkBook salesBook() throws Exception {
    WorkBook book = new WorkBook();
    String[] months = {"Jan", "Feb", "Mar", "Apr"};
    book.setText(0, 0, "Month");
    book.setText(0, 1, "Sales");
    book.setText(0, 2, "Cost");
    for (int i = 0; i < 4; i++) {
      book.setText(i + 1, 0, months[i]);
      book.setNumber(i + 1, 1, 10 * (i + 1));
      book.setNumber(i + 1, 2, 3 * i + 4);
    }
    return book;
  }

  private static ChartShape chartOver(WorkBook book, String range, boolean seriesInRows) throws Exception {
    // Every chart from this helper gets the same four anchor arguments, so a copy placed elsewhere
    // in the tests is given a different anchor.
    ChartShape chart = book.addChart(4, 1, 10, 15);
    chart.setLinkRange(range, seriesInRows);
    return chart;
  }

  /**
   * The series model under the shape gives the name and points, the shape gives the point count,
   * and each value is appended in Java's double form: Sales gives "Sales 10.0 20.0 30.0 40.0".
   */
  private static String values(ChartShape chart, int series) throws Exception {
    SeriesData data = chart.getChart().getChart().getGroupAt(series);
    StringBuilder text = new StringBuilder(data.getName());
    for (int i = 0; i < chart.getDataPointCount(series); i++)
      text.append(' ').append(data.getPoint(i).getValue());
    return text.toString();
  }

  @Test
  public void chartTakesItsSeriesFromItsRange() throws Exception {
    WorkBook book = salesBook();
    // With series in columns over A1:C5, row 1 gives the names, column A the categories and
    // columns B and C one series each, hence two series.
    ChartShape chart = chartOver(book, "Sheet1!$A$1:$C$5", false);
    assertEquals(1, book.getNumSheets());
    assertEquals("Sales", book.getText(0, 1));
    assertEquals("Sheet1!$A$1:$C$5", chart.getLinkRange());
    assertEquals(2, chart.getSeriesCount());
    assertEquals("Sales 10.0 20.0 30.0 40.0", values(chart, 0));
    assertEquals("Cost 4.0 7.0 10.0 13.0", values(chart, 1));
    assertEquals("Sheet1!$B$2:$B$5", chart.getSeriesYValueFormula(0));
    assertEquals("Sheet1!$A$2:$A$5", chart.getCategoryFormula());

    // The new 15 in B2 is checked only after prepare() on the chart model, which takes the points
    // again from the cells.
    book.setNumber(1, 1, 15);
    chart.getChart().getChart().prepare();
    assertEquals("Sales 15.0 20.0 30.0 40.0", values(chart, 0));
  }

  @Test
  public void aSeriesTakesItsPointsAgainWhenRowsAreDeletedOrInsertedInItsRange() throws Exception {
    WorkBook book = salesBook();
    ChartShape chart = chartOver(book, "Sheet1!$A$1:$B$5", false);
    // Deleting row index 2 (Feb) across all 16384 columns shrinks B2:B5 to B2:B4 and drops the
    // value 20; inserting rows 2 to 3 then adds two points, 3 + 2 = 5.
    book.deleteRange(2, 0, 2, 16383, WorkBook.ShiftRows);
    assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
    assertEquals("Sales 10.0 30.0 40.0", values(chart, 0));
    book.insertRange(2, 0, 3, 16383, WorkBook.ShiftRows);
    assertEquals(5, chart.getDataPointCount(0));
  }

  @Test
  public void sheetImageShowsTheBarsOfTheChart() throws Exception {
    WorkBook book = salesBook();
    // The legend, which shows the key of the series in its colour, is hidden.
    chartOver(book, "Sheet1!$A$1:$B$5", false).setLegendVisible(false);
    // sheetRangeToImage takes the first row, first column, last row and last column, so rows 0 to
    // 16 and columns 0 to 11 cover the chart whose anchor starts at column 4, row 1.
    BufferedImage image = book.sheetRangeToImage(0, 0, 16, 11);
    // autoColor(0) is the first series' colour; the alpha byte is masked off on both sides so only
    // RGB is compared.
    int colour = PlotRenderer.autoColor(0) & 0xffffff;
    List<Integer> bars = new ArrayList<Integer>();
    int previous = 0;
    // Scans columns left to right, counting pixels of the series colour in each; a run of
    // non-empty columns after an empty one starts a new bar, and a bar's height is the largest
    // count in its run.
    for (int x = 0; x < image.getWidth(); x++) {
      int height = 0;
      for (int y = 0; y < image.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xffffff) == colour)
          height++;
      if (height > 0 && previous == 0)
        bars.add(height);
      else if (height > 0)
        bars.set(bars.size() - 1, Math.max(height, bars.get(bars.size() - 1)));
      previous = height;
    }
    // Four bars for four months, each (i + 1) times the first within 3 pixels, as the Sales values
    // are 1, 2, 3 and 4 times 10.
    assertEquals(4, bars.size());
    for (int i = 1; i < 4; i++)
      assertEquals((i + 1) * bars.get(0), bars.get(i), 3);
  }

  @Test
  public void sheetImageShowsAPicture() throws Exception {
    WorkBook book = salesBook();
    // A solid 8 by 8 green PNG made in memory gives an exact colour to look for.
    BufferedImage green = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    Graphics2D paint = green.createGraphics();
    paint.setColor(new Color(0x00C000));
    paint.fillRect(0, 0, 8, 8);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(green, "png", png);
    book.addPicture(4, 1, 6, 4, png.toByteArray());
    BufferedImage image = book.sheetRangeToImage(0, 0, 5, 7);
    // Rendering only columns 0 to 3 gives the x where column 4, the picture's first anchor column,
    // starts; rendering row 0 alone gives the y where row 1 starts.
    int left = book.sheetRangeToImage(0, 0, 0, 3).getWidth();
    int top = book.sheetRangeToImage(0, 0, 0, 0).getHeight();
    // Five pixels in from the picture's top-left corner lie inside the picture, which must show
    // the green unchanged.
    assertEquals(0x00C000, image.getRGB(left + 5, top + 5) & 0xFFFFFF);
  }

  /**
   * The format is read from the shape, its fill changed, and then set back on the shape.
   */
  private static void fill(AutoShape shape, int rgb) throws Exception {
    ShapeFormat format = shape.getFormat();
    format.setFill(rgb);
    shape.setFormat(format);
  }

  @Test
  public void sheetImageShowsAFilledOvalAndRectangle() throws Exception {
    WorkBook book = salesBook();
    fill(book.addAutoShape(4, 1, 6, 5, AutoShape.Oval), 0xFF0000);
    fill(book.addAutoShape(7, 1, 9, 5, AutoShape.Rectangle), 0x0000FF);
    BufferedImage image = book.sheetRangeToImage(0, 0, 6, 10);
    // top and bottom are the y where rows 1 and 5 start, the shapes' vertical span; oval and
    // rectangle are the x where columns 4 and 7 start.
    int top = book.sheetRangeToImage(0, 0, 0, 0).getHeight();
    int bottom = book.sheetRangeToImage(0, 0, 4, 0).getHeight();
    int oval = book.sheetRangeToImage(0, 0, 0, 3).getWidth();
    int rectangle = book.sheetRangeToImage(0, 0, 0, 6).getWidth();
    int middle = (top + bottom) / 2;
    // Forty pixels into the oval at mid-height is inside the ellipse, while two pixels from the
    // corner of its box lies outside it and stays white; the same corner of the rectangle is
    // filled.
    assertEquals(0xFF0000, image.getRGB(oval + 40, middle) & 0xFFFFFF);
    assertEquals(0xFFFFFF, image.getRGB(oval + 2, top + 2) & 0xFFFFFF);
    assertEquals(0x0000FF, image.getRGB(rectangle + 2, top + 2) & 0xFFFFFF);
  }

  @Test
  public void aTextBoxWithTextTakesAFill() throws Exception {
    WorkBook book = salesBook();
    // The fill is set after the text, and the text must still read back after the format is set
    // again.
    AutoShape box = book.addAutoShape(4, 1, 6, 5, AutoShape.TextBox);
    box.setText("NOTE");
    fill(box, 0x00FF00);
    assertEquals("NOTE", box.getText());
    BufferedImage image = book.sheetRangeToImage(0, 0, 6, 7);
    int left = book.sheetRangeToImage(0, 0, 0, 3).getWidth();
    int bottom = book.sheetRangeToImage(0, 0, 4, 0).getHeight();
    // Five pixels right of column 4 and five above where row 5 starts is inside the box, near its
    // lower left corner.
    assertEquals(0x00FF00, image.getRGB(left + 5, bottom - 5) & 0xFFFFFF);
  }

  /**
   * Counts pixels whose red, green and blue are each below 128 (the top bit of every channel
   * clear) over the half-open area from left to right and top to bottom.
   */
  private static int darkPixels(BufferedImage image, int left, int top, int right, int bottom) {
    int count = 0;
    for (int y = top; y < bottom; y++)
      for (int x = left; x < right; x++)
        count += (image.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
    return count;
  }

  @Test
  public void sheetImageShowsTheTextOfATextBoxButNotOfAComment() throws Exception {
    WorkBook book = salesBook();
    // The text box's anchor spans columns 1 to 5 and rows 6 to 9; the comment is on row 6, column
    // 6.
    book.addAutoShape(1, 6, 5, 9, AutoShape.TextBox).setText("Hello box");
    book.addComment(6, 6, "A note", "me");
    BufferedImage image = book.sheetRangeToImage(0, 0, 12, 10);
    // The window runs from row 5 to row 11; horizontally the text box is searched from column 0's
    // right edge to where column 7 starts, and the comment's side from there to the image's right
    // edge.
    int top = book.sheetRangeToImage(0, 0, 5, 0).getHeight();
    int bottom = book.sheetRangeToImage(0, 0, 11, 0).getHeight();
    int left = book.sheetRangeToImage(0, 0, 0, 0).getWidth();
    int comment = book.sheetRangeToImage(0, 0, 0, 6).getWidth();
    // More than 20 dark pixels stand for the box's text; none on the right means the comment's
    // text is not painted.
    assertTrue(darkPixels(image, left, top, comment, bottom) > 20);
    assertEquals(0, darkPixels(image, comment, top, image.getWidth(), bottom));
  }

  @Test
  public void seriesInRowsTakeTheirNamesFromTheFirstColumn() throws Exception {
    // With series in rows, each of the four data rows is a series named from column A with values
    // from columns B and C, so Feb gives 20 and 7.
    ChartShape chart = chartOver(salesBook(), "Sheet1!$A$1:$C$5", true);
    assertEquals(4, chart.getSeriesCount());
    assertEquals("Feb 20.0 7.0", values(chart, 1));
    assertEquals("Sheet1!$A$1:$C$5", chart.getLinkRange());
    // Removing the first series shifts the others down by one index, so Feb becomes series 0.
    chart.removeSeries(0);
    assertEquals("Feb 20.0 7.0", values(chart, 0));
  }

  @Test
  public void aCopiedChartTakesTheDataAndChangesOnItsOwn() throws Exception {
    WorkBook book = salesBook();
    ChartShape chart = chartOver(book, "Sheet1!$A$1:$B$5", false);
    // The copy gets a different anchor and is read back as chart 1 on the sheet.
    book.copyChartTo(chart, 10, 1, 16, 15);
    ChartShape copy = book.getChart(1);
    assertEquals("Sheet1!$A$1:$B$5", copy.getLinkRange());
    image(copy, book);
    assertEquals("Sales 10.0 20.0 30.0 40.0", values(copy, 0));
    // Changing the copy's type must leave the source a column chart, so the two don't share their
    // type setting.
    copy.setChartType(ChartShape.Line);
    assertEquals(ChartShape.Column, chart.getChartType());
  }

  @Test
  public void aTitleMovedOnACopiedChartLeavesTheSourceTitle() throws Exception {
    WorkBook book = salesBook();
    ChartShape chart = chartOver(book, "Sheet1!$A$1:$B$5", false);
    chart.setTitle("Sales");
    ChartSheet source = chart.getChart().getChart();
    // The source's title x is set before copying; afterwards each chart must keep its own value,
    // so a change to the copy's layout can't reach the source.
    source.getTitle().getLayout().getManualLayout().setX(0.1);
    book.copyChartTo(chart, 10, 1, 16, 15);
    ChartSheet copy = book.getChart(1).getChart().getChart();
    copy.getTitle().getLayout().getManualLayout().setX(0.5);
    assertEquals(0.1, source.getTitle().getLayout().getManualLayout().getX(), 0);
    assertEquals(0.5, copy.getTitle().getLayout().getManualLayout().getX(), 0);
  }

  @Test
  public void aCopiedChartPaintsTheTickMarksOfItsSource() throws Exception {
    WorkBook book = salesBook();
    ChartShape chart = chartOver(book, "Sheet1!$A$1:$B$5", false);
    chart.setTickStyle(ChartShape.XAxis, 0, true, ChartShape.TickCross);
    BufferedImage expected = image(chart, book);
    // The chart is copied on the sheet, then the sheet is copied; getChart(0) is read from the
    // sheet current at that point before setSheet(0) returns to the first one, and both copies
    // must paint pixel for pixel like the source with its cross tick marks.
    book.copyChartTo(chart, 10, 1, 16, 15);
    book.copySheet(1);
    ChartShape sheetCopy = book.getChart(0);
    book.setSheet(0);
    for (ChartShape copy : new ChartShape[] {book.getChart(1), sheetCopy}) {
      assertEquals(ChartShape.TickCross, copy.getTickStyle(ChartShape.XAxis, 0, true));
      BufferedImage image = image(copy, book);
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++)
          assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
    }
  }

  @Test
  public void scatterSeriesHaveTheirOwnXValues() throws Exception {
    WorkBook book = salesBook();
    ChartShape chart = book.addChart(4, 1, 10, 15);
    // The type is set before the range here; in a scatter chart column B gives the x values and C
    // the y values of the one series, so there is one series rather than two.
    chart.setChartType(ChartShape.Scatter);
    chart.setLinkRange("Sheet1!$B$1:$C$5", false);
    assertEquals(1, chart.getSeriesCount());
    assertEquals("Sheet1!$B$2:$B$5", chart.getSeriesXValueFormula(0));
    assertEquals("Sheet1!$C$2:$C$5", chart.getSeriesYValueFormula(0));
    ChartSheet model = chart.getChart().getChart();
    // A scatter point's position is its x value, so point 2 sits at Sales 30.
    assertEquals(30, model.getGroupAt(0).getPoint(2).getPosition(), 0);
  }

  private static BufferedImage image(ChartShape chart, WorkBook book) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chart.writeChartAsPNG(book, out);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  public void aTypeSetAfterTheRangeDrawsAsOneSetBeforeAndAPieShowsItsFirstSeries() throws Exception {
    // For line and bar charts the type is set before the range on one book and after it on
    // another; both images must match pixel for pixel, and series 1 must take the type too.
    for (short type : new short[] {ChartShape.Line, ChartShape.Bar}) {
      WorkBook before = salesBook();
      ChartShape first = before.addChart(4, 1, 10, 15);
      first.setChartType(type);
      first.setLinkRange("Sheet1!$A$1:$C$5", false);
      WorkBook after = salesBook();
      ChartShape second = chartOver(after, "Sheet1!$A$1:$C$5", false);
      second.setChartType(type);
      assertEquals(type, second.getSeriesType(1));
      BufferedImage expected = image(first, before);
      BufferedImage image = image(second, after);
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++)
          assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
    }
    // A pie over the same two-series range must show only the first series: over 1000 pixels of
    // the first auto colour and none of the second.
    WorkBook book = salesBook();
    ChartShape pie = chartOver(book, "Sheet1!$A$1:$C$5", false);
    pie.setChartType(ChartShape.Pie);
    pie.setLegendVisible(false);
    BufferedImage image = image(pie, book);
    int sales = 0;
    int cost = 0;
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++) {
        int rgb = image.getRGB(x, y) & 0xFFFFFF;
        sales += rgb == (PlotRenderer.autoColor(0) & 0xFFFFFF) ? 1 : 0;
        cost += rgb == (PlotRenderer.autoColor(1) & 0xFFFFFF) ? 1 : 0;
      }
    assertTrue(sales > 1000);
    assertEquals(0, cost);
  }

  @Test
  public void comboBoxKeepsItsSelectionInItsLinkedCell() throws Exception {
    WorkBook book = salesBook();
    // The box lists A2:A5 and writes its selection to E1 (row 0, column 4); index 3 writes 3, and
    // the 9 written into E1 reads back as 4, the last of the four entries.
    FormControlShape combo = book.addFormControl(16, 5, 17, 8, FormControlShape.CombBox);
    combo.setCellRange("Sheet1!$A$2:$A$5");
    combo.setCellLink("Sheet1!$E$1");
    combo.setCombSelIndex(3);
    assertEquals(3, combo.getCombSelIndex());
    assertEquals(3, book.getNumber(0, 4), 0);
    book.setNumber(0, 4, 9);
    assertEquals(4, combo.getCombSelIndex());
  }

  @Test
  public void checkBoxAndLinkKeepTheirText() throws Exception {
    WorkBook book = salesBook();
    FormControlShape box = book.addFormControl(16, 1, 17, 3, FormControlShape.CheckBox);
    box.setText("Paid");
    box.setCheckState(1);
    assertEquals("Paid", box.getText());
    assertEquals(1, box.getCheckState());
    // The hyperlink on A1 is given a tip but no text to show: the tip reads back, the shown text
    // is null and the cell keeps "Month".
    book.addHyperlink(0, 0, 0, 0, "http://example.com/", HyperLink.kURLAbs, "Open site");
    HyperLink link = book.getHyperlink(0, 0);
    assertEquals("Open site", link.getToolTipString());
    assertNull(link.getLinkShowString());
    assertEquals("Month", book.getText(0, 0));
  }

  @Test
  public void aCopiedSheetKeepsItsCheckBox() throws Exception {
    WorkBook book = salesBook();
    FormControlShape box = book.addFormControl(16, 1, 17, 3, FormControlShape.CheckBox);
    box.setText("Paid");
    box.setCheckState(1);
    // After the sheet is copied and sheet 0 selected, the check box found by type at index 0 must
    // keep its text and checked state.
    book.copySheet(0);
    book.setSheet(0);
    FormControlShape copy = book.getFormControl(FormControlShape.CheckBox, 0);
    assertEquals("Paid", copy.getText());
    assertEquals(1, copy.getCheckState());
  }

  @Test
  public void aComboBoxGivenALinkThatIsNoReferenceNoLongerWritesItsOldCell() throws Exception {
    WorkBook book = salesBook();
    FormControlShape combo = book.addFormControl(16, 5, 17, 8, FormControlShape.CombBox);
    combo.setCellRange("Sheet1!$A$2:$A$5");
    combo.setCellLink("Sheet1!$E$1");
    combo.setCombSelIndex(3);
    // "Sheet1!$E$$1" has a doubled dollar sign and is no cell reference; selecting index 2 after
    // it is set must leave the 3 written earlier in E1, while the box still reads 2.
    combo.setCellLink("Sheet1!$E$$1");
    combo.setCombSelIndex(2);
    assertEquals(2, combo.getCombSelIndex());
    assertEquals(3, book.getNumber(0, 4), 0);
  }
}
