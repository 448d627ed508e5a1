/*
 * Serializes a refreshed pivot cache sheet, one record per used row with one value per column,
 * either as pivotCacheRecords XML or as a binary record stream. Each value is written as a
 * shared-item index when its field calls for it, and otherwise inline by its type. The binary
 * stream is a 193 count record, then one 33 record per row, then 194, which is the layout
 * BinaryPivotCacheReader reads.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.XmlText;
import com.selnotia.util.DateFormats;
import com.selnotia.util.NoValueException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Save the record data for pivot table
 */
public class PivotCacheRecordWriter {

	PivotCacheRecordWriter() {

	}

	/**
	 * A NoValueException from the refresh is only printed, so the records are still written from
	 * whatever state the sheet holds.
	 */
	protected void writeXml(final WorkbookSheet pivotSheet, StringWriter result) throws IOException {
		try {
			pivotSheet.refreshAll();
		} catch (NoValueException e) {
			e.printStackTrace();
		}
		int rowCnt = pivotSheet.getUsedCount();
		result.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		result.write("<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\""
				+ rowCnt + "\">");
		for (int r = 0; r < rowCnt; ++r) {
			result.write("<r>");
			int cellCount = pivotSheet.getColLimit();
			for (int c = 0; c < cellCount; ++c) {
				FieldValue fld = pivotSheet.getFieldValue(c);
				CellValue itm = fld.getPendingItem(r);
				itm.setContext(pivotSheet.getNumberFormat());
				// An x element holding the shared-item index is written only when the field has a
				// positive tag and needs a refresh; every other cell is written inline.
				if (fld.getTag() > 0 && fld.needsRefresh()) {
					result.write("<x v=\"" + itm.getSharedIndex() + "\"/>");
				} else {
					writeCellXml(itm, result);
				}
			}
			result.write("</r>");
		}
		result.write("</pivotCacheRecords>");
	}

	/**
	 * The first matching type check picks the element name. A value of no known type also becomes
	 * e, but it gets no v attribute and is written as <e />, just as a missing item gives <m />.
	 * Strings, dates and error text are XML-escaped; numbers and booleans are concatenated as they
	 * are.
	 */
	private void writeCellXml(CellValue itm, StringWriter result) throws IOException {
		String tag;
		if (itm.isNumber())
			tag = "n";
		else if (itm.isString())
			tag = "s";
		else if (itm.isDate())
			tag = "d";
		else if (itm.isBool())
			tag = "b";
		else if (itm.isMissing())
			tag = "m";
		else if (itm.isError())
			tag = "e";
		else
			tag = "e";
		result.write("<" + tag + " ");
		if (itm.isNumber())
			result.write("v=\"" + itm.getNumberValue() + "\" ");
		else if (itm.isString())
			result.write("v=\"" + XmlText.escape(itm.getStringValue()) + "\" ");
		else if (itm.isDate())
			result.write("v=\"" + XmlText.escape(DateFormats.format(itm.getDateValue())) + "\" ");
		else if (itm.isBool())
			result.write("v=\"" + itm.getBoolValue() + "\" ");
		else if (itm.isMissing())
		{
			// Missing Item
		}
		else if(itm.isError()){
			result.write("v=\"" + XmlText.escape(itm.getErrorText()) + "\" ");
		}
		result.write("/>");
	}

	/**
	 * Here a refresh failure is swallowed without any output.
	 */
	protected void writeBinary(final WorkbookSheet pivotSheet, RecordWriter result) throws IOException {
		try {
			pivotSheet.refreshAll();
		} catch (NoValueException e) {

		}
		int rowCnt = pivotSheet.getUsedCount();

		// record count
		result.writeInt(193);
		result.writeCount(rowCnt);
		result.endRecord();

		for (int r = 0; r < rowCnt; ++r) {
			// record with one value per field
			result.writeInt(33);
			int cellCnt = pivotSheet.getColLimit();
			for (int c = 0; c < cellCnt; ++c) {
				FieldValue fld = pivotSheet.getFieldValue(c);
				CellValue itm = fld.getPendingItem(r);
				itm.setContext(pivotSheet.getNumberFormat());
				// Binary output uses the shared index whenever the field needs a refresh, without
				// the positive-tag check of the XML path.
				if (fld.needsRefresh()) {
					result.writeCount(itm.getSharedIndex());
				} else {
					// Inline values carry no type marker, and BinaryPivotCacheReader decides how
					// to decode each one from the field's flags.
					if (itm.isNumber())
						result.writeDouble(itm.getNumberValue());
					else if (itm.isString())
						result.writeString(itm.getStringValue());
					else if (itm.isBool())
						result.writeByte((byte) (itm.getBoolValue() ? 1 : 0));
					else if (itm.isError())
						result.writeByte((byte) ((StringValue) itm).getErrorCode());
					else if (itm.isDate()) {
						// 2byte year,2byte month,1byte day,1byte hour,1byte
						// minute,1byte second
						Calendar cal = itm.getDateValue();
						int year = cal.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based, so March is written as 2; Calendar.set on
						// the reading side expects the same base.
						int month = cal.get(Calendar.MONTH);
						byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
						byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
						byte minute = (byte) cal.get(Calendar.MINUTE);
						byte second = (byte) cal.get(Calendar.SECOND);
						result.writeShort(year);
						result.writeShort(month);
						result.writeByte(day);
						result.writeByte(hour);
						result.writeByte(minute);
						result.writeByte(second);
					} else {
						// write missing
						result.writeDouble(itm.getNumberValue());
					}
				}
			}
			result.endRecord();
		}
		// end of records
		result.writeInt(194);
		result.endRecord();
	}

}
