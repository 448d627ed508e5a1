/*
 * Holds a mapped cell's XML properties; id starts at -1 until a reader sets it.
 */
package com.selnotia.l.querytable;

class XmlCellProps {
    public int id;

    public int mapId;
    public String xpath;
    public XmlDataType dataType;
    public String uniqueName;

    public XmlCellProps() {
        id = -1;
    }
}
