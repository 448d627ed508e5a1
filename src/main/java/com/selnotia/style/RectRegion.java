package com.selnotia.style;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Region held as non-overlapping rectangles in rows. All rectangles in a row share the same top
 * and bottom, rows are ordered by top, and rectangles within a row are ordered by left. Only the
 * first count slots are valid.
 */
public class RectRegion extends AbstractValue
{
	// number of rectangles in the region, it may be smaller than the array
	// size
	private int count;

	// rectangle list, grouped in rows sorted by top side, then by left side
	private IntRect[] rects = new IntRect[1];

	// defines an empty rectangle
	private final static IntRect emptyRect;

	// declare temporary regions
	private final static RectRegion tempRegionA;
	private final static RectRegion tempRegionB;

	static
	{
		emptyRect = new IntRect();

		tempRegionA = new RectRegion();
		tempRegionB = new RectRegion();
	}

	public RectRegion()
	{
		super();
		rects[0] = new IntRect();
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return new RectRegion();
	}

	/**
	 * Adds the rectangle specified by its corner points to the region.
	 * 
	 * @param left
	 *            the x-coordinate of the top-left corner of the rectangle.
	 * @param top
	 *            the y-coordinate of the top-left corner of the rectangle.
	 * @param right
	 *            the x-coordinate of the bottom-right corner of the rectangle.
	 * @param bottom
	 *            the y-coordinate of the bottom-right corner of the rectangle.
	 */
	public void addRect(int left, int top, int right, int bottom)
	{
		unionRect(left, top, right, bottom, true);
	}

	/**
	 * Adds the rectangle to the region.
	 */
	public void addRect(IntRect rect)
	{
		unionRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	/**
	 * Clears content of this object.
	 */
	@Override
	public void clear()
	{
		// Only the count is reset, so the rectangle instances stay allocated for reuse.
		count = 0;
	}

	/**
	 * Copies or clones specified value object into this object. This method
	 * assigns values of instance variables of this object with values of the
	 * instance variables of the specified source object. The information about
	 * the copy operation is provided by {@link CopyInfo} object.
	 * 
	 * @param other
	 *            the source object, an instance of {@link RectRegion} class.
	 * @param copyInfo
	 *            information about the copy operation.
	 * @throws ClassCastException
	 *             if <code>other</code> object type is not equal to this
	 *             object type.
	 * @throws NullPointerException
	 *             if <code>other</code> is <code>null</code>.
	 */
	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		setFrom((RectRegion) other);
	}
	
	public void setFrom(RectRegion other)
	{
		setCount(other.count);
		// setCount grows the array first so every rects[i] exists. Values are copied into this
		// region's own instances.
		for (int i = other.count; i-- > 0;)
		{
			rects[i].assign(other.rects[i]);
		}
	}
	
	/**
	 * Returns number of rectangles in the region.
	 *
	 * @return number of rectangles in the region
	 */
	public int getCount()
	{
		return count;
	}
	
	/**
	 * Returns the nth rectangle.
	 * 
	 * @param index
	 *            index of the rectangle (0 for the first rectangle, etc.).
	 * @return rectangle object.
	 */
	public IntRect getRect(int index)
	{
		// Returns the live instance, so changing it changes the region. The index must be below
		// getCount().
		return rects[index];
	}
	
	/**
	 * Calculates bounding rectangle of the region.
	 * 
	 * @param boundingRect
	 *            instance of {@link IntRect} which will be set to a bounding
	 *            box of this region.
	 * @return kind of the region, see {@link #getKind()}.
	 */
	public int getBoundingRect(IntRect boundingRect)
	{
		if (count == 0)
		{
			boundingRect.setBounds(0, 0, 0, 0);
		}
		else
		{
			boundingRect.assign(rects[0]);
			// The last row is the lowest because rows are sorted by top. Left and right still have
			// to be scanned.
			boundingRect.bottom = rects[count - 1].bottom;

			for (int i = 1; i < count; i++)
			{
				IntRect rect = rects[i];

				if (rect.left < boundingRect.left)
					boundingRect.left = rect.left;

				if (rect.right > boundingRect.right)
					boundingRect.right = rect.right;
			}
		}

		return getKind();
	}
	
	/**
	 * Determines the kind of the region.
	 * 
	 * @return 3 for a single rectangle, 2 for an empty region and 0 for a
	 *         region of several rectangles.
	 */	
	public int getKind()
	{
		return (byte) ((count == 1 ? 3 : (count <= 1 ? 2 : 0)));
	}

	@Override
	public boolean isEmpty()
	{
		return count == 0;
	}

	/**
	 * Walks the rows from the top down. A new rectangle that spans several rows is handled one
	 * strip per pass. Empty or inverted input is ignored, and passing false for normalize leaves
	 * identical adjacent rows unmerged.
	 */
	protected void unionRect(int left, int top, int right, int bottom, boolean normalize)
	{
		if (left >= right || top >= bottom)
			return;

		int saveTop = 0, saveBottom = 0;
		int index = 0;

		for (;;)
		{
			if (index == count)
			{
				// empty region or we're below its lowest rect, so it's safe to
				// add
				setCount(index + 1);
				rects[index].setBounds(left, top, right, bottom);
				break;
			}

			IntRect r = rects[index];

			if (r.bottom <= top)
			{
				++index;
				continue;
			}

			if (r.top >= bottom)
			{
				// the new rectangle lies entirely before this row
				insertRect(left, top, right, bottom, index);
				break;
			}
			// the row overlaps the new rectangle vertically

			int h = countSameTopRun(index);
			int i;

			if (r.top < top)
			{
				// if a rectangle of this row already covers the new one
				// horizontally, only the part below the row is left to add
				boolean newRect = true;

				for (i = 0; i < h; i++)
				{
					IntRect r1;
					
					r1 = rects[index + i];
					
					if (r1.left <= left && r1.right >= right)
					{
						newRect = false;
						break;
					}
				}

				if (!newRect)
				{
					IntRect r1 = rects[index + i];
					top = r1.bottom;
					
					if (top >= bottom)
						break;
					
					index += h;
					continue;
				}

				// Splits the row at the new top so that the lower half starts exactly where the
				// new rectangle does. index then points to the lower half.
				splitAt(index, h, top);
				index += h;
			}
			else
			{
				// the part of the new rect above the row is added on its own
				if (top < r.top)
				{
					insertRect(left, top, right, r.top, index);
					index++;
					top = r.top;
				}
			}

			boolean newTop = false;

			if (rects[index].bottom > bottom)
			{
				// The row extends below the new rectangle, so it is split to make its upper half
				// match the new bottom.
				splitAt(index, h, bottom);
			}
			else if (bottom > rects[index].bottom)
			{
				// handle the part within this row now, the rest in the next
				// pass
				saveBottom = bottom;

				// Only the strip down to the row's bottom is handled in this pass. The strip from
				// saveTop to saveBottom is handled in the next pass.
				saveTop = bottom = rects[index].bottom;
				newTop = true;
			}

			for (i = 0; i < h; i++)
			{
				IntRect r1 = rects[index + i];

				// The comparisons are strict, so a rectangle that only touches the new one is
				// merged into it rather than kept beside it.
				if (r1.right < left)
				{
					if (i == (h - 1))
					{
						// the rightmost rect lies to the left of the rect being
						// added, so ours goes after it
						insertRect(left, top, right, bottom, index + h);
						++index;
						break;
					}

					continue;
				}

				// the first rectangle which is to the right of the new one -
				// insert the new one between it and the one to the left
				if (r1.left > right)
				{
					insertRect(left, top, right, bottom, index + i);
					++index;
					break;
				}
				// we've found an intersection
				// if left of new rect lies to the left of left of current
				// rectangle adjust the latter
				if (left < r1.left)
					r1.left = left;

				// if right of new rect > right of current, adjust
				if (right > r1.right)
				{
					r1.right = right;

					// continue to the right, wipe out
					// rectangles that intersect with this one
					while (++i < h)
					{
						IntRect r2 = rects[index + i];

						if (r2.left > r1.right)
							break;

						if (r2.right > r1.right)
							r1.right = r2.right;

						// removeAt shifts later rectangles down, so i and h are decremented to
						// revisit the same slot.
						removeAt(index + i);
						i--;
						h--;
					}
				}

				break;
			}
			index += h;

			if (newTop)
			{
				top = saveTop;
				bottom = saveBottom;
			}
			else
			{
				break;
			}
		}

		if (normalize)
			mergeAdjacent();
	}
	
	/**
	 * Two consecutive rows merge only if the lower one starts exactly at the upper one's bottom
	 * and both have the same number of rectangles with identical left and right pairs. The index
	 * stays put after a merge, so a chain of such rows collapses into one row.
	 */
	protected void mergeAdjacent()
	{
		if (count <= 1)
			return;

		int index = 0;
		int h = countSameTopRun(index);

		while (index + h < count)
		{
			int h1 = countSameTopRun(index + h);
			boolean merge = false;

			if (h == h1)
			{
				if (rects[index].bottom == rects[index + h].top)
				{
					merge = true;

					for (int i = 0; i < h; i++)
					{
						if (rects[index + i].left != rects[index + h + i].left)
						{
							merge = false;
							break;
						}

						if (rects[index + i].right != rects[index + h + i].right)
						{
							merge = false;
							break;
						}
					}
				}
			}

			if (merge)
			{
				int i = h;

				while (--i >= 0)
					rects[index + i].bottom = rects[index + h + i].bottom;

				removeRange(index + h, h);
			}
			else
			{
				index += h;
				h = h1;
			}
		}
	}
	
	/**
	 * Sets region to be rectangle region -  a single rectangle
	 * 
	 * @param rect
	 *            the rectangle to be an object of.
	 */
	public void setToRect(IntRect rect)
	{
		// An empty or inverted rectangle yields an empty region.
		if (rect.left < rect.right && rect.top < rect.bottom)
		{
			setCount(1);
			rects[0].assign(rect);
		}
		else
		{
			setCount(0);
		}
	}

	protected void subtractRect(int l, int t, int r, int b, boolean normalize)
	{
		if (l >= r || t >= b)
			return;

		int splitLeft;
		int index;
		int spanTop;

		for (index = 0; index < count; /*no increment*/)
		{
			IntRect r1 = rects[index];
			int spanBottom = r1.bottom;

			spanTop = r1.top;

			// this and all following rows start below the rectangle
			if (spanTop >= b)
				break;

			int h = countSameTopRun(index);

			// the row ends above the rectangle
			if (spanBottom <= t)
			{
				index += h;
				continue;
			}

			// set once the row has been split at the rectangle's edges
			splitLeft = 0;

			for (int i = 0; i < h; i++)
			{
				IntRect r2 = rects[index + i];

				if (r2.left >= r)
					break;

				if (r2.right <= l)
					continue;

				if (splitLeft == 0)
				{
					if (spanTop < t)
					{
						// After the split, index points to the lower half, so r2 is fetched again.
						// The old reference now belongs to the upper half.
						splitAt(index, h, t);
						index += h;
						r2 = rects[index + i];
					}

					if (spanBottom > b)
						splitAt(index, h, b);

					// t moves down to the end of the affected strip, so later rows, which start at
					// or below it, are not split at the old top.
					t = r2.bottom;
					splitLeft = 1;
				}

				// if the rect being subtracted covers it from the left
				if (l <= r2.left)
				{
					// shift left edge
					r2.left = r;
				}
				else
				{
					// the subtracted rect lies inside, so the rectangle is
					// split into a left and a right piece
					if (r < r2.right)
					{
						// Duplicates r2. The copy at index + i becomes the left piece and the
						// shifted original becomes the right piece. For example, 0..10 minus 3..5
						// leaves 0..3 and 5..10.
						insertAt(r2, index + i);

						rects[index + i].right = l;
						rects[index + i + 1].left = r;

						h++;

						// The subtracted span lies strictly inside this rectangle, and rectangles
						// in a row do not overlap, so nothing else in the row is affected.
						break;
					}

					// otherwise just trim in place
					r2.right = l;
				}
				
				// Pieces left with no width are removed.
				if (r2.left >= r2.right)
				{
					removeAt(index + i);
					
					if (--h == 0)
						break;
					
					i--;
				}
			}

			index += h;
		}

		if (normalize)
			mergeAdjacent();
	}

	/**
	 * Subtracts the rectangle specified by its corner points from the region.
	 * 
	 * @param l
	 *            the x-coordinate of the top-left corner of the rectangle.
	 * @param t
	 *            the y-coordinate of the top-left corner of the rectangle.
	 * @param r
	 *            the x-coordinate of the bottom-right corner of the rectangle.
	 * @param b
	 *            the y-coordinate of the bottom-right corner of the rectangle.
	 */
	public void subtractRect(int l, int t, int r, int b)
	{
		subtractRect(l, t, r, b, true);
	}
	
	/**
	 * Subtracts the rectangle from the region.
	 * 
	 * @param rect
	 *            the rectangle to be subtracted.
	 */
	public void subtract(IntRect rect)
	{
		subtractRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}
	
	/**
	 * Returns a string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}

	// Low level operations -- do not normalize

	private void setCount(int newCount)
	{
		// Grows the array to exactly newCount and never shrinks it. New slots get fresh instances,
		// so every slot below rects.length is non-null.
		int oldLength = rects.length;

		if (newCount > oldLength)
		{
			IntRect[] old = rects;
			IntRect[] temp = new IntRect[newCount];
			System.arraycopy(old, 0, temp, 0, oldLength);

			for(int i = oldLength; i < newCount; i++)
			{
				temp[i] = new IntRect();
			}
			rects = temp;
		}
		count = newCount;
	}

	private void insertRect(int left, int top, int right, int bottom, int targetIndex)
	{
		setCount(count + 1);

		// The spare instance from the end is rotated into the target slot instead of being shared.
		if (targetIndex < count - 1)
		{
			//shift those after the insertion point up one
			IntRect temp = rects[count - 1];
			
			System.arraycopy(rects, targetIndex, rects, targetIndex + 1, count - targetIndex - 1);
			
			//put the last one in the shifted place
			rects[targetIndex] = temp;
		}

		rects[targetIndex].setBounds(left, top, right, bottom);
	}

	private final void insertAt(IntRect rect, int targetIndex)
	{
		insertRect(rect.left, rect.top, rect.right, rect.bottom, targetIndex);
	}

	private void removeAt(int targetIndex)
	{
		if (targetIndex + 1 < count)
		{
			//save ref to target
			IntRect temp = rects[targetIndex];
			
			//then move subsequent ones down by one
			System.arraycopy(rects, targetIndex + 1, rects, targetIndex, count - targetIndex - 1);
						
			//keep the removed instance at the end for reuse
			rects[count - 1] = temp;
		}

		count--;
	}

	private void removeRange(int targetIndex, int num)
	{
		if (num == 1)
		{
			removeAt(targetIndex);
		}
		else
		{
			// Unlike removeAt, this copies values forward instead of moving references.
			int i = 0;

			for (i = targetIndex + num; i < count; i++)
			{
				rects[targetIndex].assign(rects[i]);
				
				++targetIndex;
			}

			count -= num;
		}
	}

	/**
	 * Returns at least 1. targetIndex must be below count.
	 */
	private int countSameTopRun(int targetIndex)
	{
		//run of rects with same top
		int top = rects[targetIndex].top;
		int i = targetIndex;

		do
		{
			++i;
		}
		while (i < count && top == rects[i].top);

		return (i - targetIndex);
	}
	
	/**
	 * Turns the row of num rectangles at targetIndex into two rows: the upper row ends at
	 * splitterLine and the lower copy starts there. For example, a row of 2 spanning 0..10 split
	 * at 4 becomes two rows of 2, 0..4 and 4..10.
	 */
	private void splitAt(int targetIndex, int num, int splitterLine)
	{
		setCount(count + num);
		
		//move the spare rectangles from the end to just after the row
		if (count > (targetIndex + (num * 2)))
		{	
			// Spare slots are already right after the row when the row is last, so they are moved
			// only in other cases.
			IntRect[] spare = new IntRect[num];

			System.arraycopy(rects, count - num, spare, 0, num);
			System.arraycopy(rects, targetIndex + num, rects, targetIndex + num * 2, count - (targetIndex + num * 2));
			System.arraycopy(spare, 0, rects, targetIndex + num, num);
		}
		
		for (int i = 0; i < num; i++)
		{
			IntRect top = rects[targetIndex + i];
			IntRect bottom = rects[targetIndex + num + i];

			//the lower part continues from the split line
			bottom.assign(top);
			bottom.top = splitterLine;
			top.bottom = splitterLine;
		}
	}
}
