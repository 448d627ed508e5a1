package com.selnotia.ss;

import com.selnotia.BaseComponent;
import com.selnotia.graphics.Range;
import com.selnotia.input.InputController;
import com.selnotia.spreadsheet.CellEditController;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CellSelection;
import com.selnotia.spreadsheet.EditSession;
import com.selnotia.spreadsheet.LineLayout;
import com.selnotia.spreadsheet.PaneLayout;
import com.selnotia.spreadsheet.Sheet2;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetSelection;
import com.selnotia.spreadsheet.ViewOptions;
import com.selnotia.spreadsheet.WorkbookView;
import com.selnotia.text.RichTextRuns;
import com.selnotia.ui.Widget;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SheetException;
import com.selnotia.util.XlsException;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The window of a spreadsheet component as its cell edit controller sees it: the component's
 * sheet model, with the panes of the sheet's view and its cell selection, over the workbook the
 * component shows. The keys and mouse presses of the component go to the controller through it,
 * the editor of a cell is laid over the component, and an entry goes into the active cell of the
 * workbook.
 */
public class SheetWindow extends WorkbookView implements SheetSelection, WorkbookView.EntryBar
{
	private final BaseComponent owner;
	private final Book editor;
	private final SheetModel view;
	private final CellEditController controller;
	private final PaneLayout[] layouts = { new PaneLayout(), new PaneLayout(), new PaneLayout(), new PaneLayout() };
	private InputEvent lastEvent;
	private int mouseX;
	private int mouseY;
	private EditSession editTarget;

	/**
	 * @param owner the component the window shows the sheet in
	 * @param editor the component's book, with the sheet model that shows the sheet
	 */
	public SheetWindow(BaseComponent owner, Book editor)
	{
		this.owner = owner;
		this.editor = editor;
		this.view = editor.getModel();
		this.model = new Sheet2(null, null);
		this.model.setDocument(view.getWorkbook());
		this.controller = new CellEditController(this);
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				SheetWindow.this.mousePressed(event);
			}

			@Override
			public void mouseDragged(MouseEvent event)
			{
				SheetWindow.this.mouseDragged(event);
			}
		};
		owner.addMouseListener(mouse);
		owner.addMouseMotionListener(mouse);
	}

	/**
	 * A key was pressed in the component: the controller takes it; a key it uses is consumed.
	 */
	public void keyPressed(KeyEvent event)
	{
		lastEvent = event;
		if (controller.onKeyPressed(null, event.getKeyCode()))
			event.consume();
	}

	public void keyTyped(KeyEvent event)
	{
		lastEvent = event;
		if (controller.onKeyTyped(null, event.getKeyChar()))
			event.consume();
	}

	/**
	 * A press over a cell selects the cell, in the pane pressed in where the panes are split and
	 * not frozen, and a press on a column or row heading the whole column or row; the controller
	 * then takes the press. A second press of a double-click begins the edit of the cell as F2
	 * does.
	 */
	void mousePressed(MouseEvent event)
	{
		lastEvent = event;
		mouseX = event.getX();
		mouseY = event.getY();
		owner.requestFocusInWindow();
		CellRef cell = new CellRef();
		int pane = paneAt(mouseX, mouseY);
		if (pane >= 0)
			getPaneLayout(pane, 0).hitTest(mouseX, mouseY, cell, false, false);
		if (pane >= 0 && !view.hasFrozenPanes())
			activatePane(pane, false);
		if (pane >= 0 && cell.row >= 0 && cell.col >= 0)
			select(cell.row, cell.col, cell.row, cell.col, cell.row, cell.col, cell.row, cell.col, false);
		else if (pane >= 0 && (cell.col >= 0 || cell.row >= 0))
		{
			SheetImpl sheet = view.getWorkbook().getSheetAt(view.getShownSheet().getSheetNumber());
			int lastRow = sheet.rowInfo.getMaxIndex();
			int lastCol = sheet.colInfo.getMaxIndex();
			if (cell.col >= 0)
				select(0, cell.col, lastRow, cell.col, 0, cell.col, lastRow, cell.col, false);
			else
				select(cell.row, 0, cell.row, lastCol, cell.row, 0, cell.row, lastCol, false);
		}
		controller.onMousePressed(null, mouseX, mouseY);
		if (event.getClickCount() == 2 && pane >= 0 && cell.row >= 0 && cell.col >= 0)
			controller.onKeyPressed(null, KeyEvent.VK_F2);
	}

	/**
	 * A drag extends the selection from its active cell to the cell under the mouse.
	 */
	void mouseDragged(MouseEvent event)
	{
		lastEvent = event;
		mouseX = event.getX();
		mouseY = event.getY();
		int pane = paneAt(mouseX, mouseY);
		if (pane < 0)
			return;
		CellRef cell = new CellRef();
		getPaneLayout(pane, 0).hitTest(mouseX, mouseY, cell, true, true);
		select(cell.row, cell.col, cell.row, cell.col, getActiveRow(), getActiveCol(), cell.row, cell.col, true);
	}

	// ─── the book and its sheets ───

	/**
	 * The sheets of the book as the controller sees them, one for each sheet of the workbook: the
	 * range that a sheet uses and the last cell of each of its rows are those of the workbook's
	 * sheet.
	 */
	private void syncSheets()
	{
		while (model.getSheetCount() < view.getWorkbook().getSheetCount())
			model.addSheet(new SheetDrawing(model, model.getSheetCount())
			{
				@Override
				public void getUsedRange(CellRange3 range)
				{
					CellRange2 used = new CellRange2();
					view.getWorkbook().getSheetAt(getSheetNumber()).getBounds(used);
					if (used.getLastRow() < 0)
						range.set(-1, -1, -1, -1);
					else
						range.set(used.getFirstRow(), used.getFirstCol(), used.getLastRow(), used.getLastCol());
				}

				@Override
				public int getLastColForRow(int row)
				{
					return view.getWorkbook().getSheetAt(getSheetNumber()).getLastColForRow(row);
				}

				@Override
				protected boolean hasValue(int row, int col)
				{
					CellRecord cell = view.getWorkbook().getSheetAt(getSheetNumber()).getCell(row, col);
					return cell != null && !cell.isEmpty();
				}

				@Override
				protected int getMaxIndex(boolean rows)
				{
					SheetImpl sheet = view.getWorkbook().getSheetAt(getSheetNumber());
					return (rows ? sheet.rowInfo : sheet.colInfo).getMaxIndex();
				}

				@Override
				public boolean isProtected()
				{
					return view.getWorkbook().getSheetAt(getSheetNumber()).isProtected();
				}

				/**
				 * The format of a cell without one, locked as the workbook's cell is.
				 */
				@Override
				public CellFormat getTmpFormat(int row, int col, int slot)
				{
					CellFormat format = new CellFormat();
					format.copy(super.getTmpFormat(row, col, slot), null);
					format.locked = view.getWorkbook().getSheetAt(getSheetNumber()).isCellLocked(row, col);
					return format;
				}
			});
	}

	private int getActiveSheetNumber()
	{
		return view.getShownSheet().getSheetNumber();
	}

	@Override
	public Sheet2 getBookModel()
	{
		syncSheets();
		return model;
	}

	@Override
	public SheetDrawing getActiveWorksheet()
	{
		syncSheets();
		return model.getSheet(getActiveSheetNumber());
	}

	@Override
	public void setActiveSheet(SheetDrawing sheet)
	{
		view.showSheet(sheet.getSheetNumber());
	}

	@Override
	public SheetSelection getSheetSelection()
	{
		return this;
	}

	@Override
	public int getSelectedSheetCount()
	{
		return 1;
	}

	public boolean isSelected(int sheetIndex)
	{
		return sheetIndex == getActiveSheetNumber();
	}

	public boolean isMultiSelect()
	{
		return false;
	}

	public boolean[] getSelectionState()
	{
		boolean[] state = new boolean[view.getWorkbook().getSheetCount()];
		state[getActiveSheetNumber()] = true;
		return state;
	}

	public void setSelectionState(boolean[] state)
	{
		for (int i = 0; i < state.length; i++)
		{
			if (state[i])
			{
				if (i != getActiveSheetNumber())
					view.showSheet(i);
				return;
			}
		}
	}

	// ─── the selection ───

	@Override
	public ViewOptions getViewOptions()
	{
		return view;
	}

	@Override
	public CellSelection getCurrentSelection()
	{
		return view.getCellSelection();
	}

	@Override
	public int getActiveRow()
	{
		return view.getCellSelection().activeCell.getRow();
	}

	@Override
	public int getActiveCol()
	{
		return view.getCellSelection().activeCell.getCol();
	}

	@Override
	public void selectionChanged()
	{
		CellPosition cell = view.getCellSelection().activeCell;
		view.scrollToCell(cell.getRow(), cell.getCol(), false);
		view.showCellSelection();
	}

	/**
	 * Moves the selection and hands it to the controller: a formula being written takes the
	 * selected cells as a reference; any other edit that runs goes into its cell, and a refused
	 * entry keeps the selection at that cell.
	 */
	@Override
	public boolean select(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
			int extentRow, int extentCol, boolean keepAnchor)
	{
		CellSelection selection = view.getCellSelection();
		if (!keepAnchor)
		{
			selection.activeCell.setRow(activeRow);
			selection.activeCell.setColumn(activeCol);
		}
		selection.setExtent(extentRow, extentCol);
		controller.buildFormulaFromSelection();
		selectionChanged();
		return true;
	}

	// ─── the controller, the focus and the state of the window ───

	@Override
	public InputController getController()
	{
		return controller;
	}

	@Override
	public boolean isActive()
	{
		Window window = SwingUtilities.getWindowAncestor(owner);
		return window != null && window.isActive();
	}

	@Override
	public boolean hasInputFocus()
	{
		Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return focused != null && SwingUtilities.isDescendingFrom(focused, owner);
	}

	@Override
	public void requestFocus()
	{
		owner.requestFocusInWindow();
	}

	@Override
	public boolean isReadOnly()
	{
		return !editor.canEdit();
	}

	@Override
	public Future<?> getBackgroundTask()
	{
		return null;
	}

	@Override
	public void setEditTarget(EditSession session)
	{
		editTarget = session;
	}

	/**
	 * The edit that the window shows; null when no edit runs.
	 */
	public EditSession getEditTarget()
	{
		return editTarget;
	}

	@Override
	public void prepareEditing()
	{
		scrollIntoView(getActivePane(), getActiveRow(), getActiveCol());
	}

	// ─── the pane ───

	/**
	 * The pane that shows the active cell.
	 */
	@Override
	public int getActivePane()
	{
		return view.getPaneIndex(getActiveRow(), getActiveCol());
	}

	@Override
	public boolean hasPane(int pane)
	{
		return view.hasPane(pane);
	}

	@Override
	public void activatePane(int pane, boolean focus)
	{
		view.setActivePane(pane);
		if (focus)
			requestFocus();
	}

	@Override
	public int paneAt(int x, int y)
	{
		for (int pane = 3; pane >= 0; pane--)
		{
			if (hasPane(pane) && getPaneLayout(pane, 0).bounds.containsPoint(x, y))
				return pane;
		}
		return -1;
	}

	@Override
	public PaneLayout getPaneLayout(int pane, int flags)
	{
		view.layoutPane(pane, layouts[pane]);
		return layouts[pane];
	}

	@Override
	public LineLayout getRowHeaders()
	{
		return layouts[getActivePane()].rowLayout;
	}

	@Override
	public LineLayout getColumnHeaders()
	{
		return layouts[getActivePane()].colLayout;
	}

	@Override
	public int getCellBounds(int firstRow, int firstCol, int lastRow, int lastCol, Range bounds)
	{
		PaneLayout pane = getPaneLayout(view.getPaneIndex(firstRow, firstCol), 0);
		bounds.set(pane.columns.startOf(firstCol), pane.rows.startOf(firstRow), pane.columns.startOf(lastCol + 1),
				pane.rows.startOf(lastRow + 1));
		boolean shown = firstRow >= pane.rows.first && firstRow <= pane.rows.getLastVisible()
				&& firstCol >= pane.columns.first && firstCol <= pane.columns.getLastVisible();
		return shown ? 1 : 0;
	}

	@Override
	public int getFirstVisibleRow()
	{
		return getPaneLayout(getActivePane(), 0).rows.first;
	}

	@Override
	public int getFirstVisibleColumn()
	{
		return getPaneLayout(getActivePane(), 0).columns.first;
	}

	@Override
	public void scrollToRow(int row)
	{
		view.scrollTo(row, getPaneLayout(view.getScrollPane(), 0).columns.first);
	}

	@Override
	public void scrollToColumn(int col)
	{
		view.scrollTo(getPaneLayout(view.getScrollPane(), 0).rows.first, col);
	}

	@Override
	public void scrollIntoView(int pane, int row, int col)
	{
		view.scrollToCell(row, col, true);
	}

	@Override
	public void scrollBy(boolean vertical, boolean toEdge, int direction, int amount, boolean update)
	{
		PaneLayout pane = getPaneLayout(view.getScrollPane(), 0);
		PaneLayout.Axis axis = vertical ? pane.rows : pane.columns;
		boolean back = direction == 1 || direction == 3;
		int step = Math.max(amount, 1) * (direction >= 2 ? Math.max(axis.getLastVisible() - axis.first, 1) : 1);
		int first = toEdge ? (back ? 0 : axis.lastIndex) : axis.first + (back ? -step : step);
		if (vertical)
			view.scrollTo(first, pane.columns.first);
		else
			view.scrollTo(pane.rows.first, first);
	}

	// ─── overlays, questions and painting ───

	@Override
	public void addOverlay(Component component, boolean focusable, int layer)
	{
		component.setFocusable(focusable);
		owner.add(component, 0);
		owner.revalidate();
	}

	@Override
	public void removeOverlay(Component component, boolean repaint)
	{
		owner.remove(component);
		if (repaint)
			view.repaint();
	}

	@Override
	public int confirm(String message, String caption, short buttons)
	{
		if (GraphicsEnvironment.isHeadless())
			return 0;
		int answer = JOptionPane.showConfirmDialog(owner, message, caption, JOptionPane.YES_NO_OPTION);
		return answer == JOptionPane.YES_OPTION ? 4 : 0;
	}

	@Override
	public void reportError(SheetException error)
	{
		showMessage(error.getMessage());
	}

	@Override
	public void beginUpdate()
	{
		view.lockUpdates();
	}

	@Override
	public void endUpdate()
	{
		view.unlockUpdates();
		view.repaint();
	}

	@Override
	public void flushRepaint()
	{
		view.showCellSelection();
	}

	@Override
	public void scheduleUpdate()
	{
		view.repaint();
	}

	@Override
	public EntryBar getEntryBar()
	{
		return this;
	}

	// ─── the entry of the active cell ───

	/**
	 * The entry of the active cell as it is edited: a formula with its '='.
	 */
	public String getText() throws SheetException
	{
		return view.getShownSheet().getEntry(getActiveRow(), getActiveCol());
	}

	/**
	 * Enters the text into the active cell of the workbook, under the workbook's engine lock; the
	 * text of the cell has no font runs of its own.
	 */
	public int applyText(MutableCharBuffer text, RichTextRuns runs) throws SheetException
	{
		SheetImpl sheet = view.getShownSheet();
		EngineContext context = view.getWorkbook().getContext();
		context.lock();
		try
		{
			sheet.setEntry(getActiveRow(), getActiveCol(), text.toString());
		}
		catch (XlsException e)
		{
			throw new SheetException(e);
		}
		finally
		{
			context.unlock();
		}
		view.repaint();
		return 0;
	}

	// ─── the input of the window ───

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	/**
	 * The modifiers of the event being dispatched, or of the last event the window was given.
	 */
	public int getModifiers()
	{
		AWTEvent event = EventQueue.getCurrentEvent();
		if (event instanceof InputEvent)
			return ((InputEvent) event).getModifiersEx();
		return lastEvent != null ? lastEvent.getModifiersEx() : 0;
	}

	public boolean acceptsTyping()
	{
		return true;
	}

	public String showTextDialog(String caption, String text, int rows, int columns, int selectionStart,
			int selectionEnd)
	{
		if (GraphicsEnvironment.isHeadless())
			return null;
		JTextArea area = new JTextArea(text, rows, columns);
		area.select(selectionStart, selectionEnd);
		int answer = JOptionPane.showConfirmDialog(owner, new JScrollPane(area), caption, JOptionPane.OK_CANCEL_OPTION);
		return answer == JOptionPane.OK_OPTION ? area.getText() : null;
	}

	public void showMessage(String message)
	{
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(owner, message);
	}

	public void addWidget(Widget widget)
	{
		addOverlay(widget.getComponent(), true, 0);
	}

	public void removeWidget(Widget widget)
	{
		removeOverlay(widget.getComponent(), true);
	}
}
