package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A point list whose first two points can be set as the corners of a rectangle.
 */

public class PointQuad extends PointList
{

    public PointQuad()
    {
    }

    public PointQuad(int i)
    {
        super(i);
    }

    @Override
    public Mutable newInstance(CopyInfo ci)
    {
        PointQuad pointlist=new PointQuad(count);
        pointlist.count=0;
        return pointlist;
    }

    @Override
    public void copy(Const c, CopyInfo ti)
    {
        super.copy(c, ti);
    }

    /**
     * Stores only two opposite corners and drops any further points. Needs a capacity of at least
     * 2, so PointQuad(0) or PointQuad(1) throws here.
     */
    public void setRect(int x1,int y1,int x2,int y2)
    {
        xs[0]=x1;
        xs[1]=x2;
        ys[0]=y1;
        ys[1]=y2;
        count=2;
    }

}
