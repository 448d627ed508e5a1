package com.selnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import com.selnotia.spreadsheet.PaneLayout;
import com.selnotia.ss.Range;
import com.selnotia.util.EngineContext;

import org.junit.Test;

/**
 * The spreadsheet component, made and painted the way an application embeds it.
 */
public class SpreadsheetViewTest {

  /**
   * A component that shows an XLSX file with A1 3, A2 4, A3 A1+A2, B1 Apples and B3 A3*10.
   */
  private static SpreadsheetView openedView() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.setNumber(1, 0, 4);
    book.setFormula(2, 0, "A1+A2");
    book.setText(0, 1, "Apples");
    book.setFormula(2, 1, "A3*10");
    File file = File.createTempFile("view", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    return view;
  }

  /**
   * The number of the cell of the component's book, read under the book's engine lock as the
   * engine is read.
   */
  private static double number(SpreadsheetView view, int row, int col) {
    EngineContext context = view.getWorkbook().getContext();
    context.lock();
    try {
      return view.getWorkbook().getSheetAt(0).getNumber(row, col);
    } finally {
      context.unlock();
    }
  }

  private static boolean inked(BufferedImage image) {
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if (image.getRGB(x, y) != Color.WHITE.getRGB())
          return true;
    return false;
  }

  @Test
  public void viewOpensAnXlsbFile() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Plum");
    book.setNumber(1, 0, 4.5);
    book.setFormula(2, 0, "A2*2");
    File file = File.createTempFile("view", ".xlsb");
    file.deleteOnExit();
    book.writeXLSB(file.getPath());
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    assertEquals("Plum", view.getWorkbook().getSheetAt(0).getText(0, 0));
    assertEquals(9, number(view, 2, 0), 0);
  }

  @Test
  public void viewOpensAnXlsxFileWithItsRowsAndColumns() throws Exception {
    SpreadsheetView view = openedView();
    assertEquals("Apples", view.getWorkbook().getSheetAt(0).getText(0, 1));
    assertEquals(70, number(view, 2, 1), 0);
    assertEquals(3, view.getRowCount());
    assertEquals(2, view.getColCount());
  }

  @Test
  public void typingEntersTheActiveCell() throws Exception {
    SpreadsheetView view = openedView();
    view.selectCell(0, 0);
    view.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '9'));
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    assertEquals(9, number(view, 0, 0), 0);
    assertEquals(13, number(view, 2, 0), 0);
  }

  /**
   * A key pressed in the component or in its cell editor, as the component's window hands it on:
   * the key listeners first, then the key bindings of the component where no listener used it.
   */
  private static void press(Component target, int key, char keyChar) {
    KeyEvent event = new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, key, keyChar);
    for (KeyListener listener : target.getKeyListeners())
      listener.keyPressed(event);
    SwingUtilities.processKeyBindings(event);
  }

  private static void type(SpreadsheetView view, String text) {
    for (char c : text.toCharArray())
      view.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
  }

  @Test
  public void typedEntriesKeepTheirCharactersAndKeys() throws Exception {
    SpreadsheetView view = openedView();
    view.selectCell(4, 0);
    type(view, "2/29/2024");
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals(45351, number(view, 4, 0), 0);

    view.selectCell(5, 0);
    type(view, "abcdef");
    press(view.getComponent(0), KeyEvent.VK_BACK_SPACE, '\b');
    press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    assertEquals("abcde", view.getWorkbook().getSheetAt(0).getText(5, 0));

    view.selectCell(0, 1);
    type(view, "Pears");
    press(view, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    assertEquals(0, view.getComponentCount());
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals("Apples", view.getWorkbook().getSheetAt(0).getText(0, 1));
  }

  /**
   * "=" typed beside a pivot table, then the arrow keys onto one of its sums: the formula looks the
   * sum up by the data field and the items of its row and column, and Enter puts it in the cell.
   */
  @Test
  public void pickingAPivotCellWritesALookupOfItsItems() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    String[][] sales = {{"Region", "Product"}, {"Lima", "Tea"}, {"Oslo", "Coffee"}, {"Oslo", "Tea"}};
    for (int r = 0; r < sales.length; r++) {
      book.setText(0, r, 0, sales[r][0]);
      book.setText(0, r, 1, sales[r][1]);
    }
    book.setText(0, 0, 2, "Amount");
    book.setNumber(0, 1, 2, 3);
    book.setNumber(0, 2, 2, 8);
    book.setNumber(0, 3, 2, 6);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:C4", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    File file = File.createTempFile("pivot", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    view.getView().showSheet(1);
    view.selectCell(5, 6);
    type(view, "=");
    for (int i = 0; i < 3; i++)
      press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals("=GETPIVOTDATA(\"Amount\",$B$3,\"Region\",\"Oslo\",\"Product\",\"Tea\")",
        view.getWorkbook().getSheetAt(1).getEntry(5, 6));
  }

  /**
   * The same pick on a table read back with two row fields and two data fields: a line that
   * repeats its region in the file still names it, and the lookup names the data field picked.
   */
  @Test
  public void pickingALoadedPivotCellNamesTheRepeatedItemAndItsDataField() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    String[][] sales = {{"Region", "City", "Product"}, {"North", "Bergen", "Tea"}, {"North", "Oslo", "Coffee"}, {"South", "Lima", "Tea"}};
    for (int r = 0; r < sales.length; r++)
      for (int c = 0; c < 3; c++)
        book.setText(0, r, c, sales[r][c]);
    book.setText(0, 0, 3, "Amount");
    for (int r = 1; r < sales.length; r++)
      book.setNumber(0, r, 3, r * 4);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:D4", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("City", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.refresh();
    File file = File.createTempFile("pivot", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    view.getView().showSheet(1);
    // one step onto the table, the first pick: Oslo's line in the last column, the total count
    view.selectCell(6, 9);
    type(view, "=");
    press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals("=GETPIVOTDATA(\"Count of Amount\",$B$3,\"Region\",\"North\",\"City\",\"Oslo\")",
        view.getWorkbook().getSheetAt(1).getEntry(6, 9));
  }

  /**
   * The same pick on the table of an .xls file, which keeps the lines of its axes in the file.
   */
  @Test
  public void pickingAPivotCellOfAnXlsFileNamesItsItems() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    String[][] sales = {{"Region", "City", "Product"}, {"North", "Bergen", "Tea"}, {"North", "Oslo", "Coffee"}, {"South", "Lima", "Tea"}};
    for (int r = 0; r < sales.length; r++)
      for (int c = 0; c < 3; c++)
        book.setText(0, r, c, sales[r][c]);
    book.setText(0, 0, 3, "Amount");
    for (int r = 1; r < sales.length; r++)
      book.setNumber(0, r, 3, r * 4);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:D4", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row));
    pivot.addField("City", pivot.getArea(BookPivotRange.row));
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.refresh();
    File file = File.createTempFile("pivot", ".xls");
    file.deleteOnExit();
    book.write(file.getPath());
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    view.getView().showSheet(1);
    view.selectCell(6, 9);
    type(view, "=");
    press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals("=GETPIVOTDATA(\"Count of Amount\",$B$3,\"Region\",\"North\",\"City\",\"Oslo\")",
        view.getWorkbook().getSheetAt(1).getEntry(6, 9));
  }

  /**
   * A pick as the user makes it in the view on a table of the file: "=" at (row, col), one step
   * left, Enter; the entry the cell then holds.
   */
  private static String pickLeftOf(File file, int row, int col) throws Exception {
    SpreadsheetView view = new SpreadsheetView();
    view.open(file.getPath());
    view.getView().showSheet(1);
    view.selectCell(row, col);
    type(view, "=");
    press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_ENTER, '\n');
    return view.getWorkbook().getSheetAt(1).getEntry(row, col);
  }

  private static BookPivotRange citySales(WorkBook book) throws Exception {
    book.setNumSheets(2);
    String[][] sales = {{"Region", "City", "Product"}, {"North", "Bergen", "Tea"}, {"North", "Oslo", "Coffee"}, {"South", "Lima", "Tea"}};
    for (int r = 0; r < sales.length; r++)
      for (int c = 0; c < 3; c++)
        book.setText(0, r, c, sales[r][c]);
    book.setText(0, 0, 3, "Amount");
    for (int r = 1; r < sales.length; r++)
      book.setNumber(0, r, 3, r * 4);
    BookPivotRange pivot = book.addPivotRange("SHEET1!A1:D4", "SHEET2!B3");
    pivot.addField("Region", pivot.getArea(BookPivotRange.row)).setLayout(false, true, false);
    pivot.addField("City", pivot.getArea(BookPivotRange.row));
    return pivot;
  }

  /**
   * A table with no column field and one data field, just read: its data area is there before
   * any refresh, so a pick names its items.
   */
  @Test
  public void pickingALoadedPivotWithNoColumnFieldNamesItsItems() throws Exception {
    WorkBook book = new WorkBook();
    BookPivotRange pivot = citySales(book);
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.refresh();
    File file = File.createTempFile("pivot", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    // North's header line, then Bergen's sum in D5
    assertEquals("=GETPIVOTDATA(\"Amount\",$B$3,\"Region\",\"North\",\"City\",\"Bergen\")", pickLeftOf(file, 4, 4));
  }

  /**
   * With the data fields on rows, a region's outline header line above its cities holds no data
   * field: its empty value cell is picked as a plain reference.
   */
  @Test
  public void pickingTheHeaderLineOfDataOnRowsGivesAReference() throws Exception {
    WorkBook book = new WorkBook();
    BookPivotRange pivot = citySales(book);
    pivot.addField("Product", pivot.getArea(BookPivotRange.column));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data));
    pivot.addField("Amount", pivot.getArea(BookPivotRange.data)).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Amount");
    pivot.setDataOnRow(true);
    pivot.refresh();
    File file = File.createTempFile("pivot", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    // the grand total column of North's header line, F5
    assertEquals("=F5", pickLeftOf(file, 4, 6));
  }

  @Test
  public void deleteKeyClearsTheCellOfTheBook() throws Exception {
    SpreadsheetView view = openedView();
    view.selectCell(0, 1);
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
    assertEquals("", view.getWorkbook().getSheetAt(0).getText(0, 1));
  }

  @Test
  public void linkToTheOpenBookByItsNameReloadsItFromItsFolder() throws Exception {
    SpreadsheetView view = openedView();
    EngineContext context = view.getWorkbook().getContext();
    context.lock();
    try {
      view.getWorkbook().getSheetAt(0).setNumber(0, 0, 99);
    } finally {
      context.unlock();
    }
    view.handler.handleLink(new File(view.getSheet().getFileName()).getName(), -1);
    assertEquals(3, number(view, 0, 0), 0);
  }

  @Test
  public void componentPaintsItsSheet() throws Exception {
    SpreadsheetView view = openedView();
    view.setSize(200, 100);
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    view.paint(g);
    g.dispose();
    assertTrue("nothing was painted", inked(image));
  }

  @Test
  public void viewPaintsItsSheet() throws Exception {
    SpreadsheetView view = new SpreadsheetView();
    assertNotNull(view.getSheet());
    view.selectCell(2, 3);
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    view.paintTo(g, 0, 0, 200, 100, 100, 96, null, 200, 100, 0, 0, 1);
    g.dispose();
    boolean drawn = false;
    for (int x = 0; x < 200 && !drawn; x++)
      for (int y = 0; y < 100 && !drawn; y++)
        drawn = image.getRGB(x, y) != Color.WHITE.getRGB();
    assertTrue("nothing was painted", drawn);
  }

  private static String selection(SpreadsheetView view) {
    Range range = view.getView().getSelection();
    return range.getFirstRow() + "," + range.getFirstCol() + ":" + range.getLastRow() + "," + range.getLastCol();
  }

  private static PaneLayout pane(SpreadsheetView view, int pane) {
    PaneLayout layout = new PaneLayout();
    view.getView().layoutPane(pane, layout);
    return layout;
  }

  private static SpreadsheetView openIn(SpreadsheetView view, WorkBook book) throws Exception {
    File file = File.createTempFile("view", ".xlsx");
    file.deleteOnExit();
    book.writeXLSX(file.getPath());
    view.open(file.getPath());
    return view;
  }

  @Test
  public void openedFileShowsItsFrozenPanesAndSelection() throws Exception {
    SpreadsheetView view = new SpreadsheetView();
    view.setSize(600, 400);
    openIn(view, new WorkBook());
    view.selectCell(20, 5);
    WorkBook book = new WorkBook();
    book.freezePanes(0, 0, 4, 2, false);
    book.setSelection(30, 10, 30, 10);
    openIn(view, book);
    assertEquals("30,10:30,10", selection(view));
    // rows 1-4 and columns A-B stay at the top left, the rest scrolls from C5 on
    assertEquals(0, pane(view, 3).rows.first);
    assertEquals(0, pane(view, 3).columns.first);
    assertEquals(3, pane(view, 3).rows.getLastVisible());
    assertEquals(4, pane(view, 0).rows.first);
    assertEquals(2, pane(view, 0).columns.first);
    assertEquals(pane(view, 3).bounds.right, pane(view, 0).bounds.left);
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_HOME,
        KeyEvent.CHAR_UNDEFINED));
    assertEquals("4,2:4,2", selection(view));
  }

  private static void ctrl(SpreadsheetView view, int key) {
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED));
  }

  @Test
  public void eachSheetShowsItsOwnPlaceAndActiveCell() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    book.setText(0, 76, 22, "far");
    book.setNumber(1, 11, 4, 12);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    ctrl(view, KeyEvent.VK_END);
    int firstRow = pane(view, 3).rows.first;
    ctrl(view, KeyEvent.VK_PAGE_DOWN);
    assertEquals(1, view.getView().getShownSheet().getSheetNumber());
    assertEquals("0,0:0,0", selection(view));
    assertEquals(0, pane(view, 3).rows.first);
    assertEquals(0, pane(view, 3).columns.first);
    ctrl(view, KeyEvent.VK_PAGE_UP);
    assertEquals("76,22:76,22", selection(view));
    assertEquals(firstRow, pane(view, 3).rows.first);
  }

  /**
   * A press in the top-left pane of a split that is not frozen selects the cell there and leaves
   * the bottom-right pane where it was; a cell that pane does not show still scrolls into view. A
   * step down then moves within the top-left pane, which shows the cell, and the bottom-right pane
   * stays.
   */
  @Test
  public void pressInASplitPaneSelectsInThatPane() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(59, 11, "last");
    book.freezePanes(0, 0, 5, 2, true);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    PaneLayout topLeft = pane(view, 3);
    MouseEvent press = new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, topLeft.columns.startOf(2) - 4,
        topLeft.rows.startOf(2) - 4, 1, false);
    for (MouseListener listener : view.getMouseListeners())
      listener.mousePressed(press);
    ctrl(view, KeyEvent.VK_END);
    int firstRow = pane(view, 0).rows.first;
    assertTrue(pane(view, 0).rows.getLastVisible() >= 59);
    for (MouseListener listener : view.getMouseListeners())
      listener.mousePressed(press);
    assertEquals("1,1:1,1", selection(view));
    assertEquals(firstRow, pane(view, 0).rows.first);
    int firstCol = pane(view, 0).columns.first;
    press(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    assertEquals("2,1:2,1", selection(view));
    assertEquals(firstRow, pane(view, 0).rows.first);
    assertEquals(firstCol, pane(view, 0).columns.first);
  }

  /**
   * After a press and a step down in the bottom-right pane of a split, the active cell is painted
   * outlined, not filled as the cells of a wider selection are; the split line parts the panes.
   */
  @Test
  public void activeCellOfASplitPaneIsNotFilled() throws Exception {
    WorkBook book = new WorkBook();
    book.freezePanes(0, 0, 5, 2, true);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    PaneLayout layout = pane(view, 0);
    int row = layout.rows.first + 2;
    int col = layout.columns.first + 1;
    MouseEvent press = new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, layout.columns.startOf(col + 1) - 4,
        layout.rows.startOf(row + 1) - 4, 1, false);
    for (MouseListener listener : view.getMouseListeners())
      listener.mousePressed(press);
    press(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    assertEquals((row + 1) + "," + col + ":" + (row + 1) + "," + col, selection(view));
    BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    view.paint(g);
    g.dispose();
    layout = pane(view, 0);
    int x = (layout.columns.startOf(col) + layout.columns.startOf(col + 1)) / 2;
    int y = (layout.rows.startOf(row + 1) + layout.rows.startOf(row + 2)) / 2;
    assertEquals(Color.WHITE.getRGB(), image.getRGB(x, y));
    assertEquals(Color.DARK_GRAY.getRGB(), image.getRGB(layout.bounds.left, y));
  }

  @Test
  public void ctrlEndGoesToTheLastCellOfTheSheet() throws Exception {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "first");
    book.setText(59, 19, "last");
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_END,
        KeyEvent.CHAR_UNDEFINED));
    assertEquals("59,19:59,19", selection(view));
  }

  /**
   * Ctrl and an arrow go to the end of the block of values, across empty cells to the next value,
   * or to the last row or column of the sheet where no value follows.
   */
  @Test
  public void ctrlArrowsGoToTheEdgeOfTheValues() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(3, 0, 2);
    book.setNumber(3, 1, 3);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    view.selectCell(0, 0);
    ctrl(view, KeyEvent.VK_DOWN);
    assertEquals("3,0:3,0", selection(view));
    ctrl(view, KeyEvent.VK_RIGHT);
    assertEquals("3,1:3,1", selection(view));
    ctrl(view, KeyEvent.VK_DOWN);
    assertEquals("1048575,1:1048575,1", selection(view));
    ctrl(view, KeyEvent.VK_UP);
    assertEquals("3,1:3,1", selection(view));
    ctrl(view, KeyEvent.VK_RIGHT);
    assertEquals("3,16383:3,16383", selection(view));
    ctrl(view, KeyEvent.VK_LEFT);
    assertEquals("3,1:3,1", selection(view));
  }

  /**
   * A press inside C3 of a view at 200% selects C3, and the selection is painted where the press
   * was; a drag from there to D5 selects C3:D5.
   */
  @Test
  public void zoomedViewPaintsAndSelectsTheCellUnderTheMouse() throws Exception {
    WorkBook book = new WorkBook();
    book.setViewScale(200);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    PaneLayout layout = pane(view, 3);
    int x = layout.columns.startOf(3) - 4;
    int y = layout.rows.startOf(3) - 4;
    for (MouseListener listener : view.getMouseListeners())
      listener.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    assertEquals("2,2:2,2", selection(view));
    BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    view.paint(g);
    g.dispose();
    // the heading of the column pressed in is marked, that of B beside it not
    assertTrue("C is not painted as selected", image.getRGB(x, 4) != image.getRGB(layout.columns.startOf(2) - 4, 4));
    MouseEvent drag = new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
        layout.columns.startOf(3) + 4, layout.rows.startOf(5) - 4, 0, false);
    for (java.awt.event.MouseMotionListener listener : view.getMouseMotionListeners())
      listener.mouseDragged(drag);
    assertEquals("2,2:4,3", selection(view));
  }

  /**
   * Rows 2-5 and columns C-D grouped: the outline bars, a button for each level and one for the
   * top, come before the headings, so A1 starts 30 pixels further on; a book that hides its
   * outline symbols shows none.
   */
  @Test
  public void groupedRowsAndColumnsShowTheirOutlineBars() throws Exception {
    SpreadsheetView plain = openIn(new SpreadsheetView(), new WorkBook());
    plain.setSize(600, 400);
    WorkBook book = new WorkBook();
    book.setRowOutlineLevel(1, 4, 1, false);
    book.setColOutlineLevel(2, 3, 1, false);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    assertEquals(pane(plain, 3).columns.startOf(0) + 30, pane(view, 3).columns.startOf(0));
    assertEquals(pane(plain, 3).rows.startOf(0) + 30, pane(view, 3).rows.startOf(0));
    book.setShowOutlines(false);
    openIn(view, book);
    assertEquals(pane(plain, 3).columns.startOf(0), pane(view, 3).columns.startOf(0));
  }

  /**
   * On a protected sheet typing into the locked A1 opens no editor and enters nothing; the
   * unlocked A2 takes an entry.
   */
  @Test
  public void lockedCellOfAProtectedSheetTakesNoEntry() throws Exception {
    WorkBook book = new WorkBook();
    RangeStyle style = book.getRangeStyle(1, 0, 1, 0);
    style.setLocked(false);
    book.setRangeStyle(style, 1, 0, 1, 0);
    book.setSheetProtected(0, WorkBook.sheetProtectionAllowDefault, "pw");
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.selectCell(0, 0);
    type(view, "55");
    assertEquals(0, view.getComponentCount());
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals("", view.getWorkbook().getSheetAt(0).getEntry(0, 0));
    view.selectCell(1, 0);
    type(view, "77");
    press(view, KeyEvent.VK_ENTER, '\n');
    assertEquals(77, number(view, 1, 0), 0);
  }

  @Test
  public void arrowKeysStepOverHiddenRowsAndColumns() throws Exception {
    WorkBook book = new WorkBook();
    book.setColHidden(1, true);
    book.setRowHidden(2, true);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    view.selectCell(0, 0);
    press(view, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    assertEquals("3,2:3,2", selection(view));
    press(view, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    assertEquals("1,0:1,0", selection(view));
  }

  /**
   * Shift and an arrow extend the selection from the active cell, with Ctrl to the edge of the
   * values; an arrow stops at the last row and column of the sheet.
   */
  @Test
  public void arrowKeysExtendWithShiftAndStopAtTheSheetEdge() throws Exception {
    WorkBook book = new WorkBook();
    book.setNumber(2, 4, 1);
    SpreadsheetView view = openIn(new SpreadsheetView(), book);
    view.setSize(600, 400);
    view.selectCell(1, 1);
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN,
        KeyEvent.CHAR_UNDEFINED));
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT,
        KeyEvent.CHAR_UNDEFINED));
    assertEquals("1,1:2,2", selection(view));
    view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0,
        InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
    assertEquals("1,1:2,4", selection(view));
    assertEquals(1, view.getView().getCellSelection().activeCell.getRow());
    view.selectCell(1048575, 16383);
    press(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    press(view, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    assertEquals("1048575,16383:1048575,16383", selection(view));
  }

  private static void pressAt(SpreadsheetView view, int x, int y) {
    for (MouseListener listener : view.getMouseListeners())
      listener.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
  }

  @Test
  public void pressOnAHeadingSelectsItsWholeColumnOrRow() throws Exception {
    SpreadsheetView view = openIn(new SpreadsheetView(), new WorkBook());
    view.setSize(600, 400);
    PaneLayout layout = pane(view, 3);
    pressAt(view, layout.columns.startOf(2) - 4, layout.rows.cellStart - 4);
    assertEquals("0,1:1048575,1", selection(view));
    pressAt(view, layout.columns.cellStart - 4, layout.rows.startOf(2) - 4);
    assertEquals("1,0:1,16383", selection(view));
  }
}
