/*
 * Models a cell entry built around a primary FormulaLink, which supplies the records, and an
 * optional secondary FormulaLink that receives the active record index as a number. setFormula
 * evaluates the primary and takes its count as size. setValue clamps the index and writes it to
 * the secondary, and refreshValue reads it back from the secondary's cell when that cell has type
 * code 1. readBool and writeBool exchange a three-state byte with the text of the cell the
 * secondary formula resolves to. Copies come from the copy constructor, which obtains owner and
 * primary through RefFormat.share, or from copyFrom, which rebuilds the secondary link and copies
 * every plain field.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.DrawObjectMapper;
import com.selnotia.spreadsheet.Format;
import com.selnotia.spreadsheet.FormulaLink;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.Sheet;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * CellEntry holds a primary formula with its values, an optional linked
 * formula that receives the selected value, and related settings.
 */
public class CellEntry extends BaseObject {
	private final transient Format owner;
	private final FormulaLink primary;
	private FormulaLink altFormula;
	// Number of records in this entry
	private int size;
	// Active record
	private int value;
	private TextBuffer buffer = new TextBuffer();
	/**
	 * Starts size, value and boolValue at zero instead of taking them from the source; altFormula
	 * stays null and the buffer starts empty.
	 */
	protected CellEntry(CellEntry that, CopyInfo collect) {
       super(that, collect);
        size = 0;
        value = 0;
       boolValue = 0;
       owner = (Format) RefFormat.share((SharedConst) that.owner, collect);
       this.primary = (FormulaLink) RefFormat.share(that.primary, collect); 
    }
    CellEntry(Format owner) {
        // Save formula cell
        this.owner = owner;
        primary = new FormulaLink(owner);
     }
    @Override
    protected Mutable createCopy(CopyInfo collect) {
        return new CellEntry(this, collect);
     }
    @Override
    protected void copyFrom(Const that, CopyInfo collect) {
        super.copyFrom(that, collect);
        CellEntry entry = (CellEntry) that;
        primary.copy(entry.primary, collect);
        // A new FormulaLink bound to this entry's owner is created, so this entry never holds the
        // source's secondary link object.
        if (entry.altFormula != null) {
           this.altFormula = new FormulaLink(owner);
           this.altFormula.copy(entry.altFormula, collect);
        } else
        	this.altFormula = null;

        size = entry.size;
        value = entry.value;
        this.buffer.assign(entry.buffer);
        this.copyFields(entry);
     }
    
    /**
     * When the source selection is null, this entry's selection is left unchanged rather than
     * cleared; otherwise it gets its own array, so later edits to either array do not reach the
     * other.
     */
    protected void copyFields(CellEntry entry)
    {
        this.text = entry.text;
        this.aux1 = entry.aux1;
        this.aux2 = entry.aux2;
        this.boolValue = entry.boolValue;
        this.enabled = entry.enabled;

        this.first = entry.first;
        this.second = entry.second;
        this.third = entry.third;

        this.step = entry.step;
        this.kind = entry.kind;
        this.link = entry.link;
        this.mode = entry.mode;
        this.select = entry.select;
        if(entry.selection!=null)
        {
            int nc = entry.selection.length;
            this.selection = new boolean[nc];
            System.arraycopy(entry.selection, 0, this.selection, 0, nc);
        }
    }
    public Format getOwner()
    {
    	return owner;
    }
    /**
     * Returns the formula of the linked (secondary) cell, or null
     */
    protected DrawObject formula() {
        return (this.altFormula != null) ? this.altFormula.getFormula() : null;
     }
    /**
     * which is 1-based: which 1 reads primary value 0. A which of 0 or below, above size(), or a
     * null value returns the cleared, empty buffer. The same buffer object is returned on every
     * call, so each call overwrites the text a caller got before.
     */
    protected TextBuffer textAt(int which, boolean addSpecials) {
       // Clear text buffer
        buffer.clear();
        if (which > 0 && which <= size()) {
           CellValue cv = primary.getValue(which - 1);
           if (cv != null) {
		        FormatRunBuffer tmpbuf = new FormatRunBuffer();
		        cv.writeTo(tmpbuf, getContext());
		        // Normalization runs only when specials are requested; otherwise the runs are
		        // appended as written.
		        if (addSpecials)
		           tmpbuf.normalize();
		        buffer.appendRuns(tmpbuf);
           }
        }
        return buffer;
     }
    /**
     * Returns the number of records in the entry
     */
    protected int size() {
        return size;
     }
    
    protected DrawObject primaryFormula()
    {
    	DrawObject fm=null;
    	if(primary!=null)
    	{
    		
    		fm=primary.getFormula();
    	}
    	return fm;
    }
    /**
     * Only the upper bound is enforced here, so a negative number read from the secondary cell
     * stays negative. Example: cell holds 5.7 and size is 4; the cast gives 5, then the cap gives
     * 4.
     */
    protected int refreshValue() {
    	if(altFormula!=null&&sheet().getType(altFormula.getRow(),altFormula.getCol())==1)
    		value  =(int)sheet().getNumber(altFormula.getRow(),altFormula.getCol());
        int max = this.size();
        if (value > max)
           value = max;
        return value;
     }
    private Sheet sheet() {
        return owner.getSheet();
     }
    /**
     * The format context the values are written with: the one of the workbook of the sheet.
     */
    private FormatEnv getContext() {
        return FormatEnv.of(owner.getSheet().workbook.getContext());
     }
    protected boolean ownerFlag() {
        return owner.enabled;
     }
    protected void clearCaches() {
       primary.reset();
       if (altFormula != null)
           altFormula.reset();
     }
    /**
     * The secondary link is created on first use and then reused. When active, it is evaluated and
     * then given the current index as a double (index 2 becomes 2.0). If evaluate throws, the
     * write is skipped and the exception propagates.
     */
    protected void setAltFormula(DrawObject fm, boolean active)
    throws XlsException {
       if (this.altFormula == null)
           this.altFormula = new FormulaLink(this.owner);
       this.altFormula.setFormula(fm);
       if (active)
    	   this.altFormula.evaluate();
       if (active) {
          // Resave value into secondary
          this.altFormula.setValue((double) this.value);
       }
    }
    protected void setSize(int newSize) {
        this.size = newSize;
     }
    /**
     * Set formula
     * @param fm formula
     * @param active refresh the formula and update the size if true
     */
    protected void setFormula(DrawObject fm, boolean active)
    throws XlsException {
        this.primary.setFormula(fm);
        if (active)
           this.primary.evaluate();
        if (active) {
           this.setSize(this.primary.getCount());
        }
     }
    /**
     * With sizeAdjust the index is clamped to 0..size(): for size 5, 9 becomes 5 and -1 becomes 0.
     * Without it the value is stored as given. When the write to the secondary fails, the
     * secondary link is dropped, so formula() returns null and readBool, writeBool and
     * refreshValue then act as if no link was ever set.
     */
    protected void setValue(int newVal, boolean sizeAdjust) {
    	if(sizeAdjust)
    	{
	        int max = this.size();
	        if (newVal > max)
	           newVal = max;
	        else if (newVal < 0)
	           newVal = 0;
    	}
        this.value = newVal;
        if (this.altFormula != null && !this.dirty) {
           try {
              // Resave value into secondary formula
             this.altFormula.setValue((double) this.value);
           } catch (XlsException bn1) {
              this.altFormula = null;
           }
        }
     }
    
    /**
     * These public fields are copied one by one in copyFields; step starts at 1.
     */
    public int first,second,third,step=1,kind,link,mode,select;
	public boolean enabled=true;
	public boolean[] selection;
	/**
	 * select is always replaced; the flags are copied into a new array only when flag is non-null,
	 * so a null flag keeps the previous selection.
	 */
	public void setSelection(int nSel,boolean flag[])
	{
		select=nSel;

		if(flag!=null)
		{
			int nCount=flag.length;
			selection=new boolean[nCount];
			System.arraycopy(flag,0,selection,0,nCount);
		}
	}
	/**
	 * While true, setValue stores the index without writing it to the secondary link.
	 */
	public boolean dirty = false;
       
    public void setOwnerFlag(boolean flag) {
        owner.enabled= flag;
     }
    
    /**
     * Indexes count only links that hold a formula, primary first. If the primary has none and the
     * secondary has one, index 0 returns the secondary. The post-increment runs only when the
     * earlier conditions hold, so a link without a formula takes no index.
     */
    protected DrawObject formulaAt(int which) {
    	int currIndex = 0;
    	if(primary!=null&&primary.hasFormula()&&currIndex++==which)
	    	return this.primary.getFormula();
    	if(altFormula!=null&&altFormula.hasFormula()&&currIndex++==which)
	       return this.altFormula.getFormula();
    	return null;
     }
    /**
     * Uses the same ordering as formulaAt, and countCells gives how many indexes are valid (0, 1
     * or 2).
     */
    protected DrawObjectMapper cellAt(int which) {
    	int currIndex = 0;
    	if(primary!=null&&primary.hasFormula()&&currIndex++==which)
	    	return this.primary;
    	if(altFormula!=null&&altFormula.hasFormula()&&currIndex++==which)
	       return this.altFormula;
    	return null;
     }
    protected int countCells()
    {
    	int count=0;
    	if(primary!=null&&primary.hasFormula())
    		count++;
    	if(altFormula!=null&&altFormula.hasFormula())
    		count++;
    	return count;
    }
    
    protected void setText(String txt)
    {
    	text=txt;
    }
    protected String getText()
    {
    	return text;
    }
    private String text;
	public int getAux1() {
		return aux1;
	}

	public void setAux1(int aux1) {
		this.aux1 = aux1;
	}

    private int aux1;
    private int aux2;
    private byte boolValue=0;
	public byte getBoolValue() {
		return boolValue;
	}

	/**
	 * Resolves the target cell through applyOffsets. Its text maps, ignoring case, "true" to 1,
	 * "#N/A" to 2 and "false" to 0. Null text, any other text, a missing formula or a failed
	 * resolve leaves boolValue unchanged, and that value is returned.
	 */
	public byte readBool() {
		DrawObject fm=formula();
		CellRange2 outPos=new CellRange2();
		if(fm!=null&&fm.applyOffsets(outPos))
		{
			int row=outPos.getRow();
			int col=outPos.getCol();
			String value=sheet().getText(row, col);
			if(value!=null)
			{
				if(value.equalsIgnoreCase("true"))
					boolValue=1;
				else if(value.equalsIgnoreCase("#N/A"))
					boolValue=2;
				else if(value.equalsIgnoreCase("false"))
					boolValue=0;
			}
			
		}
		return boolValue;
	}

	public void setBoolValue(byte boolValue) {
		this.boolValue = boolValue;
	}

	/**
	 * The new byte is stored before the cell write. If setCellObject throws, the previous byte is
	 * restored. With no formula or a failed resolve, the new byte stays set locally and no cell is
	 * written.
	 */
	public void writeBool(byte val)
	{
		if(this.boolValue!=val)
		{
			byte prev=this.boolValue;
			this.boolValue=val;
			DrawObject fm=formula();
			CellRange2 outPos=new CellRange2();
			if(fm!=null&&fm.applyOffsets(outPos))
			{
				int row=outPos.getRow();
				int col=outPos.getCol();
				// The owner's sheet must be a SheetImpl, otherwise this cast throws
				// ClassCastException.
				SheetImpl sheet=(SheetImpl)sheet();
				// Holds "FALSE" by default, so a byte other than 0, 1 or 2 (such as 3) is written
				// as "FALSE".
				String value="FALSE";
				if(val== 0)
					value="FALSE";
				else if(val==1)
					value="TRUE";
				else if(val==2)
					value="#N/A";
				try {
					sheet.setCellObject(row, col, new TextBuffer(value));
				} catch (XlsException e) {
					this.boolValue=prev;
				}
			}
		}
	}

}
