/*
 * Holds the chart state for a pair of label states and a pair of series-link formats, plus an
 * enabled flag. All of them hang off a ChartSettings, which supplies the template and receives
 * change notices. setEnabled resets both style states when switching on, then reports a structural
 * change. copy duplicates the four owned members through copyOf but shares the settings through
 * copyShared.
 */
package com.selnotia.chart;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class ChartSeriesState extends AbstractValue {
    public ChartLabelState primaryData, secondaryData;
    public ChartSeriesLink primaryStyle, secondaryStyle;
    public boolean enabled;
    private ChartSettings settings;


    ChartSeriesState(ChartSettings restrictions) {
        // settings must be set before getTemplate is called below, since getTemplate reads it.
        settings= restrictions;
        ChartTemplate model;
        model= this.getTemplate();
        primaryData= new ChartLabelState(model);
        secondaryData= new ChartLabelState(model);
        primaryStyle= new ChartSeriesLink(settings);
        secondaryStyle= new ChartSeriesLink(settings);
    }

    protected ChartSeriesState(ChartSeriesState src, CopyInfo ci)
    { super(src, ci); }

    @Override
    public Mutable newInstance(CopyInfo ci) { return new ChartSeriesState(this, ci) ;}

    @Override
    public void copy(Const src, CopyInfo ci) {
        ChartSeriesState typed;
        typed= (ChartSeriesState) src;
        primaryData= (ChartLabelState) FormatUtil.copyOf((Const) typed.primaryData, ci);
        secondaryData= (ChartLabelState) FormatUtil.copyOf((Const) typed.secondaryData, ci);
        primaryStyle= (ChartSeriesLink) FormatUtil.copyOf((Const) typed.primaryStyle, ci);
        secondaryStyle= (ChartSeriesLink) FormatUtil.copyOf((Const) typed.secondaryStyle, ci);
        enabled= typed.enabled;
        super.copy(src, ci);
        settings= (ChartSettings) FormatUtil.copyShared((SharedConst) typed.settings, ci);
    }

    public boolean isEnabled()
    { return enabled; }

    /**
     * Nothing is reported when the value is unchanged. Switching off keeps the style states as
     * they are.
     */
    public void setEnabled(boolean var) {
        if (enabled != var) {
            enabled= var;
            if (var) {
                primaryStyle.resetState();
                secondaryStyle.resetState();
            }
            notifyChanged(true);
        }
    }

    final ChartTemplate getTemplate()
    { return settings.getTemplate(); }

    /**
     * Clears everything without calling notifyChanged, unlike setEnabled.
     */
    void reset() {
        primaryData.clear();
        secondaryData.clear();
        primaryStyle.setEnabled(false);
        secondaryStyle.setEnabled(false);
        enabled= false;
    }

    void notifyChanged(boolean structural)
    { settings.markChanged(structural); }

    boolean hasPendingChanges()
    { return enabled || !secondaryData.isDefault() || !primaryData.isDefault(); }
}
