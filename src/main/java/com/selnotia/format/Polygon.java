/*
 * Keeps a polygon's points in two parallel int arrays, of which only the first count slots are in
 * use. addPoint doubles the arrays when they are full, while setFrom and addCorners rebuild the
 * polygon as four corners of a Bounds. getBounds rescans every point on each call and writes the
 * result into one cached Bounds object, which translate shifts along with the points. newInstance
 * and copy let the copying machinery of SortableBase duplicate a polygon into arrays of matching
 * size.
 */
package com.selnotia.format;

/**
 * A polygon kept as parallel arrays of x and y coordinates, with a cached bounding box.
 */
public class Polygon extends com.selnotia.util.SortableBase {
	
    public int[] xs;
    public int[] ys;
    public int count;
    
    /**
     * Cached result of computeBounds, created lazily and reused, so every caller of getBounds
     * shares this one object.
     */
    private Bounds bounds;

    /**
     * Starts with room for four points and no points in use.
     */
    public Polygon() { xs = new int[4]; ys = new int[4]; }
    /**
     * Sets count to maxCount, so the polygon starts with maxCount points, all at (0,0).
     */
    public Polygon(int maxCount) { count = maxCount; xs = new int[count]; ys = new int[count]; }

    public com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyInfo copyinfo) {
    	// Sized to the source's count with count reset to 0, so a later copy fits without
    	// reallocating.
    	Polygon a = new Polygon(count);
    	a.count = 0;
    	return a;
    }

    public void copy(com.selnotia.util.Const sortable, com.selnotia.util.CopyInfo copyinfo) {
    	Polygon a = (Polygon)sortable;
    	// Reallocates only when the arrays are too short, so larger arrays are kept.
    	if (xs.length < a.count) { xs = new int[a.count]; ys = new int[a.count]; }
    	count = a.count;
    	System.arraycopy(a.xs, 0, xs, 0, count);
    	System.arraycopy(a.ys, 0, ys, 0, count);
    	// Clones the bounds instead of sharing the source's object.
    	bounds = (a.bounds != null)? (Bounds)a.bounds.clone(copyinfo) : null;
    }
    
    /**
     * Adds four points in the order (u,v), (right,v), (right,bottom), (u,bottom).
     */
    public void addCorners(Bounds area) {
    	addPoint(area.u, area.v);
    	addPoint(area.right(), area.v);
    	addPoint(area.right(), area.bottom());
    	addPoint(area.u, area.bottom());
    }
    
    public void addPoint(int x, int y) {
    	if (count == xs.length) {
    		// an empty array would not grow by doubling alone
    		int newLength = Math.max(count * 2, 4);
    		// Example: count 4 with length 4 grows both arrays to 8.
    		int[] newPoints = new int[newLength]; System.arraycopy(xs,0,newPoints,0,count); xs = newPoints;                 			
    		newPoints = new int[newLength]; System.arraycopy(ys,0,newPoints,0,count); ys = newPoints;    		
    	}
    	xs[count] = x;
    	ys[count] = y;
    	++count;
    }
    
    public Bounds getBounds() { return computeBounds(); }
    
    /**
     * Resets count without shrinking the arrays, then appends the four corners.
     */
    public void setFrom(Bounds area) { count = 0; addCorners( area ); }
    
    public void translate(int dx, int dy) {
    	int k = count; while (k-- > 0) { xs[k] += dx; ys[k] += dy; }
    	// Shifts the cached box to match, although getBounds recomputes it anyway.
    	if (bounds != null) bounds.translate(dx, dy);
    }
    
    public String toString() { return super.toString(); }

	private Bounds computeBounds() {
        int min_x = Integer.MAX_VALUE;
        int min_y = Integer.MAX_VALUE;
        int max_x = Integer.MIN_VALUE;
        int max_y = Integer.MIN_VALUE;
        int k = 0;
        for ( ; k < count; ++k ) {
            int x = xs[k];
            min_x = com.selnotia.math.MathUtil.min(min_x,x);
            max_x = com.selnotia.math.MathUtil.max(max_x,x);
            int y = ys[k];
            min_y = com.selnotia.math.MathUtil.min(min_y,y);
            max_y = com.selnotia.math.MathUtil.max(max_y,y);
        }
		if (bounds == null) bounds = new Bounds();
        // Example: xs {2,7,5} gives min_x 2, max_x 7 and a width of 5.
        bounds.setBounds(min_x, min_y, max_x - min_x, max_y - min_y);
        return bounds;
	}
	
}
