package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.pivotcache.SharedStrings;
import com.selnotia.util.RecordException;
import com.selnotia.xml.DomUtil;
import com.selnotia.xmlstream.NamespaceMap;
import com.selnotia.xmlstream.XmlEventList;
import com.selnotia.xmlstream.XmlEventReader;
import com.selnotia.xmlstream.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse the record xml to Datas for pivot table
 */
public class PivotRecordReader {

	/**
	 * Converts an error element's text to the int stored for it; both readers use it in their e
	 * case.
	 */
	SharedStrings sharedStrings;

	PivotRecordReader(SharedStrings sharedStrings) {
		this.sharedStrings = sharedStrings;
	}

	/**
	 * Reads a DOM pivotCacheRecords element into pivotSheet. The count attribute must equal
	 * pivotSheet.getRecordCount(). A missing count reads as -1, so it usually fails that assertion
	 * before the negative check can raise RecordException.
	 */
	protected WorkbookSheet readRowXml(final WorkbookSheet pivotSheet, Element pr) throws RecordException,
			IOException {
		if (pivotSheet == null)
			throw new AssertionError();
		int count = -1;
		if (DomUtil.hasAttribute(pr, "count"))
			count = DomUtil.getIntAttribute(pr, "count");
		if (count != pivotSheet.getRecordCount())
			throw new AssertionError();
		if (count < 0)
			throw new RecordException();

		// Each r element is one record. Records are appended in document order through pushItem.
		NodeList values = DomUtil.getChildElements(pr, "r");
		if (values != null) {
			for (int i = 0; i < values.getLength(); ++i) {
				readCellsXml(pivotSheet, (Element) values.item(i));
			}
		}
		return pivotSheet;
	}

	/**
	 * Only element children advance colId, so whitespace text nodes between cells do not shift
	 * fields. The nth element is always assigned to field n, whatever its name.
	 */
	private void readCellsXml(final WorkbookSheet pivotSheet, Element r) throws RecordException, IOException {
		int colId = 0;
		NodeList cells = r.getChildNodes();
		for (int cellId = 0; cellId < cells.getLength(); ++cellId) {
			Node value = cells.item(cellId);
			if (value instanceof Element) {
				Element cell = (Element) value;
				CellValue itm = null;
				final FieldValue fld = pivotSheet.cellAt(colId++);
				// x adds no new value; it reuses the field's existing item at index v through
				// peekItem.
				if ("x".equals(value.getNodeName())) {
					int tag = -1;
					if (DomUtil.hasAttribute(cell, "v"))
						tag = DomUtil.getIntAttribute(cell, "v");
					if (tag < 0)
						throw new RecordException();
					itm = fld.peekItem(tag);
				} else if ("n".equals(value.getNodeName())) {
					// NaN marks an absent v, so a v that parses to NaN is rejected as well.
					double num = Double.NaN;
					if (DomUtil.hasAttribute(cell, "v"))
						num = DomUtil.getDoubleAttribute(cell, "v");
					if (Double.isNaN(num))
						throw new RecordException();
					itm = fld.putDoubleValue(num);
				} else if ("s".equals(value.getNodeName())) {
					String str = null;
					if (DomUtil.hasAttribute(cell, "v"))
						str = DomUtil.getAttribute(cell, "v");
					if (str == null)
						throw new RecordException();
					itm = fld.putStringItem(str);
				} else if ("d".equals(value.getNodeName())) {
					Calendar dt = null;
					if (DomUtil.hasAttribute(cell, "v"))
						dt = DomUtil.getDateAttribute(cell, "v");
					if (dt == null)
						throw new RecordException();
					itm = fld.putCalendarValue(dt);
				} else if ("b".equals(value.getNodeName())) {
					// A b element without v is stored as false rather than rejected.
					boolean bln = false;
					if (DomUtil.hasAttribute(cell, "v"))
						bln = DomUtil.getBooleanAttribute(cell, "v");
					itm = fld.putBooleanValue(bln);
				} else if ("m".equals(value.getNodeName())) {
					itm = fld.putBlank();
				} else if ("e".equals(value.getNodeName())) {
					String str = null;
					if (DomUtil.hasAttribute(cell, "v"))
						str = DomUtil.getAttribute(cell, "v");
					if (str == null)
						throw new RecordException();
					// An error is kept as the int that sharedStrings gives for its text, not as
					// the text itself.
					itm = fld.addErrorItem(sharedStrings.lookup(str));
				}
				// Any unrecognised element name leaves itm null and aborts the record with
				// RecordException.
				if (itm == null)
					throw new RecordException();
				fld.pushItem(itm);
			}
		}
	}

	public enum RecordTag {
		/**
		 * List of Pivot Cache Records (that is, pieces of array data used
		 * within pivottables)
		 */
		r,

		/**
		 * DateTime value in a Pivot Cache Record
		 */
		d,
		/**
		 * Cache Item of String Value referenced by Value in Record Cache
		 */
		x,
		/**
		 * Text encoded string value in a Pivot Cache Record
		 */
		s,
		/**
		 * Floating point value in a Pivot Cache Record
		 */
		n,
		/**
		 * Missing Value in a Pivot Cache Record
		 */
		m,
		/**
		 * Error value in a Pivot Cache Record
		 */
		e,

		b

	}

	public enum RecordAttribute {
		count, v
	}

	/**
	 * Returns null for a null stream. Exceptions are printed and null is returned instead of a
	 * partly filled pivotSheet. AssertionError is an Error, so a count mismatch is not caught here.
	 */
	protected WorkbookSheet readRecords(final WorkbookSheet pivotSheet, InputStream in, Workbook sheetEngine) {
		try {
			if (in == null)
				return null;
			XmlEventReader parser = new XmlEventReader();
			NamespaceMap nsParser = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			nsParser.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			XmlEventList parsedDoc = parser.parse(nsParser, RecordTag.class, RecordAttribute.class, in,
					sheetEngine.getContext());
			int counted = -1;

			// Only the count attribute is used; any other root attribute is ignored.
			for (RecordAttribute itm : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
				switch (itm) {
				case count:
					counted = parsedDoc.getIntValue();
					break;
				default:
					break;
				}
			}

			if (counted != pivotSheet.getRecordCount())
				throw new AssertionError();
			if (counted < 0)
				throw new RecordException();

			for (RecordTag tag : (Iterable<RecordTag>) parsedDoc.elements(RecordTag.r)) {
				switch (tag) {
				case r:
					readCellsBinary(pivotSheet, parsedDoc, sheetEngine);
					break;
				default:
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return pivotSheet;
	}

	/**
	 * Cursor-based twin of readCellsXml with the same per-tag rules. Each child advances colId, so
	 * the nth child fills field n.
	 */
	protected void readCellsBinary(final WorkbookSheet pivotSheet, XmlEventList parsedDoc, Workbook sheetEngine)
			throws RecordException, XmlParseException {
		int colId = 0;
		for (RecordTag cell : (Iterable<RecordTag>) parsedDoc.childElements()) {

			CellValue itm = null;
			final FieldValue fld = pivotSheet.cellAt(colId++);

			switch (cell) {
			case x:
				// Cache Item of String Value referenced by Value in Record
				// Cache
				int tag = -1;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						// The index of the shared item
						tag = parsedDoc.getIntValue();
						break;
					}
				}

				if (tag < 0)
					throw new RecordException();
				itm = fld.peekItem(tag);
				break;
			case n:
				double num = Double.NaN;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						// Value of floating point value in a Pivot Cache
						// Record
						num = parsedDoc.getDoubleValue();
						break;
					}
				}

				if (Double.isNaN(num))
					throw new RecordException();
				itm = fld.putDoubleValue(num);
				break;
			case s:
				String str = null;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						// UTF8-encoded string containing the text of this
						// Pivot Cache Record
						str = parsedDoc.getStringValue();
						break;
					}
				}

				if (str == null)
					throw new RecordException();
				itm = fld.putStringItem(str);
				break;
			case d:
				Calendar dt = null;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						// Value of DateTime value in a Pivot Cache Record
						dt = parsedDoc.getDateValue();
						break;
					}
				}

				if (dt == null)
					throw new RecordException();
				itm = fld.putCalendarValue(dt);
				break;
			case b:
				boolean bln = false;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						bln = parsedDoc.getBooleanValue();
						break;
					}
				}

				itm = fld.putBooleanValue(bln);
				break;
			case m:
				itm = fld.putBlank();
				break;
			case e:
				// str is the variable declared under case s. The whole switch shares one scope, so
				// it is reassigned here instead of declared again.
				str = null;

				for (RecordAttribute itmv : (Iterable<RecordAttribute>) parsedDoc.attributes()) {
					switch (itmv) {
					case v:
						str = parsedDoc.getStringValue();
						break;
					}
				}

				if (str == null)
					throw new RecordException();
				itm = fld.addErrorItem(sharedStrings.lookup(str));
				break;
			}
			if (itm == null)
				throw new RecordException();
			fld.pushItem(itm);
		}
	}

}
