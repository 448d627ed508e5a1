/*
 * Computes and caches the per-series values a chart draws from. Two dirty flags drive the work:
 * markValuesDirty makes the next getter run recalcValues, and markLayoutDirty makes the next
 * refresh or getValues run relayout. The editable path fills each point's vector with position,
 * value and an optional second value, interpolating blanks and stacking on earlier series where
 * the settings say so, and tracks bounds. The other path sums display values and turns them into
 * whole percentages that add up to 100. Either way relayout ends by rebuilding the primary and
 * secondary vector lists.
 */
package com.selnotia.chart;

import com.selnotia.util.CellValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.MutableArray;

public class SeriesStats {
    /**
     * Both start false, so nothing is computed until one is marked dirty; until then getValues
     * returns null lists.
     */
    private boolean needRecalc;
    private boolean needLayout;

    /**
     * The Primary bounds track value1, which holds point positions. The Secondary bounds track
     * value0, which holds the values. The Positive variants count only values above zero.
     */
    private double minPrimary;
    private double maxPrimary;
    private double minSecondary;
    private double maxSecondary;
    private double minPositivePrimary;
    private double maxPositivePrimary;
    private double minPositiveSecondary;
    private double maxPositiveSecondary;
    /**
     * Set only by the non-editable path: sumValues covers every leaf point, and sumFlagged covers
     * the included ones when totals are on.
     */
    private double sumValues;
    private double sumFlagged;

    private SeriesData chartModel;
    private LabelVectorList primaryCache;
    private LabelVectorList secondaryCache;

    private CellValue accumulator;

    SeriesStats(SeriesData series) {
        chartModel= series;
    }

    /**
     * Runs both recalcValues and relayout, so the lists reflect the current values.
     */
    LabelVectorList getValues(boolean primary) {
        refresh();
        return primary? primaryCache: secondaryCache;
    }

    double getMax(boolean primary) {
        // Passing true returns the bound over positive positions only.
        recalcValues();
        return primary? maxPositivePrimary: maxPrimary;
    }

    double getMaxSecondary(boolean primary) {
        recalcValues();
        return primary? maxPositiveSecondary: maxSecondary;
    }

    double getMin(boolean primary) {
        recalcValues();
        return primary? minPositivePrimary: minPrimary;
    }

    double getMinSecondary(boolean primary) {
        recalcValues();
        return primary? minPositiveSecondary: minSecondary;
    }

    double getSum(boolean primary) {
        // Passing true returns the total over all points, false the total over included points.
        recalcValues();
        return primary? sumValues: sumFlagged;
    }

    void invalidate() {
        markValuesDirty();
        markLayoutDirty();
    }

    void markValuesDirty() {
        needRecalc= true;
    }

    void markLayoutDirty() {
        needLayout= true;
    }

    void refresh() {
        recalcValues();
        relayout();
    }

    /**
     * The flag is cleared only at the end, so every getter in between sees one consistent pass.
     */
    private void recalcValues() {
        if (needRecalc) {
            ChartSettings opts;
            opts= chartModel.getSettings();
            if (chartModel.getChartSheet().isEditable()) {
                // With no points, the bounds keep these starting values.
                minPrimary= FormatUtil.initialBound(true);
                maxPrimary= FormatUtil.initialBound(false);
                minSecondary= FormatUtil.initialBound(true);
                maxSecondary= FormatUtil.initialBound(false);
                minPositivePrimary= FormatUtil.initialBound(true);
                maxPositivePrimary= FormatUtil.initialBound(false);
                minPositiveSecondary= FormatUtil.initialBound(true);
                maxPositiveSecondary= FormatUtil.initialBound(false);
                boolean grouped= opts.isGrouped();
                boolean percent= opts.isPercent();
                boolean stackedByYear= opts.isStacked();
                boolean clamped= opts.isClamped();
                boolean baseCompat= opts.isSignAware();
                boolean mirrored= opts.isMirrored();
                boolean secondaryAxis= opts.isAltEnabled();
                MutableArray ar= grouped? chartModel.getSeriesArray(): null;
                DataPoint parent= null;
                DataPoint grandParent= null;
                int nPts= chartModel.getPointCount();
                for (int idx= 0; idx < nPts; idx++) {
                    DataPoint point= chartModel.getPoint(idx);
                    LabelVector vv= point.getValues();
                    double fraction= point.getPosition();
                    vv.setValue1(fraction);
                    double val1;
                    // Blank points get a value interpolated between two non-blank points, parent
                    // and grandParent. Both persist across iterations and are refreshed as
                    // non-blank points are passed.
                    if (stackedByYear) {
                        if (point.isBlank()) {
                            // looks for the nearest non-blank points to interpolate a blank value between
                            if (parent==null || grandParent==null) {
                                // The scan looks forward for non-blank points, filling parent if
                                // it is empty and then grandParent. If nothing is found on either
                                // side, the blank point stands in for both. If only one is found,
                                // the scan goes back from its ordinal for an earlier non-blank
                                // point; failing that, both refer to the one point.
                                int scan= idx + 1;
                                while (true) {
                                    if (scan < nPts) {
                                        DataPoint next= chartModel.getPoint(scan);
                                        if (next.isBlank()) {
                                            scan++;
                                            continue;
                                        }
                                        if (parent==null) {
                                            parent= next;
                                            scan++;
                                            continue;
                                        }
                                        grandParent= next;
                                    }
                                    if (parent==null && grandParent==null) {
                                        grandParent= point;
                                        parent= point;
                                        break;
                                    }
                                    if (grandParent==null) {
                                        int stackGroup= parent.getOrdinal();
                                        while (stackGroup-- > 0) {
                                            DataPoint previous= chartModel.getPoint(stackGroup);
                                            if (!previous.isBlank()) {
                                                grandParent= parent;
                                                parent= previous;
                                                break;
                                            }
                                        }
                                        if (grandParent==null)
                                            grandParent= parent;
                                    }
                                    break;
                                }
                            }
                            if (parent==grandParent)
                                val1= parent.valueFor(clamped);
                            else {
                                // linear interpolation between the two neighbouring values
                                double base= parent.valueFor(clamped);
                                // Positions are shifted by 1. For parent at position 1 with value
                                // 10 and grandParent at 3 with value 30, the slope is 10, and a
                                // blank at position 2 gets 10*3 + (10 - 20) = 20. Clamping floors
                                // the result at 0.
                                double amt3= parent.getPosition() + 1.0;
                                double slope= (grandParent.valueFor(clamped) - base) / (grandParent.getPosition() + 1.0 - amt3);
                                val1= slope * (fraction + 1.0) + (base - slope * amt3);
                                if (clamped && val1 < 0.0)
                                    val1= 0.0;
                            }
                        }
                        else {
                            // When parent and grandParent differ, a non-blank point becomes the
                            // new parent. grandParent is dropped once it no longer lies after that
                            // point, so the next blank scans again.
                            if (parent==null)
                                parent= point;
                            else if (parent!=grandParent) {
                                parent= point;
                                if (grandParent != null && grandParent.getOrdinal() <= parent.getOrdinal())
                                    grandParent= null;
                            }
                            val1= point.valueFor(clamped);
                        }
                    }
                    else
                        val1= point.valueFor(clamped);
                    if (grouped) {
                        // stacks this value on the value of an earlier series at the same point
                        double val2= 0.0;
                        // The scan goes backward from the newest series for one with a value at
                        // this index; its value0 becomes the base. With sign awareness, only a
                        // value with the same sign as val1 qualifies.
                        int scan= ar.size();
                        while (scan-- > 0) {
                            SeriesData other= (SeriesData) ar.get(scan);
                            if (!other.hasValueAt(idx))
                                continue;
                            double otherValue= other.getPoint(idx).getValueSet().getValue0();
                            if (!baseCompat || !(val1 < 0.0) && !(otherValue < 0.0) || !(val1 >= 0.0) && !(otherValue >= 0.0)) {
                                val2= otherValue;
                                break;
                            }
                        }
                        // Percent mode expresses the value against the scale at this index: 5
                        // against 20 gives 25. A zero scale gives 0.
                        if (percent) {
                            double scale= opts.getScaleAt(idx);
                            if (scale== 0.0)
                                val1= 0.0;
                            else
                                val1= val1 * 100.0 / scale;
                        }
                        vv.setValue0(val2 + val1);
                        // Mirrored settings keep the base in value2, so the segment runs from base
                        // to base plus value.
                        if (mirrored)
                            vv.setValue2(val2);
                    }
                    else {
                        vv.setValue0(val1);
                        // Unstacked series put their alt value in value2 when the secondary
                        // setting is on.
                        if (secondaryAxis)
                            vv.setValue2(point.getAltValue());
                    }
                    double amt1= vv.getValue1();
                    double amt2= vv.getValue0();
                    minPrimary= Math.min(minPrimary, amt1);
                    maxPrimary= Math.max(maxPrimary, amt1);
                    minSecondary= Math.min(minSecondary, amt2);
                    maxSecondary= Math.max(maxSecondary, amt2);
                    if (amt1 > 0.0) {
                        minPositivePrimary= Math.min(minPositivePrimary, amt1);
                        maxPositivePrimary= Math.max(maxPositivePrimary, amt1);
                    }
                    if (amt2 > 0.0) {
                        minPositiveSecondary= Math.min(minPositiveSecondary, amt2);
                        maxPositiveSecondary= Math.max(maxPositiveSecondary, amt2);
                    }
                }
            }
            else {
                // Non-editable charts use leaf points and their display values. When totals are
                // on, the total point gets sumFlagged both through the reused CellValue and in its
                // own vector. The CellValue is dropped when totals are off.
                boolean doTotals= opts.isTotaled();
                sumFlagged= 0.0;
                sumValues= 0.0;
                int nPts= chartModel.getLeafCount();
                for (int idx= 0; idx < nPts; idx++) {
                    DataPoint point= chartModel.getPoint(idx);
                    LabelVector vv= point.getValues();
                    double value= point.getDisplayValue();
                    vv.setValue0(value);
                    sumValues+= value;
                    if (doTotals && point.included)
                        sumFlagged+= value;
                }
                if (doTotals) {
                    if (accumulator== null)
                        accumulator= new CellValue();
                    accumulator.setNumber(sumFlagged);
                    DataPoint total= chartModel.getTotalPoint();
                    total.getItem(0).applyValue(accumulator);
                    total.getValues().setValue0(sumFlagged);
                }
                else
                    accumulator= null;
            }
            needRecalc= false;
        }
    }

    /**
     * Does not recompute values itself; refresh runs recalcValues first, and the non-editable
     * branch relies on its sumValues.
     */
    private void relayout() {
        if (needLayout) {
            ChartSheet model;
            ChartSettings opts;
            model= chartModel.getChartSheet();
            opts= chartModel.getSettings();
            if (model.isEditable()) {
                if (opts.isMirrored()) {
                    // value2 becomes the series total when the series is ungrouped, or when the
                    // first is fixed and this series is at index 0.
                    if (!opts.isGrouped() || opts.isFirstFixed() && chartModel.getFirstIndex()==0) {
                        double val= chartModel.getTotalsHolder().total.getValue();
                        int nPts= chartModel.getPointCount();
                        for (int idx= 0; idx < nPts; idx++)
                            chartModel.getPoint(idx).getValues().setValue2(val);
                    }
                }
                else if (opts.isAltEnabled()) {
                    // Sets each point's value2 to its alt value divided by the total from the shared stats.
                    double val= chartModel.getTotalStats().getValuesAt(false);
                    int nPts= chartModel.getPointCount();
                    for (int idx= 0; idx < nPts; idx++) {
                        DataPoint point= chartModel.getPoint(idx);
                        LabelVector vv= point.getValues();
                        // A zero total gives 0 rather than dividing by it.
                        vv.setValue2(val != 0.0? point.getAltValue() / val: 0.0);
                    }
                }
            }
            else {
                boolean doTotal= opts.isTotaled();
                int nPts= chartModel.getLeafCount();
                int total= 0;
                int percent= 0;
                MutableArray ar= model.getAxisSet();
                ar.reallocate(nPts, false);
                for (int idx= 0; idx < nPts; idx++) {
                    DataPoint node= chartModel.getPoint(idx);
                    LabelVector pv= node.getValueSet();
                    double level= node.getDisplayValue();
                    double share= 0.0;
                    if (sumValues != 0.0)
                        share= level / sumValues;
                    // Shares are rounded half up. Three equal points give 33 each and a total of
                    // 99.
                    int amt= (int) (share * 100.0 + 0.5);
                    pv.setValue2((double) amt);
                    if (doTotal && node.included)
                        percent+= amt;
                    ar.setElement(idx, node);
                    total+= amt;
                }
                // corrects the rounded percentages so that they add up to 100
                if (total != 0 && total != 100) {
                    // After ar.setFrom with the reset canvas info, the first |total - 100| entries
                    // each move by one toward 100. A total of 99 raises one entry to 34.
                    CollateInfo ci= model.getCanvas();
                    ci.reset();
                    ar.setFrom(ci);
                    int up= total < 100? 1: 0;
                    int count= Math.abs(total - 100);
                    for (int idx= 0; idx < count; idx++) {
                        DataPoint node= (DataPoint) ar.get(idx);
                        LabelVector pv= node.getValueSet();
                        int part= up != 0? 1: -1;
                        pv.setValue2(pv.getValue2() + part);
                        if (doTotal && node.included)
                            percent+= part;
                    }
                }
                // The total point's percentage adds up the included points after correction.
                if (doTotal)
                    chartModel.getTotalPoint().getValues().setValue2((double) percent);
            }
            // The lists are rebuilt on both paths, so getValues never returns vectors from an
            // older layout.
            updateCaches();
            needLayout= false;
        }
    }

    private void updateCaches() {
        primaryCache= buildCache(primaryCache, true);
        // Without a secondary view, the secondary list is null, and getValues(false) returns null.
        if (chartModel.getSettings().hasSecondary())
            secondaryCache= buildCache(secondaryCache, false);
        else
            secondaryCache= null;
    }

    private LabelVectorList buildCache(LabelVectorList list, boolean primaryView) {
        LabelVectorList dst;
        DataPoint node;
        MutableArray couples;
        int max, scan;
        dst= list;
        // An existing list is reused and resized; a new one is created with 3 only when none
        // exists yet.
        if (dst==null)
            dst= new LabelVectorList(3);
        couples= chartModel.getSeriesFor(primaryView);
        max= couples.size();
        dst.resize(max, false, true);
        // Fills the list in the order of the view's points, one value set per point.
        for (scan= 0; scan < max; scan++) {
            node= (DataPoint) couples.get(scan);
            dst.getVectors().putElement(scan, node.getValueSet());
        }
        return dst;
    }
}
