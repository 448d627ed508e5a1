/*
 * Adds X and Y scale factors and a bounding Box to PointList, and makes newInstance and copy carry
 * them along.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.PointList;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class ScaledPointList extends PointList {
    double scaleX, scaleY;
    Box bounds = new Box();
    
	@Override
	public Mutable newInstance(CopyInfo copyinfo){
        return new ScaledPointList();
    }
    
	@Override
	public void copy(Const const1, CopyInfo copyinfo){
        super.copy(const1, copyinfo);
        // The cast assumes the source is a ScaledPointList; bounds is copied into this object's
        // own Box.
        ScaledPointList scaledpointlist = (ScaledPointList)const1;
        scaleX = scaledpointlist.scaleX;
        scaleY = scaledpointlist.scaleY;
        bounds.copy(scaledpointlist.bounds, copyinfo);
    }
}
