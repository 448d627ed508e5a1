package com.selnotia.ss.pivot;

/**
 * A key performance indicator of an OLAP pivot cache (the kpi element): its name and the member
 * expressions of its value, goal, status and trend.
 */
public class Kpi {
    public String uniqueName;
    public String caption;
    public String measureGroup;
    public String value;
    public String goal;
    public String status;
    public String trend;
}
