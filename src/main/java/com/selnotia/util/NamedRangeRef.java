/*
 * Holds a name with start and end positions, and compares instances by the length of the name's
 * code array alone.
 */
package com.selnotia.util;

public class NamedRangeRef extends ConstBase
{
    private final ConstText name;
    public ConstText getName() { return name; }
    
    private final int start;
    public int getStart() { return start; }
    
    private final int end;
    public int getEnd() { return end; }

    public NamedRangeRef(ConstText name, int start, int end)
    {
        this.name = name;
        this.start = start;
        this.end = end;
    }
    
    public NamedRangeRef(CellFormat name, int start, int end)
    {
        this(new ConstText(name), start, end);
    }
    
    public NamedRangeRef(CharTable table, String text, int start, int end)
    {
        this(new ConstText(table, text), start, end);
    }
    
    /**
     * Returns the source's name length minus this one, so start, end and name content are ignored
     * and equal-length names compare as 0.
     */
    public int compare(Const source)
    {
        NamedRangeRef cl = (NamedRangeRef)source;
        return cl.name.codes.length - name.codes.length;
    }
    
}
