/*
 * Decides which data points of the active series are split out according to the mode, and keeps
 * the derived quota and average. applyMode marks points by the rule for the current mode, then
 * includes the series' other point and splits it only when no regular point is split. The setters
 * change state directly and, through refresh, invalidate the owning settings and optionally
 * reapply the mode. The clean flag decides whether getQuota and getAverage recompute from the data
 * or return the stored value.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;

public class DataPointSelector extends SortableBase {
    public short mode;
    public double average;
    public int quota;
    public int percentage;
    public int thresholdPercent;
    public int fullPercent;
    public boolean dirty;
    /**
     * While true, quota and average are recomputed on every read; setSelected clears it, after
     * which the stored values are returned as they stand.
     */
    public boolean clean;
    /**
     * Owning settings that hold the series list; it is searched for the active series and
     * invalidated on refresh.
     */
    private ChartSettings series;

    DataPointSelector(ChartSettings series) {
        this.series = series;
    }

    protected DataPointSelector(DataPointSelector source, CopyInfo copyinfo) {
        super(source, copyinfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new DataPointSelector(this, copyinfo);
    }

    /**
     * Copies the scalar state before the base copy, then resolves the settings through
     * ObjectCopier.copyShared with the same copy info.
     */
    @Override
    public void copy(Const src, CopyInfo copyinfo) {
        DataPointSelector orig = (DataPointSelector) src;
        dirty = orig.dirty;
        clean = orig.clean;
        mode = orig.mode;
        quota = orig.quota;
        average = orig.average;
        percentage = orig.percentage;
        thresholdPercent = orig.thresholdPercent;
        fullPercent = orig.fullPercent;
        super.copy(src, copyinfo);
        series = (ChartSettings) ObjectCopier.copyShared((SharedConst) orig.series, copyinfo);
    }

    public int getFullPercent() {
        return fullPercent;
    }

    public int getThresholdPercent() {
        return thresholdPercent;
    }

    public int getPercentage() {
        return percentage;
    }

    public int getQuota() {
        computeQuota();

        return quota;
    }

    public short getMode() {
        return mode;
    }

    public double getAverage() {
        computeAverage();

        return average;
    }

    public boolean isClean() {
        return clean;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isSelected(int index) {
        return findActiveSeries().getPoint(index).split;
    }

    /**
     * Only a real change invalidates the settings; the mode is not reapplied.
     */
    public void setFullPercent(int percent) {
        if (fullPercent != percent) {
            fullPercent = percent;
            refresh(true, false);
        }

    }

    /**
     * Does nothing when the flag is unchanged. In manual mode a change also reapplies the mode, so
     * the other point's split flag follows. Any change clears clean.
     */
    public void setSelected(int index, boolean selected) {
        DataPoint point = findActiveSeries().getPoint(index);
        if (point.split != selected) {
            point.split = selected;
            if (mode == 3) {
                refresh(true, true);
            }

            clean = false;
        }

    }

    /**
     * Defaults: mode 0 with a quota of 2, 33 percent, thresholds of 75 and 100 percent, and clean
     * set so derived values are recomputed on read.
     */
    void reset() {
        dirty = false;
        clean = true;
        mode = 0;
        quota = 2;
        percentage = 33;
        average = 0.0D;
        thresholdPercent = 75;
        fullPercent = 100;
    }

    void refresh(boolean changed, boolean reapply) {
        series.invalidate(changed);
        if (reapply) {
            applyMode();
        }

    }

    void applyMode() {
        // 0: last points by count, 1: below average, 2: below a percentage of the total, 3: manual
        switch (mode) {
        case 0:
            selectTopCount();
            break;
        case 1:
            selectBelowAverage();
            break;
        case 2:
            selectByPercentage();
            break;
        case 3:
            selectNone();
        }

        // The other point is always included and is split exactly when no regular point ended up
        // split, e.g. manual mode with nothing selected.
        DataPoint other = findActiveSeries().getOtherPoint();
        other.included = true;
        other.split = !hasSelected();
        findActiveSeries().invalidate(false);
    }

    /**
     * A third of the point count is passed to MathUtil.round, e.g. 3.33 for 10 points.
     */
    private void computeQuota() {
        if (clean) {
            quota = com.selnotia.math.MathUtil.round(findActiveSeries().getPointCount() * 1.0D / 3.0D);
        }

    }

    private void computeAverage() {
        if (clean) {
            SeriesData active = findActiveSeries();
            int count = active.getPointCount();
            double sum = 0.0D;

            int index;
            for (index = 0; index < count; ++index) {
                sum += active.getPoint(index).getValue();
            }

            // Divides by the loop's final index, which equals count; with no points this is 0.0 /
            // 0, which yields NaN.
            average = sum / index;
        }

    }

    private boolean hasSelected() {
        SeriesData active = findActiveSeries();
        int count = active.getPointCount();

        for (int index = 0; index < count; ++index) {
            if (active.getPoint(index).split) {
                return true;
            }
        }

        return false;
    }

    private void selectNone() {
    }

    private void selectByPercentage() {
        SeriesData active = findActiveSeries();
        int count = active.getPointCount();
        // Points whose magnitude is below this share of the total are split: a total of 600 at 33
        // percent gives a limit of 198.
        double limit = active.getTotal(true) * percentage / 100.0D;

        for (int index = 0; index < count; ++index) {
            DataPoint point = active.getPoint(index);
            point.split = point.getMagnitude() < limit;
        }

    }

    private void selectTopCount() {
        SeriesData active = findActiveSeries();
        int count = active.getPointCount();
        computeQuota();
        // Splits the last quota points: 10 points with quota 3 give first 7, so indices 7 to 9 are
        // split; a quota larger than the count makes first negative and splits every point.
        int first = count - quota;

        for (int index = 0; index < count; ++index) {
            active.getPoint(index).split = index >= first;
        }

    }

    private void selectBelowAverage() {
        SeriesData active = findActiveSeries();
        int count = active.getPointCount();
        computeAverage();

        for (int index = 0; index < count; ++index) {
            DataPoint point = active.getPoint(index);
            point.split = point.getMagnitude() < average;
        }

    }

    /**
     * First series flagged active, falling back to series 0 when none is.
     */
    private SeriesData findActiveSeries() {
        int index = 0;

        SeriesData candidate;
        for (index = 0; index < series.getSeriesCount(); ++index) {
            candidate = series.getSeries(index);
            if (candidate.active) {
                return candidate;
            }
        }

        return series.getSeries(0);
    }
}
