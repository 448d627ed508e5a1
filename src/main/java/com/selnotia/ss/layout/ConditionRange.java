package com.selnotia.ss.layout;

/**
 * The reference that limits a pivot style selection to part of an axis: the axis (1 rows, 2
 * columns), the first position on it, the number of positions, and the mask of the item kinds
 * it takes.
 */
public class ConditionRange
{
    private final short axis;
    private final int start;
    private final int count;
    private final int mask;

    public ConditionRange(short axis, int start, int count, int mask)
    {
        this.axis = axis;
        this.start = start;
        this.count = count;
        this.mask = mask;
    }

    public short getAxis()
    {
        return axis;
    }

    public int getStart()
    {
        return start;
    }

    public int getCount()
    {
        return count;
    }

    public int getMask()
    {
        return mask;
    }

    /**
     * Whether the position lies in the range.
     */
    public boolean contains(int position)
    {
        return position >= start && position < start + count;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ConditionRange))
            return false;
        ConditionRange other = (ConditionRange) o;
        return axis == other.axis && start == other.start && count == other.count && mask == other.mask;
    }

    @Override
    public int hashCode()
    {
        return ((axis * 31 + start) * 31 + count) * 31 + mask;
    }
}
