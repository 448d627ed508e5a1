package com.selnotia.style;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.AbstractValue;

/**
 * A growable list of points.
 */
public class PointList extends AbstractValue
{

	/**
	 * The number of points in this list.
	 */
	public int count;
	
	/**
	 * The horizontal components of the points.
	 */
	public int xs[];
	
	/**
	 * The vertical components of the points.
	 */
	public int ys[];

	/**
	 * Creates a list holding the given number of points.
	 * 
	 * @param size
	 *            the initial number of points
	 */
	public PointList(int size)
	{
		// All points start at (0,0). Note that count equals the capacity here, whereas the
		// no-argument constructor starts empty.
		count=size;
		xs=new int[count];
		ys=new int[count];
	}

	/**
	 * Creates an empty list.
	 */
	public PointList()
	{
		xs=new int[4];
		ys=new int[4];
	}

	@Override
	public Mutable newInstance(CopyInfo ci)
	{
		// The capacity matches the source, but the list starts empty, ready for copy.
		PointList points=new PointList(count);
		points.count=0;
		return points;
	}

	/**
	 * Copies the points and bounds of the source list.
	 * 
	 * @param c
	 *            the source object
	 */
	@Override
	public void copy(Const c, CopyInfo kt)
	{
		PointList pl=(PointList)c;
		// Arrays are reused when they are large enough. Entries beyond count are left as they
		// were.
		if(xs.length<pl.count)
		{
			xs=new int[pl.count];
			ys=new int[pl.count];
		}
		count=pl.count;
		System.arraycopy(pl.xs,0,xs,0,count);
		System.arraycopy(pl.ys,0,ys,0,count);
		// The cached bounds are cloned, so the two lists never share a Box.
		bounds=pl.bounds==null?null:(Box)pl.bounds.clone(kt);
	}

	public void addBounds(Box b)
	{
		// Adds four corners in this order: origin, right-origin, bottom-right, bottom-left.
		addPoint(b.originX,b.originY);
		addPoint(b.getRight(),b.originY);
		addPoint(b.getRight(),b.getBottom());
		addPoint(b.originX,b.getBottom());
	}

	public void addPoint(int x,int y)
	{
		if(count==xs.length)
		{
			// Capacity doubles, for example 4 to 8. A zero-length list from PointList(0) grows to
			// 4.
			int size=count==0?4:count*2;
			int points[]=new int[size];
			System.arraycopy(xs,0,points,0,count);
			xs=points;
			points=new int[size];
			System.arraycopy(ys,0,points,0,count);
			ys=points;
		}
		xs[count]=x;
		ys[count]=y;
		count++;
	}

	private Box bounds;

	/**
	 * Gets the bounds of the box specified by this point list
	 * 
	 * @return the bounds of the box specified by this point list.
	 */
	public Box getBounds()
	{
		// Recomputed on each call into one cached Box. Callers that change it also change later
		// results until the next call.
		return computeBounds();
	}

	public void setBounds(Box b)
	{
		// Discards all points, leaving just the four corners of the box.
		count=0;
		addBounds(b);
	}

	/**
	 * Translate the point list by given offsets.
	 * 
	 * @param dx
	 *            translate x offset
	 * @param dy
	 *            translate y offset
	 */
	public void offset(int dx,int dy)
	{
		for(int i=count;i-->0;)
		{
			xs[i]+=dx;
			ys[i]+=dy;
		}
		if(bounds!=null)
			bounds.translate(dx,dy);
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
	
	private Box computeBounds(){
		int x1=Integer.MAX_VALUE;
		int y1=Integer.MAX_VALUE;
		int x2=Integer.MIN_VALUE;
		int y2=Integer.MIN_VALUE;
		for(int i=0;i<count;i++)
		{
			int x=xs[i];
			x1=ByteConverter.min(x1,x);
			x2=ByteConverter.max(x2,x);
			int y=ys[i];
			y1=ByteConverter.min(y1,y);
			y2=ByteConverter.max(y2,y);
		}
		if(bounds==null)
			bounds=new Box();
		// Example: points (1,2) and (5,7) give origin (1,2), width 4 and height 5.
		bounds.setBounds(x1,y1,x2-x1,y2-y1);
		return bounds;
	}
}
