package com.selnotia.util;

/**
 * Optimized String list for dealing with indexOfString, sorting etc.
 */
public class SortedStringList extends SortableBase {

    private String[] items = null;
    private int size = 0;

    private boolean sorted = false;
    private boolean ignoreCase = true;
    private boolean allowDuplicates = true;
	/**
	 * +1 ascending, -1 descending. compareStrings() multiplies every result by it, so the searches
	 * need no direction check.
	 */
	private int sortDirection = 1;

    /**
     * Used for sorted indexOf().
     * 
     * Saves time when multiply requesting
     * indexOf()s in a sorted matrix.
     */
    private int lastIndex = 0;

    /**
     * Creates an empty array.
     */
    public SortedStringList()
    {
    }

    /**
     * Creates an array with the given initial contents.
     */
    public SortedStringList(String[] init, boolean keepSorted, boolean ignoreCase, boolean duplicates)
    {
        if (init == null || init.length == 0) {
            resize(0);
        }
        else {
            resize(init.length);
            System.arraycopy(init, 0, items, 0, init.length);
        }

        // Defaults are unsorted, ignoring case, with duplicates allowed. keepSorted sorts the
        // copied items now, and duplicates=false removes repeats as judged with ignoreCase.
        setSortOptions(keepSorted, ignoreCase);
        setAllowDuplicates(duplicates);
    }

	// derived
	@Override
	public Mutable newInstance(CopyInfo copyMode) {
		return new SortedStringList();
	}

    /**
     * Adds the given string to the array, at its sorted position if the
     * array is sorted.
     * If duplicates are hindered and the string
     * is already occuring in the array, this item is not added
     * and the index where it was found is returned.
     * @param withMe
     * @return index where the string was inserted at, or was found at
     */
    public int addString(String withMe)
    {
        int index = -1;

        // Sorted lists always search, to get the insertion point even when duplicates are allowed.
        if (!allowDuplicates || sorted) {

            index = indexOfString( withMe);

            if (index >= 0 && !allowDuplicates) {
                return index;
            }
        }

        grow( 1);

        if (sorted) {
            if (index < 0)
                index = lastIndex;

            // Move everything in this
            for (int i = size - 1; i > index; i--)
                items[i] = items[i - 1];
        }
        else {
            // grow() has already raised size, so the last slot is the new one.
            index = size - 1;
        }

        items[index] = withMe;

        return index;
    }

    /**
     * Returns the count of exemplars of <b>str</b> present in this list.
     */
    public int countOf(String str)
    {
        int count = 0;

        // Exact, case-sensitive match whatever ignoreCase says; str must not be null.
        for (int i=0;i<this.size;i++)
            if (str.equals(this.getItem( i)))
                count++;

        return count;
    }

    /**
     * Resets count of items to 0, i.e. the list to empty.
     */
    @Override
    public void clear() {
        resize( 0);
    }

    // derived
    @Override
    public int compare(Const otherObj, CopyInfo copyMode) {
        SortedStringList other = (SortedStringList)otherObj;
        // A null other sorts this list after it.
        return other == null ? 1 : this.compareWith(other.toArray());
    }

    // derived
    @Override
    public void copy(Const source, CopyInfo copyMode)
    {
        super.copy(source, copyMode);

        SortedStringList other = (SortedStringList)source;

        // The new array is sized to the source's element count, not its capacity.
        this.items = new String[other.size];
        // An empty source may have no item array
        if (other.items != null)
            System.arraycopy(other.items, 0, this.items, 0, other.size);
        this.size = other.size;

        // Copy also the sort-options, kinda
        this.sorted = other.sorted;
        this.ignoreCase = other.ignoreCase;
        this.allowDuplicates = other.allowDuplicates;
        this.sortDirection = other.sortDirection;
    }

    public int indexOfString(String withMe)
    {
        return searchIndex(withMe, 0, size - 1);
    }

    public String[] toArray()
    {
        String[] result = new String[getSize()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = items[i];
        }
        return result;
    }

    public int getSize()
    {
        return size;
    }

    public String getItem(int index)
    {
        return items[index];
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    // derived
    @Override
    public String toString() {
        return super.toString();
    }

    public void removeAt(int index)
    {
        // index must be below size. The vacated last slot is cleared so no stale reference stays
        // behind.
        for (int i=index;i<size-1;i++)
            items[i] = items[i+1];

        size--;
        items[size] = null;
    }

    public void setAllowDuplicates(boolean allowDuplicates) 
    {
        if (allowDuplicates == this.allowDuplicates)
            return;

        this.allowDuplicates = allowDuplicates;
        
        if (!allowDuplicates)
        {
            // Eliminate duplicates once
            
            this.removeDuplicates();
        }
    }

    /**
     * Sets the string sort options (ascending).
     * Note that this affects a later indexOfString()!
     * If an array is sorted, a more efficient binary search 
     * is used for indexOfString(), else an inefficient 
     * sequential search is used.
     * If sorted becomes true, the array is sorted.
     */
    public void setSortOptions(
            boolean sorted, 
            boolean ignoreCase)
    {
    	this.configureSort(sorted, ignoreCase, false);
    }

	/**
	 * Reconfigures the sort to be done.
	 * If any option changes and sorting is enabled, the items are sorted.
	 * @param isSorted
	 * @param ignoreCase
	 * @param descending
	 */
	public void configureSort(boolean isSorted, boolean ignoreCase, boolean descending) 
	{
		// Turning sorting off keeps the current order; only a change with sorting on triggers a
		// sort.
		if (sorted != isSorted || this.ignoreCase != ignoreCase || this.sortDirection != (descending ? -1 : +1))
		{
			this.sortDirection = descending ? -1 : +1;
			this.sorted = isSorted;
			this.ignoreCase = ignoreCase;
	    
			if (isSorted)
				this.sortItems();
		}
	}

	/**
     * Minimizes array size.
     */
    @Override
    public void shrink() {
        // An empty list drops its array entirely; grow() allocates 8 slots again later.
        resizeItems( size);
    }

    private void resizeItems(int length)
    {
        if (this.items == null || this.items.length != length)
        {
            // Init / Reset
            if (length == 0)
            {
                this.items = null;
            }
            else
            {
                String[] oldItems = this.items;
                this.items = new String[length];

                // Copy old items
                if (oldItems != null) {
                    System.arraycopy(oldItems, 0, this.items, 0,
                        Math.min(oldItems.length, length));
                }
            }
        }
    }

    private void resize(int newSize)
    {
        resizeItems( newSize);
        // Growing leaves the new slots null.
        this.size = newSize;
    }

    private void swap(int a, int b)
    {
        if (a == b)
            return;

        String t = items[a];
        items[a] = items[b];
        items[b] = t;
    }
    
    private int compareStrings(String a, String b)
    {
		if (a == b) {
			return 0;
		}
		else if (a == null || b == null) {
			// A single null yields -sortDirection whichever side it is on; two nulls already
			// returned 0 above.
			return sortDirection * (-1);
		}
		else {
			// Simple string compare
			int result = ignoreCase
				? a.compareToIgnoreCase(b)
				: a.compareTo(b);
	
			return sortDirection * result;
		}
	}

    private int compareToIndex(String e, int index)
    {
        return compareStrings(e, getItem(index));
    }
    
    private int compareItems(int a, int b)
    {
        return compareStrings(getItem(a), getItem(b));
    }
    
    private void sortItems()
    {
        // Selection sort with O(n²) comparisons. Its swaps mean equal strings can change their
        // relative order.
        for (int i=0;i<size-1;i++)
        {
            int minimum = i;

            for (int j = i + 1; j < size; j++)
            {
                int comp = this.compareItems(minimum, j);
                if (comp > 0)
                    minimum = j;
            }

            swap(i, minimum);
        }
    }

    private int searchIndex(String elem, int first, int last) {

        // Try the last index first (saves iterations)
        if (lastIndex >= first && lastIndex <= last) {
            // Only an exact match is taken from the hint; the range is not narrowed here.
            if (0 == compareToIndex(elem, lastIndex)) {
                return lastIndex;
            }
        }

        if (sorted) {

            // Binary search
            // Narrow search using binary-search algorithm
            
            while (first <= last) {
                // Middle of the remaining range
                int k = ((first + last) / 2);
                
                // Check elem
                int difference = compareToIndex(elem, k);
                
                // Item found?
                if (difference == 0) {
                    this.lastIndex = k;
                    return k;
                }

                // Less than index found elem -> continue in first half
                if (difference < 0)
                    last = k - 1;
                else
                    first = k + 1;
            }
            
            // The loop ends with last < first, so this stores first, the insertion point
            // addString() relies on.
            this.lastIndex = (last >= first) ? last : first;
        }
        else
        {
            // Sequential search (complexity O(n))
            
            // find elem starting from first matching begin, ending at matching end (need linear search since unsorted)
            for (int i=first; i<=last; i++) {
                if (compareToIndex(elem, i) == 0) {
                    return lastIndex = i;
                }
            }
            
            // A miss in an unsorted list resets the hint; addString() reads it only when sorted.
            lastIndex = 0;
        }
    
        return -1;
    }//search()

    private void removeDuplicates()
    {
        if (size > 1)
        {
            for (int i=0;i<size;i++) 
            {
                // Searches only after i, so the first occurrence survives. With ignoreCase, case
                // variants count as duplicates.
                int founded = this.searchIndex( this.getItem( i), i+1, size - 1);
                while (founded >= 0)
                {
                    this.removeAt( founded);
                    
                    // Prepare for removing next dupe
                    founded = this.searchIndex( this.getItem( i), i+1, size - 1);
                }
            }
        }
    }

    private void grow( int grow)
    {
        if (this.size == 0)
        {
            // The first growth always allocates 8 slots, so grow must not exceed 8 here.
            resizeItems( 8);
            this.size = grow;
        }
        else
        {
            this.size += grow;
            // Capacity becomes min(2·size, size+1024): size 9 gives 18 slots, size 2000 gives
            // 3024.
            if (this.size > items.length)
            {
                // Resize now
                // Grow by doubling size, by at most 1024

                resizeItems( Math.min(size << 1, this.size + 1024));
            }
        }
    }

    // Returns 0 if equal, -1 on differing lengths, else the negated first difference
    public int compareWith(String[] other)
    {
    	// The same array reference counts as equal without checking size.
    	if (other == this.items)
    		return 0;
    	
		// Differing lengths give -1 whichever array is longer.
		if (other == null || this.size != other.length)
			return -1;
		
		for (int i=0; i<this.size; i++) {
			// compareToIndex also applies ignoreCase and sortDirection.
			int comparison = this.compareToIndex( other[i], i);
			if (comparison != 0) {
				return -comparison; // Return -comparison since comparison = otherStr.compareTo(thisStr)
			}
		}
		
		return 0;
    }
    
}
