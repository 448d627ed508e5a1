/*
 * Tests drive a WorkBook through printing, range images and PDF export without a window. Printing
 * goes into KeepingPrinterJob, which draws each page into its own image, one pixel per point. The
 * tests then scan those pixels for ink, colour and position. Range images are checked the same
 * way. PDF output is read back with PdfReader and PdfTextExtractor, which give the page sizes and
 * text. Some tests first write the book as xls, xlsb or xlsx bytes and read it back, to check that
 * page breaks and page setup survive the file.
 */
package com.selnotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Page setup, printing, range images and PDF export, run the way a caller of the library runs them
 * on a book with no window.
 */
public class WorkBookPrintingTest {

  /**
   * Builds A1:B4 with a header row, 12.5 and 30 as counts, and B4 = B2+B3. B4 evaluates to 42.5,
   * the value the PDF test looks for.
   */
  private static WorkBook fruit() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Fruit");
    book.setText(0, 1, "Count");
    book.setText(1, 0, "Kiwi");
    book.setNumber(1, 1, 12.5);
    book.setText(2, 0, "Mango");
    book.setNumber(2, 1, 30);
    book.setText(3, 0, "Total");
    book.setFormula(3, 1, "B2+B3");
    return book;
  }

  /**
   * Returns true at the first pixel whose RGB, with alpha masked off, is not pure white. An
   * all-white image scans every pixel and returns false.
   */
  private static boolean inked(BufferedImage image) {
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
          return true;
    return false;
  }

  private static String pdfText(byte[] pdf) throws Exception {
    // Joins each run of whitespace into one space, so cells extracted from page 1 can be matched
    // as one line such as "Fruit Count Kiwi".
    return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).replaceAll("\\s+", " ");
  }

  /**
   * A printer that keeps each page it prints as an image of one pixel a point, clipped to the
   * imageable area as a printer clips.
   */
  private static class KeepingPrinterJob extends PrinterJob {
    /**
     * Holds one image per page that the painter reported as PAGE_EXISTS, in page order. Its size
     * is the number of printed pages.
     */
    final List<BufferedImage> pages = new ArrayList<BufferedImage>();
    /**
     * The tests read this after print to learn the paper the book handed over. When a Pageable is
     * set, each index of the print loop overwrites it, including the last index asked for.
     */
    PageFormat format;
    private Printable painter;
    private Pageable document;
    /**
     * Starts at 1. A test reads it after print to see the copy count the book passed through
     * setCopies.
     */
    private int copies = 1;

    @Override
    public void setPrintable(Printable painter) {
      // PrinterJob.defaultPage() builds its format through defaultPage(PageFormat), so a Printable
      // set alone gets a clone of a fresh PageFormat.
      setPrintable(painter, defaultPage());
    }

    @Override
    public void setPrintable(Printable painter, PageFormat format) {
      this.painter = painter;
      this.format = format;
    }

    @Override
    public void setPageable(Pageable document) {
      this.document = document;
    }

    @Override
    public boolean printDialog() {
      // Both dialogs accept at once and keep the format unchanged, so printing never waits on a
      // user.
      return true;
    }

    @Override
    public PageFormat pageDialog(PageFormat page) {
      return page;
    }

    @Override
    public PageFormat defaultPage(PageFormat page) {
      // Returns a clone, so a caller changing the default does not change the format it passed in.
      return (PageFormat) page.clone();
    }

    @Override
    public PageFormat validatePage(PageFormat page) {
      // The format is returned as given, so the size and margins the book chose reach the page
      // images unchanged.
      return page;
    }

    @Override
    public void print() throws PrinterException {
      // The loop has no upper bound. It stops only when the painter returns something other than
      // PAGE_EXISTS for an index.
      for (int index = 0;; index++) {
        // A Pageable, once set, supplies both the format and the painter for each page and
        // overrides setPrintable. Pages may then differ in size.
        if (document != null) {
          format = document.getPageFormat(index);
          painter = document.getPrintable(index);
        }
        // Points become pixels by truncation, so a page 612.5 points wide gives an image 612
        // pixels wide.
        BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        // TYPE_INT_RGB images start all black, so without this white fill inked() would find ink
        // on every page.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.BLACK);
        // Clips to the imageable area as a printer does. Anything the book draws in the margins is
        // lost, so text tested by position must fall inside it.
        g.clip(new Rectangle2D.Double(format.getImageableX(), format.getImageableY(), format.getImageableWidth(),
            format.getImageableHeight()));
        int result = painter.print(g, format, index);
        g.dispose();
        // The image of a page that does not exist is dropped, so pages.size() counts only real
        // pages.
        if (result != Printable.PAGE_EXISTS)
          return;
        pages.add(page);
      }
    }

    @Override
    public void setCopies(int copies) {
      this.copies = copies;
    }

    @Override
    public int getCopies() {
      return copies;
    }

    @Override
    public String getUserName() {
      return "tester";
    }

    @Override
    public void setJobName(String jobName) {
    }

    @Override
    public String getJobName() {
      return "test";
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCancelled() {
      return false;
    }
  }

  @Test
  public void pageBreaksAreListedRemovedAndSplitThePrint() throws Exception {
    WorkBook book = fruit();
    // Breaks are read back as sorted arrays. After the removals only row 18 is left, and no column
    // breaks remain.
    book.addRowPageBreak(10);
    book.addRowPageBreak(18);
    book.addColPageBreak(3);
    assertArrayEquals(new int[] { 10, 18 }, book.getRowPageBreaks());
    assertArrayEquals(new int[] { 3 }, book.getColPageBreaks());
    book.removeRowPageBreak(10);
    book.removeColPageBreak(3);
    assertArrayEquals(new int[] { 18 }, book.getRowPageBreaks());
    assertArrayEquals(new int[0], book.getColPageBreaks());

    // Clearing row 18 leaves one break, at row 2, inside the four used rows. That splits the print
    // into exactly two pages.
    book.removeRowPageBreak(18);
    book.addRowPageBreak(2);
    KeepingPrinterJob printer = new KeepingPrinterJob();
    book.print(printer, null);
    assertEquals(2, printer.pages.size());
  }

  @Test
  public void pageBreaksSurviveXlsAndXlsbFiles() throws Exception {
    WorkBook book = fruit();
    // Stretches the used area to row 60, column 8. Two row breaks give three row bands and one
    // column break gives two column bands: 3 × 2 = 6 pages.
    book.setNumber(60, 8, 1);
    book.addRowPageBreak(25);
    book.addRowPageBreak(50);
    book.addColPageBreak(6);
    for (boolean xlsb : new boolean[] { false, true }) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The same read() call loads both the xls bytes and the xlsb bytes. Both must keep the
      // breaks and still print six pages.
      if (xlsb)
        book.writeXLSB(out);
      else
        book.write(out);
      WorkBook read = new WorkBook();
      read.read(new ByteArrayInputStream(out.toByteArray()));
      assertArrayEquals(new int[] { 25, 50 }, read.getRowPageBreaks());
      assertArrayEquals(new int[] { 6 }, read.getColPageBreaks());
      KeepingPrinterJob printer = new KeepingPrinterJob();
      read.print(printer, null);
      assertEquals(6, printer.pages.size());
    }
  }

  @Test
  public void printedPagesAreOnTheSheetsPaperAndCarryTheCells() throws Exception {
    WorkBook book = fruit();
    // The test sets no paper width or height directly. Paper code 9 must reach the printer as a
    // 595 × 842 point format, and the copy count must reach setCopies.
    book.setPrintPaperSize((short) 9);
    book.setPrintNumberOfCopies(2);
    KeepingPrinterJob printer = new KeepingPrinterJob();
    book.print(printer, null);
    assertEquals(595, printer.format.getWidth(), 1);
    assertEquals(842, printer.format.getHeight(), 1);
    assertEquals(2, printer.getCopies());
    assertEquals(1, printer.pages.size());
    assertTrue("the page is blank", inked(printer.pages.get(0)));
  }

  @Test
  public void footerSidesStandAtTheMargins() throws Exception {
    WorkBook book = fruit();
    book.setPrintLandscape(true);
    book.setPrintLeftMargin(1.0);
    book.setPrintFooter("&LLeftFoot&RRightFoot");
    KeepingPrinterJob printer = new KeepingPrinterJob();
    book.print(printer, null);
    BufferedImage page = printer.pages.get(0);
    // Starts left at the full width and right at 0, so the first inked pixel narrows both edges.
    int left = page.getWidth(), right = 0;
    // Only the bottom 40 rows are scanned, where the footer is printed and the four cells are not.
    for (int x = 0; x < page.getWidth(); x++)
      for (int y = page.getHeight() - 40; y < page.getHeight(); y++)
        if ((page.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    // In landscape the page is 792 points wide. A left margin of 1.0 inch puts the left footer at
    // 72 points, and the right footer must end at 792 − 0.7 × 72 = 741.6. That figure uses 0.7
    // inch for the right margin, which the test never sets.
    assertEquals(72, left, 2);
    assertEquals(792 - 0.7 * 72, right, 3);
  }

  @Test
  public void paperSetBackByItsSizeIsTheSheetsPaper() throws Exception {
    WorkBook book = new WorkBook();
    for (short size : new short[] { 9, 8, 1 }) {
      book.setPrintPaperSize(size);
      int width = book.getPrintPaperWidth();
      int height = book.getPrintPaperHeight();
      // Switches to another size first, so the assertion cannot pass just because the old code is
      // still set. The width and height alone must map back to the code.
      book.setPrintPaperSize((short) 11);
      book.setPrintPaperSize(width, height);
      assertEquals(size, book.getPrintPaperSize());
    }
  }

  @Test
  public void pageSetupSurvivesAnXlsbFile() throws Exception {
    WorkBook book = fruit();
    book.setPrintLandscape(true);
    book.setPrintPaperSize((short) 9);
    book.setPrintScale(80);
    book.setPrintScaleFitToPage(true);
    book.setPrintScaleFitHPages(2);
    book.setPrintScaleFitVPages(3);
    book.setPrintStartPageNumber(5);
    book.setPrintTopMargin(1.5);
    book.setPrintLeftMargin(0.4);
    // Every field is set to a value other than its default. The margins are compared with zero
    // tolerance, so they must come back exact.
    book.setPrintHeaderMargin(0.2);
    book.setPrintHeader("&CReport");
    book.setPrintFooter("&RPage &P");
    book.setPrintGridLines(true);
    book.setPrintHCenter(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSB(out);
    WorkBook read = new WorkBook();
    read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(read.isPrintLandscape());
    assertEquals(9, read.getPrintPaperSize());
    assertEquals(80, read.getPrintScale());
    assertTrue(read.isPrintScaleFitToPage());
    assertEquals(2, read.getPrintScaleFitHPages());
    assertEquals(3, read.getPrintScaleFitVPages());
    assertEquals(5, read.getPrintStartPageNumber());
    assertEquals(1.5, read.getPrintTopMargin(), 0);
    assertEquals(0.4, read.getPrintLeftMargin(), 0);
    assertEquals(0.2, read.getPrintHeaderMargin(), 0);
    assertEquals("&CReport", read.getPrintHeader());
    assertEquals("&RPage &P", read.getPrintFooter());
    assertTrue(read.isPrintGridLines());
    assertTrue(read.isPrintHCenter());
    // Vertical centring is never set, so it must come back false from the xlsb file and not be
    // switched on by the other options.
    assertFalse(read.isPrintVCenter());
  }

  @Test
  public void aFilledShapeBeyondTheCellsIsPrinted() throws Exception {
    WorkBook book = fruit();
    // The shape is placed away from the cells in A1:B4, so the printed area must also cover
    // drawings.
    AutoShape box = book.addAutoShape(3, 5, 5, 8, AutoShape.Rectangle);
    ShapeFormat format = box.getFormat();
    format.setFill(0x0000FF);
    box.setFormat(format);
    KeepingPrinterJob printer = new KeepingPrinterJob();
    book.print(printer, null);
    BufferedImage page = printer.pages.get(0);
    int blue = 0;
    for (int x = 0; x < page.getWidth(); x++)
      for (int y = 0; y < page.getHeight(); y++)
        if ((page.getRGB(x, y) & 0xFFFFFF) == 0x0000FF)
          blue++;
    // Only pure 0x0000FF pixels are counted, so the rectangle's fill must be drawn unblended over
    // more than 1000 pixels.
    assertTrue(blue + " blue points", blue > 1000);
  }

  /**
   * The width of the ink on the first page the book prints.
   */
  private static int printedInkWidth(WorkBook book) throws Exception {
    // Measures from the leftmost to the rightmost non-white pixel anywhere on the page, so any
    // other ink on that page widens the result.
    KeepingPrinterJob printer = new KeepingPrinterJob();
    book.print(printer, null);
    BufferedImage page = printer.pages.get(0);
    int left = page.getWidth(), right = 0;
    for (int x = 0; x < page.getWidth(); x++)
      for (int y = 0; y < page.getHeight(); y++)
        if ((page.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    return right - left;
  }

  @Test
  public void textBoxTextIsPrintedAtTheScaleOfTheCells() throws Exception {
    WorkBook cell = new WorkBook();
    cell.setText(0, 0, "Boxed");
    // The cell book and the text-box book print the same word at 50% scale. Equal ink widths show
    // that text-box text is scaled with the cells.
    cell.setPrintScale(50);
    WorkBook box = new WorkBook();
    box.addAutoShape(0, 0, 2, 2, AutoShape.TextBox).setText("Boxed");
    box.setPrintScale(50);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    box.writeXLSX(out);
    WorkBook read = new WorkBook();
    read.read(new ByteArrayInputStream(out.toByteArray()));
    // The scale is set again after reading, so the third comparison checks how the text box is
    // drawn and not whether the scale survives an xlsx file.
    read.setPrintScale(50);
    assertEquals(printedInkWidth(cell), printedInkWidth(box), 2);
    assertEquals(printedInkWidth(cell), printedInkWidth(read), 2);
  }

  @Test
  public void rangeImageShowsTheCellsOfTheRange() throws Exception {
    WorkBook book = fruit();
    File file = File.createTempFile("range", ".png");
    file.deleteOnExit();
    // The overload with a path writes a PNG file. The overload without one returns the image, and
    // for the empty rows 10 to 13 it must be all white.
    book.sheetRangeToImage(0, 0, 3, 1, file.getPath());
    BufferedImage image = ImageIO.read(file);
    assertTrue("the cells are not drawn", inked(image));
    assertFalse("an empty range is drawn", inked(book.sheetRangeToImage(10, 0, 13, 1)));
  }

  @Test
  public void rangeImageDrawsNoEdgeAcrossTextRunningOnOrInsideAMerge() throws Exception {
    WorkBook book = new WorkBook();
    // The underscores in A1 run on past column A into B. The merged block in rows 2 and 3, columns
    // 0 and 1, also spans the A/B edge.
    book.setText(0, 0, "______________________________");
    RangeStyle merge = book.getRangeStyle(2, 0, 3, 1);
    merge.setMergeCells(true);
    book.setRangeStyle(merge, 2, 0, 3, 1);
    BufferedImage image = book.sheetRangeToImage(0, 0, 3, 1);
    // The image of A1 alone is exactly column A wide, so its last pixel column marks where an A/B
    // edge would be drawn in the wider image.
    int edge = book.sheetRangeToImage(0, 0, 0, 0).getWidth() - 1;
    int inked = 0;
    for (int y = 0; y < image.getHeight(); y++)
      if ((image.getRGB(edge, y) & 0xFFFFFF) != 0xFFFFFF)
        inked++;
    // One pixel is allowed, for the underscore line crossing that column. More would mean an edge
    // drawn through the text or through the merge.
    assertTrue(inked + " pixels of an edge between A and B", inked <= 1);
  }

  @Test
  public void rangeImageDrawsFillsAndBordersInTheColoursSet() throws Exception {
    WorkBook book = new WorkBook();
    RangeStyle fill = book.getRangeStyle(0, 0, 0, 0);
    // The foreground colour set with pattern 1 must show exactly at the cell centre, 0x33CC66,
    // with no blending.
    fill.setPattern((short) 1);
    fill.setPatternFG(0x33CC66);
    book.setRangeStyle(fill, 0, 0, 0, 0);
    BufferedImage image = book.sheetRangeToImage(0, 0, 0, 0);
    assertEquals(0x33CC66, image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
    // Styles the top border of B3, which lies inside the A2:C4 image. More than 10 pure red pixels
    // must be drawn there.
    RangeStyle border = book.getRangeStyle(2, 1, 2, 1);
    border.setTopBorder(RangeStyle.BorderThin);
    border.setTopBorderColor(0xFF0000);
    book.setRangeStyle(border, 2, 1, 2, 1);
    image = book.sheetRangeToImage(1, 0, 3, 2);
    int red = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
          red++;
    assertTrue(red + " red pixels", red > 10);
  }

  /**
   * Counts pixels whose RGB, with alpha masked off, equals rgb exactly. Shades that are near the
   * colour do not count.
   */
  private static int count(BufferedImage image, int rgb) {
    int count = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
          count++;
    return count;
  }

  @Test
  public void rangeImageDrawsANumberInItsFormatsColourAndTheNextCellsInTheirFonts() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 5);
    RangeStyle blue = book.getRangeStyle(0, 0, 0, 0);
    blue.setCustomFormat("[Blue]0");
    book.setRangeStyle(blue, 0, 0, 0, 0);
    book.setNumber(1, 0, 5);
    book.setText(2, 0, "GREEN");
    RangeStyle green = book.getRangeStyle(2, 0, 2, 0);
    green.setFontColor(0x008000);
    book.setRangeStyle(green, 2, 0, 2, 0);
    BufferedImage image = book.sheetRangeToImage(0, 0, 2, 0);
    // Splits the A1:A3 image into three equal bands, which holds because the rows share the
    // default height.
    int row = image.getHeight() / 3;
    // A1 and A2 hold the same 5. Only the "[Blue]0" format makes the first band blue, while the
    // second band stays black.
    assertTrue("a blue number", count(image.getSubimage(0, 0, image.getWidth(), row), 0x0000FF) > 5);
    assertTrue("a black number", count(image.getSubimage(0, row, image.getWidth(), row), 0) > 5);
    assertTrue("green text", count(image.getSubimage(0, 2 * row, image.getWidth(), row), 0x008000) > 5);
  }

  private static int ink(BufferedImage image) {
    // Total pixels minus white pixels gives the number of inked pixels.
    return image.getWidth() * image.getHeight() - count(image, 0xFFFFFF);
  }

  @Test
  public void rangeImageUnderlinesStrikesAndTurnsText() throws Exception {
    WorkBook book = new WorkBook();
    for (int row = 0; row < 3; row++)
      book.setText(row, 0, "MMMMMM");
    RangeStyle style = book.getRangeStyle(1, 0, 1, 0);
    style.setFontUnderline(RangeStyle.UnderlineSingle);
    book.setRangeStyle(style, 1, 0, 1, 0);
    style = book.getRangeStyle(2, 0, 2, 0);
    style.setFontStrikeout(true);
    book.setRangeStyle(style, 2, 0, 2, 0);
    int plain = ink(book.sheetRangeToImage(0, 0, 0, 0));
    // The three rows hold the same text, so over 20 extra inked pixels can come only from the
    // underline or the strikeout line.
    assertTrue("no underline", ink(book.sheetRangeToImage(1, 0, 1, 0)) > plain + 20);
    assertTrue("no strikeout", ink(book.sheetRangeToImage(2, 0, 2, 0)) > plain + 20);
    book.setText(4, 1, "Turned");
    style = book.getRangeStyle(4, 1, 4, 1);
    style.setOrientation((short) 90);
    book.setRangeStyle(style, 4, 1, 4, 1);
    // Makes row 4 tall enough to hold the rotated word upright, since the default row is too short
    // for it.
    book.setRowHeight(4, 60 * 20);
    BufferedImage image = book.sheetRangeToImage(4, 1, 4, 1);
    int left = image.getWidth(), right = -1, top = image.getHeight(), bottom = -1;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
    // Text turned by 90 degrees must give an ink box more than twice as tall as it is wide.
    assertTrue("text drawn " + (right - left) + " wide and " + (bottom - top) + " high", bottom - top > 2 * (right - left));
  }

  @Test
  public void rangeImageDrawsTheActiveSheet() throws Exception {
    WorkBook book = new WorkBook();
    // The fill goes on the copied sheet after it is made active. If the image came from sheet 0,
    // the cell centre would be white.
    book.copySheet(1);
    book.setSheet(1);
    RangeStyle fill = book.getRangeStyle(0, 0, 0, 0);
    fill.setPattern((short) 1);
    fill.setPatternFG(0x33CC66);
    book.setRangeStyle(fill, 0, 0, 0, 0);
    BufferedImage image = book.sheetRangeToImage(0, 0, 0, 0);
    assertEquals(0x33CC66, image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
  }

  @Test
  public void autosizeMeasuresWithoutAWindow() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "a long piece of text that a default column cannot hold");
    int width = book.getColWidth(0);
    book.setColWidthAutoSize(0, true);
    // The width must more than double, so the text is measured with fonts even when no window
    // exists.
    assertTrue(book.getColWidth(0) > 2 * width);
  }

  @Test
  public void pdfIsOnTheSheetsPaperWithTheCellsAsText() throws Exception {
    WorkBook book = fruit();
    book.setPrintPaperSize((short) 9);
    book.setPrintLandscape(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.exportPDF(out);
    PdfReader reader = new PdfReader(out.toByteArray());
    // Landscape swaps the sides of the 595 × 842 paper, so the PDF page is 842 wide and 595 high.
    assertEquals(842, reader.getPageSize(1).getWidth(), 1);
    assertEquals(595, reader.getPageSize(1).getHeight(), 1);
    String text = pdfText(out.toByteArray());
    // The cells come out in reading order, with B4 given as its value 42.5 (12.5 + 30) and not as
    // its formula.
    assertTrue(text, text.contains("Fruit Count Kiwi 12.5 Mango 30 Total 42.5"));
  }

  @Test
  public void pdfRepeatsTitleColumnsAndRowsTogether() throws Exception {
    WorkBook book = new WorkBook();
    for (int r = 0; r < 80; r++) {
      for (int c = 0; c < 20; c++) {
        // Each value names its own cell: (r + 1) × 100 + c, so 109 is row 1, column J and 5400 is
        // row 54, column A.
        book.setNumber(r, c, (r + 1) * 100 + c);
      }
    }
    // Sets column A and rows 1 and 2 as titles that repeat on every page.
    book.setPrintTitles("$A:$A,$1:$2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.exportPDF(out);
    String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(4).replaceAll("\\s+", " ");
    // Page 4 must open with A1 and A2 (100, 200), then J1 and K1 (109, 110). The title cells stand
    // together with a later column band.
    assertTrue(text, text.startsWith("100 200 109 110 "));
    // A53 and A54 (5300, 5400) show that the title column is repeated beside a later row band on
    // that same page.
    assertTrue(text, text.contains(" 5300 5400 "));
  }

  @Test
  public void wholeBookPdfPutsEachPageOnItsSheetsPaper() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setText(0, 0, "Letter");
    book.setSheet(1);
    book.setText(0, 0, "A5");
    book.setPrintPaperSize((short) 11);
    book.setSheet(2);
    book.setText(0, 0, "A4 across");
    book.setPrintPaperSize((short) 9);
    book.setPrintLandscape(true);
    book.setSheet(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Exported with a null font map and false as the last argument, every sheet must become its
    // own page. Each page takes that sheet's paper and orientation.
    book.exportPDF(out, null, false);
    PdfReader reader = new PdfReader(out.toByteArray());
    assertEquals(3, reader.getNumberOfPages());
    // The expected sizes per sheet: the default paper, code 11, and code 9 turned to landscape.
    float[][] sizes = { { 612, 792 }, { 420, 595 }, { 842, 595 } };
    for (int page = 1; page <= 3; page++) {
      assertEquals(sizes[page - 1][0], reader.getPageSize(page).getWidth(), 1);
      assertEquals(sizes[page - 1][1], reader.getPageSize(page).getHeight(), 1);
    }
  }

  @Test
  public void pdfPrintsTheActiveSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "ORIGINAL");
    book.copySheet(1);
    book.setSheet(1);
    book.setText(0, 0, "COPY");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.exportPDF(out);
    // Only the active copy is exported, so the page text must be exactly COPY, with no text from
    // the first sheet.
    assertEquals("COPY", pdfText(out.toByteArray()).trim());
  }

  @Test
  public void pdfWritesTheLettersOfTheEncodingTheMapGivesAFont() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "\u0141\u00f3d\u017a");
    File file = File.createTempFile("book", ".pdf");
    file.deleteOnExit();
    // The font map gives Arial the Cp1250 encoding, and the export writes to a file path. The
    // escaped letters must then come back from the PDF as text.
    book.exportPDF(file.getPath(), Collections.singletonMap("Arial", "Cp1250"), true);
    String text = pdfText(java.nio.file.Files.readAllBytes(file.toPath()));
    assertTrue(text, text.contains("\u00f3d\u017a"));
  }
}
