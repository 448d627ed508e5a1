package com.selnotia.util;

import com.selnotia.util.collection.RunCounter;

/**
 * Similar to TypedList but only holds Const instances.
 * Provides configurable sorting (with possibly user-provided comparator)
 * and simple (i.e. no hashing) duplication detection.
 */
public class SortedConstList extends TypedList {
	
	private Const[] elements;
    private Token comparator = null;
    // Bit 1: sorted, 2: descending, 4: duplicates flag, 8: counting
    private byte flags = 1;
    /**
     * Hint from the last search: the found index, or the insertion point after a failed sorted
     * search. search() uses it only when it lies inside the requested range, so a value past the
     * end after removals is ignored.
     */
    private int lastIndex = 0;

	public SortedConstList(Class elemClass) {
		super(elemClass);
	}

	@Override
	protected void setElements(Object[] newElems) {
		super.setElements(newElems);
		elements = (Const[])newElems;
	}

    /**
     * Sets whether to keep items sorted (by insert() and indexOf()).
     * Sorting uses binary search (log<sub>2</sub>(n)) which is usually much faster
     * than sequential search (though sorting itself takes time).
     * 
     * <p/>Note: you can also use <code>sort()</code>.
     * 
	 */
    public void setSorted(boolean sorted) {
    	setOrdering(sorted, false/*descending*/, null/*comparator*/);
    }

    public void setOrdering(boolean sorted, boolean descending, Token comparator) {
    	// A non-null comparator always passes this test, so passing one re-sorts even when nothing
    	// changed. With sorted false, only the flags and comparator are stored.
    	if (sorted != isSorted() || descending != isDescending() || comparator != this.comparator || comparator != null)
    	{
    		setFlag(sorted, 1);
	    	setFlag(descending, 2);
	    	this.comparator = comparator;
	    	if (sorted)
	    		sort(descending, comparator);
		}
	}

    private void setFlag(boolean flagValue, int bitmask) {
		if (flagValue)
			flags |= bitmask;
		else
			flags &= (~bitmask);
	}

    /**
     * Sets the duplicates flag and whether insert() looks up
     * equal elements first (counting).
     * Clearing the duplicates flag removes the duplicates
     * present at that time.
     * While the flag is set, insert() appends to an unsorted
     * list without looking for an equal element.
     * 
     * <p/><b>Note</b> that removing duplicates can take
     * a bit of time depending on the array size.
     */
	public void setDeduplicate(boolean deduplicate, boolean countDuplicates)
	{
        if (isDeduplicated() != deduplicate) 
        {
            setFlag(deduplicate, 4);
            if (!deduplicate) 
                removeDuplicates();
        }
        setFlag(countDuplicates, 8);
	}

	/**
	 * Removes duplicate elements. If <code>forReal</code> is set, returns
	 * the number of occurrences of each remaining element (run lengths
	 * when sorted), else <code>null</code>.
	 */
	public int[] countDuplicates(boolean forReal) 
	{
		RunCounter rc = null;
		if (forReal) {
			rc = new RunCounter();
			rc.ensureCapacity(this.size());
		}
		
    	if (this.size() > 1) 
    	{
    		if (this.isSorted())
    		{
    			int i = 0;
    			while (i < this.size()) 
    			{
    				int currIdx = i;
    				Const c = elements[i++];
    				
    				// Calc count
    				while (i < size() && compare(c, elements[i]) == 0)
    					i++;
    				
    				// Delete duplicates
    				int dupes = i - currIdx;
    				if (dupes > 1)
    				{
    					remove(currIdx + 1, dupes - 1);
    					// Example: [a,a,a,b] at i=0 scans to i=3, so dupes=3. Two are removed,
    					// leaving [a,b] with i=1, the start of the next run.
    					i -= dupes - 1;
    				}
    				
    				// Add to run-lengths
    				if (forReal)
    					rc.add(dupes);
    			}
    		}
    		else
    			for (int j=0;j<this.size();j++) 
    			{
    				Const me = elements[j];
    				// Searches only after j, so the first occurrence is kept. Each search also
    				// moves lastIndex.
    				int otherIdx = search(me, j + 1, size() - 1);
    				int dupesCount = 1;
    				while (otherIdx >= 0) 
    				{
    					dupesCount++;
    					this.remove(otherIdx, 1);
    					otherIdx = search(me, j + 1, size() - 1);
    				}
    				
    				if (forReal)
    					rc.add(dupesCount);
    			}
    		
    		if (forReal)
    			rc.shrink();
    	}
    	else if (this.size() == 1 && forReal) {
    		// A single element is one run of length 1 with nothing to remove.
    		rc.add(1);
    	}
    	
    	// With forReal false the result is always null.
    	return forReal ? rc.toArray() : null;
	}
	
	private void removeDuplicates() {
    	this.countDuplicates(false);
	}

	/**
	 * Same as <code>setDeduplicate(deduplicate, true)</code>.
	 */
	public void setDeduplicateSimple(boolean deduplicate)
	{
		setDeduplicate(deduplicate, true);
	}

	public boolean isSorted() {
		return (flags & 1) != 0;
	}

	public boolean isDescending() {
		return (flags & 2) != 0;
	}

	public boolean isDeduplicated() {
		return (flags & 4) != 0;
	}

	public boolean isCounting() {
		return (flags & 8) != 0;
	}

	/**
	 * Adds the given element.
	 * 
	 * <p />When counting is on and the duplicates flag is off, the index
	 * of an equal element already present is returned instead.
	 * Sorted lists insert at the search position; otherwise the
	 * element is appended.
	 */
	public int insert(Const elem) {
		if (size() > 0) 
		{
			// -79: not searched yet
			int elemIdx = -79;
			// While the duplicates flag (bit 4) is set, nothing is looked up before adding.
			boolean shouldDuplicate = isDeduplicated();
			if (!shouldDuplicate && isCounting()) {
				elemIdx = indexOf(elem);
				if (elemIdx >= 0) {
					return elemIdx;
				}
			}
			
			if (isSorted()) 
			{
				// Insert at the position left by the last search
				if (elemIdx == -79)
					indexOf(elem);
				// After a failed sorted search lastIndex is the insertion point: searching 25 in
				// [10,20,30] ends with first=2 and last=1, so it goes in at 2. A found element is
				// inserted at the index of the equal one.
				insertAt(elem, lastIndex);
				return lastIndex;
			}
			else if (shouldDuplicate) 
			{
				// Append without looking for an equal element
				int i = size();
				setSize(i + 1, false);
				items[i] = elem;
				return i;
			}
		}
		
		// Default append
		return super.add((Object) elem);
	}

	// derived
	@Override
	public Mutable newInstance(CopyInfo copyMode) {
		// Starts with default flags (sorted only) and no comparator; copyFrom() with fullCopy
		// takes them over.
		return new SortedConstList(getElementClass());
	}

	// derived
	@Override
	public void copyFrom(Const source, CopyInfo recycler, boolean fullCopy) {
		super.copyFrom(source, recycler, fullCopy);
		if (fullCopy) {
			SortedConstList src = (SortedConstList)source;
			// Only a full copy takes over flags and comparator; lastIndex is never copied.
			this.flags = src.flags;
			this.comparator = src.comparator;
		}
	}

	private int compare(Const c1, Const c2) {
		return compare(c1, c2, comparator);
	}

    // derived
    @Override
    public void sort() {
    	setOrdering(true, false, null);
    }
    
    // derived
    @Override
    public void sort(boolean descending) {
        setOrdering(true, descending, null);
    }

    // derived
    @Override
    public void sort(Token comparator) {
    	setOrdering(true, false, comparator);
    }

    public int indexOf(Const elem) {
    	return search(elem, 0, size() - 1);
    }

    /**
     * Searches the index of the given elem in our element array starting at
     * first, ending at last, the range includes both boundaries.
     * 
     * Optimized a little:
     * If isSorted() is true, binary search is used, else a linear search through the
     * list is taking place.
     * 
     * @param first first index to search
     * @param last last index to search
     * @return index of element, or -1 if not found (and sets last contained index optimization)
     */
    private int search(final Const elem, int first, int last) {
    	// Try the last index first (saves iterations)
    	if (lastIndex >= first && lastIndex <= last)
    	{
	    	int difference = compare(elem, elements[lastIndex]);
	    	if (0 == difference)
	    		return lastIndex;
	
	    	// In a sorted list the hint also cuts the range, so only the side of lastIndex that
	    	// can hold elem is searched.
	    	if (isSorted())
	    	{
		        // compare() yields ascending order, so descending lists flip the sign here and in
		        // the loop below.
		        if (isDescending())
		        	difference = -difference;
		    	if (difference < 0)
		    		last = lastIndex - 1;
	    		else
	    			first = lastIndex + 1;
	    	}
    	}


    	if (isSorted()) 
    	{
    		final boolean isDescending = isDescending();
    		
	        // Narrow search using binary-search algorithm

	        while (first <= last) {
	            // Middle of the remaining range
	            int k = ((first + last) / 2);

	            // Check element
	            int difference = compare(elem, elements[k]);
	            
	            // Success?
	            if (difference == 0) {
	            	this.lastIndex = k;
	                return k;
	            }
	            
	            // Invert order if needed
	            if (isDescending)
	            	difference = -difference;

	            // Less than index found element -> continue in first half
	            if (difference < 0)
	                last = k - 1;
	            else
	            	first = k + 1;
	        }
	        
	        // The loop only ends with last < first, so this always stores first, the position
	        // where elem would be inserted.
	        this.lastIndex = (last >= first) ? last : first;
        }
        else
        {
	        // Sequential search (complexity O(n))
	        
        	// find element starting from first matching begin, ending at matching end (need linear search since unsorted)
	        for (int i=first; i<=last; i++) {
	            if (compare(elem, elements[i]) == 0) {
	            	lastIndex = i;
	                return i;
	            }
	        }
	        
	        // An unsorted miss gives no useful position, so the hint resets to 0.
	        lastIndex = 0;
        }

        return -1;
    }//search()
}
