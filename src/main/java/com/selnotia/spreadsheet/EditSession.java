package com.selnotia.spreadsheet;

import com.selnotia.font.Font;
import com.selnotia.text.RichTextRuns;
import com.selnotia.ui.DropDownList;
import com.selnotia.ui.EditField;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MutableCharBuffer;

/**
 * The edit of a cell: its text, the field it is written in (the entry field of the window or the
 * editor laid over the cell), the format it is shown with, the reference last inserted into it
 * while a formula is written, and the sheet and selection it was started on.
 */
public class EditSession
{
	/**
	 * The entry field of the window that the edit can be written in; null when the window has
	 * none.
	 */
	public EditField cellField;

	/**
	 * True when the edit was started by typing, so that the arrow keys still move the selection.
	 */
	public boolean enterMode;

	/**
	 * True when the text ended with '%' as the edit was given it, such as the '%' added to a
	 * number typed into a percentage cell.
	 */
	public boolean percentMode;

	/**
	 * The start and the end of the reference last inserted into the text; -1 before one is.
	 */
	public int refStart = -1;

	public int refEnd = -1;

	private final CellEditController controller;

	private final SavedState savedState;

	private final MutableCharBuffer text = new MutableCharBuffer();

	private EditField activeField;

	private DropDownList dropDown;

	private boolean active;

	private boolean inline;

	private LocaleInfo locale;

	private int fontKey;

	private Font font;

	private RichTextRuns fontRuns;

	private boolean wrapText;

	private int horizontalAlignment;

	private int verticalAlignment;

	public EditSession(CellEditController controller)
	{
		this.controller = controller;
		this.savedState = new SavedState(new CellSelection(controller.getView()));
	}

	/**
	 * The sheet and the selections the edit was started on.
	 */
	public SavedState getSavedState()
	{
		return savedState;
	}

	/**
	 * The window the edit was started in.
	 */
	public WorkbookView getBookView()
	{
		return controller.getBook2();
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * The field the text is written in; null when none is attached.
	 */
	public EditField getActiveField()
	{
		return activeField;
	}

	public void setFocusField(EditField field)
	{
		this.activeField = field;
	}

	/**
	 * Makes the field the one the text is written in: the entry field or the editor over the
	 * cell, and only while the edit runs. The text written in the field attached before is kept;
	 * a null field detaches it.
	 *
	 * @return whether the field was taken
	 */
	public boolean attachField(EditField field)
	{
		if (field != null && (!active || (field != cellField && field != dropDown)))
			return false;
		refresh();
		activeField = field;
		if (field != null)
		{
			inline = field == cellField;
			field.setText(text.toString());
		}
		return true;
	}

	/**
	 * Whether the text is written in the entry field rather than in the editor over the cell.
	 */
	public boolean usesInlineField()
	{
		return inline;
	}

	/**
	 * Takes the text written in the attached field.
	 */
	public void refresh()
	{
		if (activeField != null)
			text.setString(activeField.getText());
	}

	public MutableCharBuffer getTextBuffer()
	{
		return text;
	}

	public void setText(String value)
	{
		text.setString(value);
		percentMode = value.endsWith("%");
	}

	/**
	 * Whether the text is a formula, which starts with '='.
	 */
	public boolean isFormulaMode()
	{
		return text.size() > 0 && text.charAt(0) == '=';
	}

	/**
	 * Selects the text of the attached field from start up to end.
	 */
	public void selectText(int start, int end)
	{
		if (activeField != null)
			activeField.select(start, end);
	}

	/**
	 * The editor laid over the cell; null while there is none.
	 */
	public DropDownList getDropDown()
	{
		return dropDown;
	}

	/**
	 * Makes the editor laid over the cell.
	 *
	 * @param context the owner of the caches the texts of the editor are read in
	 * @param popupType the kind of the editor, as the validation of the cell gives it
	 */
	public DropDownList createDropDown(CacheOwner context, int popupType)
	{
		dropDown = new DropDownList(controller, context, popupType);
		return dropDown;
	}

	/**
	 * Removes the editor laid over the cell, detaching it first when the text is written in it.
	 */
	public void disposeDropDown()
	{
		if (dropDown == null)
			return;
		if (activeField == dropDown)
			attachField(null);
		dropDown.removeWidgetListener(controller);
		dropDown = null;
	}

	public LocaleInfo getLocale()
	{
		return locale;
	}

	public void setLocale(LocaleInfo locale)
	{
		this.locale = locale;
	}

	/**
	 * The font of the cell, as the index of its format's font.
	 */
	public int getFontKey()
	{
		return fontKey;
	}

	public void setFontKey(int fontKey)
	{
		this.fontKey = fontKey;
	}

	/**
	 * The font of the first run of the cell's text; null when the text has no runs.
	 */
	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public RichTextRuns getFontRuns()
	{
		return fontRuns;
	}

	public void setFontRuns(RichTextRuns runs)
	{
		this.fontRuns = runs;
	}

	public boolean isWrapText()
	{
		return wrapText;
	}

	public void setWrapText(boolean wrap)
	{
		this.wrapText = wrap;
	}

	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment)
	{
		this.horizontalAlignment = alignment;
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int alignment)
	{
		this.verticalAlignment = alignment;
	}

	/**
	 * Where an edit was started: the number of the sheet, the selected sheets and the cell
	 * selection. switching is true while the edit goes back to that sheet.
	 */
	public static class SavedState
	{
		public int sheetNumber;

		public boolean[] sheetState;

		public boolean switching;

		public final CellSelection selection;

		SavedState(CellSelection selection)
		{
			this.selection = selection;
		}
	}
}
