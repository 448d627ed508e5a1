/*
 * Reads an xml pivot cache records part into the fields of a WorkbookSheet whose record count is
 * already known from the definition. The root's count attribute must match that count. Each r
 * element is then one record, whose child elements are values for consecutive fields starting at
 * the first field. Each value tag becomes an item made by its field and appended to it; a missing
 * required attribute, a shared index out of range or more values than fields fails as an invalid
 * file. Error texts are mapped to codes through the owner.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.InputStream;
import java.util.Calendar;

/**
 * <p>
 * Reads pivot cache records in xml format.
 * </p>
 */
public class PivotCacheXmlReader {

    PivotCacheXmlReader(PivotCacheReader owner) {
        this.owner = owner;
    }

    /*
     * Record tags in xml format; the constant names are the element names.
     */
    public enum RecordTag {
        /**
         * r wraps one record; the other tags are values: d date, x shared-item index, s string, n
         * number, m missing, e error, b boolean.
         */
        r,
        d,
        x,
        s,
        n,
        m,
        e,
        b
    }

    /*
     * Record attributes in xml format; the constant names are the attribute names.
     */
    public enum ElementAttribute {
        count,
        v
    }

    /**
     * Returns null only when there is no stream. Any Exception is thrown on as an XlsException, so
     * a bad records part fails the read. A count mismatch is reported as an invalid file in the
     * same way.
     */
    protected WorkbookSheet readPivotCache(WorkbookSheet cache, InputStream is, Workbook book) throws XlsException {
        try {
            if (is != null) {
                XmlReaderFactory factory = new XmlReaderFactory();
                NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                ctx.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

                // Passing the enum classes lets the reader report element and attribute names as
                // RecordTag and ElementAttribute constants.
                XmlReader rdr = factory.createReader(RecordTag.class, ElementAttribute.class, is, book.getContext());

                // An absent count attribute, which the part may leave out, takes the definition's
                // record count.
                int count = cache.getRecordCount();

                // Read count
                for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                    case count:
                        // The value read here must equal the definition's record count, so
                        // count="9" against a definition of 10 records fails just below.
                        count = rdr.readInt();
                        break;
                }

                // Check count
                if (count != cache.getRecordCount())
                    throw new XlsException("InvalidFile");
                // This is reached only when the count matches the definition; a negative count is
                // still rejected.
                if (count < 0)
                    throw new XlsException("InvalidFile");

                // Read records
                for (RecordTag element: (Iterable<RecordTag>) rdr.childElements(RecordTag.r)) {
                    // Each r element holds one record and is read by readRecords.
                    switch (element) {
                        case r:
                            readRecords(cache, rdr, book);
                            break;
                    }
                }
                return cache;
            }
            return null;
        } catch (XlsException e) {
            // An XlsException passes through unchanged, so only other exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            throw new XlsException(e);
        }
    }

    /**
     * The n-th child element of the record goes to field n and is appended with pushItem, so with
     * three fields a fourth value fails as an invalid file.
     */
    protected void readRecords(WorkbookSheet dest, XmlReader rdr, Workbook book) throws XlsException, XmlException {
        CellValue item = null;

        int col = 0;
        for (RecordTag tag: (Iterable<RecordTag>) rdr.childNames()) {
            if (col >= dest.getCellCount())
                throw new XlsException("InvalidFile");
            FieldValue field = dest.cellAt(col++);

            item = null;
            // Read and create SharedItem
            switch (tag) {
                case n:
                    // NaN marks an absent v, so a value missing its attribute, or one that reads
                    // as NaN, is rejected.
                    double temp = Double.NaN;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            temp = rdr.readDouble();
                            break;
                    }

                    // Check validity
                    if (Double.isNaN(temp))
                        throw new XlsException("InvalidFile");

                    item = field.numberItem(temp);
                    break;

                case s:
                    String tempStr = null;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            tempStr = rdr.text();
                            break;
                    }

                    // Check validity
                    if (tempStr == null)
                        throw new XlsException("InvalidFile");

                    item = field.stringItem(tempStr);
                    break;

                case d:
                    Calendar tempDate = null;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            tempDate = rdr.readCalendar();
                            break;
                    }

                    // Check validity
                    if (tempDate == null)
                        throw new XlsException("InvalidFile");

                    item = field.dateItem(tempDate);
                    break;

                case m:
                    item = field.missingItem();
                    break;

                case e:
                    String tempStr2 = null;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            tempStr2 = rdr.text();
                            break;
                    }

                    // Check validity
                    if (tempStr2 == null)
                        throw new XlsException("InvalidFile");

                    // The owner maps the error text, such as the one writeXmlCell writes, to the
                    // code errorItem takes.
                    item = field.errorItem(owner.errorCodeOf(tempStr2));
                    break;

                case x:
                    // -1 stands for an absent v and fails the range check below; with four shared
                    // items, only 0 to 3 pass.
                    int tempIndex = -1;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            tempIndex = rdr.readInt();
                            break;
                    }

                    // Check validity
                    if (tempIndex < 0 || tempIndex >= field.getSizeCount())
                        throw new XlsException("InvalidFile");

                    item = field.peekItem(tempIndex);
                    break;

                case b:
                    // Unlike the other value tags, an absent v is not rejected and reads as false.
                    boolean tempBool = false;
                    for (ElementAttribute elementAttribute: (Iterable<ElementAttribute>) rdr.attributeNames()) switch (elementAttribute) {
                        case v:
                            tempBool = rdr.readBoolean();
                            break;
                    }

                    item = field.booleanItem(tempBool);
                    break;
            }

            // Add parsed item
            if (item != null) {
                field.pushItem(item);
            } else {
                // item is null for a tag the switch leaves out, such as an r nested inside a
                // record, or when the field returns no item; either case fails as an invalid file.
                throw new XlsException("InvalidFile");
            }
        }
    }

    /*
     * Owner used to map error texts.
     */
    PivotCacheReader owner;
}
