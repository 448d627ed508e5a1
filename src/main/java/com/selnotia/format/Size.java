/*
 * Holds a width and height that can be copied through SortableBase and ordered by width first,
 * then height.
 */
package com.selnotia.format;

/**
 * Holds a width and a height together.
 */
public class Size extends com.selnotia.util.SortableBase implements Cloneable {
	
    public int width;
    
    public int height;

	/**
	 * Zero area.
	 */
	public Size() { }
    
    /**
     * Set both width and height.
     */
    public Size(int width, int height) { set(width,height); }
    
    public com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyInfo copyinfo) { return new Size(); }

	public int compare(com.selnotia.util.Const sortable) {
		Size a = (Size)sortable;
		// Compares the argument against this object, so the result is positive when the argument's
		// width is larger.
		int dw = Integer.compare(a.width, width);
		return dw != 0 ? dw : Integer.compare(a.height, height);
	}

    public void copy(com.selnotia.util.Const sortable, com.selnotia.util.CopyInfo copyinfo) { assign((Size)sortable); }
    public void assign( Size a ) { width = a.width; height = a.height; }
    /**
     * Both sides must be zero, so width 0 with height 5 is not empty.
     */
    public boolean isEmpty() { return (width == 0) && (height == 0); }
    public void set( int u, int v ) { width = u; height = v; }
    
	public String toString() { return super.toString(); }
}
