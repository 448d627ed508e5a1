/*
 * Holds a growable int array with a logical size, plus an optional parallel counts array recording
 * how often each value occurs. With keepSorted the values stay ascending and searches use binary
 * search. With autoSort true every insert adds an element; with it false, inserting a present
 * value raises that value's count instead, and switching it off merges existing duplicates. cursor
 * carries state between calls: each search leaves the found position or insertion point there, and
 * insertAt reads it, so insertIndex searches before inserting.
 */
package com.selnotia.util;

import java.util.Arrays;

public class SortedIntList extends AbstractValue implements Cloneable
{
    private int[] values;
    private int size;
    /**
     * Parallel to values while trackCounts is on, otherwise null; setCapacity keeps it at the same
     * capacity.
     */
    private int[] counts;

    private boolean keepSorted;
    private boolean trackCounts;
    private boolean autoSort;
    /**
     * -1 means no limit; otherwise setCapacity and grow throw ArrayIndexOutOfBoundsException past
     * it.
     */
    private int maxSize;
    private int cursor;
    
    
    public SortedIntList(SortedIntList other, CopyInfo ci) 
    {
        super(other, ci);
        size = 0;
        counts = null;
        keepSorted = false;
        trackCounts = false;
        autoSort = true;
        maxSize = -1;
        cursor = 0;
        // maxSize and cursor are reset rather than copied, so the copy has no size limit and a
        // search hint of 0.
        copy(other, ci);
    }
    
    public SortedIntList() 
    {
        // fields keep their Java defaults here
    }

    /**
     * The setters run after the values are in place and in this order. Keeping sorted sorts while
     * counts are still off, counts then start at 1 per slot, and turning autoSort off merges
     * duplicates into those counts.
     */
    public SortedIntList(int[] values, boolean keepSorted, boolean autoSort, boolean trackCounts)
    {
        size = 0;
        counts = null;
        this.keepSorted = false;
        this.trackCounts = false;
        this.autoSort = true;
        maxSize = -1;
        cursor = 0;
        setCapacity(0);
        if (values == null)
            setSizeTo(0);
        else
            setValues(values);
        setKeepSorted(keepSorted);
        setTrackCounts(trackCounts);
        setAutoSort(autoSort);
    }

    protected void setValues(int[] values)
    {
        setSizeTo(values.length);
        System.arraycopy(values, 0, this.values, 0, values.length);
    }
    
    protected Object valuesArray() { return values; }
    
    protected void resize(int capacity) { values = resizeArray(values, capacity); }
    
    /**
     * A null array is created at the requested size, and an equal length returns the same array.
     * Otherwise the first min(old, new) values are kept and new slots are zero.
     */
    private static int[] resizeArray(int[] array, int capacity)
    {
        if (array == null)
            array = new int[capacity];
        else if (capacity != array.length)
        {
            int[] copy = new int[capacity];
            System.arraycopy(array, 0, copy, 0, Math.min(array.length, copy.length));
            array = copy;
        }
        return array;
    }

    public int get(int index) { return values[index]; }

    /**
     * Searches only when keepSorted is set or autoSort is off. If the value is present and
     * autoSort is on, insertAt shifts the match up a slot and leaves its equal in place, so no
     * write is needed. Example: keepSorted [1, 3, 5] inserting 4 leaves cursor at 2; insertAt
     * opens slot 2 and 4 is written there, giving [1, 3, 4, 5].
     */
    public int insertIndex(int value) 
    {
        int match = needsSort() ? searchFrom(value) : -1;
        
        int index = insertAt(match);
        if (index != match)
            setAt(index, value, false);
        
        return index;
    }

    private void setAt(int index, int value, boolean needGrow)
    {
        if (needGrow)
            ensureSize(index+1);
        values[index] = value;
    }
    
    public void set(int index, int value) { setAt(index, value, true); }

    public int compareAt(int index, int j) { return compareInts(values[index], values[j]); }
    
    // compare in values and counts
    public int compare(Const source, CopyInfo ci) {
    	// Not an ordering: any size, value or tracked count difference returns -1, and only full
    	// equality returns 0.
    	SortedIntList that = (SortedIntList)source;
    	if(size != that.size)
    		return -1;
    	for(int i = 0;i < size; i++)
    	{
    		int r = compareWith(i, source);
    		if(r != 0)
    			return -1;
    		if(trackCounts && counts[i] != that.counts[i])
    			return -1;
    	}
    	return 0;
    }
    
    public int compareWith(int index, Const source) {
    	SortedIntList that = (SortedIntList)source;
    	return compareInts(values[index], that.values[index]);
    }

    public void clearAt(int index) { values[index] = -1; }

    public int capacity() { return values.length; }

    public final int searchFrom(int value) { return searchRange(value, 0, size() - 1); }
    
    public final int searchRange(int value, int from, int to)
    {
        return searchHinted(probeFor(value), from, to);
    }

    /**
     * Shrinks capacity to size first, so the returned array's length equals size; it is the
     * internal array, so writes to it change the list.
     */
    public int[] getArray()
    {
        shrink();
        return values;
    }

    public void copy(Const source, CopyInfo ci)
    {
        SortedIntList cl = (SortedIntList)source;
        values = copyArray(cl.values);
        size = cl.size;
        keepSorted = cl.keepSorted;
        trackCounts = cl.trackCounts;
        autoSort = cl.autoSort;
        counts = copyArray(cl.counts);
        super.copy(source, ci);
    }

    public static int[] copyArray(int[] in)
    {
        if (in == null)
            return null;
        int[] out = new int[in.length];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    public Mutable newInstance(CopyInfo ci) 
    { 
        return new SortedIntList(this, ci);
    }
    
    
    protected void swap(int i, int j) { swapIn(values, i, j); }
    
    private static void swapIn(int[] values, int i, int j)
    {
        if (i != j)
        {
            int v = values[i];
            values[i] = values[j];
            values[j] = v;
        }
    }
    
    private static int compareInts(int a, int b) { return (a < b ? -1 : (a <= b ? 0 : 1)); }
    
    private IntKeyProbe probe;
    
    /**
     * Reuses one probe per list, so a probe holds its key only until the next probeFor or probeAt
     * call.
     */
    private IntKeyProbe probeFor(int value)
    {
        if (probe == null)
            probe = new IntKeyProbe(value);
        else
            probe.setKey(value);
        return probe; 
    }
    
    protected IntKeyProbe probeAt(int index) { return probeFor(values[index]); }
    
    private class IntKeyProbe
    {
        private void setKey(int key) { this.key = key; }
        
        public int compareToKey(int offset) { return compareInts(key, values[offset]); }
        
        private int key;
        
        private IntKeyProbe(int key)
        {
            this.key = key;
        }
    }
    
    protected void sortValues() { Arrays.sort(values, 0, size()); }

    protected int growthLimit() { return 16384; }

    private void copyFrom(SortedIntList other, int srcIndex, int index, int count, boolean needGrow) 
    { 
        if (needGrow)
            ensureSize(index + count);
        System.arraycopy(other.valuesArray(), srcIndex, valuesArray(), index, count);
    }

    private void swapCounts(int i, int j) 
    {
        if (trackCounts)
            swapIn(counts, i, j);
    }

    public void swapElements(int i, int j)
    {
        if (i != j)
        {
            swap(i, j);
            swapCounts(i, j);
        }
    }

    private void moveCounts(int srcIndex, int index, int count) 
    { 
        if (trackCounts)   
            System.arraycopy(counts, srcIndex, counts, index, count); 
    }

    private void shiftElements(int srcIndex, int index, int count) 
    { 
        if (count > 0) 
        {
            copyFrom(this, srcIndex, index, count, false);
            moveCounts(srcIndex, index, count);
        }
    }

    /**
     * Adds an element when index is negative or autoSort is on; otherwise only the count at index
     * goes up. With keepSorted the slot opens at index, or at cursor when index is negative, by
     * shifting later values and counts up. Without keepSorted the slot is appended. Its count
     * becomes 1 and the caller writes the value.
     */
    public int insertAt(int index) 
    {
        if (index < 0 || autoSort) 
        { 
            grow(1); 
            
            if (keepSorted) 
            { 
                if (index < 0)
                    index = cursor; 
                shiftElements(index, index + 1, size - index - 1); 
            } 
            else
                index = size - 1; 
            
            setCount(index, 1);
        } 
        else
            incrementCount(index);        
        
        return index;
    }

    public void clear() { setSizeTo(0); }

    public int getCountAt(int index) { return counts != null ? counts[index] : -1; }

    public int size() { return size; }
    
    public boolean isEmpty() { return size == 0; }

    /**
     * Shifts later values and counts down, then marks the vacated last slot with value -1 and
     * count 0; capacity is unchanged.
     */
    public void removeAt(int index)
    { 
        shiftElements(index + 1, index, size - index - 1);
        size--;
        clearAt(size);
        setCount(size, 0);
    }

    public void setAutoSort(boolean b)
    {
        if (b != autoSort)
        {
            autoSort = b;
            if (!autoSort)
                sortWithCounts();
        }
    }

    /**
     * Enabling creates a counts array of full capacity with every entry 1; disabling drops counts.
     */
    public void setTrackCounts(boolean b)
    {
        if (b != trackCounts)
        {
            trackCounts = b;
            if (b && valuesArray() != null)
            {
                counts = new int[capacity()];
                fillArray(counts, 1);
            }
            else
                counts = null;
        }
    }

    private static void fillArray(int[] array, int fill) { Arrays.fill(array, 0, array.length, fill); }

    public void setCount(int index, int count) { if (trackCounts) counts[index] = count;   }

    public void setKeepSorted(boolean keepSorted)
    {
        if (this.keepSorted != keepSorted)
        {
            this.keepSorted = keepSorted;
            if (keepSorted && size > 1)
                sortIfNeeded();
        }
    }

    public void shrink() { setCapacity(size); }

    /**
     * Resizes only when the capacity changes. Tracked counts follow the new capacity and are
     * dropped at capacity 0; resizeArray later recreates them from null, zero-filled.
     */
    public void setCapacity(int capacity)
    {
        if (maxSize > -1 && capacity > maxSize)
            throw new ArrayIndexOutOfBoundsException();
        if (valuesArray() == null || capacity() != capacity)
        {
            resize(capacity);
            if (capacity == 0)
                counts = null;
            else if (trackCounts)
                counts = resizeArray(counts, capacity);
        }
    }

    protected void setSizeTo(int size) 
    { 
        setCapacity(size);
        this.size = size; 
    }

    private void sortIfNeeded()
    {
        if (!trackCounts)
            sortValues();
        else
            selectionSort();
    }

    /*
     *  Selection sort that moves the counts along with the values.
     */
    protected void selectionSort() 
    {
        int n = size - 1;
        for (int i = 0; i < n; i++)
        {
            int m = i;
            for (int j = i + 1; j < size; j++)
            {
                if (compareAt(m, j) > 0)
                    m = j;
            }
            swapElements(i, m);
        }
    }
    
    /**
     * The addition binds before the shift, so the midpoint is the sum halved. A miss returns minus
     * the insertion point minus one, and since the loop ends with index one past toIndex, max
     * picks index. Example: key 4 in [1, 3, 5] over 0..2 probes 1, then 2, and returns -3.
     */
    private static int binarySearch(IntKeyProbe probe, int index, int toIndex) 
    {
        while (index <= toIndex)
        {
            int i = index + toIndex >> 1;
            int c = probe.compareToKey(i);

            if (c == 0)
                return i;

            if (c < 0)
                toIndex = i - 1;
            else
                index = i + 1;
        }

        return -Math.max(index, toIndex) - 1;
    }

    /**
     * Tests the cursor position first; when sorted, a miss there narrows the range to one side of
     * it. Sorted searches then use binary search and store the found index or insertion point in
     * cursor. Unsorted searches scan linearly and reset cursor to 0 on a miss. Either way a miss
     * returns -1, not an encoded insertion point.
     */
    protected int searchHinted(IntKeyProbe probe, int index, int toIndex)
    {
        int i = -1;
        int lastIgnore = cursor;

        if (lastIgnore >= index && lastIgnore <= toIndex)
        {
            int c = probe.compareToKey(lastIgnore);

            if (c == 0)
                return lastIgnore;

            if (keepSorted)
            {
                if (c < 0)
                    toIndex = lastIgnore - 1;
                else
                    index = lastIgnore + 1;
            }
        }
        
        if (keepSorted)
        {
            i = binarySearch(probe, index, toIndex);
            if (i >= 0)
            {
                cursor = i;
                return i;
            }
            cursor = -i - 1;
            return -1;
        }

        while (index <= toIndex)
        {
            i = index++;
            if (probe.compareToKey(i) == 0)
            {
                cursor = i;
                return i;
            }
        }
        cursor = 0;
        return -1;
    }

    /**
     * Merges duplicates: for each position, later equal values are removed one at a time and
     * counted onto the first. Example: [2, 5, 2, 2] with counts all 1 becomes [2, 5] with counts
     * [3, 1].
     */
    private void sortWithCounts()
    {
        if (size > 1)
        {
            for (int i = 0; i < size; i++)
            {
                int k = searchHinted(probeAt(i), i + 1, size - 1);

                while (k >= 0)
                {
                    removeAt(k);
                    incrementCount(i);
                    k = searchHinted(probeAt(i), i + 1, size - 1);
                }
            }
        }
    }

    public void incrementCount(int index) { if (trackCounts)  counts[index]++; }

    /**
     * Capacity becomes the smaller of twice the new size and the new size plus growthLimit, capped
     * at maxSize. Example: growing to 11 gives 22; growing to 20001 gives 36385.
     */
    private void grow(int numElements)
    {
        int newSize = size + numElements;
        if (maxSize > -1 && newSize > maxSize)
            throw new ArrayIndexOutOfBoundsException();
        if (newSize > capacity())
        {
            int newCap = Math.min(newSize << 1, newSize + growthLimit());
            if (maxSize > -1)
                newCap = Math.min(maxSize, newCap);
            setCapacity(newCap); 
        }
        size = newSize;
    }

    protected void ensureSize(int size) {  if (size > this.size) grow(size - this.size); }

    /**
     * True when inserts must search first, either for sorted placement or to find a value whose
     * count to raise.
     */
    protected boolean needsSort() { return !autoSort || keepSorted;  }
}
