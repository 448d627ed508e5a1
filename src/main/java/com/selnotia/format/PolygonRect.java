package com.selnotia.format;

/**
 * A polygon holding two points, such as two opposite corners of a rectangle.
 */
public class PolygonRect extends Polygon {
	
	public PolygonRect() { }
	public PolygonRect(int maxCount) { super(maxCount); }

    public com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyInfo copyinfo) {
    	PolygonRect a = new PolygonRect(count);
    	a.count = 0;
    	return a;
    }

    public void copy(com.selnotia.util.Const sortable, com.selnotia.util.CopyInfo copyinfo) {
    	super.copy(sortable, copyinfo);
    }
    
    /**
     * Writes slots 0 and 1 without growing, so both arrays need at least two entries; the
     * no-argument constructor gives four.
     */
    public void setRect(int x1, int y1, int x2, int y2) {
    	xs[0] = x1; xs[1] = x2;
    	ys[0] = y1; ys[1] = y2;
    	count = 2;
    }
	
}
