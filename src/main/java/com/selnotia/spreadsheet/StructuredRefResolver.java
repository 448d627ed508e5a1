/*
 * Turns structured table references in formula text into ordinary cell addresses, and computes
 * table areas from parsed specifiers. The resolver holds a list of table names and a name-to-table
 * map, filled either from every sheet of a workbook or passed in by the caller. Position lookups
 * scan the map's values, matching a cell against each table's freshly refreshed bounds and against
 * sheet identity. expandTableReferences rewrites a CharBuffer's text in place, first for
 * "Table[...]" occurrences and then for one bare bracketed column name. parseSpec fills the public
 * fields and then calls buildArea, which reads them back, so those fields always hold the result
 * of the last call.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import com.selnotia.ss.Workbook;
import com.selnotia.Sheet;

public class StructuredRefResolver { 

	//list of table names in this workbook
	private ArrayList<String> tableNames;

	//collection of tables, with table name as the key
	private HashMap<String, SpreadsheetTable> tablesByName;
	
	/**
	 * Index of the table last given to parseSpec.
	 */
	public int tableIndex;
	/**
	 * 0 means all columns, 1 a single column, 2 a column range; set by parseSpec and switched on
	 * in buildArea.
	 */
	public int columnMode;
	/**
	 * Sum of row keyword flags (1 all, 2 headers, 4 data, 8 totals, 0x10 this row); buildArea
	 * handles only the sums 0, 1, 2, 4, 6, 8, 0x0C and 0x10.
	 */
	public int rowFlags;
	/**
	 * Column offsets from the table's first column, not sheet columns; -1 until a column name is
	 * matched.
	 */
	public int startColumn;
	public int endColumn;

	/**
	 * Both collections are created once and passed to every sheet's collectNames, so the names and
	 * tables of all sheets end up in a single list and map.
	 */
	public StructuredRefResolver(Workbook wb) {
		final int sheetCount = wb.getSheetCount();

	    ArrayList<String> tabNames = new ArrayList<String>();
	    HashMap<String, SpreadsheetTable>  tabs = new HashMap<String, SpreadsheetTable>();
	    
	    for (int index = 0; index < sheetCount; ++index)  {
	        final SheetImpl sheet = wb.getSheetAt(index);
	        final StyleSheet hlinks = sheet.getTables(); 

	        //append the tables of this sheet to the list and map shared by all sheets
	        hlinks.collectNames(tabNames, tabs);
	    }		
	    this.tableNames = tabNames;
	    this.tablesByName = tabs;
	}

	/**
	 * Keeps references to the given collections, so clear() also empties the caller's list and
	 * map.
	 */
	public StructuredRefResolver(ArrayList<String> tableNames, HashMap<String, SpreadsheetTable> tablesByName) {
		this.tableNames = tableNames;
		this.tablesByName = tablesByName;
	}

	/**
	 * Afterwards hasTables returns false, and every method that reads the collections directly
	 * must not be called again.
	 */
	public void clear() {
		if (tableNames != null) {
			tableNames.clear();
			tableNames = null;
		}
		if (tablesByName != null) {
			tablesByName.clear();
			tablesByName = null;
		}
	}

	/**
	 * A cell is inside a table when it lies within the refreshed bounds, inclusive on all four
	 * edges, and the given sheet is the very same object as the table's sheet; a null sheet never
	 * matches.
	 */
	public boolean containsCell(Sheet sheet, int row, int column) {
		java.util.Iterator<SpreadsheetTable> tables = tablesByName.values().iterator();

		while (tables.hasNext()) {
			SpreadsheetTable st = tables.next();
			final Bounds range = st.refreshRange();
			final Sheet sTab = st.getSheet();

			if (range.getFirstRow() <= row && range.getFirstCol() <= column
					&& range.getLastRow() >= row && range.getLastCol() >= column) {
				if (sTab != null && sheet != null && sheet == sTab) {
					//found!
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same test as containsCell, but returns the first matching table in HashMap iteration order,
	 * or null when no table holds the cell.
	 */
	public SpreadsheetTable findTable(Sheet sheet, int row, int column) {
		java.util.Iterator<SpreadsheetTable> tables = tablesByName.values().iterator();

		while (tables.hasNext()) {
			SpreadsheetTable st = tables.next();
			final Bounds range = st.refreshRange();
			final Sheet sTab = st.getSheet();

			if (range.getFirstRow() <= row && range.getFirstCol() <= column
					&& range.getLastRow() >= row && range.getLastCol() >= column) {
				if (sTab != null && sheet != null && sheet == sTab) {
					//found!
					return st;
				}
			}
		}

		return null;
	}

	/**
	 * Linear scan comparing each table's own index; null when none has it.
	 */
	public SpreadsheetTable findTableByIndex(int index) {
		java.util.Iterator<SpreadsheetTable> tables = tablesByName.values().iterator();
		while (tables.hasNext()) {
			SpreadsheetTable st = tables.next();
			if (st.getIndex() == index) {
				return st;
			}
		}		
		return null;
	}

	public boolean hasTables() {
		return tableNames != null && tableNames.size() > 0;
	}

	/**
	 * The table of the name, in any case, as sheet and defined names are matched.
	 */
	public SpreadsheetTable getTable(String name) {
		// Exact key first; only on a miss are all entries compared case-insensitively, and the
		// first match in map order is returned.
		SpreadsheetTable table = tablesByName.get(name);
		if (table == null) {
			for (java.util.Map.Entry<String, SpreadsheetTable> entry : tablesByName.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
			}
		}
		return table;
	}

	/**
	 * For each table name, every occurrence in the text is rewritten from the name through its
	 * matching ']' into an address, and the buffer is reset to the new text each time. Example: a
	 * table "Sales" covering rows 2..10 and columns 1..3 turns "Sales[#All]" into the
	 * sheet-qualified area for rows 2..10, columns 1..3. The column pass then runs on the
	 * rewritten text.
	 */
	public String expandTableReferences(CharBuffer cbuf, int sheetRow, int sheetCol) {
		final TextBuffer tbTemp = new TextBuffer();
		String rtnValue = cbuf.toString();

		///
		//1)  check tables first
		///
		for (String tname : tableNames) {
			int index = -1;
			// The search resumes one past the last hit in the current text, which may already have
			// been rewritten.
			while ((index = rtnValue.indexOf(tname, index + 1)) != -1) {
				tbTemp.clear();
				final SpreadsheetTable table = tablesByName.get(tname);

				if (table == null) {
					// Returns the text as rewritten so far, and the column pass is skipped.
					return rtnValue;
				}

				final Sheet sheet2 = table.getSheet();
				final Bounds range = table.refreshRange();
				cbuf.setPosition(index);
				cbuf.skip(tname);
				final int afterTablePos = cbuf.position;
				cbuf.setPosition(afterTablePos);
				// The search starts at the buffer position just after the name, so the '[' taken
				// is the next one anywhere after it, not only one directly adjacent.
				int beginBracketIndex = cbuf.indexOfChar((short) '[');


				if (beginBracketIndex >= 0) {
					int pos0 = cbuf.start;
					int endBracketIndex = findClosingBracket(cbuf, beginBracketIndex, beginBracketIndex, 1);
					cbuf.setPosition(beginBracketIndex);
					int comma = cbuf.indexOfChar((short) ',');

					//we have a table column specifier							
					tbTemp.append(cbuf.substring(0, index));

					// A comma before the closing bracket selects the "[[row],[column]]" form.
					if (comma != -1 && comma < endBracketIndex) {
						//[[row spec],[column]] notation: two bracketed items with a comma between
						int rowSpecStart = (beginBracketIndex + 2);
						// The offsets assume no spaces. In "[[#This Row],[Qty]]" with '[' at 0,
						// the comma is at 12 and the row text starts at 2 with length 12-3-0 = 9
						// ("#This Row"). The last ']' is at 18, so the column text starts at 14
						// with length 18-3-12 = 3 ("Qty").
						int rowSpecLength = (comma - 3 - beginBracketIndex);

						int colSpecStart = (comma + 2);
						int colSpecLength = (endBracketIndex - 3 - comma);					
						String one = cbuf.substring(rowSpecStart, rowSpecLength);
						String two = cbuf.substring(colSpecStart, colSpecLength);
						// Only "#This Row" or "@" changes row; any other row item leaves row 0.
						int row = 0;
						int col = 0;	

						if (one.equalsIgnoreCase("#This Row") || one.equalsIgnoreCase("@") ) {
							row = sheetRow;
						}

						int colIndex = findColumnIndex(table, two);
						if (colIndex < 0) {
							// Leaves this occurrence as it is; the prefix already put in tbTemp is
							// dropped by the clear at the next hit.
							continue;
						}
						// findColumnIndex gives an offset within the table, so the table's first
						// column is added.
						col = colIndex + range.getFirstCol();
						tbTemp.append(buildCellRangeString(sheet2, row, col, row, col));
					}
					else {
						int col0 = 0;
						int col1 = 0;
						int row0 = 0;
						int row1 = 0;

						// Here only isShowTotalRow counts as having totals.
						boolean hasTotals = table.isShowTotalRow();

						String one = cbuf.substring(beginBracketIndex + 1, 
								endBracketIndex - 1 - beginBracketIndex);

						if (one.equalsIgnoreCase("#This Row") || one.equalsIgnoreCase("@") ) {
							row0 = sheetRow;
							row1 = sheetRow;
							col0 = range.getFirstCol();
							col1 = range.getLastCol();
						}
						else if (one.equalsIgnoreCase("#All")) {
							row0 = range.getFirstRow();
							row1 = range.getLastRow();
							col0 = range.getFirstCol();
							col1 = range.getLastCol();
						}
						else if (one.equalsIgnoreCase("#Data")) {
							// The first table row is always skipped here as the header.
							row0 = range.getFirstRow() + 1;
							col0 = range.getFirstCol();
							col1 = range.getLastCol();
							row1 = hasTotals ? range.getLastRow() - 1 : range.getLastRow();
						}
						else if (one.equalsIgnoreCase("#Headers")) {
							row0 = range.getFirstRow();
							row1 = range.getFirstRow();
							col0 = range.getFirstCol();
							col1 = range.getLastCol();
						}
						else if (one.equalsIgnoreCase("#Totals")) {
							row0 = range.getLastRow();
							row1 = range.getLastRow();
							col0 = range.getFirstCol();
							col1 = range.getLastCol();
						}
						// Text matching none of the keywords, such as a column name, leaves all
						// four values at 0.
						tbTemp.append(buildCellRangeString(sheet2, row0, col0, row1, col1));
					}

					// Appends everything after the matching ']'.
					tbTemp.append(cbuf.substring(endBracketIndex + 1,  cbuf.length - endBracketIndex - 1));
					rtnValue = tbTemp.toString();
					// Later searches and the column pass read the buffer, so it must hold the
					// rewritten text.
					cbuf.setText(rtnValue);
				}
			}
		}

		///
		//2)  Check for columns next
		///
		final int beginBracketIndex = cbuf.indexOfChar((short) '[');
		// Only the first '[' found from the buffer's current position is handled here.
		if (beginBracketIndex >= 0) {
			final int pos0 = cbuf.start; 
			final int endBracketIndex = findClosingBracket(cbuf, beginBracketIndex, beginBracketIndex, 1);
			if (endBracketIndex != -1) {
				String containedTableSpec = cbuf.substring(beginBracketIndex + 1, 
						endBracketIndex - 1 - beginBracketIndex);

				// A null result means no table has that column, and the text is left unchanged.
				String newTableRef = resolveColumnReference(containedTableSpec, sheetRow);

				if (newTableRef != null) {
					tbTemp.clear();
					tbTemp.append(cbuf.substring(0, beginBracketIndex));
					tbTemp.append(newTableRef);
					tbTemp.append(cbuf.substring(endBracketIndex + 1, cbuf.length - endBracketIndex - 1));
					rtnValue = tbTemp.toString();
					cbuf.setText(rtnValue);
				}
			}			
		}		

		return rtnValue;
	}


	/**
	 * Returns an address for the first column named tableColSpec, case-insensitively, taking
	 * tables in list order. On the totals row of a table with totals it gives the column's data
	 * rows without a sheet name; otherwise it gives the single cell in sheetRow. Example: rows
	 * 1..11 with totals, first column 3, match at index 2 gives column 5; sheetRow 11 gives rows
	 * 2..10 of column 5.
	 */
	private String resolveColumnReference(String tableColSpec, int sheetRow) {
		java.util.Iterator<String> tabNames =  tableNames.iterator();

		while (tabNames.hasNext()) {
			String tname = tabNames.next();
			SpreadsheetTable table = tablesByName.get(tname);
			Bounds range = table.refreshRange();
			String tabname = table.getName();

			boolean hasTotals = table.isShowTotalRow() || table.getTotalRowCount() > 0;
			final Sheet sheet = table.getSheet();
			ArrayList<Column> columns = table.getColumns();
			final int columnCount = columns.size();

			for (int index = 0; index < columnCount; ++index) {
				Column col = columns.get(index);
				String cname = col.getName();

				if (cname.equalsIgnoreCase(tableColSpec)) {
					int colRange = index + range.getFirstCol();
					if (hasTotals && sheetRow == range.getLastRow()) {
						return buildRangeString(range.getFirstRow() + 1, colRange,  
								range.getLastRow() - 1, colRange);
					}
					else {
						return buildCellRangeString(sheet, sheetRow, colRange, sheetRow, colRange);
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Unescapes the guess, then compares it case-insensitively with each column name. Returns the
	 * zero-based position within the table's columns, or -1 when no name matches.
	 */
	private int findColumnIndex(SpreadsheetTable table, String guess) {
		final Bounds range = table.refreshRange();
		final String strippedName = unescapeBrackets(guess);
		final String tabname = table.getName();		
		final boolean hasTotals = table.isShowTotalRow();
		final Sheet sheet = table.getSheet();

		final ArrayList<Column> columns = table.getColumns();
		final int columnCount = columns.size();
		final int base = range.getFirstCol();


		for (int index = 0; index < columnCount; ++index) {
			Column col = columns.get(index);
			String cname = col.getName();

			if (cname.equalsIgnoreCase(strippedName)) {
				return index;
			}
		}

		// A name the table does not have gives -1.
		return -1;
	}

	/**
	 * Each quote is dropped and the character after it kept, whatever it is; a quote at the very
	 * end is kept, because c2 falls back to the quote itself. Example: "a'[b" gives "a[b", and
	 * "''" gives "'".
	 */
	private static String unescapeBrackets(String origName) {
		final StringBuilder sb = new StringBuilder();

		for (int sub = 0; sub < origName.length(); ++sub) {
			char c = origName.charAt(sub);

			if (c ==  '\'') {
				final char c2 = sub + 1 < origName.length() ? origName.charAt(++sub) : c;

				if (c2 == '[' || c2 == ']' || c2 == '#' || c2 == '\'') {
					//escaped special character, drop the quote
					sb.append(c2);
				}
				else {
					//leave it as is!
					sb.append(c2);
				}
			}
			else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * col1 is a zero-based position in getColumns, and the name comes back with its special
	 * characters escaped.
	 */
	public String getColumnName(SpreadsheetTable table, int col1) {
		final ArrayList<Column> columns = table.getColumns();
		final int index = col1;

		if (index >= columns.size()) {
			col1 -= 0;
		}

		return escapeSpecialChars(columns.get(index).getName());
	}

	/**
	 * The inverse of unescapeBrackets: a quote is put before each '[', ']', '#' and quote, so
	 * "Qty[1]" becomes "Qty'[1']".
	 */
	private static String escapeSpecialChars(String colName) {
		final StringBuilder sb = new StringBuilder();
		final char[] carray = colName.toCharArray();

		for (char c : carray) {
			if (c == '[' || c == ']' || c == '#' || c == '\'') {
				sb.append('\'');
			}

			sb.append(c);
		}
		return sb.toString();
	}

	//finds the ']' matching the '[' at leftBracketIndex, skipping nested bracket pairs
	private int findClosingBracket(CharBuffer cb, int leftBracketIndex, int rightSearchIndex, int depth) {
		int nextLeftBracket = 0;
		int nextRightBracket = 0;

		// Looks for the next '[' after the left bracket and the next ']' after rightSearchIndex.
		// If the '[' comes first it is treated as nested, and the recursion moves past its ']'.
		// Example: "[[a],[b]]" from 0 finds '[' at 1 before ']' at 3, then '[' at 5 before ']' at
		// 7, and finally no '[' and ']' at 8, which is returned. -1 means no ']' was found.
		cb.setPosition(leftBracketIndex + 1);
		nextLeftBracket = cb.indexOfChar((short) '[');
		cb.setPosition(rightSearchIndex + 1);
		nextRightBracket = cb.indexOfChar((short) ']');

		if (nextLeftBracket < nextRightBracket && nextLeftBracket != -1) {
			nextRightBracket = findClosingBracket(cb, nextLeftBracket, nextRightBracket, depth++);
		}

		return nextRightBracket;
	}

	/**
	 * Area address with no sheet name; buildCellRangeString differs in including the sheet and in
	 * the flags it passes.
	 */
	private static String buildRangeString(int firstRow, int firstCol, int lastRow, int lastCol) {
		final TextBuffer sbAddress = new TextBuffer();
		CellRef.appendAreaAddress(firstRow,
				firstCol,
				lastRow,
				lastCol,
				false, false, 
				false, false, false, sbAddress);

		return sbAddress.toString();
	}

	private static String buildCellRangeString(Sheet sheet, int row0, int col0, int row1, int col1) {
		final TextBuffer sbAddress = new TextBuffer();
		CellRef.appendSheetArea(sheet, row0, col0, 
				row1, col1, 
				false, true, false, true, false, sbAddress);
		return sbAddress.toString();
	}

	/**
	 * Trims whitespace and strips one outer bracket pair only when something is inside it, so
	 * "[a]" gives "a" and "[]" stays "[]".
	 */
	private String trimBrackets(String value) {
		String rtnValue, trimmed = value.trim();
		int len = trimmed.length();

		if (len > 2 && trimmed.charAt(0) == '[' && trimmed.charAt(len - 1) == ']') {
			rtnValue = trimmed.substring(1, len - 1);
		}
		else {
			rtnValue = trimmed;
		}

		return rtnValue;
	}


	/**
	 * Items are separated by commas. Row keywords add their flag to rowFlags, so
	 * "[#Headers],[#Data]" gives 6 and "[#Data],[#Totals]" gives 0x0C. A column the table does not
	 * have gives null, and so do the totals alone of a table without a totals row.
	 */
	public Bounds parseSpec(SpreadsheetTable table, CharBuffer cbuf, int line, int col) {						
		final TextBuffer sbInfo = new TextBuffer();
		final String values = cbuf.toString();
		int currentIndex = 0;
		int end = 0;
		int specNumber = 0;

		sbInfo.clear();
		// Every output field is reset, so nothing carries over from an earlier parse.
		this.tableIndex = table.getIndex();
		this.rowFlags = 0;
		this.columnMode = 1;
		this.startColumn = -1;
		this.endColumn = -1;		
		cbuf.setPosition(currentIndex);

		// Each pass reads one item from the current position up to the next comma or to the end,
		// and advance(1) then steps over the comma. Commas inside brackets split items too.
		do {
			specNumber++;
			end = cbuf.indexOfChar((short) ',');
			final int subLen = cbuf.length - cbuf.position;
			int pos0 = cbuf.position;
			String token;
			
			if (end != -1) {
				final int len = end - pos0;
				token = cbuf.readChars(len);
			}
			else { 
				token = cbuf.readChars(subLen);
			}

			int colon = token.indexOf(':');

			// The colon must come after the first character, so a leading ':' is not read as a
			// range.
			if (colon > 0) {
				//column range [X]:[Y]
				this.columnMode = 2;
				int colName1 = findColumnIndex(table, trimBrackets(token.substring(0, colon))) ;
				int colName2 = findColumnIndex(table, trimBrackets(token.substring(colon + 1)));
				if (colName1 < 0 || colName2 < 0) {
					return null;
				}
				this.startColumn = colName1;
				this.endColumn = colName2;				
			}
			else {
				String specLiteral = trimBrackets(token);
				// "@Qty" and "@[Qty]" are this row of the column named after the '@'.
				if (specLiteral.length() > 1 && specLiteral.charAt(0) == '@') {
					this.rowFlags += 0x10;
					specLiteral = trimBrackets(specLiteral.substring(1));
				}

				if (specLiteral.equalsIgnoreCase("#This Row") || 
						specLiteral.equalsIgnoreCase("@") ) {
					this.rowFlags += 0x10;
				}
				else if (specLiteral.equalsIgnoreCase("#All")) {
					this.rowFlags += 1;
				}
				else if (specLiteral.equalsIgnoreCase("#Data")) {
					this.rowFlags += 4;
				}
				else if (specLiteral.equalsIgnoreCase("#Headers")) {
					this.rowFlags += 2;
				}
				else if (specLiteral.equalsIgnoreCase("#Totals")) {
					this.rowFlags += 8;
				}
				else if (specLiteral.length() > 0) {
					int colName1 = findColumnIndex(table, specLiteral);
					if (colName1 < 0) {
						return null;
					}
					this.endColumn = colName1;
					this.startColumn = colName1;					
				}
				else {
					//empty spec: no columns given
					this.rowFlags += 0;
					// An empty item sets columnMode to 0, which selects all columns.
					this.columnMode = 0;
				}
			}

			cbuf.advance(1);
		}
		while (!cbuf.atEnd());
		
		// Keywords without a column name are all the columns; with a column name as well, that
		// column is kept.
		if (this.columnMode == 1 && this.startColumn == -1) {
			this.columnMode = 0;
		}
		// Only the exact sum 8 is checked, so totals combined with another keyword still go on to
		// buildArea.
		if (this.rowFlags == 8 && !table.isShowTotalRow() && table.getTotalRowCount() == 0) {
			return null;
		}

		// line becomes the row used for "#This Row".
		return buildArea(table, this.columnMode, this.rowFlags, line, startColumn, endColumn);
	}

	/**
	 * Chooses rows from rowFlags and columns from columnMode, and overwrites the public column
	 * fields. Example: bounds rows 4..20 and columns 2..6, with header and totals, flags 4 and
	 * columnMode 1 with startColumn 1 give rows 5..19, column 3.
	 */
	public Bounds buildArea(SpreadsheetTable table, int columnMode, int rowFlags, int nLine, int startColumn, int endColumn) {
		Sheet sheet = table.getSheet();
		Bounds range = table.refreshRange();
		boolean header =  table.isHeaderRow();
		boolean hasTotals = table.isShowTotalRow() || table.getTotalRowCount() > 0;
		int row0, row1, col0, col1;

		Bounds bounds = new Bounds();
		row0 = 0;
		col0 = range.getFirstCol();
		row1 = 0;
		col1 = range.getLastCol();
		// Any sum not listed below, such as 0x14, leaves row0 and row1 at 0.
		switch (rowFlags) {
		case 0x10:
			row0 = row1 = nLine;
			break;
		// No row keyword means the data rows, the same as #Data.
		case 0:
			row0 = header ? range.getFirstRow() + 1 : range.getFirstRow();
			row1 = hasTotals ? range.getLastRow() - 1 : range.getLastRow();
			break;
		case 1: //all
			row0 = range.getFirstRow();
			row1 = range.getLastRow();
			break;
		case 2: //headers
			row0 = range.getFirstRow();
			row1 = range.getFirstRow();
			break;
		case 4: //data
			row0 = header ? range.getFirstRow() + 1 : range.getFirstRow();
			row1 = hasTotals ? range.getLastRow() - 1 : range.getLastRow();
			break;
		case 8:
			row0 = range.getLastRow();
			row1 = range.getLastRow();
			break;
		// Data plus totals: from below the header down to the last row.
		case 0x0C:
			row0 	= header ? range.getFirstRow() + 1 : range.getFirstRow();
		row1 	= range.getLastRow();
		break;
		// Headers plus data: from the first row down to the row above the totals.
		case 0x06:
			row0 	= range.getFirstRow();
		row1 	= hasTotals ? range.getLastRow() - 1 : range.getLastRow(); 
		break;
		default:
			System.out.println("rowTypeN0");
		break;
		}
		
		// For columnMode 0 the offsets cover the whole width, 0 to lastCol - firstCol.
		switch (columnMode) {
		case 0: //all columns
			this.startColumn 	= 0;
			this.endColumn 		= range.getLastCol() - range.getFirstCol();
			break;
		case 1: //single column
			this.startColumn 	= startColumn;
			this.endColumn 		= startColumn;
			break;
		case 2:	//column range X:Y
			this.startColumn 	= startColumn;
			this.endColumn 		= endColumn;
			break;
		}

		// A column left unset falls back to the table's first column, and below, to its last.
		if (this.startColumn == -1) {
			this.startColumn = 0;
		}

		if (this.endColumn == -1) {
			this.endColumn = range.getLastCol() - range.getFirstCol();
		}		

		//now, offset to absolute columns
		bounds.setBounds(row0, range.getFirstCol() + this.startColumn, 
				row1, range.getFirstCol() + this.endColumn);

		return bounds;

	}
}
