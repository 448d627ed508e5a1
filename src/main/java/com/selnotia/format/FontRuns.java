/*
 * Stores the font runs of a text as FontRun entries, each a font and the character offset where it
 * starts; runIndexAt relies on the entries being in ascending start order. Whole-text and
 * per-character font changes rebuild the array by inserting and removing runs, then drop runs that
 * repeat the previous font or start at or past the text length. A null array means no runs:
 * setFont and setFontRun create a first run, while runIndexAt, appendRun and fontAt expect the
 * array to exist.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

public class FontRuns extends SortableBase
{
	public FontRuns()
	{
	}
	
	protected FontRuns(FontRuns source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	public FontRuns(FontRun[] runs)
	{
		this.runs = runs;
	}
	
	private FontRun[] runs;
	/**
	 * Used in place of a null font by setFont and setFontRun.
	 */
	static public FontSpec defaultFont = new FontSpec(null, "SansSerif", 200, false, false);

    public Mutable newInstance(CopyInfo copyInfo)
    {
    	return new FontRuns(this, copyInfo);
    }
    
    public void copyFrom(FontRuns source)
    {
    	copy(source, null);
    }
    
    
    public void copy(Const source, CopyInfo copyInfo) 
    {
    	FontRuns tmp = (FontRuns)source;
    	runs = (FontRun[]) FormatHelper.copyOf(tmp.runs, copyInfo);
    }
    
    /**
     * Returns the run before the first one starting after index; e.g. starts 0, 5, 9 with index 6
     * give 1, an index before the first start gives -1, and one past the last start gives the last
     * run.
     */
    public int runIndexAt(int index)
    {
    	for (int i = 0; i < runs.length; i++){
    		if (runs[i].start > index){
    			return i - 1;
    		}
    	}
    	return runs.length - 1;
    }
    
    private void removeRun(int run)
    {
    	runs[run].font = null;
    	runs[run] = null;
    	
    	// Entries before run keep their slots and those after move down one; e.g. removing run 1
    	// of 4 keeps 0 and moves 2 and 3 to 1 and 2.
    	FontRun[] newRuns = new FontRun[runs.length - 1];
    	if (run > 0)
    		System.arraycopy(runs, 0, newRuns, 0, run);
    	run++;
    	if (run < runs.length)
    		System.arraycopy(runs, run, newRuns, run - 1, runs.length - run);
    	runs = newRuns;
    }
    
    private void insertRun(int run, FontSpec fontSpec, int offset)
    {
    	// E.g. inserting at 1 into 3 runs keeps run 0, places the new run at 1 and moves old runs
    	// 1 and 2 to 2 and 3.
    	FontRun[] newRuns = new FontRun[runs.length + 1];
    	if (run > 0)
    		System.arraycopy(runs, 0, newRuns, 0, run);
    	newRuns[run] = new FontRun();
    	newRuns[run].font = fontSpec;
    	newRuns[run].start = offset;
    	run++;
    	if (run < newRuns.length)
    		System.arraycopy(runs, run - 1, newRuns, run, newRuns.length - run);

    	runs = newRuns;
    }
    
    private boolean replaceFontIfEqual(int run, FontSpec font)
    {
    	// An equal but distinct font replaces the stored one, so both sides end up sharing one
    	// instance; callers pass a non-null font.
    	if (runs[run].font == font){
    		return true;
    	}

    	boolean equal = font.equals(runs[run].font);
    	if (equal){
    		runs[run].font = font;
    	}

    	return equal;
    }
    
    public boolean setFont(FontSpec font)
    {
    	if (font == null){
    		font = defaultFont;
    	}
    	
    	// A single run from 0 with an equal font means nothing changes, so false is returned.
    	if (runs != null && runs.length == 1 && runs[0].start == 0){
    		if (replaceFontIfEqual(0, font)){
    			return false;
    		}
    	}
    	
    	if (runs != null && runs.length != 0){
    		// Removing from the end leaves only run 0, which is then reused for the whole text.
    		for (int i = runs.length - 1; i > 0; i--){
    			removeRun(i);
    		}
    	} else {
    		runs = new FontRun[1];
    		runs[0] = new FontRun();
    	}
    	runs[0].font = font;
    	runs[0].start = 0;
    	return true;
    }
    
    public void appendRun(FontSpec font, int offset)
    {
    	// Placed after every current run, so offset needs to exceed the last start to keep the
    	// order runIndexAt relies on.
    	insertRun(runs.length, font, offset);
    }
    
    /**
     * Gives the character at offset the new font by splitting its run, so offset starts the new
     * font and offset+1 resumes the old one; with no runs yet the font covers everything from 0,
     * whatever the offset. E.g. A@0, text length 10, font B at 3 gives A@0, B@3, A@4.
     */
    private boolean setFontRun(FontSpec font, int offset, int textLength, boolean shift)
    {
    	if (font == null){
    		font = defaultFont;
    	}

    	if (runs == null || runs.length == 0){
    		runs = new FontRun[1];
    		runs[0] = new FontRun();
    		runs[0].font = font;
    		runs[0].start = 0;
    		return true;
    	}

    	int run = runIndexAt(offset);
    	FontSpec oldFont = fontAt(run);

    	if (replaceFontIfEqual(run, font)){
    		// Even when the font is already in place, shift still moves later runs up by one.
    		if (shift){
    			for (int i = run + 1; i < runs.length; i++){
    				runs[i].start++;
    	    	}
    		}
    		return false;
    	}
    	
    	// insert font
    	if (runs[run].start != offset){
    		run++;
    		insertRun(run, font, offset);
    	} else {
    		runs[run].font = font;
    	}
    	
    	if (shift){
    		int start = runIndexAt(offset) + 1;
    		for (int i = start; i < runs.length; i++){
    			runs[i].start++;
    		}
    	}
    	
    	//insert old font
    	run++;
    	offset++;
    	if (run >= runs.length || runs[run].start != offset){
    		insertRun(run, oldFont, offset);
    	}

    	// Drops runs repeating the previous font or starting at or past textLength, such as the
    	// resume run when offset is the last character.
    	for (int i = runs.length - 1; i > 0; i--){
    		if (runs[i].font.equals(runs[i - 1].font) || runs[i].start >= textLength){
    			removeRun(i);
    		}
    	}
    	return true;
    }
    
    public boolean setFontRange(FontSpec font, int offset, int length, int textLength, boolean shift) 
    {
    	boolean ret = false;
    	// Calls setFontRun once per character and reports true if any call changed something.
    	for (int i = offset; i < offset + length; i++){
    		if (setFontRun(font, i, textLength, shift))
    			ret = true;
    	}
    	return ret;
    }
    
    public boolean setFontRange(FontSpec font, int offset, int length, int textLength) 
    {
    	return setFontRange(font, offset, length, textLength, false);
    }
    
    public boolean setRuns(FontSpec[] font, int[] offsets)
    {
    	boolean changed = false;
    	// A different count rebuilds the array, while an equal count updates entries in place;
    	// offsets needs at least font.length entries.
    	if (runs == null || font.length != runs.length){
	    	clear();
	    	runs = new FontRun[font.length];
	    	for (int i = 0; i < runs.length; i++){
	    		runs[i] = new FontRun();
	    		runs[i].font = font[i];
	    		runs[i].start = offsets[i];
	    	}
	    	changed = true;
    	} else {
    		for (int i = 0; i < font.length; i++){
    			// replaceFontIfEqual may swap in the equal font instance without that counting as
    			// a change.
    			if (!replaceFontIfEqual(i, font[i]) || runs[i].start != offsets[i]){
    				runs[i].font = font[i];
    				runs[i].start = offsets[i];
    				changed = true;
    			}
    		}
    	}
    	return changed;
    }

    public boolean sameRuns(FontRuns fontRuns)
    {
    	if (fontRuns == null){
    		return false;
    	}
    	// Two null arrays match; null against an array, even an empty one, does not.
    	if (runs == null){
    		return fontRuns.runs == null;
    	}
    	if (fontRuns.runs == null){
    		return false;
    	}
    	
    	if (runs.length != fontRuns.runs.length){
    		return false;
    	}
    	for (int i = 0; i < runs.length; i++){
    		if (!runs[i].sameAs(fontRuns.runs[i])){
    			return false;
    		}
    	}
    	return true;
    }
    
    
    public boolean equals(Const source) 
    {
        return sameRuns((FontRuns)source);
    }

    
    public boolean equals(Const source, CopyInfo copyInfo) 
    {
        return sameRuns((FontRuns)source);
    }
    
	public void clear() 
	{
		if (runs != null){
			// Each entry's font is nulled before the array is dropped, so any FontRun still
			// referenced elsewhere loses its font too.
			for (int i = 0; i < runs.length; i++){
				runs[i].font = null;
				runs[i] = null;
			}
			runs = null;
		}
	}

	public boolean isEmpty() 
	{
		return runs == null || runs.length < 1;
	}
	
	public int runCount()
	{
		return (runs != null) ? runs.length : 0; 
	}
	
	public FontSpec fontAt(int run)
	{
		return runs[run].font;
	}

	public void setFontAt(int run, FontSpec font)
	{
		runs[run].font = font;
	}
	
	public int runStart(int run)
	{
		return runs[run].start;
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	// removes runs whose font equals the font of the previous run
	public void mergeDuplicates()
	{
    	// Unlike the cleanup in setFontRun, runs past the text length are kept.
    	for (int i = runs.length - 1; i > 0; i--){
    		if (runs[i].font.equals(runs[i - 1].font)){
    			removeRun(i);
    		}
    	}
	}

}
