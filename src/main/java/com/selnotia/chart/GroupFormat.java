/*
 * Binds a format holder to one data point, reading label text, page setup, container, and font and
 * row counts from it on each call. The kind and secondary index are fixed at -1, and the cell
 * format and style ref are null.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * Format holder over a data point. It is always defined and editable but never supported. In
 * BoxedTextLayout this keeps it on the branch that never reads the null cell format or the null
 * style ref.
 */
public class GroupFormat extends FormatHolder {

    /**
     * Resolved through FormatUtil.copyShared when the holder is copied.
     */
    private DataPoint sheet;

    GroupFormat(DataPoint sheet){
        this.sheet = sheet;
    }

    public GroupFormat(GroupFormat source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public com.selnotia.util.TextRunBuilder translate(com.selnotia.util.TextRunBuilder buf) {
        return sheet.appendLabel(buf);
    }
    
    @Override
    public int getKindIndex() {
        // Fixed at -1, whereas DataPointFormat reads the kind from its point.
        return -1;
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        return new GroupFormat(this, info);
    }

    @Override
    public void copy(Const in, CopyInfo info) {
        GroupFormat source = (GroupFormat) in;
        super.copy(source, info);
        sheet = (DataPoint)FormatUtil.copyShared((SharedConst) source.sheet, info);
    }

    @Override
    public boolean isDefined() {
        return true;
    }

    @Override
    public int getPrimaryIndex() {
        return sheet.getFontCount();
    }

    @Override
    public int getTertiaryIndex() {
        return sheet.getRowCount();
    }

    @Override
    public CellFormat getCellFormat() {
        return null;
    }

    @Override
    public PageSetup getPageSetup() {
        return sheet.getStyle().pageSetup;
    }

    @Override
    public int getSecondaryIndex() {
        // Fixed at -1; BoxedTextLayout reads it only on the supported branch, which this holder
        // never takes.
        return -1;
    }

    @Override
    public FrameStyle getStyleRef() {
        return null;
    }

    @Override
    public GroupContainer getContainer() {
        return sheet.getSheetData();
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
