package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.FormatString;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The workbook as its engine drives it: its sheets and defined names, calculation settings,
 * loading and saving, and protection of its structure.
 */
public interface WorkbookModel
{
	void recalculate();

	/**
	 * Makes this workbook a copy of model.
	 */
	void copyFromModel(WorkbookModel model) throws XlsException;

	void deleteDefinedName(String name) throws XlsException;

	void deleteSheets(int index, int count) throws XlsException;

	/**
	 * The cells from row1, col1 to row2, col2 on the sheets sheet1 to sheet2.
	 */
	FormatString newRangeObject(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XlsException;

	/**
	 * The formula of the defined name, as seen from the cell at row, col.
	 */
	String formatRange(String name, int row, int col) throws XlsException;

	int getMaxIterations();

	double getIterationDelta();

	String getBookName();

	IndexedPalette getPalette();

	Sheet getSheet(int index);

	int getSheetCount();

	/**
	 * Empties the workbook and gives it its default contents.
	 */
	void reset();

	boolean isAutoCalc();

	boolean isIterate();

	/**
	 * Loads the workbook from stream and returns the kind of file read.
	 */
	int readStream(InputStream stream) throws IOException, XlsException;

	int loadFile(String path) throws IOException, XlsException;

	int loadFileWithPassword(String path, String password) throws IOException, XlsException;

	void calculateAll() throws XlsException;

	void setAutoCalc(boolean autoCalc);

	/**
	 * Defines name as formula, read from the cell at row, col of sheet.
	 */
	void defineName(String name, String formula, Sheet sheet, int row, int col) throws XlsException;

	void applySettings(String settings) throws XlsException;

	void setIterate(boolean iterate);

	void setMaxIterations(int maxIterations);

	void setIterationDelta(double iterationDelta);

	/**
	 * Inserts or deletes sheets at the end until the workbook has count sheets.
	 */
	void setSheetCount(int count) throws XlsException;

	void setBookName(String name);

	/**
	 * Writes the workbook to stream as a file of the given type; true when it was saved.
	 */
	boolean writeTo(Sheet sheet, OutputStream stream, int type, String password, short flags)
			throws IOException, XlsException;

	boolean writeFile(Sheet sheet, String path, int type, String password, short flags)
			throws IOException, XlsException;

	/**
	 * The copy operation the styles of the workbook are copied under.
	 */
	CopyContext getStyleSet();

	/**
	 * The text of the cell address at row, col, with the absolute markers asked for.
	 */
	String formatAddress(int row, int col, boolean rowAbsolute, boolean colAbsolute);

	int getDefinedNameCount();

	void insertSheets(int index, int count) throws XlsException;

	boolean isSaveRequired();

	CellData getDefaultStyle();

	FontFormat getDefaultFont();

	String getAppName();

	/**
	 * Protects or unprotects the structure of the workbook; flags tell what the protection
	 * covers.
	 */
	void protectStructure(boolean protect, String password, int flags) throws XlsException;

	boolean isStructureProtected();

	int getProtectionFlags();

	/**
	 * Throws when the structure is protected against the change that flag names.
	 */
	void checkProtection(int flag) throws XlsException;
}
