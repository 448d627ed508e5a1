package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.ReadContext;
import com.selnotia.util.RecordException;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Reads the tagged binary record stream of a pivot cache part into the field values of a
 * WorkbookSheet.
 */
public class BinaryPivotCacheReader {
	PivotCacheDefinitionReader owner;
	private RecordReader reader;

	BinaryPivotCacheReader(PivotCacheDefinitionReader owner, com.selnotia.spreadsheet.BiffSheetReader ctx) {
		this.owner = owner;
		reader = new RecordReader();
	}

	protected WorkbookSheet loadRecords(WorkbookSheet wksPivotCache, PackageStore zipFile, String entName)
			throws RecordException, IOException {
		if (wksPivotCache == null)
			throw new AssertionError();
		InputStream in = zipFile.openStream(entName);
		try {
		reader.open(in);
		// Stays 0 when no 193 record appears, so the sheet's used count must then be 0.
		int countRec = 0;
		FieldValue fld = null;
		int colId = 0;
		int tag = -1;
		for (;;) {
			reader.advance();
			tag = reader.nextTag();
			// -1 signals the end of the stream.
			if (tag == -1)
				break;
			switch (tag) {
			case 21: // number
				fld = wksPivotCache.cellAt(colId++);
				fld.pushItem(fld.putDoubleValue(reader.readDouble()));
				break;
			case 23: // error code
				fld = wksPivotCache.cellAt(colId++);
				fld.pushItem(fld.addErrorItem(reader.readByte()));
				break;
			case 22: // boolean
				fld = wksPivotCache.cellAt(colId++);
				boolean blValue = reader.readByte() == 1;
				fld.pushItem(fld.putBooleanValue(blValue));
				break;
			case 24: // string
				fld = wksPivotCache.cellAt(colId++);
				int strLen = reader.readInt();
				String strValue = reader.readString(null, 0, strLen).toString();
				fld.pushItem(fld.putStringItem(strValue));
				break;
			// The month is passed straight to Calendar.set, which counts from 0. This matches the
			// writer, which stores Calendar.MONTH, so March travels as 2.
			case 25:
				// 2byte year,2byte month,1byte day,1byte hour,1byte minute,1byte second
				fld = wksPivotCache.cellAt(colId++);
				short year = reader.readShort();
				short month = reader.readShort();
				byte day = reader.readByte();
				byte hour = reader.readByte();
				byte minute = reader.readByte();
				byte second = reader.readByte();
				Calendar calValue = Calendar.getInstance();
				calValue.set(year, month, day, hour, minute, second);
				fld.pushItem(fld.putCalendarValue(calValue));
				break;
			case 20: // missing value
				fld = wksPivotCache.cellAt(colId++);
				fld.pushItem(fld.putBlank());
				break;
			case 193: // record count
				countRec = reader.readInt();
				break;
			// Restarts the column so the next record's values fill fields from 0 again.
			case 34: // next record
				colId = 0;
				break;
			case 26: // index of a shared item
				fld = wksPivotCache.cellAt(colId++);
				CellValue itm = fld.peekItem(reader.readInt());
				fld.pushItem(itm);
				break;
			case 33: // record with one value per field
				readRowValues(wksPivotCache);
				break;
			case 194:
				break;
			default:
				reader.pushBack(tag);
				break;
			}
		}
		// The number of stored rows must equal the count from the 193 record.
		if (wksPivotCache.getRecordCount() != countRec) {
			throw new AssertionError();
		}
		return wksPivotCache;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads one value per field, skipping CalcField instances. The value type comes from the
	 * field's flags, not from the stream, so the field order and flags must match what the writer
	 * produced. Order: shared index, then formula string, then derived date, otherwise double.
	 */
	private void readRowValues(WorkbookSheet wks) throws RecordException, IOException {
		CellValue val;
		int cellCount = wks.getCellCount();
		for (int k = 0; k < cellCount; ++k) {
			FieldValue fld = wks.cellAt(k);
			if (fld instanceof CalcField)
				continue;
			val = null;
			if (fld.getTag() > 0) {
				int tag = reader.readInt();
				val = fld.peekItem(tag);
			} else if (fld.isFormulaFlag()) {
				int len = reader.readInt();
				TextBuffer csVal = reader.readString(null, 0, len);
				// A null string is stored as "".
				val = fld.putStringItem(csVal != null ? csVal.toString() : "");
			} else if (fld.isDerivedFlag()) {
				// 2byte year,2byte month,1byte day,1byte hour,1byte minute,1byte second
				short year = reader.readShort();
				short month = reader.readShort();
				byte day = reader.readByte();
				byte hour = reader.readByte();
				byte minute = reader.readByte();
				byte second = reader.readByte();
				Calendar calValue = Calendar.getInstance();
				calValue.set(year, month, day, hour, minute, second);
				val = fld.putCalendarValue(calValue);
			} else {
				val = fld.putDoubleValue(reader.readDouble());
			}
			fld.pushItem(val);
		}
	}
}
