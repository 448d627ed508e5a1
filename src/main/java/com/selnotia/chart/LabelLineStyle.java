/*
 * Line format for label lines whose defaults set automatic on and styleId to 3. copy takes styleId
 * before delegating to the base copy, and validate does nothing.
 */
package com.selnotia.chart;

import com.selnotia.format.LineFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class LabelLineStyle extends LineFormat
{
    public short styleId;

    public LabelLineStyle() {
    }

    protected LabelLineStyle(LabelLineStyle src, CopyInfo ctx) {
	super(src, ctx);
    }

    @Override
    public Mutable newInstance(CopyInfo ctx) {
	return new LabelLineStyle(this, ctx);
    }

    @Override
    public void copy(Const src, CopyInfo ctx) {
	LabelLineStyle s = (LabelLineStyle) src;
	this.styleId = s.styleId;
	super.copy(src, ctx);
    }

    @Override
    public void setDefaults() {
	super.setDefaults();
	this.automatic = true;
	
	this.styleId = 3;
    }

    @Override
    public void validate() {
    }
}
