/*
 * Holds two page setups, one for the frame and one for the fill, and the chart sheet that owns
 * them. `createCopy` builds a copy whose `copyState` copies both setups through
 * `FormatUtil.copyOf` and shares the owner. A `Workbook` is loaded by `applyTo`, which sends the
 * frame into its `fill` and the fill into its `fillStyle`. `pushTo` calls `applyFill` and then
 * applies the target's styles to the two setups. `render` clears the target, pushes to it and then
 * calls `prepare`, which is empty here.
 */
package com.selnotia.chart;

import com.selnotia.style.RgbColor;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

public class ChartFormat extends ChartFrame {
    public PageSetup frame;
    public PageSetup fill;

    /**
     * Returned by `getChartSheet` and used by `createView` and `getDataModel`.
     */
    ChartSheet owner;

    ChartFormat(ChartSheet owner) {
        this.owner = owner;
        frame = new PageSetup();
        fill = new PageSetup();
    }

    protected ChartFormat(ChartFormat copyFrom, com.selnotia.util.CopyInfo copyInfo) {
        // No fields are assigned here; `copyState` assigns frame, fill and owner.
        super(copyFrom, copyInfo);
    }

    @Override
    ChartSheet getChartSheet() {
        return owner;
    }

    @Override
    public Mutable createCopy(com.selnotia.util.CopyInfo copyInfo) {
        return new ChartFormat(this, copyInfo);
    }

    @Override
    public void copyState(Const copyFrom, com.selnotia.util.CopyInfo copyInfo) {
        ChartFormat src = (ChartFormat) copyFrom;
        fill = (PageSetup) FormatUtil.copyOf(src.fill, copyInfo);
        frame = (PageSetup) FormatUtil.copyOf(src.frame, copyInfo);
        super.copyState(copyFrom, copyInfo);
        // The owner is shared through `FormatUtil.share`, not copied, after the base state is
        // copied.
        owner = (ChartSheet) FormatUtil.share((SharedConst) src.owner, copyInfo);
    }

    public boolean isSameAs(ChartFormat other) {
        // Both setups must match; order does not matter since each is compared to its counterpart.
        return fill.matches(other.fill) && frame.matches(other.frame);
    }

    public PageSetup getFrame() {
        return frame;
    }

    /**
     * The frame as the stroke of a drawn outline: no line (pattern 255), the plain line of an
     * automatic frame, or the frame's pattern, weight and colour.
     */
    public com.selnotia.style.CellFormat getPath() {
        com.selnotia.style.CellFormat path = new com.selnotia.style.CellFormat();
        int pattern = frame.isNone() ? 0xFF : frame.isAutomatic() ? 1 : frame.getStyleCode();
        path.update(pattern, frame.getColor(), frame.isAutomatic() ? 0 : frame.getOrientation(), false);
        return path;
    }

    public Workbook createView() {
        // The view is bound to the owner sheet and loaded through `applyTo`.
        Workbook view = new Workbook(owner);
        applyStyle(view);
        return view;
    }

    public PageSetup getFill() {
        return fill;
    }

    public void setEnabled(boolean enabled) {
        // Both setups get the same enabled value.
        fill.resetFitState(enabled);
        frame.resetFitState(enabled);
    }

    public void copyFrom(ChartFormat src) {
        fill.assignFrom(src.fill);
        frame.assignFrom(src.frame);
    }

    public boolean checkState(boolean restrictive) {
        // Fit-to-page on either setup fails the check in both strict and plain mode.
        if (fill.isFitToPage() || frame.isFitToPage())
            return false;

        if (restrictive)
            return fill.isStrictDefault() && frame.isStrictDefault();
        else
            return fill.isDefault() && frame.isDefault();
    }

    public void render(Workbook workbook) throws XlsException {
        Workbook target = workbook;
        target.clear();
        applyAll(target);
        prepare();
    }

    void prepare() {

    }

    final ChartTemplate getDataModel() {
        return owner.chartGroups;
    }

    void applyTo(Workbook target) {
        // The frame goes to the target's `fill` and the fill goes to its `fillStyle`.
        target.fill.loadFrom(frame);
        target.fillStyle.loadFrom(fill);
    }

    void applyLayout(Workbook target, int frameLeft, int frameTop, int bodyRgb, int bodyHollow) {
        applyTo(target);
        // Colours are set after the base load so that they replace the loaded ones.
        target.fill.setColorAt(new RgbColor(frameLeft), frameTop);
        target.fillStyle.setColorAt(new RgbColor(bodyRgb), bodyHollow);
    }

    void applyStyle(Workbook target) {
        applyTo(target);
    }

    void pushTo(Workbook target) {
        target.applyFill();
        target.fillStyle.applyTo(fill);
        target.fill.applyTo(frame);
    }

    void applyAll(Workbook target) {
        pushTo(target);
    }

    void resetState() {
        fill.reset();
        frame.reset();
    }
}
