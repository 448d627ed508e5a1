package com.selnotia.style;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Rectangle stored as origin plus size. getRight and getBottom are exclusive edges, and the box is
 * empty when width or height is <= 0.
 */
public class Box extends AbstractValue
{
	public int originX;

	public int originY;

	public int width;

	public int height;

	public Box()
	{
		super();
		setBounds(0, 0, 0, 0);
	}

	public Box(int originX, int originY, int width, int height)
	{
		super();
		setBounds(originX, originY, width, height);
	}

	public Box(Box other)
	{
		setBoundsFrom(other);
	}

	/**
	 * Initializing copy constructor used by cloning.
	 * 
	 * @param other
	 *            source object from which clone operation takes place.
	 * @param copyInfo
	 *            information about the objects being cloned.
	 */
	protected Box(Box other, CopyInfo copyInfo)
	{
		super(other, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return new Box(this, copyinfo);
	}

	public void unionWith(Box otherBox)
	{
		// Empty boxes are not skipped, so an empty box still stretches the union out to its
		// origin.
		int minX = ByteConverter.min(originX, otherBox.originX);
		int maxX = ByteConverter.max(originX + width, otherBox.originX + otherBox.width);
		int minY = ByteConverter.min(originY, otherBox.originY);
		int maxY = ByteConverter.max(originY + height, otherBox.originY + otherBox.height);

		originX = minX;
		originY = minY;
		width = maxX - minX;
		height = maxY - minY;
	}

	public final int getBottom()
	{
		return originY + height;
	}

	public boolean containsPoint(int x, int y)
	{
		// The origin is subtracted before comparing against the size, so the right and bottom
		// edges are exclusive.
		return (x >= originX && (x -= originX) < width && y >= originY & (y -= originY) < height);
	}

	/**
	 * Copies or clones specified value object into this object. This method
	 * assigns values of instance variables of this object with values of the
	 * instance variables of the specified source object. The information about
	 * the copy operation is provided by {@link CopyInfo} object.
	 * 
	 * @param other
	 *            the source object, an instance of {@link Box} class.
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
		assignFrom((Box) other);
	}

	public void assignFrom(Box other)
	{
		setBoundsFrom(other);
	}

	public boolean equalsBox(Box other)
	{
		return (originX == other.originX && originY == other.originY && width == other.width && height == other.height);
	}

	/**
	 * Adjusts the dimension to the aspect ratio of maxWidth x maxHeight and
	 * returns the resulting scale in percent.
	 */
	public static int fitSize(Point dimension, int maxWidth, int maxHeight)
	{
		int width = dimension.x;
		int height = dimension.y;
		if (width == maxWidth && height == maxHeight)
			return 100;

		int prefW, prefH;
		int fx, fy;
		double ratio, scale;
		double maxWidthRatio = ((double) maxWidth / (double) maxHeight);
		prefW = (int) (height * maxWidthRatio + 0.5);
		// A rounded value one past the input is pulled back, so rounding alone cannot make the
		// result larger than the original.
		if (prefW - 1 == width)
			prefW--;
		prefH = (int) (width / maxWidthRatio + 0.5);
		if (prefH - 1 == height)
			prefH--;
		ratio = (double) prefW / (double) maxWidth;
		fx = width - prefW;
		fy = height - prefH;
		if (fx >= 0 && (fy < 0 || fx <= fy))
		{
			scale = ratio;
			prefH = (int) (ratio * maxHeight + 0.5);
			if (prefH > height)
			{
				prefH = height;
				scale = (double) prefH / (double) maxHeight;
			}
		}
		else
		{
			scale = (ratio = (double) prefH / (double) maxHeight);
			prefW = (int) (ratio * maxWidth + 0.5);
			if (prefW > width)
			{
				prefW = width;
				scale = (double) prefW / (double) maxWidth;
			}
		}
		dimension.x = prefW;
		dimension.y = prefH;

		return (int) (scale * 100 + 0.5);
	}

	/**
	 * Returns -1 when the boxes overlap or merely touch, so 0 is never returned. verticalGap
	 * follows the same rule.
	 */
	public int horizontalGap(Box otherBox)
	{
		int gap;
		if (otherBox.originX > getRight())
			gap = otherBox.originX - getRight();
		else
			gap = originX > otherBox.getRight() ? originX - otherBox.getRight() : -1;

		return gap;
	}

	public int verticalGap(Box otherBox)
	{
		int gap;
		if (otherBox.originY > getBottom())
			gap = otherBox.originY - getBottom();
		else
			gap = originY > otherBox.getBottom() ? originY - otherBox.getBottom() : -1;

		return gap;
	}

	public void inflate(int scaleX, int scaleY)
	{
		boolean correct = Math.abs(scaleY) * 5 > height;
		originX -= scaleX;
		originY -= scaleY;
		width += scaleX * 2;
		height += scaleY * 2;
	}

	/**
	 * Integer division truncates, so a width of 5 gives 2, and getCenterX of a box at 0 with width
	 * 5 is 2.
	 */
	public int getHalfWidth()
	{
		return width / 2;
	}

	public int getHalfHeight()
	{
		return height / 2;
	}

	/**
	 * The length the box reaches out from its origin in every direction: the shorter of its width
	 * and height.
	 */
	public int getExtent()
	{
		return Math.min(width, height);
	}

	/**
	 * Replaces this box with the overlap. For disjoint boxes, width or height ends up zero or
	 * negative and the method returns false.
	 */
	public boolean intersectWith(Box other)
	{
		int minX = ByteConverter.max(originX, other.originX);
		int maxX = ByteConverter.min(this.getRight(), other.getRight());
		int minY = ByteConverter.max(originY, other.originY);
		int maxY = ByteConverter.min(this.getBottom(), other.getBottom());
		setBounds(minX, minY, maxX - minX, maxY - minY);
		return width > 0 && height > 0;
	}

	/**
	 * The IntRect holds four insets, not coordinates. For example, a box 0,0,100x50 deflated by
	 * 2,3,4,5 becomes origin 2,3 with size 94x42.
	 */
	public void deflateBy(IntRect dim)
	{
		trimLeft(dim.left);
		trimTop(dim.top);
		width -= dim.right;
		height -= dim.bottom;
	}

	public boolean intersects(Box other)
	{
		return intersectsRect(other.originX, other.originY, other.width, other.height);
	}

	public boolean intersectsRect(int x, int y, int w, int h)
	{
		// Boxes that only share an edge do not intersect.
		return x + w > originX && y + h > originY && x < getRight() && y < getBottom();
	}

	@Override
	public boolean isEmpty()
	{
		return (width <= 0 || height <= 0);
	}

	public final int getCenterX()
	{
		return originX + getHalfWidth();
	}

	public final int getCenterY()
	{
		return originY + getHalfHeight();
	}

	/**
	 * The point that lines and labels are anchored at: the centre of the box.
	 */
	public int getAnchorX()
	{
		return getCenterX();
	}

	public int getAnchorY()
	{
		return getCenterY();
	}

	public void trimLeft(int d)
	{
		originX += d;
		width -= d;
	}

	public void trimTop(int d)
	{
		originY += d;
		height -= d;
	}

	public final int getRight()
	{
		return originX + width;
	}

	public void setFromIntRect(IntRect r)
	{
		setBounds(r.left, r.top, r.getWidth(), r.getHeight());
	}

	public void setBounds(int originX, int originY, int width, int height)
	{
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
	}

	public void setBoundsFrom(Box other)
	{
		setBounds(other.originX, other.originY, other.width, other.height);
	}

	public void setOrigin(int originX, int originY)
	{
		this.originX = originX;
		this.originY = originY;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void setTop(int top)
	{
		// Moves the top edge and keeps the bottom fixed. setBottom, by contrast, keeps the origin
		// and changes the height.
		trimTop(top - originY);
	}

	public void setLeft(int left)
	{
		trimLeft(left - originX);
	}

	public void setBottom(int bottom)
	{
		height = bottom - originY;
	}

	public void setRight(int right)
	{
		width = right - originX;
	}

	public void translate(int dx, int dy)
	{
		originX += dx;
		originY += dy;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Clears content of this object.
	 */
	@Override
	public void clear()
	{
		height = 0;
		width = 0;
		originY = 0;
		originX = 0;
	}

}
