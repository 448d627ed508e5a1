package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

/**
 * Pair of long integers.
 */
public class LongPoint extends SortableBase{
    /**  The first element of a pair */
    public long first;
    /**  The second element of a pair */
    public long second;

    /** Creates an instance of long point */
    public LongPoint() {
    }

    /**  Creates an instance of long point */
    public Mutable newInstance(CopyInfo ctx) {
        // This returns a new pair with both values zero. Nothing is taken from this instance.
        return new LongPoint();
    }
    /**  Copies data from a source pair */
    public void copy(Const other, CopyInfo ctx) {
        copyFrom((LongPoint) other);
    }
    /**  Copies data from a source pair */
    public void copyFrom(LongPoint other) {
        // Copying goes through setPair, so both fields always change together.
        setPair(other.first, other.second);
    }
    /**  Sets pair values */
    public void setPair(long LFirst, long LSecond) {
        first = LFirst;
        second = LSecond;
    }

}
