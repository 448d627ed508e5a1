/*
 * Drives keyboard, mouse and focus input for a spreadsheet view: it moves and extends the cell
 * selection, switches panes and sheets, and opens, commits or cancels in-cell editing. Editing
 * runs through one lazily created EditSession. beginEdit stores the selection, sheet number and
 * sheet-selection state in that session and binds an EditField or drop-down. finishEdit later
 * restores that state before applyEditorValue writes the text through the entry bar or
 * RangeCommands. During formula entry, buildFormulaFromSelection and applyReferenceText insert and
 * rewrite references and keep their span in refStart and refEnd, while findHandler picks one of
 * the InputHandlers built in the constructor for each mouse gesture.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.DrawingListener;
import com.selnotia.drawing.RowSelector;
import com.selnotia.font.Font;
import com.selnotia.graphics.Range;
import com.selnotia.graphics.Rect;
import com.selnotia.input.InputController;
import com.selnotia.input.InputHandler;
import com.selnotia.ss.edit.FastEditHandler;
import com.selnotia.ss.pivot.ColumnSelector;
import com.selnotia.ss.pivot.BorderResolver;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ui.DropDownList;
import com.selnotia.ui.EditField;
import com.selnotia.ui.Widget;
import com.selnotia.ui.WidgetHost;
import com.selnotia.ui.WidgetListener;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CharRangeSet;
import com.selnotia.util.CompletionList;
import com.selnotia.util.Const;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.PropertyKey;
import com.selnotia.util.SheetException;
import com.selnotia.util.XlsException;
import com.selnotia.text.RichTextRuns;

import java.awt.Toolkit;

public class CellEditController extends InputController implements DrawingListener, WidgetListener, WidgetHost
{
	/**
	 * Bumps changeCount and then ends the edit without applying its text. Callers that sample
	 * changeCount before a commit, as the key 9 and key 10 paths in onKeyPressed do, see the
	 * difference and leave the cursor where it is.
	 */
	public void markChangedAndCommit( )
	{
		++this.changeCount;
		tryCommitEdit( false , false );
	}

	/**
	 * Holds a copy of the view's cell selection taken when the snapshot is built; instances come
	 * from createEditSnapshot.
	 */
	class EditSnapshot
	{
		private CellSelection selectionCopy;
		private boolean[] flags;
		private int index;
		private boolean dirty;
		private EditSnapshot( )
		{
			this.selectionCopy = new CellSelection( CellEditController.this.getView( ) );
		}

		@Override
		public String toString( )
		{
			return super.toString( );
		}
	}
	/**
	 * Property access is not supported here: this override and setProperty below throw
	 * UnsupportedOperationException for every key.
	 */
	@Override
	protected Mutable getProperty(PropertyKey key)
	{
		throw new UnsupportedOperationException();
	}
	@Override
	protected void setProperty(Const value, PropertyKey key)
	{
		throw new UnsupportedOperationException();
	}
	public void clearCopyRange( )
	{
		this.copyRange = null;
	}

	/**
	 * Clears the contents chosen by objectAction in every area of the current cell selection,
	 * using rangeAction as the range flags. Only the low three bits of objectAction are valid.
	 */
	public void applyCellOperation( short objectAction , short rangeAction ) throws SheetException
	{
		CellSelection selection = getView( ).getCellSelection( );
		// With none of the low three bits set, nothing is cleared directly. If areas are selected
		// the user is asked to confirm, and when confirm returns 4 the call repeats with
		// objectAction 7, which clears through the normal path.
		if ((objectAction & 7) == 0)
		{
			if (selection.getAreaCount( ) != 0)
			{
				if (this.book.confirm("ConfirmClearSelectedCells" ,
					"CaptionClearSelectedCells" , (short) 12) == 4)
					applyCellOperation((short) 7 , rangeAction);
				return;
			}
			return;
		}
		// A bit above the low three is rejected. For example 9 has bit 8 set and throws
		// InvalidArgument, while 6 passes.
		if ((objectAction & ~7) != 0)
		{
			throw new SheetException("InvalidArgument");
		}
		if (objectAction == 1)
		{
			rangeAction |= 0x4000;
		}
		// The flags are set once on the shared helper, so they apply to every area cleared in the
		// loop below.
		getRangeHelper( ).setFlags(rangeAction);
		for (int i = 0; i < selection.getAreaCount( ); ++i)
			getRangeHelper( ).clearArea(selection.getArea(i) , false , (short) 0 ,
				objectAction, true	);
	}

	/**
	 * Ends the current session and returns to the sheet, sheet selection and cell selection
	 * captured by beginEdit. Only then does it apply or drop the text. If applyEditorValue refuses
	 * the text, the session, editor and drop-down all stay open.
	 */
	private void finishEdit( boolean commit , boolean moveAfter )
	{
		if (this.activeSession != null)
		{
			this.book.flushRepaint( );
			if (this.activeSession == getEditSession( ))
			{
				// return to the sheet on which the edit was started
				if (getActiveSheet( ) != null
						&& (getActiveSheet( ).getSheetNumber( ) != this.editState.getSavedState( ).sheetNumber
							|| !equals(getSelection( ).getSelectionState( ) , this.editState.getSavedState( ).sheetState)))
				{
					getSelection( ).setSelectionState(this.editState.getSavedState( ).sheetState);
					// switching is true only while setActiveSheet runs. buildFormulaFromSelection
					// returns early on it, so this sheet change is not treated as the user
					// pointing at cells for a formula.
					this.editState.getSavedState( ).switching = true;
					this.book.setActiveSheet(getSheetCollection( ).getSheet(this.editState.getSavedState( ).sheetNumber));
					this.editState.getSavedState( ).switching = false;
				}
				// The saved selection is restored before the value is applied, so the text lands
				// in the cell where editing began even if pointing at cells moved the selection.
				getView( ).getCellSelection( ).assign(this.editState.getSavedState( ).selection , getFormats( ).getCopyContext( ));
				if (applyEditorValue(commit , moveAfter))
				{
					WorkbookView view = this.book;
					this.activeSession = null;
					view.setEditTarget(null);
					this.editState.setActive(false);
					this.editState.setFocusField(null);
					this.activeEditor = null;
					hideEditor( );
					this.book.requestFocus( );
					refreshView( );
				}
			}
			else
			{
				// Another session is current, so only the field is unbound and activeEditor
				// cleared; that session stays attached.
				bindEditor(null);
				this.activeEditor = null;
			}
		}
	}

	/**
	 * Passes commit to setBusyFlag and finishes the session if one is open. The result is true
	 * when no editor remains. After a commit, false means the text was refused and the editor is
	 * still bound; with no session open it simply reports whether an editor is bound.
	 */
	public boolean tryCommitEdit( boolean commit , boolean moveAfter )
	{
		if (this.activeSession != null)
		{
			setBusyFlag(commit);
			finishEdit(commit , moveAfter);
		}
		return this.activeEditor == null;
	}

	/**
	 * Always returns true. When the superclass does not take the focus, an EditField gets rebound
	 * while an edit is open or sends focus back to the book otherwise. Any other widget makes the
	 * open editor request focus again.
	 */
	@Override
	public boolean onFocus( Widget widget )
	{
		boolean handled = true;
		if (!super.onFocus(widget))
		{
			if (widget instanceof EditField)
			{
				if (isEditing( ))
					rebindEditor((EditField) widget);
				else
					this.book.requestFocus( );
			}
			else
				focusEditor( );
		}
		return handled;
	}

	/**
	 * Created on first use by getRangeHelper; use that getter rather than this field, which may
	 * still be null.
	 */
	transient RangeCommands rangeHelper;
	final transient WorkbookView book;
	transient InputHandler clipboardHandler;
	transient InputHandler dragHandler;
	transient InputHandler enterHandler;
	transient InputHandler tabHandler;
	transient InputHandler arrowHandler;
	transient InputHandler editKeyHandler;
	transient InputHandler deleteHandler;
	transient InputHandler fillHandler;
	transient InputHandler fastEditHandler;
	/**
	 * Scratch rectangle filled by getCellBounds in layoutEditor and fitEditorRect. It holds the
	 * last cell bounds computed, in book coordinates.
	 */
	transient Range viewState;
	/**
	 * Source range for pasteFormats. pasteFormats consumes it and clearCopyRange drops it.
	 */
	transient CellRange3 copyRange;
	/**
	 * Cell that was current when saveEditState ran; restoreEditState measures the cursor move from
	 * it.
	 */
	transient CellPosition lastCell;
	/**
	 * Set by markDirty and refreshView and cleared by flushPendingRefresh once the inline field
	 * has been resynced from the entry bar.
	 */
	transient boolean needsRefresh;
	/**
	 * editState is the one lazily created session; activeSession points at it only while an edit
	 * is open and is null otherwise. Code compares the two to tell this controller's own edit from
	 * another.
	 */
	transient EditSession editState;
	transient EditSession activeSession;
	/**
	 * The three flags below are written by saveEditState and read by restoreEditState. They carry
	 * the session's enterMode, its inline-field use and whether auto-completion should run across
	 * a cursor move.
	 */
	transient boolean savedWrapFlag;
	transient boolean savedLockFlag;
	transient boolean pendingFormulaFlag;
	/**
	 * Incremented by markChangedAndCommit. Code that commits reads it before and after to find out
	 * whether the commit also cancelled or changed the edit.
	 */
	transient int changeCount;
	/**
	 * Keeps the locked-cell warning in beginEdit from being shown again while reportError for that
	 * warning is still running.
	 */
	transient boolean lockReentryGuard;
	/**
	 * The field that currently receives keystrokes; isEditing and tryCommitEdit's result both
	 * depend on whether it is null.
	 */
	private EditField activeEditor;
	/**
	 * Localized function names looked up once by function-table id and reused for every pivot
	 * lookup formula.
	 */
	private transient String sumFuncName;
	private transient String avgFuncName;
	private transient String countFuncName;
	/**
	 * Pane cycles used by key 117. Forward from pane 0 visits 2, 3, 1 and then 0 again, and
	 * backward visits 1, 3, 2, 0. Each array inverts the other: tabForward[0] is 2 and
	 * tabBackward[2] is 0.
	 */
	final static transient int[] tabForward =
	{ 2 , 0 , 3 , 1};
	final static transient int[] tabBackward =
	{ 1 , 3 , 0 , 2};
	/**
	 * Bounds last given to the drop-down. fitEditorRect returns early when asked for exactly these
	 * bounds.
	 */
	private Rect visibleRect = new Rect( );
	private int savedRow = 0;
	private int savedCol = 0;
	/**
	 * The first cacheCount entries of cacheEntries are the live text filters consulted by
	 * cachesContain, hasExactCache and updateCaches.
	 */
	private int cacheCount;
	private TextFilter[] cacheEntries = new TextFilter[2];
	/**
	 * Shared scratch buffer, reused by pullEditorText and the merged-cell reference in
	 * buildFormulaFromSelection; its contents do not survive between calls.
	 */
	MutableCharBuffer tmpBuffer = new MutableCharBuffer( );
	private InputDelegate inputDelegate = new InputDelegate(this);

	/**
	 * Builds one instance of each mouse InputHandler up front so findHandler only has to test
	 * isApplicable on them. The marked refresh makes the first flushPendingRefresh resync the
	 * inline field.
	 */
	public CellEditController( WorkbookView workbook)
	{
		super(workbook);
		this.book = workbook;
		this.arrowHandler = new ArrowHandler(this);
		this.editKeyHandler = new EditKeyHandler(this);
		this.deleteHandler = new DeleteHandler(this , false);
		this.dragHandler = new DragHandler(this);
		this.enterHandler = new EnterHandler(this);
		this.tabHandler = new TabHandler(this);
		this.clipboardHandler = new ClipboardHandler(this);
		this.fillHandler = new FillHandler(this);
		this.fastEditHandler = new FastEditHandler(this);
		this.viewState = new Range( );
		this.lastCell = new CellPosition( );
		markDirty( );
	}

	public void markDirty( )
	{
		this.needsRefresh = true;
	}

	/**
	 * Lazy creation means the RangeCommands helper exists only once a range operation needs it;
	 * later calls return the same instance.
	 */
	public RangeCommands getRangeHelper( )
	{
		if (this.rangeHelper == null)
			this.rangeHelper = new RangeCommands(this);
		return this.rangeHelper;
	}

	/**
	 * Returns the same book model as getSheetCollection; callers use it for locale and copy
	 * contexts.
	 */
	public Sheet2 getFormats( )
	{
		return this.book.getBookModel( );
	}

	public SheetSelection getSelection( )
	{
		return this.book.getSheetSelection( );
	}

	public CellSet createCellSet( )
	{
		return new CellSet(getBook2( ).model);
	}

	public RowSelector createRowSelector( )
	{
		return new RowSelector(this , getBook2( ).getRowHeaders( ));
	}

	public ColumnSelector createColumnSelector( )
	{
		return new ColumnSelector(this , getBook2( ).getColumnHeaders( ));
	}

	public SheetDrawing getWorkSheet( )
	{
		return this.book.getActiveWorksheet( );
	}

	public ViewOptions getView( )
	{
		return this.book.getViewOptions( );
	}

	// The selected sheets must form one contiguous block.
	public void findSelectionBounds(int[] bounds)
			throws SheetException
	{
		// Finds the first selected sheet, extends over the run of selected sheets after it, and
		// then insists that no sheet past the run is selected. With five sheets and 1, 2, 3
		// selected, bounds becomes [1, 3]. With 1 and 3 selected, the final loop reaches 3 and
		// calls throwSXException with code 35. With no sheet selected, the first loop reaches
		// count and does the same.
		int first = 0;
		int count = getSheetCollection( ).getSheetCount( );
		SheetSelection selection = getSelection( );
		while (!selection.isSelected(first))
			if (++first == count) throwSXException((short) 35);
		int last;
		for (last = first; (last + 1 < count) && (selection.isSelected(last + 1)); ++last);
		for (int i = last + 1; i < count; ++i)
			if (selection.isSelected(i)) throwSXException((short) 35);
		bounds[0] = first;
		bounds[1] = last;
	}

	public WorkbookView getBook2( )
	{
		return this.book;
	}

	/**
	 * Marks the inline field for resync and asks the book to schedule an update; unlike markDirty,
	 * it also triggers a repaint.
	 */
	public void refreshView( )
	{
		this.needsRefresh = true;
		this.book.scheduleUpdate( );
	}

	public boolean isEditing( )
	{
		return this.activeEditor != null;
	}

	/**
	 * True when any selected sheet is protected. Checks every sheet, so a single protected sheet
	 * among several selected ones is enough.
	 */
	public boolean hasProtectedSelection( )
	{
		for (int i = 0; i < getSheetCollection( ).getSheetCount( ); ++i)
		{
			if ((getSelection( ).isSelected(i))
					&& (getSheetCollection( ).getSheet(i).isProtected( )))
				return true;
		}
		return false;
	}

	/**
	 * Requires the action on every selected sheet: the first selected sheet that refuses nAction
	 * makes the whole answer false. With no sheet selected it returns true.
	 */
	public boolean isAllowedForSelection( int nAction)
	{
		for (int i = 0; i < getSheetCollection( ).getSheetCount( ); ++i)
		{
			if ((getSelection( ).isSelected(i))
					&& (!getSheetCollection( ).getSheet(i).isAllowed(nAction)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles a key that the superclass did not. Keys 9 and 10 commit and advance the cursor, 27
	 * cancels, 113 opens editing or the text dialog, 115 rewrites a reference, 117 cycles panes,
	 * 120 recalculates and 127 clears. The remaining keys move or extend the selection. A
	 * SheetException from any branch goes to reportError and the key still counts as handled where
	 * the branch set the flag.
	 */
	@Override
	public boolean onKeyPressed(Widget widget , int key)
	{
		boolean handled = super.onKeyPressed(widget , key);

		if (handled)
			return handled;
		// While a background task is running, no key is handled here.
		if (isInputBlocked( ))
			return false;

		// Pane layout of the active pane, used by the page keys to read the first and last visible
		// rows.
		PaneLayout layout = this.book.getPaneLayout( this.book.getActivePane( ) , 127);
		// With Alt held, the whole navigation switch is skipped. Only key 10 is taken, and it
		// inserts a line break into the open editor.
		boolean blnNoSheetEdit = isAltDown( );

		if (!blnNoSheetEdit)
		{
			SheetDrawing sheet = getActiveSheet( );

			boolean blnMultiSelect = getView( ).getCellSelection( ).isExtended( );

			// tempMark means at least one selected area. blnJump and blnExtend are Ctrl and Shift,
			// but only when there is such an area.
			boolean tempMark = getView( ).getCellSelection( ).getAreaCount( ) > 0;
			boolean blnSheetEditable = getView( ).allowsSelection( );
			boolean blnSelectNext = getView( ).allowsInCellEditing( );

			boolean blnEditing1 = isControlDown( );
			boolean blnJump = tempMark && blnEditing1;
			boolean blnEditing2 = isShiftDown( );
			boolean blnExtend = tempMark && blnEditing2;
			boolean blnGotoMode = isScrollLock( );
			// Ctrl and Shift together with a selection. The commit paths then skip saving and
			// restoring edit state and do not advance the cursor.
			boolean blnShortcutKey = blnExtend & blnJump;
			// True only when neither Ctrl nor Shift is down; the Alt case never reaches this
			// branch, so it is always false here only through those two modifiers.
			boolean blnFreeKeyStrokes = ((blnNoSheetEdit) || (blnEditing1) || (blnEditing2)) ? false
					: true;
			try
			{
				switch (key)
				{
				// Ignored when Ctrl is down, leaving handled false so the key can be used
				// elsewhere.
				case 9:
					if (!blnEditing1)
					{
						handled = true;
						// Sampling changeCount lets a commit that also cancelled or reran the edit
						// leave the cursor in place.
						int curChangeCount = this.changeCount;
						if (!blnShortcutKey)
						{
							saveEditState( );
						}
						if (getView( ).isTabEnabled( ))
						{
							// The cursor advances only when the commit closed the editor, there is
							// a selection, the view allows selection and changeCount did not move.
							// With the shortcut, moveAfter is passed as true and no advance
							// happens here.
							if (tryCommitEdit(true , blnShortcutKey)
									&& !blnShortcutKey && tempMark && blnSheetEditable
									&& this.changeCount == curChangeCount)
							{
								// Key 9 advances with backward set to true, key 10 with it set to
								// false; CellSelection.advance picks the actual direction.
								applyCursorFlags(true , blnExtend);
							}
						}
						else
						{
							// When this key is disabled for the view, it is left unhandled and the
							// edit state saved above is still restored.
							handled = false;
						}
						if (!blnShortcutKey)
						{
							// May start a new edit that offers an auto-completion for the cell
							// just reached.
							restoreEditState( );
						}
					}
					break;
				case 10:
				{
					handled = true;
					int curChangeCount = this.changeCount;
					if (!blnShortcutKey)
					{
						saveEditState( );
					}
					if (tryCommitEdit(true , blnShortcutKey)
							&& !blnShortcutKey && tempMark && blnSheetEditable
							&& this.changeCount == curChangeCount)
					{
						applyCursorFlags(false , blnExtend);
					}
					if (!blnShortcutKey)
					{
						restoreEditState( );
					}
					break;
				}
				case 27:
					// Without Ctrl or Shift, the edit ends and its text is dropped.
					if (blnFreeKeyStrokes)
					{
						handled = true;
						tryCommitEdit(false , false);
					}
					break;
				case 113:
					if (blnFreeKeyStrokes)
					{
						handled = true;
						// When not editing, the dialog needs a successful beginEdit whose text
						// contains a line break, and a protected sheet with no selection blocks
						// it. When already editing, only the in-cell editing check applies.
						// Failing any of these ends the key with no dialog.
						if (!isEditing( ) && (!tempMark && !blnMultiSelect && isSheetProtected( )
								|| !beginEdit(false , true , false , 0 , null)
								|| this.editState.getActiveField( ).indexOf('\n') < 0)
								|| !blnSelectNext)
						{
							break;
						}
						// multi-line text is edited in a dialog
						do
						{
							// The dialog opens with the current text and its selection, so
							// multi-line text can be edited with the caret where it was.
							String content = getHost( ).showTextDialog("CaptionCellText" ,
								this.editState.getActiveField( ).getText( ) , 6 , 50 ,
								this.editState.getActiveField( ).getSelectionStart( ) ,
								this.editState.getActiveField( ).getSelectionEnd( ));
							// A null result means the dialog was dismissed: the edit is cancelled
							// and counted as a change.
							if (content == null)
							{
								markChangedAndCommit( );
								break;
							}
							// The dialog text replaces the field's text. The loop shows the dialog
							// again while tryCommitEdit keeps the editor open because the text was
							// refused.
							this.editState.getActiveField( ).setText(content);
						}
						while (!tryCommitEdit(true , false));
					}
					break;
				case 114:
					if (blnFreeKeyStrokes && getSelection( ).isMultiSelect( ))
					{
						handled = true;
						onSelectionChanged(!isControlDown( ));
					}
					break;
				case 115:
					if (blnFreeKeyStrokes)
					{
						handled = true;
						// Only during formula entry in this controller's own session is the
						// reference before the caret rewritten.
						if ((this.activeSession != null) && (this.activeSession.isFormulaMode( )))
							applyReferenceText( );
					}
					break;
				case 117:
					// Skipped with Ctrl and a selection. Shift walks tabBackward, otherwise
					// tabForward.
					if (!blnJump)
					{
						handled = true;
						if (!getView( ).hasFrozenPanes( ))
						{
							int curPane = this.book.getActivePane( );
							int newPane = curPane;
							// Steps through the cycle until it meets a pane the book has or
							// returns to the start. With only panes 0 and 3 present, forward from
							// 0 tries 2, then reaches 3. If no other pane exists, newPane ends
							// equal to curPane and nothing is activated.
							do
							{
								newPane = (blnExtend) ?
									tabBackward[newPane] : tabForward[newPane];
							}
							while (newPane != curPane && !this.book.hasPane(newPane));
							if (newPane != curPane)
								this.book.activatePane(newPane , true);
						}
					}
					break;
				// These keys break without setting handled, so they are reported as not handled.
				case 118:
				case 123:
					break;
				case 120:
					handled = true;
					// Recalculation runs only after the edit closed. Ctrl and Shift together add a
					// full recalculateAll before the normal recalculate.
					if (tryCommitEdit(true , false))
					{
						if (isControlDown( ) && isShiftDown( ))
						{
							getSheetCollection( ).recalculateAll( );
						}
						getSheetCollection( ).recalculate( );
					}
					break;
				case 127:
					// Clearing happens only without an open editor and without modifiers. It needs
					// the view to allow deletion and an existing selection, and it clears with
					// objectAction 6 and flags 15.
					if (this.activeEditor == null && blnFreeKeyStrokes)
					{
						handled = true;
						if (getView( ).allowsDelete( ) && tempMark)
						{
							this.book.selectionChanged( );
							applyCellOperation((short) 6 , (short) 15);
						}
					}
					break;
				default:
				{
					// Copies the extent cell when extending and the current cell otherwise, so
					// moveToEdge below can change it without touching the selection.
					CellPosition position = new CellPosition(blnExtend ?
						getView( ).getCellSelection( ).extentCell : getView( ).getCellSelection( ).getCurrentCell( ));
					// Navigation works only when the view allows selection and no edit is open, or
					// the open session is in enterMode. Otherwise the key passes on unhandled.
					if (blnSheetEditable && (this.activeSession == null || this.activeSession.enterMode))
					{
						handled = true;
						switch (key)
						{
						case 33:
						case 34:
						{
							if (!blnJump)
							{
								PaneLayout.Axis center = layout.rows;
								boolean moveUp = (key == 33);
								// The first visible row is sampled before scrolling by a page, so
								// the code can tell whether the view actually moved.
								int row = center.getFirstVisible( );
								moveCursor(!blnJump , moveUp ? 3 : 2 , 0 , true);
								if (!blnGotoMode)
								{
									// Without scroll lock the selection follows the scroll to the
									// new first visible row. If the view did not move, as at the
									// top or bottom, the target becomes the first visible row for
									// key 33 or the last visible row for key 34.
									int bound = center.getFirstVisible( );
									if (row == bound)
									{
										bound = moveUp ? center.getFirstVisible( ) : center.getLastVisible( );
									}
									if (blnJump)
									{
										selectCell(position.getRow( ) , bound , blnExtend , false , false);
										break;
									}
									selectCell(bound , position.getCol( ) , blnExtend , false , false);
								}
								break;
							}
							// Ctrl+PageUp / Ctrl+PageDown switch to the neighbouring visible sheet
							int sheetNo = getActiveSheet( ).getSheetNumber( );
							int next = sheetNo;
							if (key != 33)
							{
								// Only sheets whose getHiddenState is 0 qualify, and the search
								// stops at the first one in that direction. If none is found,
								// sheetNo is unchanged and the code beeps.
								while (++next < getSheetCollection( ).getSheetCount( ))
								{
									if (getSheetCollection( ).getSheet(next).getHiddenState( ) == 0)
									{
										sheetNo = next;
										break;
									}
								}
							}
							else
							{
								while (--next >= 0)
								{
									if (getSheetCollection( ).getSheet(next).getHiddenState( ) == 0)
									{
										sheetNo = next;
										break;
									}
								}
							}
							if (sheetNo != getActiveSheet( ).getSheetNumber( ))
							{
								this.book.setActiveSheet(getSheetCollection( ).getSheet(sheetNo));
								break;
							}
							beep2( );
							break;
						}
						case 35:
							// With Ctrl, goes to the last row and column of the sheet's used
							// range. Otherwise it goes to the last used column of the current row,
							// or column 0 when the row has none.
							if (blnEditing1)
							{
								CellRange3 activeRange = new CellRange3( );
								sheet.getUsedRange(activeRange);
								selectCell(activeRange.getLastRow( ) , activeRange.getLastCol( ) , blnExtend ,
										false , true	);
							}
							else
							{
								int lastCol = sheet.getLastColForRow(position.getRow( ));
								selectCell(position.getRow( ) , (lastCol >= 0) ? lastCol : 0 ,
										blnExtend , false , true	);
							}
							handled = false;
							break;
						case 36:
						{
							// The column always becomes the first unfrozen one, or 0 without
							// frozen panes. With Ctrl the row does the same; otherwise the row is
							// kept.
							ViewOptions view = getView( );
							selectCell(blnJump ? (view.hasFrozenPanes( ) ? view.getFrozenRows( ) : 0) : position.getRow( ) ,
									view.hasFrozenPanes( ) ? view.getFrozenCols( ) : 0 , blnExtend , false ,
									false);
							break;
						}
						case 37:
							// Keys 37 to 40 step the selection by (0,-1), (-1,0), (0,1) and (1,0).
							// Scroll lock scrolls the view instead of moving the selection. Ctrl
							// lets moveToEdge pick the target, and keys are refused when the view
							// disallows arrow keys.
							if (!getView( ).allowsArrowKeys( ))
							{
								handled = false;
								break;
							}
							if (blnGotoMode)
							{
								moveCursor(false , 1 , 0 , true);
								break;
							}
							if (blnJump)
							{
								// moveToEdge writes the edge cell into position, which is then
								// selected.
								sheet.moveToEdge( (short) 0 , position );
								selectCell(position.getRow( ) , position.getCol( ) , blnExtend , false , false);
								break;
							}
							moveSelection(0 , -1 , blnExtend );
							break;
						case 38:
							if (!getView( ).allowsArrowKeys( ))
							{
								handled = false;
								break;
							}
							if (blnGotoMode)
							{
								moveCursor(true , 1 , 0 , true);
								break;
							}
							if (blnJump)
							{
								sheet.moveToEdge( (short) 2 , position );
								selectCell(position.getRow( ) , position.getCol( ) , blnExtend , false , false);
								break;
							}
							moveSelection(-1 , 0 , blnExtend );
							break;
						case 39:
							if (!getView( ).allowsArrowKeys( ))
							{
								handled = false;
								break;
							}
							if (blnGotoMode)
							{
								moveCursor(false , 0 , 0 , true);
								break;
							}
							if (blnJump)
							{
								sheet.moveToEdge( (short) 1 , position );
								selectCell(position.getRow( ) , position.getCol( ) , blnExtend , false , false);
								break;
							}
							moveSelection(0 , 1 , blnExtend );
							break;
						case 40:
							if (!getView( ).allowsArrowKeys( ))
							{
								handled = false;
								break;
							}
							if (blnGotoMode)
							{
								moveCursor(true , 0 , 0 , true);
								break;
							}
							if (blnJump)
							{
								sheet.moveToEdge( (short) 3 , position );
								selectCell(position.getRow( ) , position.getCol( ) , blnExtend , false , false);
								break;
							}
							moveSelection(1 , 0 , blnExtend );
							break;
						default:
							handled = false;
							break;
						}
					}
					break;
				}
				}
			}
			catch (SheetException e)
			{
				// A sheet error from any branch is reported to the book rather than thrown to the
				// widget.
				this.book.reportError(e);
			}
		}
		else if (key == 10)
		{
			// With Alt, key 10 is always consumed, but it only inserts a line break when an editor
			// is open.
			handled = true;
			if (isEditing( ))
				this.activeEditor.insertText("\n");
		}
		return handled;
	}

	/**
	 * Typed characters go into the open field, or start a new edit when none is open. The result
	 * is true only when the character was used here.
	 */
	@Override
	public boolean onKeyTyped(Widget widget , char keyChar)
	{
		if (super.onKeyTyped(widget , keyChar)) {
			return true;
		}
		if (isInputBlocked( )) {
			return false;
		}

		CharRangeSet cs = CharRangeSet.getInstance(getFormats( ).getOwner( ));
		// Applies only while the session's own active field is the bound editor.
		if ((isEditing( )) && (this.activeEditor == this.editState.getActiveField( )))
		{
			// a second '%' typed right after an auto-appended one is swallowed
			if ((this.editState.getActiveField( ).hasInputFocus( )) && (this.editState.percentMode) &&
					(keyChar == '%')) {
				// In percentMode, typing '%' just before an auto-appended '%' at the end moves the
				// caret past it instead of inserting it. Typing 5 into a percentage cell gives
				// "5%" with the caret at 1; a following '%' moves the caret to 2.
				int selStart = this.editState.getActiveField( ).getSelectionStart( );
				String s = this.editState.getActiveField( ).getText( );
				if ((selStart >= 0) && (selStart == this.editState.getActiveField( ).getSelectionEnd( )) && (selStart == s.length() - 1) &&
						(s.charAt(selStart) == '%')) {
					this.editState.getActiveField( ).setCaretPosition(selStart + 1);
					return true; }
			}
			// Only printable characters (code at or above space) are inserted, and only when the
			// host accepts typing.
			if (getHost( ).acceptsTyping( ) && keyChar >= ' ') {
				this.editState.getActiveField( ).insertText(String.valueOf(keyChar));
				return true;
			}
		} else if (!isEditing( )
				&& (isControlDown( ) == isAltDown( ) || !Character.isISOControl(keyChar) && !cs.isReserved(cs.classify(keyChar)))
				&& (keyChar == '\b' || !Character.isISOControl(keyChar))) {
			// A backspace starts the edit with empty text, clearing the cell.
			String s = keyChar != '\b' ? new Character(keyChar).toString( ) : "";
			if ((beginEdit(true , true , true , keyChar , s)) && (getEditSession( ).getActiveField( ) != null)) {
				// The caret is placed after the typed character; for a percentage cell that puts
				// it before the appended '%'.
				this.editState.getActiveField( ).setCaretPosition(s.length());
				return true;
			}
		}
		return false;
	}

	/**
	 * True while a background task exists and is not done. Key input is refused during that time.
	 */
	public boolean isInputBlocked( )
	{
		return (this.book.getBackgroundTask( ) != null) && (!this.book.getBackgroundTask( ).isDone( ));
	}

	/**
	 * Always returns true. A click on an EditField that the superclass did not handle opens an
	 * edit when none is running; with null text, beginEdit takes the entry bar's text.
	 */
	@Override
	public boolean onMousePressed(Widget widget , int x , int y)
	{
		if (!super.onMousePressed(widget , x , y)
				&& (widget instanceof EditField)
				&& (this.activeSession == null)
				&& (!isEditing( )))
			beginEdit(false , false , false , 0 , null);
		return true;
	}

	/**
	 * The fill handler wins whenever it applies, then whatever the superclass finds. Only then are
	 * the pointer position and pane checked to choose among this controller's handlers. The delete
	 * handler is the last fallback for a point inside a pane.
	 */
	@Override
	protected boolean findHandler(InputHandler[] handlers)
	{
		boolean found = this.fillHandler.isApplicable( );
		if (found) {
			handlers[0] = this.fillHandler;
		} else if (!(found = super.findHandler(handlers))) {
			// The host's mouse coordinates are passed on as given to paneAt and containsPoint.
			int row = getHost( ).getMouseX( );
			int col = getHost( ).getMouseY( );
			// Only an active book, or a view in focus mode 1, looks further.
			if ((this.book.isActive( )) || (this.book.getViewOptions( ).getFocusMode( ) == 1))
			{
				int sheetNumber = this.book.paneAt(row, col);
				if ((sheetNumber >= 0) &&
						(getLayout(sheetNumber, 127).bounds.containsPoint(row, col))) {
					WorkbookView ownerView = (WorkbookView) getOwner( );
					WorkbookView focusedView = (WorkbookView) getSheetCollection( ).views.getActive( );
					CellEditController focusedController = focusedView != null ? (CellEditController) focusedView.getController( ) : null;
					if (getView( ).allowsSelection( ))
					{
						found = true;
						// In a read-only book none of the editing handlers are offered, so only
						// the delete handler below can apply.
						if (this.book.isReadOnly( ))
							found = false;
						else if (this.book.interactive) {
							// Priority order: edit key, drag, clipboard, enter, tab, then fast edit
							// or arrows. The first three also need object editing and the matching
							// sheet permission on every selected sheet.
							boolean bEditable = getView( ).allowsObjectEditing( );
							if ((bEditable) && (isAllowedForSelection(1073741824)) && (this.editKeyHandler.isApplicable( )))
								handlers[0] = this.editKeyHandler;
							else if ((bEditable) && (isAllowedForSelection(8)) && (this.dragHandler.isApplicable( )))
								handlers[0] = this.dragHandler;
							else if ((bEditable) && (isAllowedForSelection(16)) &&
									(this.clipboardHandler.isApplicable( )))
								handlers[0] = this.clipboardHandler;
							else if ((!hasProtectedSelection( )) && (this.enterHandler.isApplicable( )))
								handlers[0] = this.enterHandler;
							else if ((!hasProtectedSelection( )) && (this.tabHandler.isApplicable( )))
								handlers[0] = this.tabHandler;
							else
							{
								if (this.fastEditHandler.isApplicable( ))
									handlers[0] = this.fastEditHandler;
								else if (this.arrowHandler.isApplicable( ))
									handlers[0] = this.arrowHandler;
								else
									found = false;
							}
						}
						else if ((focusedController != null) &&
								(focusedView.isActive( )) &&
								(focusedController.activeSession == focusedController.getEditSession( )) &&
								(focusedController.activeSession.isFormulaMode( )) && (this.arrowHandler.isApplicable( )))
							handlers[0] = this.arrowHandler;
						else {
							found = false;
						}
					}
					if (!found) {
						found = true;
						if (this.deleteHandler.isApplicable( ))
							handlers[0] = this.deleteHandler;
						else {
							found = false;
						}
					}
				}
			}
		}
		return found;
	}

	private void rebindEditor(EditField field) {
		bindEditor(field);
	}

	/**
	 * Attaches the field to the session and, when attachField accepts it, makes it the active
	 * editor and gives it focus. With null it detaches without changing activeEditor.
	 */
	public void bindEditor(EditField field) {
		if (getEditSession( ).attachField(field)) {
			this.activeEditor = getEditSession( ).getActiveField( );
			focusEditor( );
		}
	}

	/**
	 * Opens an edit of the active cell when none is open and returns whether a session is open
	 * afterwards. Text seeds the editor. When it is null and the edit was not typed, the entry bar
	 * text is used. typed marks input started by a keystroke, preferDropDown chooses the drop-down
	 * over the inline field, and key is the typed character.
	 */
	boolean beginEdit(boolean typed, boolean preferDropDown,
			boolean enterMode, int key, String text) {
		// Text supplied without typing, as from auto-completion, is selected in full so the next
		// keystroke replaces it.
		boolean selectAll = (!typed) && (text != null);

		if (this.activeSession == null) {
			// && binds tighter than ||: a locked cell alone refuses editing, and an extended
			// selection refuses it only on a protected sheet.
			if ((isCellLocked( ))
				|| (this.book.getCurrentSelection( ).isExtended( ))
				&& (isSheetProtected( ))) {
				// The guard keeps a nested call during reportError from showing the warning again;
				// editing is refused either way.
				if (!this.lockReentryGuard) {
					this.lockReentryGuard = true;

					if (getView( ).showsLockedCellWarning( ))
						this.book.reportError(new SheetException("LockedCells"));
					this.lockReentryGuard = false;
				}
				return false;
			}
			if (this.book.isReadOnly( ) || !this.book.getCurrentSelection( ).allowsEntry( ))
				return false;
			EditField initialControl = null;
			// enterMode is stored even if no editor opens below; it decides whether arrow keys
			// still navigate during the edit.
			getEditSession( ).enterMode = enterMode;

			// Without an inline field and without drop-downs, no control can be chosen and the
			// method ends with a beep.
			if ((this.editState.cellField != null) || (getView( ).usesDropDowns( ))) {
				this.book.prepareEditing( );
				this.editState.setLocale(getActiveSheet( ).getBook( ).getLocaleInfo( ));

				if ((text == null) && (!typed)) {
					try {
						text = this.book.getEntryBar( ).getText( );
						// For an array formula, the first and last characters of the entry bar
						// text are dropped before editing.
						if (getActiveSheet( ).isArrayFormula(this.book.getActiveRow( ), this.book.getActiveCol( )))
							text = text.substring(1, text.length( ) - 1);
					} catch (SheetException e) {
					}
				}

				Cell cell = getActiveSheet( ).getCell(this.book.getActiveRow( ), this.book.getActiveCol( ));

				// An empty cell has no format of its own, so a temporary one for that position is
				// used.
				CellFormat cellFormat = cell == null ? getActiveSheet( )
						.getTmpFormat(this.book.getActiveRow( ), this.book.getActiveCol( ), 1) :
						cell.getFormat( );

				// Popup type 1 is used unless the cell format carries validation flags, in which
				// case the validation type replaces it.
				byte popupType = 1;
				// typing into a percentage cell appends '%' to a numeric entry
				if (typed && cellFormat.getNumberFormat( ).getCategory( ) == 5)
				{
					boolean numeric = true;
					if (text != null)
					{
						CharRangeSet charSet = CharRangeSet.getInstance(getFormats( ).getOwner( ));
						// Scans the text from the end and stops at the first character that is
						// neither numeric nor '-'. "12" becomes "12%", "-3" becomes "-3%", "a"
						// stays "a", and a null text becomes "%".
						for (int k = text.length( ); numeric && (k-- > 0); ) {
							short charClass = charSet.classify(text.charAt(k));
							numeric &= charSet.isNumeric(charClass) || charClass == '-';
						}
						if (numeric)
						{
							text = text + "%";
						}
					}
					else
					{
						text = "%";
					}
				}
				if (text != null) {
					this.editState.setText(text);
					if (cellFormat != null)
					{
						this.editState.setFontKey(cellFormat.getFontKey( ));

						// A typed start keeps only the font of the first run, while other starts
						// copy all rich-text runs into the session.
						if ((cell != null) && (cell.getTextObject( ) != null))
						{
							if (typed) {
								this.editState.setFont(cell.getTextObject( ).get(0).getFont( ));
							} else {
								RichTextRuns runs = new RichTextRuns( );
								runs.copy(cell.getTextObject( ), null);
								this.editState.setFontRuns(runs);
							}
						}
						this.editState.setWrapText(cellFormat.wrapText);
						// General alignment (0) gives 3 for numeric cells and 1 for empty, text
						// and other cells. Alignments 1, 2 and 3 pass through, 4 and 6 map to 2, 5
						// maps to 3, and any other value leaves the session's setting unchanged.
						switch (cellFormat.getHorizontalAlignment( ))
						{
						case 0:
							if (cell == null) {
								this.editState.setHorizontalAlignment(1);
								break;
							}
							if (cell.isNumeric( )) {
								this.editState.setHorizontalAlignment(3);
								break;
							}
							if (cell.isText( )) {
								this.editState.setHorizontalAlignment(1);
								break;
							}
							this.editState.setHorizontalAlignment(1);
							break;
						case 1:
							this.editState.setHorizontalAlignment(1);
							break;
						case 2:
							this.editState.setHorizontalAlignment(2);
							break;
						case 3:
							this.editState.setHorizontalAlignment(3);
							break;
						case 4:
							this.editState.setHorizontalAlignment(2);
							break;
						case 5:
							this.editState.setHorizontalAlignment(3);
							break;
						case 6:
							this.editState.setHorizontalAlignment(2);
							break;
						default:
							break;
						}
						// Vertical alignments 1 and 2 pass through; every other value becomes 0.
						switch (cellFormat.verticalAlignment) {
						case 1:
							this.editState.setVerticalAlignment(1);
							break;
						case 2:
							this.editState.setVerticalAlignment(2);
							break;
						default:
							this.editState.setVerticalAlignment(0);
							break;
						}

						if (cellFormat.validationFlags != 0)
							popupType = (byte) cellFormat.validation.getType( );
					}
				}
				// key 61 is '='
				if (getView( ).allowsFormulas( ) || (cell == null || !cell.isFormula( )) && key != 61)
				{
					// The editor opens when formulas are allowed, or when the cell holds no
					// formula and the key is not 61. Refusal comes when a cache filter blocks the
					// text or changeCount moves during that check.
					int curChangeCount = this.changeCount;
					if ((cachesContain(this.editState.getTextBuffer( )))
							|| (curChangeCount != this.changeCount))
						return false;
					openCellPopup(popupType);
					// The inline field is used unless it is missing, or a drop-down exists and
					// preferDropDown is set.
					if ((initialControl = this.editState.cellField) == null
							|| preferDropDown && this.editState.getDropDown( ) != null)
						initialControl = this.editState.getDropDown( );
				}
			}
			if (initialControl != null) {
				// The selection, sheet-selection state and sheet number are saved before the
				// session becomes the edit target; finishEdit and layoutEditor rely on them.
				this.editState.getSavedState( ).selection.assign(getView( ).getCellSelection( ), getFormats( ).getCopyContext( ));
				this.editState.getSavedState( ).sheetState = getSelection( ).getSelectionState( );
				this.editState.getSavedState( ).sheetNumber = getActiveSheet( ).getSheetNumber( );

				this.book.setEditTarget(this.activeSession = this.editState);

				this.editState.setActive(true);
				// refStart of -1 means no formula reference has been inserted yet in this session.
				this.editState.refStart = -1;
				layoutEditor( );
				bindEditor(initialControl);
				if (selectAll) {
					this.editState.selectText(0 , this.editState.getTextBuffer( ).size( ));
				}
				// Taken from the session after binding, since attachField decides which field
				// becomes active.
				this.activeEditor = this.activeSession.getActiveField( );
				initialControl.requestFocus( );
			}
			else
				beep2( );
			// Runs whether or not an editor opened.
			this.book.flushRepaint( );
		}
		return this.activeSession != null;
	}

	public void fieldChanged(EditField field) {
	}

	/**
	 * True when any of the first cacheCount filters blocks editing with this text; beginEdit then
	 * refuses to open.
	 */
	boolean cachesContain(MutableCharBuffer buff) {
		for (int i = 0; i < this.cacheCount; ++i) {
			if (this.cacheEntries[i].blocksEdit(buff, false	))
				return true;
		}
		return false;
	}

	/**
	 * True when any live filter blocks committing this text. applyEditorValue then rebinds the
	 * field and keeps the edit open.
	 */
	boolean hasExactCache(MutableCharBuffer buff) {
		for (int i = 0; i < this.cacheCount; ++i) {
			if (this.cacheEntries[i].blocksCommit(buff, false	))
				return true;
		}
		return false;
	}

	/**
	 * Offers the input to the filters from the last to the first and stops at the first one that
	 * handles it.
	 */
	void updateCaches(String value, int keyCode) {
		for (int i = this.cacheCount - 1; i >= 0; --i)
			if (this.cacheEntries[i].handleInput(value, keyCode	))
				return;
	}

	/**
	 * Passes the text to the owner's showMessage. pasteFormats uses it for its overlap message.
	 */
	void setEditorText(String txt) {
		getOwner( ).showMessage(txt);
	}

	// Copies source into target, doubling every double quote.
	private void readQuotedField(CharBuffer tokenizer,
			MutableCharBuffer target,
			MutableCharBuffer source) {
		// target is cleared first, so target and source must be different buffers. For source text
		// Sales "Q1" the target becomes Sales ""Q1"".
		target.clear( );
		tokenizer.reset(source.buffer, 0, source.count);
		int i = 0;
		while (tokenizer.remaining( ) > 0)
		{
			if (tokenizer.next( ) == '"') {
				target.appendChar(source.charAt(i));
			}
			target.appendChar(source.charAt(i++));
		}
	}

	/**
	 * In formula mode, inserts a reference to the current selection at the caret. When the caret
	 * sits right after the last inserted reference, that reference is replaced. Outside formula
	 * mode, the edit is committed and the user's new selection kept. Returns true only when a
	 * reference was inserted.
	 */
	public boolean buildFormulaFromSelection( ) {
		boolean inserted = false;
		// Does nothing while finishEdit switches sheets or when no session is open;
		// setBusyFlag(true) still runs at the end.
		if (this.activeSession != null && !this.activeSession.getSavedState( ).switching) {
			if (this.activeSession.isFormulaMode( )) {
				String reference = null;
				CellSelection selection = getView( ).getCellSelection( );
				int nSelIndex = selection.getAreaCount( );

				if (nSelIndex == 1)
				{
					CellArea area = selection.getArea(0);
					SheetDrawing areaSheet = selection.getSheetRefCount( ) == 0 ? getActiveSheet( ) : selection.getSheet(0);

					int rowFirst = area.getFirstRow( );
					int rowLast = area.getLastRow( );
					int colFirst = area.getFirstCol( );
					int colLast = area.getLastCol( );
					PivotTable2 pivotTable = null;
					// Only a single-cell selection on a sheet that has pivot ranges is looked up
					// as a pivot table cell.
					if ((areaSheet.getPivotRangeCount( ) > 0) && (rowFirst == rowLast) && (colFirst == colLast)) {
						pivotTable = areaSheet.findPivotTable(area);
					}

					if (pivotTable != null) {
						// a single pivot table cell becomes a pivot data lookup formula
						FormatEnv locale = getFormats( ).getLocaleContext( );
						// Each name is fetched once per controller and reused for later formulas;
						// a lookup that returns null is retried next time.
						if (this.sumFuncName == null)
							this.sumFuncName = getSheetCollection( ).getFunctionTable( ).getFunctionName(locale.symbols( ).localeId , (short) 358);
						if (this.avgFuncName == null)
							this.avgFuncName = getSheetCollection( ).getFunctionTable( ).getFunctionName(locale.symbols( ).localeId , (short) 65);
						if (this.countFuncName == null)
							this.countFuncName = getSheetCollection( ).getFunctionTable( ).getFunctionName(locale.symbols( ).localeId , (short) 66);

						BorderResolver cellInfo = new BorderResolver(pivotTable);
						try {
							// A failure here is reported, and the formula is then built from
							// whatever state the resolver holds.
							cellInfo.setRange(rowFirst, colLast);
						} catch (XlsException e) {
							this.book.reportError(new SheetException(e));
						}
						MutableCharBuffer dataField = cellInfo.getCommonColor( ) == null ? null : new MutableCharBuffer(cellInfo.getCommonColor( ).toString( ));
						int nColCnt = cellInfo.getEntryCount( );

						CharBuffer tokenizer = locale.obtainBuffer( );

						// Without a data field or any of the three function names, reference stays
						// null and the plain selection reference is used below.
						if ((dataField != null) && (this.sumFuncName != null) && (this.avgFuncName != null) &&
							(this.countFuncName != null)) {
							// More than 14 fields, or a cell on a merged or spilled label, produces an
							// error value instead of a lookup formula.
							if ((!cellInfo.isInvalid( )) && (nColCnt <= 14)) {
								// The formula starts as sumFuncName("data field", ref). Each field
								// then adds ,"field name", followed by its item value, and a
								// closing parenthesis ends it.
								String funcStart = this.sumFuncName + '(';
								MutableCharBuffer work = new MutableCharBuffer( );
								CellRange2 pivotRange = pivotTable.getRange( );

								// The reference is always to the top-left cell of the pivot range,
								// with a sheet name only when the session's sheet differs from the
								// active sheet.
								if (this.activeSession.getBookView( ).getActiveWorksheet( ) == getActiveSheet( )) {
									ReferenceFormatter.appendArea(pivotRange.getFirstRow( ), pivotRange.getFirstCol( ), pivotRange.getFirstRow( ), pivotRange.getFirstCol( ), true , true , true , true , false , work	);
								}
								else
								{
									ReferenceFormatter.appendSheetArea(getActiveSheet( ), pivotRange.getFirstRow( ), pivotRange.getFirstCol( ), pivotRange.getFirstRow( ), pivotRange.getFirstCol( ), true , true , true , true , false , work	);
									// When editing in another book, the book name is put in square
									// brackets in front of the sheet reference.
									if (this.activeSession.getBookView( ).getBookModel( ) != getSheetCollection( ))
									{
										work.insertChar(']', 0);
										work.insertString(getSheetCollection( ).getBookName( ), 0);
										work.insertChar('[', 0);
									}
								}
								MutableCharBuffer quoted = new MutableCharBuffer( );
								readQuotedField(tokenizer, quoted, dataField);
								String formula = funcStart + '"' +
										quoted.toString( ) + "\", " +
										work.toString( );

								for (int n = 0; n < nColCnt; ++n) {
									readQuotedField(tokenizer, work,
											new MutableCharBuffer(cellInfo.getColorAt(n).toString( )));

									formula = formula + ",\"" +
											work.toString( ) + "\",";

									CellValue value = cellInfo.getBorderAt(n);

									// Empty or missing values add nothing after the field name.
									// Text is quoted with its quotes doubled. Values that are
									// neither logical nor error and are either not numbers or
									// flagged by hasBorderAt become date and time calls.
									// Everything else is written in its locale format.
									if (value != null && !value.isEmpty( )) {
										if (value.isText( )) {
											quoted.clear( );
											work.setString(value.getText(locale).toString( ));
											readQuotedField(tokenizer, quoted, work);
											formula = formula + "\"" +
												quoted.toString( ) + '"';
										}
										else if (!value.isLogical( ) && !value.isErrorValue( )
												&& (!value.isNumber( ) || cellInfo.hasBorderAt(n)))
										{
											// Whole days of 1 or more emit
											// avgFuncName(year,month,day), and a fractional part
											// emits countFuncName(hour,minute,second); when both
											// occur they are joined with '+'. 2.5 gives both
											// parts, 3.0 only the date part, and 0.25 only the
											// time part.
											DateTimeValue parts = new DateTimeValue(value.number);
											parts.compute(0);
											if (value.number >= 1.0D) {
												String dateStart =
													formula +
													this.avgFuncName + '(';
												work.clear( );
												work.appendInt(parts.year);
												work.appendChar(',');
												work.appendInt(parts.month);
												work.appendChar(',');
												work.appendInt(parts.day);
												formula = dateStart +
														work.toString( ) + ')';

												if (value.number - Math.floor(value.number) > 0.0D) {
													formula = formula + '+';
												}
											}
											if (value.number - Math.floor(value.number) > 0.0D) {
												String timeStart =
													formula +
													this.countFuncName + '(';
												work.clear( );
												work.appendInt(parts.hour);
												work.appendChar(',');
												work.appendInt(parts.minute);
												work.appendChar(',');
												work.appendInt(parts.second);
												formula = timeStart +
														work.toString( ) + ')';
											}
										}
										else {
											work.clear( );
											TextBuffer formatted = new TextBuffer( );
											value.appendTo(formatted, locale, locale.symbols( ));
											work.appendString(formatted.toString( ));
											formula = formula + work;
										}
									}
								}

								reference = formula + ')'; }
							else {
								// Too many fields, or an invalid cell, yields the text of error
								// constant 4 instead of a formula.
								reference = CellValue.errorConst((short) 4,
									locale, locale
										.currentFormat( )).toString( ); }
						}
						// The buffer obtained from the locale is handed back on every path through
						// the pivot branch.
						locale.releaseBuffer(tokenizer);
					}
				}

				if (reference == null) {
					String prefix = null;
					if (nSelIndex > 0) {
						CellArea area = selection.getArea(0);
						area.getFirstRow( );
						area.getFirstCol( );
					}

					// When the single selected area is exactly the merged cell at its top-left
					// corner, the reference names only that corner cell.
					if (prefix == null && nSelIndex == 1) {
						CellArea area = selection.getArea(0);

						int rowFirst = area.getFirstRow( );
						int colFirst = area.getFirstCol( );
						Cell cell = getActiveSheet( ).getCell(rowFirst, colFirst);
						if (cell != null && cell.format.merged
								&& getActiveSheet( ).getMergedCell(rowFirst, colFirst).sameAs(area)) {
							// a whole merged cell is referenced by its top left cell
							this.tmpBuffer.clear( );
							ReferenceFormatter.appendRange(rowFirst, colFirst, false , false , this.tmpBuffer);
							reference = this.tmpBuffer.toString( );
						}
					}

					if (reference == null)
						reference = selection.toReference(
							getFormats( ).getLocaleContext( ).symbols( ), prefix).toString( );
				}

				int strLen = reference.length( );

				int nBegIdx = this.activeSession.getActiveField( ).getSelectionStart( );
				int nEndIdx = this.activeSession.getActiveField( ).getSelectionEnd( );
				// The insertion point is never before index 1, so the first character of the
				// formula stays first.
				if (nBegIdx < 1) {
					if (nEndIdx < 1)
						nEndIdx = 1;
					EditField field = this.activeSession.getActiveField( );
					nBegIdx = 1;
					field.select(1, nEndIdx);
				}
				// An empty selection right at refEnd means the caret still follows the last
				// pointed reference. That reference is reselected so the new one replaces it
				// instead of being appended.
				if ((nBegIdx == nEndIdx) &&
						(nBegIdx == this.activeSession.refEnd)) {
					this.activeSession.getActiveField( ).select(this.activeSession.refStart, this.activeSession.refEnd);
				}
				String bookName = null;
				if (this.activeSession.getBookView( ).getBookModel( ) != getSheetCollection( )) {
					bookName = getSheetCollection( ).getBookName( );
					// strLen accumulates everything inserted so refStart covers the whole prefix
					// as well. For book B, sheet Data and reference A1, it is 2 + 3 + 5 = 10,
					// matching "[B]Data!A1".
					strLen += bookName.length( ) + 2;

					this.activeSession.getActiveField( ).insertText("[" + bookName + "]");
				}

				// A sheet name is inserted when another book is involved, the active sheet is not
				// the one the edit began on, or the sheet selection changed. Several selected
				// sheets are written as first:last.
				if ((bookName != null) ||
						(getActiveSheet( ).getSheetNumber( ) != getEditSession( ).getSavedState( ).sheetNumber) ||
						(!equals(getSelection( ).getSelectionState( ), this.editState.getSavedState( ).sheetState))) {
					int[] sheetBounds = new int[2];
					try {
						findSelectionBounds(sheetBounds);

						String name = getSheetCollection( ).getSheet(sheetBounds[0]).getName( );
						strLen += name.length( ) + 1;

						this.activeSession.getActiveField( ).insertText(name);

						if (sheetBounds[1] != sheetBounds[0]) {
							String lastName = getSheetCollection( ).getSheet(sheetBounds[1]).getName( );

							strLen += lastName.length( ) + 1;

							this.activeSession.getActiveField( ).insertText(":" + lastName);
						}
						this.activeSession.getActiveField( ).insertText("!");
					} catch (SheetException e) {
						this.book.reportError(e);
						setBusyFlag(true);
						return false;
					}
				}
				this.activeSession.getActiveField( ).insertText(reference);
				this.activeSession.refresh( );
				int caret = this.activeSession.getActiveField( ).getSelectionEnd( );
				// The inserted span is remembered so the next pointing or applyReferenceText call
				// can replace it.
				this.activeSession.refStart = (caret - strLen);
				this.activeSession.refEnd = caret;
				inserted = true;
			} else {
			// finishEdit puts back the selection saved when the edit began. The copy taken here
			// restores the user's new selection after a successful commit.
			CellSelection savedSelection = getView( ).getCellSelection( )
				.copy(getView( ));
			if (tryCommitEdit(true , false))
				getView( ).setSelection(getView( ).getSelectionOwner( ),
						savedSelection);
			}
		}
		setBusyFlag(true);
		return inserted;
	}

	/**
	 * Copies the formats of copyRange onto the single selected area across the selected sheets;
	 * copyRange is cleared first, so any failure below also cancels it.
	 */
	void pasteFormats(boolean countCells) throws SheetException {
		if (this.copyRange != null) {
			CellRange3 source = this.copyRange;
			this.copyRange = null;

			CellSelection selection = getView( ).getCellSelection( );
			if (selection.getAreaCount( ) != 1) {
				throw new SheetException("OnlyOneArea");
			}
			CellRange3 target = new CellRange3(selection.getArea(0));
			// Overlapping source and target show a message and end with a Canceled exception.
			if (new CellRange3( ).overlaps(target, source)) {
				setEditorText("CopyFormatsOverlappingRanges");
				throw new SheetException("Canceled");
			}

			RangeCommands commands = getRangeHelper( );

			// Number of cells affected across all selected sheets: 2 sheets with a 10-by-5 target
			// give 100.
			int cellTotal = this.book.getSelectedSheetCount( ) *
				target.getRowCount( ) *
				target.getColCount( );

			commands.begin(target.getFirstRow( ), target.getFirstCol( ), target.getLastRow( ),
				target.getLastCol( ), (short) 45);
			commands.setMode(4);
			if ((cellTotal >= 100) && (countCells)) {
				int nCellCount = 0;
				commands.reset( );

				while (commands.hasNext( )) {
					SheetDrawing sheet = commands.next( );

					RangeWalker walker = new RangeWalker(sheet, target);

					if (walker.first( )) {
						do {
							nCellCount++;
						}
						while (walker.next( ));
					}
				}
			}
			commands.copyFormats(target, source, (short) 0, false ,
				(short) 4);
		}
	}

	EditField getCurrentEditor( ) {
		return getEditSession( ).cellField;
	}

	/**
	 * Swaps the inline field: the old one stops being listened to and, when the new one is null,
	 * is removed from the host. The new one is added and listened to. Any open edit is cancelled
	 * before the field is stored. When field is null, current is non-null here because the two
	 * differ.
	 */
	void setEditor(EditField field) {
		EditField current = getCurrentEditor( );
		if (current != field) {
			if (current != null) {
				current.removeWidgetListener(this);
			}
			if (field == null)
				getHost( ).removeWidget(current);
			else {
				getHost( ).addWidget(field);
				field.addWidgetListener(this);
			}
			tryCommitEdit(false , false);
			this.editState.cellField = field;
		}
	}

	/**
	 * Creates the single session on first use; every later call returns the same object.
	 */
	EditSession getEditSession( ) {
		if (this.editState == null) {
			this.editState = new EditSession(this);
		}
		return this.editState;
	}

	/**
	 * Must run before a cursor move for restoreEditState to work. It records the session's
	 * enterMode, its inline-field use, whether auto-completion applies (enabled and editing) and
	 * the current cell.
	 */
	void saveEditState( ) {
		this.savedWrapFlag = getEditSession( ).enterMode;
		this.savedLockFlag = getEditSession( ).usesInlineField( );
		this.pendingFormulaFlag = ((getView( ).isAutoCompleteEnabled( )) && (isEditing( )));
		this.lastCell.set(getView( ).getCellSelection( ).getCurrentCell( ));
	}

	// After moving one cell down or right, offers an auto-completion for the new cell.
	void restoreEditState( ) throws SheetException {
		// Only a move of exactly one row down or one column right qualifies. From (4,2) to (5,2),
		// findMatch gets row 4 and column 0. From (4,2) to (4,3), it gets row 0 and column 2.
		if (this.pendingFormulaFlag) {
			CellPosition delta = new CellPosition(getView( ).getCellSelection( ).getCurrentCell( ));
			delta.subtract(this.lastCell);

			if (((delta.getRow( ) == 1) && (delta.getCol( ) == 0)) || ((delta.getCol( ) == 1) && (delta.getRow( ) == 0)))
			{
				CompletionList[] lists = new CompletionList[1];
				int[] indexes = new int[1];
				if (getSheetCollection( ).getAutoComplete( ).findMatch(getActiveSheet( ), this.lastCell.getRow( ), this.lastCell.getCol( ), lists, indexes, null,
					(delta.getRow( ) == 0) ? 0 : this.lastCell.getRow( ),
					(delta.getCol( ) == 0) ? 0 : this.lastCell.getCol( )))
				{
					String text = lists[0].getText(indexes[0]);
					// The suggestion opens with typed false, so beginEdit selects it in full. The
					// drop-down is preferred when the saved state showed no inline field.
					beginEdit(false , !this.savedLockFlag ,
							this.savedWrapFlag , 0 , text);
				}
			}
		}
	}

	/**
	 * The field is refreshed only when no editor is bound, so text the user is typing is never
	 * overwritten.
	 */
	void syncEditorText( ) {
		if (this.activeEditor == null) {
			pullEditorText( );
		}
	}

	/**
	 * Copies the entry bar text into the inline field when it differs and puts the caret at the
	 * end; an entry bar error leaves the field as it was.
	 */
	private void pullEditorText( ) {
		if ((this.editState != null) && (this.editState.cellField != null)) {
			try {
				this.tmpBuffer.setString(this.book.getEntryBar( ).getText( ));

				if (!(this.tmpBuffer.contentEqualsString(this.editState.cellField.getText( ))))
				{
					this.editState.cellField.setText(this.tmpBuffer.toString( ));
					this.editState.cellField.select(this.tmpBuffer.size( ),
						this.tmpBuffer.size( ));
				}
			}
			catch (SheetException e) {
			}
		}
	}

	/**
	 * Resyncs at most once per markDirty or refreshView and then clears the mark.
	 */
	void flushPendingRefresh( ) {
		if (this.needsRefresh) {
			syncEditorText( );
			this.needsRefresh = false;
		}
	}

	/**
	 * Advances the selection and tells the book it changed, so views and the entry bar update.
	 */
	void applyCursorFlags(boolean backward, boolean extend) {
		getView( ).getCellSelection( ).advance(backward , extend);

		this.book.selectionChanged( );
	}

	// Cycles the absolute/relative form of the reference before the caret.
	private void applyReferenceText( ) {
		// When the caret sits right after the last pointed reference, that reference is selected
		// and rewritten; otherwise the current selection is parsed.
		int nBegIdx = this.activeSession.getActiveField( ).getSelectionStart( );
		int nEndIdx = this.activeSession.getActiveField( ).getSelectionEnd( );
		if ((nBegIdx == nEndIdx) &&
				(nBegIdx == this.activeSession.refEnd)) {
			this.activeSession.getActiveField( ).select(nBegIdx = this.activeSession.refStart, nEndIdx = this.activeSession.refEnd);
		}

		CharBuffer tokenizer = new CharBuffer(getFormats( ).getLocaleContext( ));
		tokenizer.reset(this.activeSession.getTextBuffer( ).buffer, nBegIdx, nEndIdx - nBegIdx);
		int pos = tokenizer.length;
		// Scans backward for '!' and, when found, starts parsing after it so only the cell part of
		// a sheet reference is rewritten.
		while (true) {
			pos--;
			if (pos <= tokenizer.start)
				break;
			if (tokenizer.chars[pos] == '!') {
				tokenizer.start = tokenizer.position = pos + 1;
				break;
			}
		}
		RangeParser parser = new RangeParser( );
		// The text must parse as a range and be fully consumed, or the method only beeps.
		if ((parser.parseRange(tokenizer, true	)) &&
				(tokenizer.isAtEnd( ))) {
			MutableCharBuffer refText = new MutableCharBuffer( );
			int refCnt = 0;
			int col = 0;
			int row = 0;

			while (true)
			{
				int refRow = parser.rows[refCnt];
				int refCol = parser.columns[refCnt];

				// Flag 1 sets both row and col, 2 sets only col and 3 only row. Both values carry
				// into the second reference of a range; formatReference receives col == 0 and row
				// == 0, so flag 2 passes false and true.
				switch (parser.flags[refCnt])
				{
				case 1:
					row = 1;
					col = 1;
					break;
				case 2:
					col = 1;
					break;
				case 3:
					row = 1;
					break;
				default:
					break;
				}

				refText.appendString(getSheetCollection( ).formatReference(refRow, refCol, col == 0, row == 0));

				++refCnt;
				// A parsed two-part range is written as first:second, a single reference alone.
				// The result replaces the selected text and becomes the new reference span.
				if (refCnt == (parser.isParsed( ) ? 2 : 1)) {
					this.activeSession.getActiveField( ).insertText(refText.toString( ));
					this.activeSession.refresh( );
					int caret = this.activeSession.getActiveField( ).getSelectionEnd( );
					this.activeSession.refStart = (caret - refText.size( ));
					this.activeSession.refEnd = caret;
					return;
				}
				refText.appendChar(':');
			}
		}

		beep2( );
	}

	/**
	 * Plays the platform's default system beep.
	 */
	public static void beep2( ) {
		Toolkit.getDefaultToolkit( ).beep( );
	}

	void onSelectionChanged(boolean toggle)
	{
	}

	/**
	 * Selects or extends to (row, col). The target is scrolled back into view when it is above or
	 * left of the first visible cell. The pane layout's adjust is applied relative to the anchor
	 * or extent before selecting.
	 */
	void selectCell(int row, int col, boolean extend, boolean keepAnchor, boolean adjust)
	{
		ViewOptions view = getView( );

		int layoutIdx = view.getPaneIndex(row, col);

		CellPosition indexFrom = (extend) ? view.getCellSelection( ).extentCell :
			view.getCellSelection( ).activeCell;
		PaneLayout layout = getLayout(layoutIdx, 35);

		// adjust lets the layout move the target, as the End key requests; it is applied again
		// after scrolling in any case.
		if (adjust)
		{
			row = layout.rows.adjust(indexFrom.getRow( ), row);

			col = layout.columns.adjust(indexFrom.getCol( ), col);
		}

		int scc = this.book.getFirstVisibleRow( );

		if (row < scc)
			this.book.scrollToRow(row);
		int vcc = this.book.getFirstVisibleColumn( );
		if (col < vcc)
			this.book.scrollToColumn(col);
		row = layout.rows.adjust(indexFrom.getRow( ), row);
		col = layout.columns.adjust(indexFrom.getCol( ), col);
		// When extending, keepAnchor is passed on as the flag that suppresses scrolling in
		// setActiveCell.
		if (extend)
			selectCellOrDefault(row, col, keepAnchor);
		else if (!this.book.select(row, col, row, col, row, col, row, col, keepAnchor)) {
			// When the book does not take the plain selection, the cursor is advanced instead,
			// backward when the target lies above or to the left.
			applyCursorFlags(col != indexFrom.col, (row < indexFrom.row) || (col < indexFrom.col));
		}
	}

	/**
	 * With extend set, pane -1 is passed so the view does not scroll; otherwise the active pane
	 * scrolls.
	 */
	void selectCellOrDefault(int row, int col, boolean extend) {
		setActiveCell(row, col, extend ? -1 : this.book.getActivePane( ));
	}

	/**
	 * Moves the selection's extent and, for a pane index of 0 or more, scrolls that pane. An axis
	 * that did not change keeps the selection's visible coordinate. Nothing happens when the
	 * extent is already at (row, col).
	 */
	void setActiveCell(int row, int col, int pane)
	{
		CellSelection selection = getView( ).getCellSelection( );
		boolean rowChanged = selection.getExtentRow( ) != row;
		boolean colChanged = selection.getExtentCol( ) != col;

		if (rowChanged | colChanged) {
			selection.setExtent(row, col);
			if (pane >= 0) {
				this.book.scrollIntoView(pane, rowChanged ? row : selection.getVisibleRow( ),
					colChanged ? col : selection.getVisibleCol( ));
			}
			this.book.flushRepaint( );
		}
	}

	/**
	 * Moves by one step from the anchor or extent, steps over the rest of a merged cell and then
	 * offers auto-completion for the cell reached.
	 */
	void moveSelection(int rowStep, int colStep, boolean extend) throws SheetException {
		saveEditState( );
		CellPosition index = extend ? getView( ).getCellSelection( ).extentCell : getView( ).getCellSelection( ).activeCell;
		int row = index.getRow( ) + rowStep;
		int col = index.getCol( ) + colStep;
		SheetDrawing sheet = getWorkSheet( );
		// From A1 in a merged A1:C1, a step right tests columns 1 and 2, both in the same merged
		// range, and stops at column 3.
		CellRange3 merged = sheet.getMergedCell(index.getRow( ), index.getCol( ));
		if (merged != null) {
			// step over the rest of the merged cell
			while (sheet.getMergedCell(row, col) == merged) {
				row += rowStep;
				col += colStep;
				// The walk stops at row 0 to 1073741823 and column 0 to 32767, so a merged range
				// at the edge cannot loop forever.
				if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
					break;
			}
		}
		selectCell(row, col, extend , false , false);
		restoreEditState( );
	}

	/**
	 * Same test as hasProtectedSelection: any selected sheet that is protected makes it true.
	 */
	public boolean isSheetProtected( )
	{
		for (int i = 0; i < getSheetCollection( ).getSheetCount( ); ++i)
		{
			if ((getSelection( ).isSelected(i))
					&& (getSheetCollection( ).getSheet(i).isProtected( )))
				return true;
		}
		return false;
	}

	/**
	 * True when the active cell is locked on any selected, protected sheet; unprotected sheets are
	 * skipped whatever the cell format says.
	 */
	public boolean isCellLocked( )
	{
		int row = this.book.getActiveRow( );
		int col = this.book.getActiveCol( );
		for (int i = 0; i < getSheetCollection( ).getSheetCount( ); ++i)
		{
			if (getSelection( ).isSelected(i)) {
				SheetDrawing sheet = getSheetCollection( ).getSheet(i);
				if (sheet.isProtected( )
						&& sheet.getTmpFormat(sheet.getCell(row, col), row, col, 0).isLocked( ))
					return true;
			}
		}
		return false;
	}

	/**
	 * Scrolls the book without changing the selection; direction and amount are passed through as
	 * given.
	 */
	void moveCursor(boolean vertical, int direction, int amount, boolean scroll) { this.book.scrollBy(vertical, false , direction,
				amount, scroll	); }

	/**
	 * Creates the drop-down only when the view uses drop-downs and the session has none yet. Any
	 * error while creating it is swallowed, so beginEdit then falls back to the inline field or
	 * beeps.
	 */
	void openCellPopup(int popupType) {
		if (getView( ).usesDropDowns( ) && getEditSession( ).getDropDown( ) == null) {
			try {
				DropDownList dropDown = this.editState.createDropDown(this.book.model == null ? null : this.book.model.getOwner( ), popupType);

				dropDown.setScale(getView( ).getScale( ));

				dropDown.addWidgetListener((WidgetListener) this);
				this.book.addOverlay(dropDown.getComponent( ), true	, 3);

				dropDown.setShown(true	);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Places the drop-down over the edited cell, or over its whole merged range. It grows the cell
	 * rectangle by 2 and stretches it to the drop-down's preferred size, and clips it to the
	 * active pane.
	 */
	void layoutEditor( ) {
		if (this.editState != null) {
			DropDownList dropDown = this.editState.getDropDown( );
			if (dropDown != null) {
				dropDown.setScale(getView( ).getScale( ));

				dropDown.addWidgetListener((WidgetListener) this);
				CellPosition cell = this.editState.getSavedState( ).selection.getCurrentCell( );

				int firstRow = cell.getRow( );
				int lastRow = firstRow;
				int firstCol = cell.getCol( );
				int lastCol = firstCol;
				CellRange3 merged = getWorkSheet( ).getMergedCell(firstRow, firstCol);

				if (merged != null) {
					firstRow = merged.getFirstRow( );
					firstCol = merged.getFirstCol( );
					lastRow = merged.getLastRow( );
					lastCol = merged.getLastCol( );
				}

				// Only the sheet the edit began on can show the editor, and only a getCellBounds
				// result of 1 counts as visible.
				int retcode = getActiveSheet( ).getSheetNumber( ) == this.editState.getSavedState( ).sheetNumber ?
				        this.book.getCellBounds(firstRow, firstCol, lastRow, lastCol, this.viewState) :
				        0;
				if (retcode != 1) {
					// cell not visible: move the drop-down out of sight
					this.viewState.set(-1000, -1000, 0, 0);
				} else {
					this.viewState.grow(2, 2);
					int neededHeight = dropDown.getPreferredSize( ).height;

					if (this.viewState.height( ) < neededHeight)
						this.viewState.bottom = (this.viewState.top + neededHeight);
					int neededWidth = dropDown.getPreferredSize( ).width;

					if (this.viewState.width( ) < neededWidth) {
						this.viewState.right = (this.viewState.left + neededWidth);
					}
					dropDown.setCellBounds(this.viewState.left, this.viewState.top, this.viewState.right, this.viewState.bottom);

					PaneLayout paneLayout = this.book.getPaneLayout(this.book.getActivePane( ), 35);

					// Clip edges are the active pane's start and end plus 1, capped at the pane
					// limit, then widened by 2 on every side.
					int left = paneLayout.columns.start + 1;
					int top = paneLayout.rows.start + 1;
					int right = paneLayout.columns.end + 1;
					int bottom = paneLayout.rows.end + 1;

					if (right > paneLayout.columns.limit)
						right = paneLayout.columns.limit;
					if (bottom > paneLayout.rows.limit)
						bottom = paneLayout.rows.limit;
					dropDown.setClipBounds(left - 2,
						top - 2, right + 2, bottom + 2);
				}
				// The bounds are stored in visibleRect as well, so fitEditorRect can skip a
				// request for the same rectangle.
				dropDown.setBounds(this.visibleRect.left = this.viewState.left,
						this.visibleRect.top = this.viewState.top,
						this.visibleRect.width = this.viewState.width( ),
						this.visibleRect.height = this.viewState.height( ));
				this.book.flushRepaint( );
			}
		}
	}

	/**
	 * Removes and disposes the drop-down. When it held the input focus, focus goes back to the
	 * book so keystrokes are not lost.
	 */
	void hideEditor( ) {
		if (this.editState != null) {
			DropDownList dropDown = this.editState.getDropDown( );
			if (dropDown != null) {
				boolean updateFocus = dropDown.hasInputFocus( );
				this.book.removeOverlay(dropDown.getComponent( ), true	);
				this.editState.disposeDropDown( );
				if (updateFocus)
					this.book.requestFocus( );
			}
		}
	}

	/**
	 * Returns false to keep the editor open: when formulas are not allowed, or when a cached
	 * filter rejects the text. Otherwise it returns true, even if applying failed. An edit ended
	 * without the commit flag, such as one cancelled with Escape, applies nothing.
	 */
	private boolean applyEditorValue(boolean commit, boolean moveAfter) {
		// Takes the text from the entry bar, not from the field. For an array formula, the first
		// and last characters are dropped as in beginEdit.
		try {
			EditField field = getEditSession( ).getActiveField( );
			int row = this.book.getActiveRow( );
			int col = this.book.getActiveCol( );
			// With no active field in this controller's own session, the field to restore later is
			// the inline field when used, else the drop-down.
			if ((field == null) &&
					(this.activeSession == this.editState)) {
				field = (this.editState.usesInlineField( )) && (this.editState.cellField != null) ? this.editState.cellField : this.editState.getDropDown( );
			}

			String text = this.book.getEntryBar( ).getText( );

			if (getActiveSheet( ).isArrayFormula(row, col)) {
				text = text.substring(1, text.length( ) - 1);
			}
			this.editState.setText(text);
			// Without commit, the text is stored in the session but never written to the cell.
			if (!commit)
				return true;

			this.activeSession.refresh( );
			// A formula in a view that disallows formulas beeps, leaves enterMode off and rebinds
			// the field for correction.
			if ((this.activeSession.isFormulaMode( )) && (!getView( ).allowsFormulas( ))) {
				beep2( );
				this.editState.enterMode = false;

				bindEditor(field);
				return false;
			}
			boolean fillSelection = false;

			// The field is unbound before the filter check; a refusal rebinds it.
			bindEditor(null);
			MutableCharBuffer buffer = this.editState.getTextBuffer( );
			boolean rejected = hasExactCache(buffer);
			// The filter check may end the session itself; the method then returns false without
			// writing.
			if (this.activeSession == null)
				return false;
			if (rejected) {
				bindEditor(field);
				return false;
			}
			RangeCommands commands = getRangeHelper( );
			// Non-empty text goes through the entry bar. A copy of the drop-down's font runs is
			// passed, and when the result has bit 0x10 set the cell's rich text is removed. Empty
			// text clears the cell instead.
			if (buffer.size( ) != 0) {
				RichTextRuns runs = null;
				if (this.editState.getDropDown( ) != null)
					runs = this.editState.getFontRuns( );
				if (fillSelection) {
					Font font = null;
					if ((runs != null) &&
							(runs.size( ) > 0)) {
						font = runs.get(0).getFont( );
					}

					CellArea area = this.book.getCurrentSelection( ).getArea(0);
					commands.fillRange(this.book , area.getFirstRow( ), area.getFirstCol( ), area.getLastRow( ), area.getLastCol( ),
						buffer);

					if (font != null) {
						Cell cell = getActiveSheet( ).getCell(row, col);
						if ((cell != null) && (!cell.format.font.equals(font)))
							cell.setFont(font);
					}
				} else {
					RichTextRuns runsCopy = null;
					if ((runs != null) &&
							(runs.size( ) > 0)) {
						runsCopy = new RichTextRuns( );
						runsCopy.copy(runs, null);
					}

					if ((this.book.getEntryBar( ).applyText(buffer, runsCopy) & 0x10) != 0)
						getActiveSheet( ).getCell(row, col).setTextObject((RichTextRuns) null);
				}
			} else {
				commands.clearRange(row, col, row, col, false ,
					(short) 11, (short) 6, false	);
			}
		} catch (SheetException e) {
			// A write error is reported and still ends the edit with true.
			this.book.reportError(e);
		}
		return true;
	}

	/**
	 * Focus goes to the editor only when the book is active, holds the input focus and an editor
	 * is bound.
	 */
	void focusEditor( ) {
		if ((this.book.isActive( )) && (this.book.hasInputFocus( )) && (isEditing( )))
			this.activeEditor.requestFocus( );
	}

	/**
	 * Returns the same book model as getFormats.
	 */
	Sheet2 getSheetCollection( ) {
		return this.book.getBookModel( );
	}

	SheetDrawing getActiveSheet( ) {
		return this.book.getActiveWorksheet( );
	}

	PaneLayout getLayout(int sheetIndex, int flag) {
		return this.book.getPaneLayout(sheetIndex, flag);
	}

	PaneLayout getLayoutFor(int flag) {
		return getLayout(this.book.getActivePane( ), flag);
	}

	/**
	 * Layout of the active pane with flag 0.
	 */
	PaneLayout getDefaultLayout( ) {
		return getLayoutFor(0);
	}

	// Widens the cell range until its bounds cover the requested rectangle.
	public boolean fitEditorRect(Rect rect) {
		// Each return path ends the update started here. Returns false without change when the
		// rectangle equals the current bounds, when no session exists or when no drop-down is
		// shown.
		this.book.beginUpdate( );
		if (rect.equalsRect(this.visibleRect)) {
			this.book.endUpdate( );
			return false;
		}
		this.book.flushRepaint( );
		if (this.editState == null) {
			this.book.endUpdate( );
			return false;
		}
		if (this.editState.getDropDown( ) == null) {
			this.book.endUpdate( );
			return false;
		}
		CellPosition cell = this.editState.getSavedState( ).selection.getCurrentCell( );
		int firstRow = cell.getRow( );
		int lastRow = cell.getRow( );
		int firstCol = cell.getCol( );
		int lastCol = cell.getCol( );
		CellRange3 merged = getWorkSheet( ).getMergedCell(firstRow, firstCol);

		if (merged != null) {
			firstRow = merged.getFirstRow( );
			firstCol = merged.getFirstCol( );
			lastRow = merged.getLastRow( );
			lastCol = merged.getLastCol( );
		}

		boolean grow = true;
		int maxCol = getView( ).getMaxIndex( );
		int maxRow = getView( ).getMaxIndex( );

		// Each pass widens the cell range by one column or row on every side that still falls
		// short of rect, within 0 and getMaxIndex. It stops when no side grew, or when the bounds
		// are unavailable because the cell is hidden or on another sheet.
		while (grow && (getActiveSheet( ).getSheetNumber( ) == this.editState.getSavedState( ).sheetNumber ?
				this.book.getCellBounds(firstRow, firstCol, lastRow, lastCol, this.viewState) :
				0) == 1)
		{
			this.viewState.grow(2, 2);

			if (this.viewState.height( ) < rect.height) {
				this.viewState.bottom = (this.viewState.top + rect.height);
			}
			grow = false;
			if ((rect.left < this.viewState.left) &&
					(firstCol > 0)) {
				grow = true;
				firstCol--;
			}

			if ((rect.top < this.viewState.top) &&
					(firstRow > 0)) {
				grow = true;
				firstRow--;
			}

			if ((rect.left + rect.width > this.viewState.right) &&
					(lastCol < maxCol)) {
				grow = true;
				lastCol++;
			}

			if ((rect.top + rect.height > this.viewState.bottom) &&
					(lastRow < maxRow)) {
				grow = true;
				lastRow++;
			}
		}

		// rect is overwritten with the final bounds, and its width is cut at the default pane's
		// right edge.
		rect.left = this.viewState.left;
		rect.top = this.viewState.top;
		rect.width = (this.viewState.right - this.viewState.left);
		rect.height = (this.viewState.bottom - this.viewState.top);

		if (rect.getRight( ) > getDefaultLayout( ).bounds.right) {
			rect.width = (getDefaultLayout( ).bounds.right - rect.left);
		}
		this.visibleRect.setRect(rect);

		this.book.endUpdate( );
		return true;
	}

	/**
	 * Passes the flag to the input delegate's setActive; the route and applyViewState methods
	 * below also forward to the same delegate.
	 */
	public void setBusyFlag(boolean busy) {
		this.inputDelegate.setActive(busy);
	}

	public boolean routeEvent(BookEvent event)
	{
		return this.inputDelegate.handleEvent(event); }

	public boolean routeKeyEvent(Widget widget) {
		return this.inputDelegate.handleWidget(widget);
	}

	public void applyViewState(Range range)
	{
		this.inputDelegate.updateBounds(range);
	}

	/**
	 * Returns a new snapshot holding a copy of the current cell selection.
	 */
	EditSnapshot createEditSnapshot( )
	{
		return new EditSnapshot( );
	}
}
