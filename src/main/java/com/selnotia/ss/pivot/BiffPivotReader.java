package com.selnotia.ss.pivot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.BookReader;
import com.selnotia.ss.CellRange;
import com.selnotia.util.TextBuffer;

/**
 * Reads the pivot records of an .xls file, as Context writes them, back into the book: each cache
 * from its stream in the _SX_DB_CUR storage, with the source range of its DCONREF record, and
 * each pivot table of a sheet with its location, its fields with their subtotals, caption, number
 * format, sort, layout and items, those on the row, column and page axes, its data fields and the
 * lines of its row and column axes. The records are taken while the book is read and loaded once
 * its sheets stand.
 */
public class BiffPivotReader implements CacheSource {
	private final BookReader bookReader;
	/** The stream index of each cache, and its source sheet and range where one was read. */
	private final ArrayList<Integer> streams = new ArrayList<Integer>();
	private final ArrayList<Object[]> sources = new ArrayList<Object[]>();
	/** The records of each pivot table: its sheet, then the records from its SXVIEW on. */
	private final ArrayList<ArrayList<Object[]>> tables = new ArrayList<ArrayList<Object[]>>();

	public BiffPivotReader(BookReader bookReader) {
		this.bookReader = bookReader;
	}

	public BookReader getBookReader() {
		return bookReader;
	}

	/**
	 * Takes a record of the globals (sheet null) or of a sheet; those that are no pivot record are
	 * passed over.
	 */
	public void addRecord(SheetImpl sheet, int type, byte[] data, int offset, int length) {
		if (sheet == null && type == 213) {
			streams.add(Integer.valueOf(u16(data, offset)));
			sources.add(null);
		} else if (sheet == null && type == 0x0051 && !sources.isEmpty()) {
			int chars = u16(data, offset + 6);
			boolean wide = (data[offset + 8] & 1) != 0;
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < chars; i++)
				name.append((char) (wide ? u16(data, offset + 9 + 2 * i) : data[offset + 9 + i] & 0xff));
			// a path in this book is the sheet name after a 0x02 character
			sources.set(sources.size() - 1, new Object[] {name.substring(1), new CellRange(u16(data, offset),
					data[offset + 4] & 0xff, u16(data, offset + 2), data[offset + 5] & 0xff)});
		} else if (sheet != null && (type == 176 || !tables.isEmpty() && tables.get(tables.size() - 1).get(0)[0] == sheet
				&& (type == 177 || type == 178 || type == 256 || type == 180 || type == 181 || type == 182 || type == 197))) {
			if (type == 176) {
				tables.add(new ArrayList<Object[]>());
				tables.get(tables.size() - 1).add(new Object[] {sheet});
			}
			byte[] body = new byte[length];
			System.arraycopy(data, offset, body, 0, length);
			tables.get(tables.size() - 1).add(new Object[] {Integer.valueOf(type), body});
		}
	}

	/**
	 * Reads the caches and makes the pivot tables of the records taken.
	 */
	public void load() throws Exception {
		com.selnotia.ss.Workbook book = bookReader.book;
		ArrayList<WorkbookSheet> caches = new ArrayList<WorkbookSheet>();
		for (int i = 0; i < streams.size(); i++) {
			WorkbookSheet cache = book.getPivotCache().createField();
			new DbCursorReader(this, streams.get(i).intValue()).processRecords(cache);
			if (sources.get(i) != null)
				cache.setSourceRange((String) sources.get(i)[0], (CellRange) sources.get(i)[1]);
			caches.add(cache);
		}
		if (tables.isEmpty())
			return;
		// the caches name their source sheets, which the sheets read now resolve
		book.calcEngine().createCodec(book, (short) 3).linkAddins();
		for (ArrayList<Object[]> records : tables) {
			PivotTable2 table = ((SheetImpl) records.get(0)[0]).newPivotTable();
			int axes = 0;
			int lineAxes = 0;
			ArRecord fieldRead = null;
			for (int r = 1; r < records.size(); r++) {
				byte[] d = (byte[]) records.get(r)[1];
				switch (((Integer) records.get(r)[0]).intValue()) {
				case 176:
					CellRange location = new CellRange(u16(d, 0), u16(d, 4), u16(d, 2), u16(d, 6));
					table.setCache(caches.get(u16(d, 14)));
					table.setLocationRange(location);
					table.setFirstHeaderRow(u16(d, 8));
					table.setFirstDataRow(u16(d, 10));
					table.setFirstDataCol(u16(d, 12));
					table.setName(text(d, 48, u16(d, 44)));
					table.setRowGrandTotals((d[38] & 0x01) != 0);
					table.setColGrandTotals((d[38] & 0x02) != 0);
					table.setDataOnRows(u16(d, 18) == 1);
					// an empty row axis writes no SXIVD, so the first one is the column axis's
					axes = u16(d, 24) > 0 ? 0 : 1;
					// and with no row lines, no SXLI: the first one is the column axis's
					lineAxes = (u16(d, 32) | u16(d, 34)) != 0 ? 0 : 1;
					break;
				case 177:
					fieldRead = table.addNextField();
					// its subtotals as the .xlsb reader takes them (bit 0 the default one, then a bit for
					// each function) and its caption where one is written
					fieldRead.setDefaultSubtotal((d[6] & 0x01) != 0);
					for (int i = 0; i < Context.BIT_FLAGS.length; i++) {
						if ((u16(d, 6) & Context.BIT_FLAGS[i]) != 0) {
							fieldRead.setSubtotal(i, true);
							fieldRead.setTotalsMode(PivotFieldModel.TotalsMode.custom);
						}
					}
					if (d.length > 14)
						fieldRead.setName(new TextBuffer(new String(d, 16, 2 * u16(d, 12), StandardCharsets.UTF_16LE)));
					break;
				case 178:
					// the item's type, its flags, its cache index and its name where one is written
					FilterItem item = fieldRead.addItemAt((short) u16(d, 0), u16(d, 6) | u16(d, 8) << 16);
					item.setHidden((d[2] & 0x01) != 0);
					item.setSorted((d[2] & 0x02) != 0);
					item.setSelected((d[2] & 0x08) != 0);
					item.setBlank((d[2] & 0x10) != 0);
					if (d.length >= 14) {
						StringBuilder text = new StringBuilder();
						for (int i = 0; i < u16(d, 10); i++)
							text.append((char) u16(d, 14 + 2 * i));
						item.setName(text.toString());
					}
					break;
				case 256:
					// the field's sort, as setSortType keeps it, and its outline layout
					fieldRead.setInFilter((d[1] & 0x02) != 0);
					fieldRead.setShowAll((d[1] & 0x04) != 0);
					fieldRead.setOutline((d[4] & 0x20) != 0);
					fieldRead.setInsertBlankRow((d[4] & 0x40) != 0);
					fieldRead.setSubtotalTop((d[4] & 0x80) != 0);
					// its number format, by its id in the file, as the XLSX reader keeps it
					if ((short) u16(d, 10) >= 0)
						fieldRead.setSourceIndex(book.getStyleIndexOf(bookReader.getFormat(u16(d, 10))));
					break;
				case 180:
					PivotFieldAxis axis = axes++ == 0 ? table.getRowFields() : table.getColFields();
					for (int i = 0; i < d.length; i += 2) {
						short index = (short) u16(d, i);
						axis.addField(index == -2 ? table.getDataNode() : table.getField(index));
					}
					break;
				case 181:
					// each line as Context writes it: its column (the positions before it repeat the
					// line above), type, span, its flags (which say how its label is painted) with the data
					// field's ordinal in bits 1 to 8, and an index for each field of the axis, those past
					// the span standing for no item
					PivotFieldAxis lines = lineAxes++ == 0 ? table.getRowFields() : table.getColFields();
					CellNode above = null;
					for (int at = 0; at + 10 <= d.length; at += 10 + 4 * lines.getFieldCount()) {
						int column = u16(d, at), type = u16(d, at + 2), span = u16(d, at + 4), flags = u16(d, at + 6);
						CellNode line = lines.createEmptyRun(type);
						line.shiftColumn(column);
						line.shiftOrdinal((byte) (flags >> 1));
						line.setFlags(flags & ~0x1ff);
						for (int k = 0; above != null && k < column; k++) {
							if (above.getCell(k) instanceof FilterItem)
								line.applyValue(k, above.getCell(k).getPosition(), lines.getField(k));
						}
						for (int k = column; k < span; k++) {
							int index = u16(d, at + 10 + 4 * k) | u16(d, at + 12 + 4 * k) << 16;
							line.applyValue(k, index == 0x7ffff ? -5 : index, lines.getField(k));
							// a row line that starts at an outline field is its header, with no item after it
							if (type == 0 && k == column && lines == table.getRowFields() && lines.getField(k) instanceof ArRecord
									&& ((ArRecord) lines.getField(k)).isOutline())
								break;
						}
						above = line;
					}
					break;
				case 182:
					for (int i = 0; i < d.length; i += 6)
						table.getPageFields().addField(table.getField(u16(d, i)));
					break;
				case 197:
					PivotDataField field = table.getDataFields().createField(table.getField(u16(d, 0)));
					field.setSummaryTypeValue(u16(d, 2));
					// how the data is shown, with its base field where it has one
					field.setSummaryIndexValue(u16(d, 4));
					if (u16(d, 4) != 0)
						field.setParentFieldByIndex(u16(d, 6));
					// a base item of the previous or next item is a short (32763 and 32764 for -1 and -2), any other an int
					int at = u16(d, 4) >= 1 && u16(d, 4) <= 3 && (u16(d, 8) == 32763 || u16(d, 8) == 32764) ? 12 : 14;
					field.setSortRankValue(at == 12 ? 32762 - u16(d, 8) : u16(d, 8) | u16(d, 10) << 16);
					// the number format before the name
					if ((short) u16(d, at - 2) >= 0)
						field.setNumberFormat(bookReader.getFormat(u16(d, at - 2)));
					if (d.length >= at + 4) {
						StringBuilder name = new StringBuilder();
						for (int i = 0; i < u16(d, at); i++)
							name.append((char) u16(d, at + 4 + 2 * i));
						field.setName(new TextBuffer(name.toString()));
					}
					break;
				default:
					break;
				}
			}
			table.finishLoading();
		}
	}

	private static int u16(byte[] d, int i) {
		return d[i] & 0xff | (d[i + 1] & 0xff) << 8;
	}

	/**
	 * The text of count characters at i, after its option byte (1 when each takes two bytes).
	 */
	private static String text(byte[] d, int i, int count) {
		boolean wide = (d[i] & 1) != 0;
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < count; k++)
			s.append((char) (wide ? u16(d, i + 1 + 2 * k) : d[i + 1 + k] & 0xff));
		return s.toString();
	}
}
