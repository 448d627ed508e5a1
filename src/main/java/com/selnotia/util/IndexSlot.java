/*
 * Stores an entry's index state in one int. The sentinels -9, -1 and -5 mean uninitialized, unused
 * and used. Any other value is the number shifted left two bits with a tag in the low bits: 0 for
 * copy and legacy indexes, 2 for application indexes, 3 for negative legacy values. The sentinels
 * all carry tag 3, so they never read as copy or application indexes, and shifting them back gives
 * -3, -1 and -2.
 */
package com.selnotia.util;

public class IndexSlot extends IndexedBase
{
    private int packedState = -9;

    public IndexSlot() { }
    
    protected IndexSlot(IndexSlot other, CopyInfo ci)
    {
        super(other, ci);
    }

	public String toString() {
		return super.toString();
	}	
    
    public int getAnyIndex() { return packedState >> 2; }
    
    public final boolean isUsedIndexFlag() { return packedState == -5; }
    
    public void setUsedIndexFlag() 
    {
        if (packedState == -1) 
            packedState = -5;
    }
    
    public final boolean isUnusedIndexFlag() { return packedState == -1; }
    
    public void setUnusedIndexFlag() { packedState = -1; }
    
    public final boolean isUninitializedIndexFlag() { return packedState == -9; }
    
    public void setUninitializedIndexFlag() { packedState = -9; }
    
    
    public boolean isCopyIndex() { return (packedState & 0x3) == 0; }
    
    public int getCopyIndex() { return packedState >> 2; }
    
    public void setCopyIndex(int copyIndex, CopyInfo ci) { packedState = (copyIndex << 2) | 0; }

    public void setCopyIndex(int copyIndex, Const source, CopyInfo ci) { setCopyIndex(copyIndex, ci); }
    
    public final void prepareForCopy(IndexArray objects, CopyInfo ci) { packedState = -1; }
    
    public void prepareForCopy(IndexArray objects, int index, CopyInfo ci) { setCopyIndex(index, ci); }
    
    
    public boolean isApplicationIndex() { return (packedState & 3) == 2; }
    
    public int getApplicationIndex() { return packedState >> 2; }
    
    public void setApplicationIndex(int value) { packedState = (value << 2) | 2; }
    
    
    public boolean isLegacyNewIndexCompatible() { return (packedState & 0x3) == 0; }
    
    public final boolean isLegacyNewIndexDefined() { return getLegacyNewIndex() >= 0; }
    
    public int getLegacyNewIndex() { return packedState >> 2; }

    /**
     * Legacy values -1, -2 and -3 produce exactly the unused, used and uninitialized sentinels;
     * values must fit in 30 signed bits to survive the shift.
     */
    public void setLegacyNewIndex(int value) { packedState = (value << 2) | (value < 0 ? 0x3 : 0x0); }

}
