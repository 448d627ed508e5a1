/*
 * Holds one XML-mapped cell: its range, id, connection id and XML properties, which stay null
 * until a reader sets them.
 */
package com.selnotia.l.querytable;

import com.selnotia.spreadsheet.CellRange2;

public class SingleXmlCell {
    public CellRange2 range;
    public int id;
    public XmlCellProps props;
    public int connectionId;
}
