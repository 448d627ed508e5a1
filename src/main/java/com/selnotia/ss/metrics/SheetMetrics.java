package com.selnotia.ss.metrics;

/**
 * Counts of a calculation: the formulas compiled and evaluated.
 */
public class SheetMetrics
{
    private int compiled;
    private int evaluated;

    public void countCompiled()
    {
        compiled++;
    }

    public void countEvaluated()
    {
        evaluated++;
    }

    public int getCompiled()
    {
        return compiled;
    }

    public int getEvaluated()
    {
        return evaluated;
    }
}
