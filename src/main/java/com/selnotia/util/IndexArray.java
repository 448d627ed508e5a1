/*
 * Keeps a growable array of Indexed entries, mirrored in the indexes field, and supports
 * deduplicating copies, slot lookup and renumbering. Copy operations go through a Copier with a
 * static CopyHandler that casts the array back and calls its protected hooks. The two handler
 * instances differ only in the flag given to onCopied and copyBase. copyIndexed and findOrAddSlot
 * reuse an equal existing entry before adding one, so equal entries share one position.
 * Renumbering writes each entry's legacy index, or marks entries unused, without moving them;
 * compact then drops unused and empty slots.
 */
package com.selnotia.util;

/**
 * A variable-size array of {@link Indexed} objects that provides support for copying of objects.
 */
public class IndexArray extends MutableArray implements SharedAccessor
{
    /**
     * Configurable parameters for an {@link IndexArray}.
     */
    public interface IndexArrayOptions extends ArrayCopyHandler {
    }

    /**
     * Every callback casts the shared object to IndexArray; flag becomes the forUpdate argument of
     * onCopied and copyBase.
     */
    private static class CopyHandler extends Copier.ArrayCopyHandlerBase
    {
        private boolean flag;
        
        CopyHandler(boolean flag)
        {
            this.flag = flag;
        }
        @Override
        public void copyInto(SharedConst sharedObj, Shared newShared, CopyInfo ci, boolean forUpdate)
        {
            ((IndexArray)sharedObj).copyIntoHook(newShared, ci, forUpdate);
        }
        @Override
        public Mutable createCopy(SharedConst sharedAObj, CopyInfo ci)
        {
            return ((IndexArray)sharedAObj).createCopy(ci);
        }
        @Override
        public void onCopied(Const clonedObj, Shared Sharedobj, CopyInfo ci)
        {
            ((IndexArray)Sharedobj).onCopied(clonedObj, ci, flag);
        }
        @Override
        public void copyBase(Const clonedObj, Shared Sharedobj, CopyInfo ci)
        {
            ((IndexArray)Sharedobj).copyBase(clonedObj, ci, flag);
        }
        @Override
        public void dispose(SharedConst sharedObj)
        {
            ((IndexArray)sharedObj).disposeBase();
        }
        @Override
        public boolean isCopyNeeded(SharedConst sharedobj, CopyInfo ci)
        {
            return ((IndexArray)sharedobj).isCopyNeeded(ci);
        }
        @Override
        public Shared createShared(SharedConst sharedObj, CopyInfo ci)
        {
            return ((IndexArray)sharedObj).createShared(ci);
        }
    }
    
    /**
     * Used by every copy path except cloneFrom, which takes unflaggedHandler when forUpdate is
     * false.
     */
    private static CopyHandler flaggedHandler = new CopyHandler(true);
    private static CopyHandler unflaggedHandler = new CopyHandler(false);
    
    
    
    protected Indexed[] indexes;
    /**
     * Stamp of the last CopyInfo handled by copyInto, so entries are prepared at most once per
     * stamp.
     */
    private int lastStamp;
    private Copier copier = new Copier();
    
    
    protected IndexArray(IndexArray source, CopyInfo ci)
    {
        super(source, ci);
        copyInto(source, ci, false);
    }
    
    
    public final boolean isCopied(CopyInfo ci) { return copier.isCopied(this, ci, flaggedHandler); }
    
    
    public SharedConst copyShared(CopyInfo ci) { return copier.copyShared(this, ci, flaggedHandler); }
    

    public final void copyFrom(SharedConst source, CopyInfo ci) { copyInto(source, ci, true); }
    
    public final void copyInto(SharedConst source, CopyInfo ci, boolean forUpdate) 
    { 
        // Preparation runs only the first time a stamp arrives, and only when the source is
        // another array the copier has not yet copied. prepareAll calls prepareForCopy on every
        // non-null entry before the copier takes over.
        IndexArray isource = (IndexArray)source;
        //reset the isCopied flags of indexes before performing update 
        if (ci != null && lastStamp != ci.getStamp())
        {
            if (source != this && !isCopied(ci))
                prepareAll(ci);
            lastStamp = ci.getStamp();
        }
        copier.copyInto(this, isource, ci, forUpdate, flaggedHandler);    
    }
    
    protected void copyIntoHook(SharedConst src, CopyInfo ci, boolean forUpdate) { }
    
    
    /**
     * Should this instance be re-used when a new copy is requested?
     */
    protected boolean canReuse(CopyInfo ci) { return false; }
    
    public final Mutable newInstance(CopyInfo ci) 
    { 
        // canReuse is false unless a subclass overrides it, so normally the copier builds a fresh
        // instance.
        return canReuse(ci) ? this : copier.newInstance(this, ci, flaggedHandler);
    }
    
    protected final Const _clone(CopyInfo ci) { return super._clone(ci); }
    
    protected final void cloneFrom(Const source, CopyInfo ci, boolean forUpdate) 
    { 
        IndexArray cl = (IndexArray)source;
        // A reusable source is left alone; otherwise the source's own copier drives the clone into
        // this array.
        if (!cl.canReuse(ci))
            copier.cloneInto(cl, this, cl.copier, ci, forUpdate ? flaggedHandler : unflaggedHandler);
    }
    

    public final void dispose() { copier.dispose(this, flaggedHandler); }
    
    
    /**
     * Copies this array into the target as an update through copyFrom, then lets the base class
     * copy its part.
     */
    public void copyTo(Const source, CopyInfo ci)
    {
        ((IndexArray)source).copyFrom(this, ci);
        super.copyTo(source, ci);
    }
    
    protected void setArray(Object[] newValues) 
    { 
        super.setArray(newValues);
        // Keeps the typed view on the same array object as the base class; an array that is not an
        // Indexed[] fails the cast.
        this.indexes = (Indexed[])newValues;
    }
    
    protected Mutable createCopy(CopyInfo ci) { return new IndexArray(this, ci); }
    
    protected void onCopied(Const clonedObj, CopyInfo ci, boolean forUpdate) { }
    
    protected void copyBase(Const clonedObj, CopyInfo ci, boolean forUpdate) { super.cloneFrom(clonedObj, ci, forUpdate); }
    
    protected void disposeBase() { super.dispose(); }
    
    
    protected void prepareElement(Const clonedObj) { ((Indexed)clonedObj).prepareForCopy(null, null); }
        

    protected boolean isCopyNeeded(CopyInfo ci) { return false; }
    
    protected Shared createShared(CopyInfo ci) { return null; }
    
    
    /**
     * Moves live entries from start onward down over null or unused ones, keeping their order and
     * nulling the vacated tail, then shrinks. Example: [a, null, b unused, c] from 0 becomes [a,
     * c, null, null]. Clearing slot i before writing slot j restores an entry that stays in place.
     */
    public void compact(int start)
    {
        int j = start;
        int n = size();
        for (int i = start; i < n; i++)
        {
            Indexed element = indexes[i];
            indexes[i] = null;
            if (element == null || element.isUnusedIndexFlag())
                continue;
            indexes[j++] = element;
        }
        shrink();
    }

    /**
     * An index that already holds a copy position returns the entry stored there without
     * searching.
     */
    public Mutable lookupCopy(IndexArray objects, Indexed index, CopyInfo ci)
    {
        return index.isCopyIndex() ? indexes[index.getCopyIndex()] : copyIndexed(index, ci);
    }
    
    public IndexArray(Class objectType, int capacity)
    {
        super(objectType, capacity);
    }
    
    
    public IndexArray(Class objectType, int capacity, IndexArrayOptions options)
    {
        super(objectType, capacity, options);
    }
    
    public IndexArray(Class objectType, IndexArrayOptions options)
    {
        super(objectType, options);
    }
    
    
    public IndexArray(Class objectType) 
    {
        super(objectType);
    }

    /**
     * Searches from the last entry down for one equal under ci, so the highest equal position
     * wins. A match records its position on the argument and returns the existing entry. Otherwise
     * a slot is appended, its position recorded, and a clone of the argument stored there.
     */
    public Mutable copyIndexed(Indexed indexed, CopyInfo ci) 
    {
        for (int i = size(); i-- > 0; ) 
        {
            Indexed other = indexes[i];

            if (other != null && other.equals(indexed, ci)) 
            {
                indexed.setCopyIndex(i, other, ci);
                return other;
            }
        }

        int index = add(null);
        indexed.setCopyIndex(index, ci);
        return indexes[index] = (Indexed)indexed.clone(ci);
    }

    /**
     * Scans from the end down: an equal entry returns its slot at once, and each empty slot seen
     * replaces the remembered one, so the lowest is kept. With no match the entry fills that slot
     * or is appended; [null, x, null] searching for y stores y at 0. Slots judged empty by
     * isNullSlot are never compared.
     */
    public int findOrAddSlot(Indexed indexed) 
    {
        int freeSlot = -1;
        int slot = size(); 
        
        for (;;)
        {
            if (--slot < 0) 
            {
                if (freeSlot == -1)
                    slot = add(indexed);
                else
                    indexes[slot = freeSlot] = indexed;
                return slot;
            }
            
            Indexed item = indexes[slot];
            if (isNullSlot(item)) 
                freeSlot = slot;
            else if (item.equals(indexed)) 
                return slot;
        }
    }
    /**
     * Returns the occupant, which is an earlier equal entry rather than the argument when one
     * exists.
     */
    public Mutable getSlot(Indexed indexed) 
    {
        int slot = findOrAddSlot(indexed);
        return indexes[slot];
    }
    
    /**
     * renumber writes legacy indexes as a side effect; the result is true when some entry at or
     * after index is null or unused.
     */
    public boolean isBeforeEnd(int index) 
    {
        return renumber(index) < size();
    }
    
    protected void prepareAll(CopyInfo ci) { prepareRange(0, size(), ci); }
    
    private void prepareRange(int start, int to, CopyInfo ci)
    {
        for (int i = start; i < to; i++) 
        {
            Indexed index = indexes[i];
            if (index != null)
                index.prepareForCopy(this, ci);
        }
    }
    
    /**
     *  Assigns legacy indexes to the entries below n and marks the
     *  remaining entries unused.
     **/
    public void resetTo(int n)
    {
        assignLegacyIndexes(0, n);
        markUnused(n, size());
    }

    public void resetAll() { assignLegacyIndexes(0, size()); }

    /**
     * Numbers every entry by its position, as a save numbers them; the entries stay.
     */
    public void reset() { resetAll(); }

    public void markAllUnused() { markUnused(0, size()); }
    
    /**
     * Entries below after are numbered by position and must be non-null; later used entries get
     * consecutive numbers. Example: size 5, after 2, entry 2 unused, 3 used, 4 null: entries 0 and
     * 1 get 0 and 1, entry 3 gets 2, and 3 is returned.
     */
    public int renumber(int after) 
    {
        int i = 0;
        
        for (; i < after; i++)
            indexes[i].setLegacyNewIndex(i);
        
        int n = size();
        for (; i < n; i++) 
        {
            Indexed index = indexes[i];
            if (index != null && !index.isUnusedIndexFlag())
                index.setLegacyNewIndex(after++);
        }
        
        return after;
    }

    protected boolean isNullSlot(Mutable item) { return item == null; }

    private void markUnused(int start, int to)
    {
        for (int i = start; i < to; i++) 
        {
            Indexed index = indexes[i];
            if (index != null)
                index.setUnusedIndexFlag();
        }
    }
    
    private void assignLegacyIndexes(int start, int to)
    {
        for (int i = start; i < to; i++) 
        {
            Indexed index = indexes[i];
            if (index != null)
                index.setLegacyNewIndex(i); 
        }
    }
    
    public void renumberCompat()
    {
    	int index = 0;
        int n = size();
        int MAX_BUILTIN_FONT = 82;
        
        // the first 82 entries keep their own index
        for (; index < MAX_BUILTIN_FONT; index++)
        {
        	Indexed indexed = indexes[index];
            if (indexed != null)
               indexed.setLegacyNewIndex(index);
        }
        
    	// later non-general entries are numbered from index + 82
        int formatIndex = index + MAX_BUILTIN_FONT;
        // Entries from here on must be NumberFormatCode instances or the cast fails; general ones
        // and nulls keep their old index. Example: entries 82 and 84 non-general, 83 general: they
        // get 164 and 165.
        for (; index < n; index++)
        {
        	NumberFormatCode indexed = (NumberFormatCode) indexes[index];
            if (indexed != null && !indexed.isGeneral())
            	indexed.setLegacyNewIndex(formatIndex++);
        }
    }

	@Override
	public void adjust(int begin, boolean grow) {
		super.adjust(begin, grow);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
