/*
 * Binds a format holder to one data point. Label text, frame, page setup, cell format, container
 * and the three index values are read from the point on each call, and isDefined follows the
 * point's series. Copies take the holder state from FormatHolder.copy and then the point.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class DataPointFormat extends FormatHolder {

    private DataPoint point;

    DataPointFormat(DataPoint point){
        this.point = point;
    }

    public DataPointFormat(DataPointFormat source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public int getKindIndex() {
        return point.getFormatKind();
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        return new DataPointFormat(this, info);
    }

    @Override
    public void copy(Const in, CopyInfo info) {
        DataPointFormat source = (DataPointFormat)in;
        super.copy(source, info);
        // The point is resolved through copyShared with the same CopyInfo rather than referenced
        // directly.
        point = (DataPoint)FormatUtil.copyShared((SharedConst) source.point, info);
    }

    @Override
    public com.selnotia.util.TextRunBuilder translate(com.selnotia.util.TextRunBuilder buf) {
        return point.appendLabel(buf);
    }

    @Override
    public FrameStyle getStyleRef() {
        return point.getStyle().frame;
    }

    @Override
    public GroupContainer getContainer() {
        return point.getSheetData();
    }

    @Override
    public int getPrimaryIndex() {
        return point.getFontCount();
    }

    @Override
    public int getTertiaryIndex() {
        return point.getRowCount();
    }

    @Override
    public CellFormat getCellFormat() {
        return point.getFormatData();
    }

    @Override
    public PageSetup getPageSetup() {
        return point.getStyle().pageSetup;
    }

    @Override
    public int getSecondaryIndex() {
        return point.getColumnCount();
    }

    @Override
    public boolean isDefined() {
        return point.series.isFormatDefined();
    }

    @Override
    public boolean isSupported() {
        // Always true, so BoxedTextLayout draws the marker pattern for defined data points.
        return true;
    }

    @Override
    public boolean isEditable() {
        // Editable only while the format is defined and the page setup's color flag is clear.
        return isDefined() && !getPageSetup().isColorSet();
    }
}
