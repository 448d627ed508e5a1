package com.selnotia.ss.pivot;

/**
 * The range settings of a field grouped by ranges (the rangePr element): its start and end, the
 * interval, whether start and end follow the values, and what dates are grouped by.
 */
public class GroupSettings {
    public double start = Double.NaN;
    public double end = Double.NaN;
    public double interval = 1.0;
    public boolean autoStart = true;
    public boolean autoEnd = true;
    /**
     * 0 range, 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters, 7 years.
     */
    public int groupBy;
}
