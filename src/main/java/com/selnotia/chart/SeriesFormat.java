/*
 * Binds a format holder to one series: label text, frame style, page setup, marker format,
 * container and the index values are read from the series data on each call. The format is defined
 * when the series data says so, always supported, and editable only while defined and while the
 * page setup's color flag is clear.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class SeriesFormat extends FormatHolder {

    private SeriesData data;

    SeriesFormat(SeriesData data){
        this.data = data;
    }

    public SeriesFormat(SeriesFormat source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public com.selnotia.util.TextRunBuilder translate(com.selnotia.util.TextRunBuilder buf) {
        return data.appendLabel(buf);
    }
    
    @Override
    public int getKindIndex() {
        // Fixed at -1, whereas DataPointFormat reads a kind from its point.
        return -1;
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        return new SeriesFormat(this, info);
    }

    @Override
    public void copy(Const in, CopyInfo info) {
        SeriesFormat source = (SeriesFormat)in;
        super.copy(source, info);
        // The series data is resolved through FormatUtil.copyShared with the same CopyInfo after
        // the base state is copied.
        data = (SeriesData)FormatUtil.copyShared((SharedConst) source.data, info);
    }

    @Override
    public FrameStyle getStyleRef() {
        return data.style.frame;
    }

    @Override
    public GroupContainer getContainer() {
        return data.getSheetData();
    }

    @Override
    public int getPrimaryIndex() {
        return data.getFontCount();
    }

    @Override
    public int getTertiaryIndex() {
        return data.getRowCount();
    }

    @Override
    public CellFormat getCellFormat() {
        // This marker format is what BoxedTextLayout passes to drawPattern and renderPattern.
        return data.markerFormat;
    }

    @Override
    public PageSetup getPageSetup() {
        return data.style.pageSetup;
    }

    @Override
    public int getSecondaryIndex() {
        return data.getColumnCount();
    }

    /**
     * The shape of the series' bars: 0 a box; 1, drawn to a point, a cone or pyramid.
     */
    public short getBarShape() {
        return (short) data.getShapeExtent();
    }

    @Override
    public boolean isDefined() {
        return data.isFormatDefined();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return isDefined() && !getPageSetup().isColorSet();
    }
}
