package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.AbstractValue;

/**
 * Point:
 */
public class Point extends AbstractValue implements Cloneable
{

    /**
     * The horizontal component of the point.
     */
    public int x;
    /**
     * The vertical component of the point.
     */
    public int y;

    public Point()
    {
    }

    public Point(int x,int y)
    {
    	setXY(x,y);
    }

    @Override
    public Mutable newInstance(CopyInfo ci)
    {
        // Starts at (0,0). copy fills in the coordinates.
        return new Point();
    }

    /**
     * Returns 0 only when both x and y match. Otherwise the result is nonzero, but its sign
     * carries no ordering.
     */
    @Override
    public int compare(Const o) {
        Point p=(Point)o;
        return p.x-x|p.y-y;
    }

    @Override
    public void copy(Const c, CopyInfo ci) {
        Point p=(Point)c;
        copyFrom(p);
    }

    public void copyFrom(Point p) {
        x=p.x;
        y=p.y;
    }

    /**
     * Checks whether or not both the x and y components of the point are zero.
     *
     * @return true if it is empty, otherwise, false
     */
    @Override
    public boolean isEmpty()
    {
	// Returns true only for the origin (0,0).
	return x==0&&y==0;
    }

	public void setXY(int x,int y)
	{
        this.x=x;
        this.y=y;
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
}
