/*
 * Growable list of doubles that keeps the used size separate from the array capacity. add and
 * reserve both go through setSize, which grows by a step tied to the current size, or sets the
 * capacity exactly on request. newInstance, copy and equals fit the list into the BaseObject copy
 * and compare scheme.
 */
package com.selnotia.util;

public class DoubleList extends BaseObject
{
    /**
     * Count of used slots; elements.length is the capacity and may be larger.
     */
    private int size;
    private double[] elements;

    /**
     * Appends the value and returns its index, growing the capacity if needed.
     */
    public int add(double value)
    {
        int newIndex = this.size;
        setSize(this.size + 1, false);
        this.elements[newIndex] = value;
        return(newIndex);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return(new DoubleList());
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        // The source must be a DoubleList, or the cast throws ClassCastException.
        DoubleList sourceList = (DoubleList) source;
        // reserve leaves size at 0, so size is set only after the capacity is in place.
        reserve(sourceList.size);
        this.size = sourceList.size;
        if( this.size > 0 )
        {
            System.arraycopy(sourceList.elements, 0, this.elements, 0, this.size);
        }
    }

    @Override
    public boolean equals(Const other)
    {
        DoubleList otherList = (DoubleList) other;
        if (this.size != otherList.size)
        {
            return(false);
        }
        else
        {
            for (int i = this.size; i-- > 0; )
            {
                // Unlike ==, this treats two NaNs as equal, while +0.0 and -0.0 also compare
                // equal.
                if (this.elements[i] != otherList.elements[i] &&
                    !(Double.isNaN(this.elements[i]) && Double.isNaN(otherList.elements[i])))
                {
                    return(false);
                }
            }
            return(true);
        }
    }

    public final int getSize()
    {
        return this.size;
    }

    /**
     * Bounds are checked only against the array length, not against size.
     */
    public double get(int index)
    {
        return this.elements[index];
    }

    /**
     * Grows the capacity to at least size, then sets size to 0; values in the array stay but no
     * longer count.
     */
    public void reserve(int size)
    {
        setSize(size, false);
        setSize(0, false);
    }

    /**
     * For example, size 12 gives 4, size 60 gives 10, and size 12000 is capped at 1024.
     */
    public int getGrowthStep()      // Get suggested capacity growth step
    {
        return(Math.min(1024, Math.max(4, this.size / 6)));
    }

    /**
     * With exact false the capacity only grows. With exact true the capacity becomes exactly size,
     * shrinking the array or dropping it when size is 0.
     */
    public void setSize(int size, boolean exact)
    {
        int capacity = (this.elements != null) ? this.elements.length : 0;
        if (capacity < size || exact && capacity != size)
        {
            int newCap = size;
            if (!exact)
            {
                if (newCap > capacity)
                {
                    // The step uses the old size, so add on a full list with capacity 10 and size
                    // 10 gives max(4, 10 / 6), so newCap is 14.
                    newCap = capacity + getGrowthStep();
                    if (newCap < size)
                        newCap = size;
                }
                else
                {
                    newCap = capacity;
                }
            }
            if (newCap != capacity)
            {
                if (newCap > capacity)
                {
                    double[] newBuffer = new double[newCap];
                    if (capacity > 0)
                    {
                        System.arraycopy(this.elements, 0, newBuffer, 0, capacity);
                    }
                    this.elements = newBuffer;
                }
                else if (newCap > 0)
                {
                    // A shrink copies the first newCap values; if allocation fails, the larger
                    // array is kept.
                    try
                    {
                        double[] newBuffer = new double[newCap];
                        System.arraycopy(this.elements, 0, newBuffer, 0, newCap);
                        this.elements = newBuffer;
                    }
                    catch (OutOfMemoryError e)
                    {
                    }
                }
                else
                {
                    this.elements = null;
                }
            }
        }
        // size is updated on every path; shrinking it does not clear the values beyond the new
        // size.
        this.size = size;
    }

    public void set(int index, double value)
    {
        this.elements[index] = value;
    }
}
